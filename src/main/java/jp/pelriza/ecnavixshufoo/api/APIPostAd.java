/*
 * Loads a list of ads from an XML response and hands it, sorted, to the holder given at
 * construction. onResponse starts an XmlPaserTask only when the request succeeded, so the holder
 * is never called on a request error. The task runs the SAX XmlParser, which builds one PostAd per
 * noticeContent element in the shared mPostAd field and appends complete ones to mAdList. The task
 * then sorts that list and passes it to the holder together with any parse exception.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.pelriza.ecnavixshufoo.components.ConCurrentTask;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.entities.PostAd;
import jp.pelriza.ecnavixshufoo.logic.PostAdLogic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class APIPostAd extends APIBase {

	private Exception mException;
	private PostAd mPostAd = null;
	private APIPostAdHolder mAPIPostAdHolder = null;
	private List<PostAd> mAdList = new ArrayList<PostAd>();

	public interface APIPostAdHolder {
		void postAdContentsDidLoad(Exception exception, List<PostAd> adList);
	}

	public APIPostAd(APIPostAdHolder holder) {

		mPostAd = null;
		mAPIPostAdHolder = holder;
	}

	@Override
	protected void onResponse(Exception exception, String response) {
		if (exception == null) {
			new XmlPaserTask().execute(response);
		}
	}

	private class XmlPaserTask extends ConCurrentTask<String, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String xmlStr = params[0];

			XmlParser xmlParser = new XmlParser();
			mException = xmlParser.doSaxPaser(xmlStr);

			if (mAPIPostAdHolder != null) {
				// Sorts by PostAd's natural ordering before delivery.
				Collections.sort(mAdList);
				mAPIPostAdHolder.postAdContentsDidLoad(mException, mAdList);
			}

			return null;
		}

	}

	private class XmlParser extends XmlParserBase {
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attrs) throws SAXException {

			super.startElement(uri, localName, qName, attrs);

			// endsWith matches a localName equal to the literal or any trailing part of it.
			if ("noticeContent".endsWith(localName)) {
				mPostAd = new PostAd();
			} else {
				// Clears the shared text buffer so that, at endElement, it holds only the text of
				// the element that just closed.
				mStringBuilder.setLength(0);	//要素をスタート
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			super.endElement(uri, localName, qName);

			if ("noticeContent".endsWith(localName)) {	//要素をノードの終了イベントで検知した時の処理
				// An ad is kept only if its date, URL and last-modified are all set. A failed date
				// or URL parse nulls mPostAd, which drops the ad and skips its later fields.
				if (mPostAd != null && mPostAd.getPublishStartTime() != null && mPostAd.getUrl() != null && mPostAd.getLastModified() != null) {
					mAdList.add(mPostAd);
				}
			} else if ("publishStartTime".endsWith(localName)) {
				if (mPostAd != null) {
					SimpleDateFormat sdf = new SimpleDateFormat(Constants.FMT_DATE);

					String text = mStringBuilder.toString();
					try {
						Date postAdDate = sdf.parse(text);
						mPostAd.setPublishStartTime(postAdDate);
					} catch (ParseException e) {
						mPostAd = null;// nullの場合は解析失敗
					}
				}
			} else if ("contentURI".endsWith(localName)) {
				if (mPostAd != null) {
					try {
						String text = mStringBuilder.toString();
						mPostAd.setUrl(text);

						Date lastModified = null;	//最終更新日
						if (TextUtils.isEmpty(text)) {
							// An empty URL gets the epoch as its last-modified date, so the ad
							// still passes the completeness check.
							lastModified = new Date(0);
						} else {
							PostAdLogic postAdLogic = new PostAdLogic();
							lastModified = postAdLogic.getLastModified(new URL(text));
						}
						mPostAd.setLastModified(lastModified);
					} catch (MalformedURLException e) {
						mPostAd = null;
					}
				}
			}

		}

	}

}
