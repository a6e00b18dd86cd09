/*
 * Runs one HTTP request at a time per instance on a ConCurrentTask and reports the outcome to the
 * subclass's onResponse. doAPI sends a GET with a configurable timeout, doApi posts form pairs to
 * a URL, and doAPI2 posts stored point credentials; each records its mode in mMode so
 * cancelRequest can reach the matching task. The fields mUrl, mMode and the cancel flag are shared
 * between the starting call and the tasks, so a new request on the same instance replaces them.
 * For GET only, an optional APIBaseHolder is also called from doInBackground before onResponse
 * runs.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.pelriza.ecnavixshufoo.ShufooApp;
import jp.pelriza.ecnavixshufoo.components.ConCurrentTask;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.EncryptionManager;
import jp.pelriza.ecnavixshufoo.util.HttpUtil;
import jp.pelriza.ecnavixshufoo.util.Logger;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * APIクラスの基本クラス<br/>
 * 通信終了時にAPI利用先に通知する<br/>
 * 通信中断も可能<br/>
 *
 */
public abstract class APIBase {

	/**接続タイムアウトMill*/
	private final static int CONNECTION_TIMEOUT = 60000;
	
	/** 現在接続しているURL */
	protected URL mUrl;
	/** 実際のかき込みを行う処理 */
	private AsyncGetRequest mAsyncGetRequest;
	/** 実際のかき込みを行う処理 */
	private AsyncPostRequest mAsyncPostRequest;
	/** 実際のかき込みを行う処理 */
	private AsyncPostRequest2 mAsyncPostRequest2;
	/** インスタンス */
	private APIBaseHolder mAPIBaseHolder;
	
	/**
	 * Holds "GET", "POST" or "POINT" (doAPI2). cancelRequest reads it to decide which task to cancel.
	 */
	private String mMode;
	
	/**
	 * Sends the point request through Common.sendPostRequestForPoint with the three values
	 * captured when doAPI2 created the task, instead of building a form from pairs.
	 */
	private class AsyncPostRequest2 extends ConCurrentTask<Void, String> {
		
		/** 
		 * 例外の発生の有無
		 * 発生した場合はonResponseで引数として報告
		 */
		private Exception mException = null;
		
		/** ユーザーID */
		private String mUserId;
		
		/** キー */
		private String mKey;
		
		/** セッションCookie */
		private String mSessionId;
		
		/**
		 * The values are taken at construction, so a task already created keeps these strings even
		 * if the stored credentials change later.
		 */
		public AsyncPostRequest2 (String userId, String key, String sessionId) {
			mUserId = userId;
			mKey = key;
			mSessionId = sessionId;
		}

		/**
		 * 通信中止
		 */
		private void requestCancel() {
			// There is no call handle to abort here, so cancelling only sets the flag; a request
			// in flight still completes, but its body is dropped if the flag is seen before
			// reading, and onPostExecute skips onResponse.
			mCancelFlag = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Stays empty when no response or body arrives, so onResponse gets "" in that case and
			// null only for a 404 or a cancel seen before reading.
			String responseString = "";
			try {
				Response response = Common.sendPostRequestForPoint("https://pointsite.example/app/api/chirashi/user/point", mSessionId, mUserId, mKey);
				if (response != null && response.body() != null){
					try {
						// Any status other than 404, including other error codes, is read and
						// passed on as a normal body.
						if( response.code() == 404 || mCancelFlag ){
							responseString = null;
						} else {
							responseString = HttpUtil.readResponseAsString(response, StandardCharsets.UTF_8.name());
						}
					} finally {
						// Closing the body releases the connection, also when reading it fails.
						response.body().close();
					}
				}
				
				Logger.debug("RESULT:" + responseString);
			} catch (SocketException e) {
				e.printStackTrace();
				// The failure is kept and handed to onResponse together with whatever string was
				// built, usually the empty default.
				mException = e;
			} catch (Exception e) {
				e.printStackTrace();
				mException = e;
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String str) {
			// A cancel during the request suppresses the callback entirely, so a caller that
			// cancels gets no onResponse for that request.
			if (!mCancelFlag) {
				APIBase.this.onResponse(this.mException, str);
			} else {
				Log.i("flyerapp", "already halted");
			}
		}
	}
	
	/**
	 * 実際のかき込みを行う処理
	 */
	private class AsyncPostRequest extends ConCurrentTask<Void, String> {
		/** 
		 * 例外の発生の有無
		 * 発生した場合はonResponseで引数として報告
		 */
		private Exception mException;

		/** Post送るパラメータ値 */
		private List<Pair<String, String>> mParam;

		public AsyncPostRequest(List<Pair<String, String>> param){
			this.mParam = param;
		}

		/**
		 * Kept in a field so requestCancel, called from outside the task, can abort the call that
		 * doInBackground is blocked on.
		 */
		private Call mCall;

		/**
		 * 通信中止
		 */
		private void requestCancel() {
			// Setting the flag before cancelling the call means onPostExecute drops the result
			// even if execute() returns or throws afterwards.
			mCancelFlag = true;
			if(mCall!=null){
				mCall.cancel();
			}
		}

		/**
		 * 通信時に行う処理
		 */
		@Override
		protected String doInBackground(Void... params) {
			String responseString = "";		//戻す文字列

			// A new client per request, with OkHttp's default timeouts since none are set here,
			// unlike the GET task.
			OkHttpClient client = buildOkHttpClient();
			Request request = buildOkHttpRequest();

			try {
				mCall = client.newCall(request);
				// send request
				Response response = mCall.execute();

				// ok check
				if (response != null && response.body() != null){
					try {
						if( response.code() == 404 || mCancelFlag ){
							responseString = null;
						} else {
							responseString = HttpUtil.readResponseAsString(response, StandardCharsets.UTF_8.name());
						}
					} finally {
						response.body().close();
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
				mException = e;
			} catch (Exception e) {
				e.printStackTrace();
				mException = e;
			}

			return responseString;
		}

		/*
				接続要求の処理 (post)
		 */
		private Request buildOkHttpRequest() {
			FormBody.Builder formRequestBuilder = new FormBody.Builder();
			// Pairs with an empty or null key or value are left out; for (a,"1"),(b,"") the body
			// is just a=1.
			for(Pair<String, String> param:mParam){
				if((!TextUtils.isEmpty(param.first)) && (!TextUtils.isEmpty(param.second))){
					formRequestBuilder.add(param.first, param.second);
				}
			}

			Request.Builder requestBuilder =
					new Request.Builder()
							.url(mUrl)
							.post(formRequestBuilder.build());
			// Same User-Agent header as the GET request.
			requestBuilder.addHeader("User-Agent", HttpUtil.getShufooUserAgent());

			return requestBuilder.build();
		}

		/*
				接続要求の処理 (post)
		 */
		private OkHttpClient buildOkHttpClient() {
			return new OkHttpClient.Builder()
					.addInterceptor(new LoggingInterceptor()).build();
		}

		/**
		 * 結果を返す処理
		 * エラーの場合は引数としてエラーが返る
		 */
		@Override
		protected void onPostExecute(String str) {
			if (!mCancelFlag) {
				APIBase.this.onResponse(this.mException, str);
			} else {
				Log.i("flyerapp", "already halted");
			}
		}
	}

	/**
	 * 実際のかき込みを行う処理
	 */
	@SuppressWarnings("deprecation")
	private class AsyncGetRequest extends ConCurrentTask<Void, String> {

		/**
		 * 例外の発生の有無 発生した場合はonResponseで引数として報告
		 */
		private Exception mException = null;
		private Call mCall;
		/**
		 * In milliseconds, used for both the connect and read timeouts; doAPI passes 60000 unless
		 * a caller supplies its own value.
		 */
		private int mTimeout;

		/**
		 * 通信中止
		 */
		private void requestCancel() {
			mCancelFlag = true;
			if(mCall!=null){
				mCall.cancel();
			}
		}

		/**
		 * 通信時に行う処理
		 */
		@Override
		protected String doInBackground(Void... params) {
			String responseString = "";

			OkHttpClient client = buildOkHttpClient();
			Request request = buildOkHttpRequest();

			try {
				mCall = client.newCall(request);
				Response response = mCall.execute();

				// ok check
				if (response != null && response.body() != null){
					// A 404 or a cancel yields null; any other status returns the raw body text
					// through body().string().
					if( response.code() == 404 || mCancelFlag ){
						responseString = null;
					} else {
						responseString = response.body().string();
					}
					response.body().close();
				}

			} catch (SocketException e) {
				e.printStackTrace();
				mException = e;
			} catch (Exception e) {
				e.printStackTrace();
				mException = e;
			} finally {
				// コールバック発火
				if( mAPIBaseHolder != null ){
					// Runs in doInBackground's finally, so the holder hears every outcome,
					// including failures and cancels, and hears it before onPostExecute calls
					// onResponse.
					mAPIBaseHolder.apiBaseDidLoad( responseString, mException );
				}
			}
			return responseString;
		}

		/*
				接続要求の処理 (Get)
		 */
		private Request buildOkHttpRequest() {

			Request.Builder requestBuilder =
					new Request.Builder()
							.url(mUrl)
							.get();
			requestBuilder.addHeader("User-Agent", HttpUtil.getShufooUserAgent());

			return requestBuilder.build();
		}

		/*
				接続要求の処理 (Get)
		 */
		private OkHttpClient buildOkHttpClient(){
			return new OkHttpClient.Builder()
					.connectTimeout(mTimeout, TimeUnit.MILLISECONDS)
					.readTimeout(mTimeout, TimeUnit.MILLISECONDS)
					.addInterceptor(new LoggingInterceptor()).build();
		}

		/**
		 * コンストラクタ
		 * @param timeout time out
         */
		public AsyncGetRequest( int timeout ){
			mTimeout = timeout;
		}

		/**
		 * 結果を返す処理
		 * エラーの場合は引数としてエラーが返る
		 */
		@Override
		protected void onPostExecute(String str) {
			if (!mCancelFlag) {
				APIBase.this.onResponse(this.mException, str);
			} else {
				Log.i("flyerapp", "already halted");
			}
		}
	}

	/**
	 * 通信の結果を呼び出し元元に返すためのIF
	 * 受け取り先のクラスで利用できるように
	 *
	 */

	public interface APIBaseHolder {
		/**
		 * 通信終了時に呼ばれる<br/>
		 * @param str
		 * @param e
		 */
		public void apiBaseDidLoad(String str, Exception e);
	}
	
	/**
	 * リクエストを送る
	 * @param str URL
	 * @throws MalformedURLException URLが不正な場合
	 */
	protected void doAPI(APIBaseHolder apiBaseHolder, String str) throws MalformedURLException {
		// Default GET path with the 60000 ms timeout for both connecting and reading.
		doAPI(apiBaseHolder, str, CONNECTION_TIMEOUT, false);
	}
	
	/**
	 * リクエストを送る
	 * @param str URL
	 * @throws MalformedURLException URLが不正な場合
	 */
	protected void doApiOnParallel(APIBaseHolder apiBaseHolder, String str) throws MalformedURLException {
		// Same GET and the same timeout as doAPI; only the flag passed on differs.
		doAPI(apiBaseHolder, str, CONNECTION_TIMEOUT, true);
	}

	/**
	 *
	 * @param apiBaseHolder call back instance
	 * @param str url
	 * @param timeout time out for connection
	 * @param parallel not used; the request is always started with execute()
	 * @throws MalformedURLException
     */
	protected void doAPI(APIBaseHolder apiBaseHolder, String str, int timeout, boolean parallel ) throws MalformedURLException {
		// 中断フラグをFALSEにリセット
		mCancelFlag = false;
		Logger.debug(str);
		mMode = "GET";
		mUrl = new URL(str);
		// May be null; the GET task then skips the extra callback and only onResponse is called.
		mAPIBaseHolder = apiBaseHolder;
		mAsyncGetRequest = new AsyncGetRequest( timeout );
		mAsyncGetRequest.execute();
	}
	
	/**
	 * Form POST whose result reaches onResponse only; no APIBaseHolder takes part in this path.
	 */
	protected void doApi(String url, List<Pair<String, String>> param, boolean isResult) throws MalformedURLException {
		mCancelFlag = false;
		
		mMode = "POST";
		this.mUrl = new URL(url);
		this.mAsyncPostRequest = new AsyncPostRequest(param);
		this.mAsyncPostRequest.execute();
	}

	/** 処理の中断フラグ */
	protected boolean mCancelFlag = false;
	
	/** どうなったが通知する */
	protected abstract void onResponse(Exception e, String str);

	/**
	 * リクエストを送る
	 * @param str URL
	 * @throws MalformedURLException URLが不正な場合
	 */
	protected void doAPI2(String str, Context context, boolean isDummy) throws MalformedURLException {
		// 中断フラグをFALSEにリセット
		mCancelFlag = false;

		mMode = "POINT";
		mUrl = new URL(str);

		// The stored credentials are read through the application instance, not through the
		// context argument.
		final EncryptionManager em = EncryptionManager.getInstance(ShufooApp.getInstance());

		String userId = em.getDecryptString(Constants.KEY_CHIRASHI_APP_USER_ID, "");
		// If any of the three stored values is empty the method returns without starting a task,
		// so no onResponse follows this call.
		if(userId.length() == 0) return;

		String key = em.getDecryptString(Constants.KEY_CHIRASHI_APP_KEY, "");
		if(key.length() == 0) return;

		String sessionId = em.getDecryptString(Constants.KEY_CHIRASHI_APP_SESSION_ID, "");
		if(sessionId.length() == 0) return;

		mAsyncPostRequest2 = new AsyncPostRequest2(userId, key, sessionId);
		mAsyncPostRequest2.execute();
	}
	
	/**
	 * APIリクエストを中断する
	 */
	protected void cancelRequest() {
		// Each mode goes to the task its request method started. Before any request, or when doAPI2
		// started none, there is no task to cancel.
		if("GET".equals(mMode)){
			mAsyncGetRequest.requestCancel();
		}else if("POINT".equals(mMode)){
			if(mAsyncPostRequest2 != null){
				mAsyncPostRequest2.requestCancel();
			}
		}else if(mAsyncPostRequest != null){
			mAsyncPostRequest.requestCancel();
		}
	}

	/**
	 * Interceptor to log request/response
	 */
	public class LoggingInterceptor implements Interceptor {
		/**
		 * Logs each request's URL, connection and headers, then the response headers, redirect
		 * flag, message and elapsed time.
		 */
		@Override
		public Response intercept(Chain chain) throws IOException {
			Request request = chain.request();

			long t1 = System.nanoTime();
			// chain.connection() is null for an interceptor added with addInterceptor, so the log
			// shows null in that place.
			Logger.debug(String.format(Locale.JAPANESE, "Sending request %s on %s%n%s",
					request.url(), chain.connection(), request.headers()));

			Response response = chain.proceed(request);

			long t2 = System.nanoTime();
			// Elapsed time is the nanoTime difference divided by 1e6; 12,345,678 ns prints as
			// 12.3ms.
			Logger.debug(String.format(Locale.JAPANESE, "Received response for %s in %.1fms%n%s%s%n%s",
					response.request().url(), (t2 - t1) / 1e6d, response.headers(),
					"isRedirect:" + response.isRedirect(), "message:" + response.message()));

			return response;
		}
	}
}
