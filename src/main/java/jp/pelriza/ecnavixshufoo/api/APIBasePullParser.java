/*
 * Downloads an XML document by GET and walks it with an XmlPullParser, turning parser events into
 * calls to the subclass's startDocument, startTag and endTag hooks, then reports through
 * onResponse with any exception. doAPI starts the background task only when none is running,
 * guarded by mDownloading, which the task clears when it ends. cancelRequest sets the cancel flag
 * and aborts the call; the parse loop checks that flag before each event and stops early.
 */
package jp.pelriza.ecnavixshufoo.api;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import jp.pelriza.ecnavixshufoo.components.ConCurrentTask;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.util.HttpUtil;
import jp.pelriza.ecnavixshufoo.util.Logger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XMLをPull ParserでParseする際の基本パーサ<br/>
 * 
 *
 */
public abstract class APIBasePullParser {

	/** 現在接続しているURL */
	private URL mUrl;
	/** 実際のかき込みを行う処理 */
	private AsyncGetRequest mAsyncGetRequest;
	/** 現在接続中かどうかの状態 */
	private boolean mDownloading = false;
	/**読み込み中の処理 */
	protected boolean mCancelFlag = false;
	
	/**
	 * 実際のかき込みを行う処理
	 */
	private class AsyncGetRequest extends ConCurrentTask<Void, Exception> {
		
		private Call mCall;
				
		/**
		 * 通信中止
		 */
		private void requestCancel() {
			// Also called by the task itself on any failure, so later code sees the same flag as
			// after a user cancel.
			mCancelFlag = true;
			if(mCall!=null){
				mCall.cancel();
			}
		}

		/**
		 * 通信時に行う処理
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected Exception doInBackground(Void... params) {
			Exception e = null;
			
			try {
				String responseString = "";
				// Both the connect and read timeouts come from Constants.API_TIMEOUT, in
				// milliseconds.
				OkHttpClient client = new OkHttpClient.Builder()
						.connectTimeout(Constants.API_TIMEOUT, TimeUnit.MILLISECONDS)
						.readTimeout(Constants.API_TIMEOUT, TimeUnit.MILLISECONDS).build();
				Request request = new Request.Builder()
						.url(mUrl)
						.build();

				mCall = client.newCall(request);

				// ok check
				Response response = mCall.execute();
				if (response != null && response.body() != null){
					try {
						// A 404 or a cancel noticed before reading leaves the string null; any
						// other status is parsed as XML.
						if( response.code() == 404 || mCancelFlag ){
							responseString = null;
						} else {
							responseString = HttpUtil.readResponseAsString(response, StandardCharsets.UTF_8.name());
						}
					} finally {
						response.body().close();
					}
				}

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				// With namespaces on, getName() returns the local name of a tag without its
				// prefix.
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(responseString));

				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT && !mDone) {
					if (mCancelFlag) {
						// A cancel during parsing returns null, so onResponse is called with no
						// exception even though parsing stopped early.
						return null;
					}

					// タグに対する処理
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						startDocument();
						break;
					case XmlPullParser.START_TAG:	// タグ始まり
						String tagName = xpp.getName();
						// Example: for <a>x</a> this reads TEXT "x", calls startTag("a", "x"),
						// then nextTag() moves to the END_TAG of a, which the loop handles next as
						// endTag("a"). A start tag followed directly by a child tag never gets a
						// startTag call.
						int type = xpp.next();	// テキストをとる
						if (XmlPullParser.TEXT == type) {
							startTag(tagName, xpp.getText());
						}
						// 次のタグへ進んだのでnext()は呼ばない
						// (テキストがなければ、子要素の開始タグなどに既に進んでいる)
						eventType = (XmlPullParser.TEXT == type) ? xpp.nextTag() : type;
						continue;
					case XmlPullParser.END_TAG:
						endTag(xpp.getName());
						break;
					}
					eventType = xpp.next();
				}
			} catch (SocketException e2) {
				e2.printStackTrace();
				e = e2;
				requestCancel();
			} catch (Exception e2) {
				e2.printStackTrace();
				e = e2;
				requestCancel();
			} finally {
				// Cleared in every case so the next doAPI can start a new request.
				mDownloading = false;
			}

			return e;
		}

		/**
		 * 結果を返す処理
		 * エラーの場合は引数としてエラーが返る
		 */
		@Override
		protected void onPostExecute(Exception e) {
			// Called whatever happened, including after a cancel.
			onResponse(e);
		}
	}
	
	/** 終了フラグ */
	private boolean mDone = false;

	/**
	 * リクエストを送る 
	 * @param str URL
	 * @throws MalformedURLException URLが不正な場合
	 */
	protected void doAPI(String str) throws MalformedURLException {
		// 二重接続を防ぐ
		if( mDownloading == false ){
			// Set before the task starts, so a second doAPI during the download is ignored without
			// any notice.
			mDownloading = true;
			// 中断フラグをFALSEにリセット
			mCancelFlag = false;

			mUrl = new URL(str);
			Logger.debug( str );
			mAsyncGetRequest = new AsyncGetRequest();
			mAsyncGetRequest.execute();
		}
	}
	
	/**
	 * APIリクエストを中断する
	 */
	protected void cancelRequest() {
		// doAPIの前は中断するものがない
		if( mAsyncGetRequest != null ){
			mAsyncGetRequest.requestCancel();
		}
	}
	
	/**
	 * ドキュメント解析開始時に呼ばれる
	 */
	protected abstract void startDocument();
	
	/**
	 * タグ開始時に呼ばれる
	 * @param tagName
	 * @param text
	 */
	protected abstract void startTag(String tagName, String text);
	
	/**
	 * タグ終了時に呼ばれる
	 * @param tagName
	 */
	protected abstract void endTag(String tagName);
	
	/**
	 * どうなったが通知する
	 * @param e
	 */
	protected abstract void onResponse(Exception e);
}
