/*
 * Registers points for the logged-in user by sending a POST with the stored encrypted session ID,
 * user ID and key, and reports the outcome to APIPointRegisterHolder. start runs AsyncAPI, a
 * ConCurrentTask. Its doInBackground returns postPointRegister's exception or null, and
 * onPostExecute passes that through onResponse to the holder. The pull-parser hooks do nothing,
 * because the reply body is only logged.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import jp.pelriza.ecnavixshufoo.components.ConCurrentTask;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.EncryptionManager;
import jp.pelriza.ecnavixshufoo.util.Logger;

import okhttp3.Response;

public class APIPointRegister extends APIBasePullParser {

	public interface APIPointRegisterHolder {
		void endAPIPointRegister(Exception exception, APIPointRegister apiPointRegister);
	}

	public String mResponseStatus = "";

	public String mErrorCode = "";

	public String mErrorMessage = "";

	private APIPointRegisterHolder mHolder;

	public APIPointRegister(APIPointRegisterHolder holder) {
		mHolder = holder;
	}

	public void start(Context context) {
		AsyncAPI asyncApi = new AsyncAPI(context, 0);
		asyncApi.execute();
	}

	@Override
	protected void onResponse(Exception error) {
		mHolder.endAPIPointRegister(error, this);
	}

	@Override
	protected void startDocument() {
		// NOP
	}

	@Override
	protected void startTag(String tagName, String text) {
		// NOP
	}

	@Override
	protected void endTag(String tagName) {
		// NOP
	}

	private class AsyncAPI extends ConCurrentTask<Void, Exception> {

		private Context context_;
		private int status_;

		public AsyncAPI(Context context, int status) {
			context_ = context;
			status_ = status;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			return postPointRegister(context_);
		}

		@Override
		protected void onPostExecute(Exception error) {
			APIPointRegister.this.onResponse(error);
		}

		private Exception postPointRegister(Context context) {

			Exception error = null;
			try {
				// When the user has not logged in, no request is sent and null is returned, so the
				// holder sees a success.
				if (!LoginStatus.getInstance().hasDone(context)) {
					return null;
				}

				EncryptionManager encryptionManager = EncryptionManager.getInstance(context);
				// Each stored value is read with "" as its default; a null result for any of the
				// three ends the request with the already-added-point exception.
				String sessionId = encryptionManager.getDecryptString(Constants.KEY_CHIRASHI_APP_SESSION_ID, "");
				if (sessionId == null) {
					return getExceptionAlreadyAddedPoint();
				}
				String userId = encryptionManager.getDecryptString(Constants.KEY_CHIRASHI_APP_USER_ID, "");
				if (userId == null) {
					return getExceptionAlreadyAddedPoint();
				}
				String key = encryptionManager.getDecryptString(Constants.KEY_CHIRASHI_APP_KEY, "");
				if (key == null) {
					return getExceptionAlreadyAddedPoint();
				}
				Response httpResponse = Common.sendPostRequestForPoint(Constants.API_POINT_REGISTER, sessionId, userId, key);

				int status = httpResponse.code();
				// OkHttp's ResponseBody.string() reads the whole body and closes it.
				String entityStr = httpResponse.body().string();
				Logger.debug("RESULT:status=" + status);
				Logger.debug("RESULT:get=" + entityStr);
				// Only status 200 counts as success; any other code becomes a RuntimeException
				// whose message is the code, e.g. "500".
				if(200 == status) {
					// NOP
				} else {
					error = new RuntimeException(""+status);
				}
			} catch (MalformedURLException e) {
				Logger.error(e);
				error = e;
			} catch (UnsupportedEncodingException e) {
				Logger.error(e);
				error = e;
			} catch (IOException e) {
				Logger.error(e);
				error = e;
			} catch (Exception e) {
				Logger.error(e);
				error = e;
			}
			return error;
		}

		/**
		 * Its message is Constants.STATUS_CODE_ALREADY_ADDED_POINT, which the holder sees as the
		 * error.
		 */
		private Exception getExceptionAlreadyAddedPoint() {

			return new RuntimeException(Constants.STATUS_CODE_ALREADY_ADDED_POINT);
		}

	}
}
