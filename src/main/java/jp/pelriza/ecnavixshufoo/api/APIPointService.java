/*
 * Turns a login-status XML response into a boolean and reports it to the callback passed to the
 * constructor. onResponse parses the body with parseXml unless the request failed, then reports
 * mStatus through apiLoginStatus; parse errors report false.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import jp.pelriza.ecnavixshufoo.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ログインAPIをアクセスするクラス
 */
public class APIPointService extends APIBase {

	private APIPointServiceCallBack mCallBack;
	private Boolean mStatus = false;


	public APIPointService(APIPointServiceCallBack callback) {
		mCallBack = callback;
	}

	public void checkAuth(String authKey) {
	}

	@Override
	protected void onResponse(Exception exception, String response) {
		Logger.debug("ログイン情報レスポンス" + response);

		if (exception == null) {
			try {
				parseXml(response);
			} catch (XmlPullParserException e) {
				mStatus = false;
			} catch (IOException e) {
				mStatus = false;
			}
		}
		// Reached on every response, so the callback is always invoked. When exception is non-null
		// or no responseStatus tag is found, mStatus keeps its previous value, which is false on a
		// new instance.
		mCallBack.apiLoginStatus(mStatus);
	}

	// XMLデータを読み込む、パースする
	private void parseXml(String xml) throws XmlPullParserException, IOException {

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));

		int eventType = parser.getEventType();

		while (true) {
			switch (eventType) {

			case XmlPullParser.START_TAG:
				String startTag = parser.getName();
				if (startTag.equals("responseStatus")) {
					// nextText reads this element's text, and only the exact text OK sets true.
					// Returning here ignores the rest of the document.
					if (parser.nextText().equals("OK")) {
						mStatus = true;
					} else {
						mStatus = false;

					}
					return;
				}
				break;

			case XmlPullParser.END_TAG:
				break;

			}
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			eventType = parser.next();
		}
	}

	public interface APIPointServiceCallBack {
		public abstract void apiLoginStatus(boolean status);
	}

}
