/*
 * Looks up an address or place string through the geocode service and turns the XML reply into a
 * list of MapSearchAddressBean objects, which it hands to MyAreaActivity.endGetAddressAPI.
 * getAddressData stores the search key and calls start, which builds the request URL from
 * Constants.GEOCODE and sends it through doApiOnParallel. onResponse runs the inner SAX parser.
 * The parser's start and end handlers share the outer fields: the current section, the bean being
 * filled, the result list and the last text read for each tag.
 */
package jp.pelriza.ecnavixshufoo.api;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.MyAreaActivity;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.entities.MapSearchAddressBean;
import jp.pelriza.ecnavixshufoo.util.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class APIGetAddress extends APIBase {

	/**
	 * Section markers record which geocode element was opened last, so that endElement can tell
	 * whether lat/lng text belongs to the location or to a viewport or bounds box.
	 */
	private static final int GEOCODE_SECTION_TYPE_STATUS = 0;
	private static final int GEOCODE_SECTION_TYPE_RESULT = 1;
	private static final int GEOCODE_SECTION_TYPE_LOCATION = 2;
	private static final int GEOCODE_SECTION_TYPE_VIEWPORT = 3;
	private static final int GEOCODE_SECTION_TYPE_BOUNDS = 4;

	private int mSectionType;
	/**
	 * These hold the latest text of each tag and are not cleared between results, so a result that
	 * lacks one of the tags keeps the value from the result before it.
	 */
	private String mAddress;
	private String mShortName;
	private String mLat;
	private String mLng;
	private String mSearchKeyAddress;
	private boolean mCanceled;
	private MapSearchAddressBean mMapSearchAddressBean;
	/**
	 * This list is created afresh at each status element; if the first request fails before any
	 * parse, the callback receives null.
	 */
	private ArrayList<MapSearchAddressBean> mMapSearchAddressBeanList;
	private MyAreaActivity mMyAreaActivity;
	private boolean mDownloading;

	private interface GeocodeTag {
		String STATUS = "status";
		String RESULT = "result";
		String LOCATION = "location";
		String VIEWPORT = "viewport";
		String BOUNDS = "bounds";
		String RESULT_ADDRESS = "formatted_address";
		String RESULT_SHORT_NAME_JP  = "short_name";
		String RESULT_LAT = "lat";
		String RESULT_LNG = "lng";
	}

	public APIGetAddress(MyAreaActivity myAreaActivity) {
		mMyAreaActivity = myAreaActivity;
		mDownloading = false;
	}

	public void getAddressData(String searchKeyAddress) throws MalformedURLException {
		mSearchKeyAddress = searchKeyAddress;
		start();
	}

	public void start() throws MalformedURLException {

		// While mDownloading is set, further calls return without sending a request.
		if (mDownloading) {
			return ;
		}

		mDownloading = true;
		// String.format puts the search key into the placeholder of the GEOCODE format.
		String url = String.format(Constants.GEOCODE, mSearchKeyAddress);
		doApiOnParallel(null, url);
	}

	/**
	 * halt only sets the flag; the parser reads it on every element it opens or closes.
	 */
	public void halt() {
		mCanceled = true;
	}

	public boolean isHalt() {
		return mCanceled;
	}

	@Override
	protected void onResponse(Exception error, String response) {
		// On a transport error the parse is skipped, but the activity is still called, with
		// whatever list is currently held.
		if (error == null) {

			new XmlParser().doSaxPaser(response);

		}

		mMyAreaActivity.endGetAddressAPI(mMapSearchAddressBeanList, error);
	}

	private  class XmlParser extends XmlParserBase {
		@Override
		public void startElement(String namespaceURI, String localName,
								 String qName, Attributes atts) throws SAXException {
			super.startElement(namespaceURI, localName, qName, atts);

			if (mCanceled) {
				Logger.debug("thread interrupted:" + Thread.currentThread());
				// Thread.interrupted() returns and clears the current thread's interrupt flag; the
				// handler then goes on with the element.
				Thread.interrupted();
			}

			if (GeocodeTag.STATUS.equals(localName)) {
				mSectionType = GEOCODE_SECTION_TYPE_STATUS;
				mMapSearchAddressBeanList = new ArrayList<MapSearchAddressBean>();

			} else if(GeocodeTag.RESULT.equals(localName)) {
				mSectionType = GEOCODE_SECTION_TYPE_RESULT;
				mMapSearchAddressBean = new MapSearchAddressBean();

			} else if(GeocodeTag.LOCATION.equals(localName)) {
				mSectionType = GEOCODE_SECTION_TYPE_LOCATION;

			} else if(GeocodeTag.VIEWPORT.equals(localName)) {
				mSectionType = GEOCODE_SECTION_TYPE_VIEWPORT;

			} else if (GeocodeTag.BOUNDS.equals(localName)) {
				mSectionType = GEOCODE_SECTION_TYPE_BOUNDS;

			}

			// The text buffer from XmlParserBase is emptied at every opening tag, so at the
			// closing tag it holds only that element's own text.
			mStringBuilder.setLength(0);

		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName)
				throws SAXException {
			super.endElement(namespaceURI, localName, qName);

			if (mCanceled) {
				Thread.interrupted();
			}

			if (GEOCODE_SECTION_TYPE_STATUS == mSectionType) {

				if(GeocodeTag.STATUS.equals(localName)) {

				}

			} else if (GEOCODE_SECTION_TYPE_RESULT == mSectionType ) {

				// Each short_name read while the section is still RESULT overwrites the last one,
				// so the last short_name before the location element is the one kept.
				if (GeocodeTag.RESULT_ADDRESS.equals(localName)) {
					mAddress = mStringBuilder.toString();

				} else if (GeocodeTag.RESULT_SHORT_NAME_JP.equals(localName)){
					mShortName = mStringBuilder.toString();

				}

			} else if(GEOCODE_SECTION_TYPE_LOCATION == mSectionType ) {

				// lat and lng are taken only in the LOCATION section, so the tags with the same
				// names inside viewport or bounds, which switch the section, are ignored.
				if (GeocodeTag.RESULT_LAT.equals(localName)) {
					mLat = mStringBuilder.toString();
				} else if (GeocodeTag.RESULT_LNG.equals(localName)){
					mLng = mStringBuilder.toString();
				}

			}

			// This check does not depend on the section, because by the time result closes the
			// section has moved on to LOCATION, VIEWPORT or BOUNDS.
			if(GeocodeTag.RESULT.equals(localName)) {
				mMapSearchAddressBean.setAddress(mAddress);
				mMapSearchAddressBean.setShortName(mShortName);
				mMapSearchAddressBean.setLat(mLat);
				mMapSearchAddressBean.setLng(mLng);
				mMapSearchAddressBeanList.add(mMapSearchAddressBean);
			}

		}

	}

}
