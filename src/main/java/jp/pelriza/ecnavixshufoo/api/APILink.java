/*
 * Downloads the link.xml file of a flyer and builds, for each page number, a list of tappable
 * areas (target address and x, y, w, h values) that the viewer reads through getPageList. start
 * fetches the file with doAPI. onResponse escapes ampersands, runs the SAX parser and reports to
 * ChirashiViewLinkHolder.linkDidLoad. The parser fills mPageList between the opening and closing
 * link tags and stores it under the page number in mLinkList.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.pelriza.ecnavixshufoo.ChirashiViewLinkHolder;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;

import lib.asp.shufoo.net.viewer.iviewer.IApiLinkOfViewer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class APILink extends APIBase implements Serializable, IApiLinkOfViewer {

	private static final long serialVersionUID = 1L;
	/**
	 * Maps a page number to its list of link attribute maps; a page number that appears twice
	 * keeps only the list from its last link element.
	 */
	private HashMap<Integer, List<HashMap<String, String>>> mLinkList;
	private List<HashMap<String, String>> mPageList;
	private boolean mLinkTagStarted;
	public String mUrlString;
	/**
	 * Marked transient, so it is not written when the object is serialized.
	 */
	transient ChirashiViewLinkHolder mChirashiViewLinkHolder;
	public Chirashi chirashi_;

	public APILink(ChirashiViewLinkHolder chirashiViewLinkHolder, Chirashi chirashi) {
		mChirashiViewLinkHolder = chirashiViewLinkHolder;
		chirashi_ = chirashi;
		// The file name is appended directly, e.g. a contentURI_ of ".../c1/" gives
		// ".../c1/index/link.xml".
		mUrlString = chirashi_.contentURI_ + "index/link.xml";
		mLinkTagStarted = false;
		mLinkList = new HashMap<Integer, List<HashMap<String, String>>>();
	}

	public void start() throws MalformedURLException {
		doAPI(null, mUrlString);
	}

	@Override
	public  List<HashMap<String, String>> getPageList(int page) {
		// Returns null for a page that had no link element.
		return mLinkList.get(page);
	}

	private class XmlParser extends XmlParserBase {
		private int mPage;

		@Override
		public void startElement(String namespaceURI, String localName,
								 String qName, Attributes atts) throws SAXException {
			super.startElement(namespaceURI, localName, qName, atts);

			if("link".equals(localName)) {
				mLinkTagStarted = true;
				mPageList = new ArrayList<HashMap<String, String>>();
				String page = atts.getValue("page");
				// A missing or non-numeric page attribute makes parseInt throw here, outside the
				// try below.
				mPage = Integer.parseInt(page);
				return;
			} else if(!mLinkTagStarted) {
				return;
			} else if ("item".equals(localName)) {
				try {
					String adress = atts.getValue("adress");
					// Keeps addresses that start with "http" (this also covers https) or "tel"; a
					// null address or one shorter than four characters throws, and the catch drops
					// that item.
					if ("http".equals(adress.substring(0, 4)) || adress.startsWith("tel")) {
						HashMap<String, String> pageMap = new HashMap<String, String>();
						pageMap.put("adress", atts.getValue("adress"));
						pageMap.put("x", atts.getValue("x"));
						pageMap.put("y", atts.getValue("y"));
						pageMap.put("w", atts.getValue("w"));
						pageMap.put("h", atts.getValue("h"));
						mPageList.add(pageMap);
					}
				} catch (Exception e) {
				}
			}
			mStringBuilder.setLength(0);
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName)
				throws SAXException {
			super.endElement(namespaceURI, localName, qName);
			if("link".equals(localName)) {
				mLinkList.put(mPage, mPageList);
			}
		}

	}

	@Override
	protected void onResponse(Exception error, String response) {
		if (error == null && !TextUtils.isEmpty(response)) {

			//値に&が含まれていた場合に&を置き換える
			String res = response.replaceAll("&", "&#38;");
			// The parser's result replaces error, so a parse failure is reported like a transport
			// error.
			error = new XmlParser().doSaxPaser(res);
		}

		// If any link element was opened, the load is reported as a success even when parsing
		// failed later on.
		if (mLinkTagStarted)
			mChirashiViewLinkHolder.linkDidLoad(null, chirashi_);
		else
			mChirashiViewLinkHolder.linkDidLoad(error, chirashi_);
	}




}
