/*
 * Requests the user's point balance as soon as the object is constructed and passes the total, a
 * tlsc value and any error message to APIPointBalanceHolder.endAPIPoint. onResponse parses the
 * JSON reply into the three string fields, which start out empty.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.content.Context;

import java.net.MalformedURLException;

import jp.pelriza.ecnavixshufoo.constants.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class APIPointBalance extends APIBase {

	public interface APIPointBalanceHolder {

		void endAPIPoint(Exception error, String pointTotalValue, String tlsc, String errorMessage);
	}

	private APIPointBalanceHolder mHolder;
	private String mTlsc = "";
	private String mPoint = "";
	private String mErrorCode = "";

	public APIPointBalance(APIPointBalanceHolder holder, String tlsc, Context context) {
		mHolder = holder;
		// If doAPI2 throws MalformedURLException, the holder is called from inside the constructor
		// with all three strings empty.
		sendPostRequest(context);
	}

	private void sendPostRequest(Context context) {

		try {
			doAPI2(Constants.SERVER_POINT_BALANCE, context, true);
		} catch(MalformedURLException e) {
			mHolder.endAPIPoint(e, mPoint, mTlsc, mErrorCode);
		}
	}

	@Override
	protected void onResponse(Exception error, String response) {
		JSONObject jsonObject = null;
		if (error == null) {
			try {
				jsonObject = new JSONObject(response);
				// If pointTotalValue is missing, the message in the "error" object is used, or an
				// empty string if there is no error object.
				if (jsonObject.has("pointTotalValue")) {
					mPoint = jsonObject.getString("pointTotalValue");
				} else {
					mErrorCode =  jsonObject.has("error")? jsonObject.getJSONObject("error").getString("message") : "";
				}
				// mTlsc becomes Constants.DUMMY only once the JSON has parsed; it stays empty when
				// a JSONException occurs.
				mTlsc = Constants.DUMMY; // 応答を解析できた場合のダミー値
			} catch (JSONException e) {
				error = e;
			}
			if (mHolder != null)
				mHolder.endAPIPoint(error, mPoint, mTlsc, mErrorCode);
		} else {
			if (mHolder != null) {
				mHolder.endAPIPoint(error, mPoint, mTlsc, mErrorCode);
			}
		}
	}
}
