/*
 * Loads a flyer's viewer settings from contents.xml and waits for two other results, the link data
 * via APILink and the server time, before telling the view holder. start() launches all three
 * requests. Each completion sets its own loaded flag and calls checkAllLoaded(), which acts only
 * once all three flags are set. It then checks the server time against the flyer's publish window
 * and reports through contentsDidLoad or onChirashiTimeOver. The parsed book, slice and page-style
 * values drive the tile and container arithmetic that the viewer calls to lay out pages and tiles.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.accounts.NetworkErrorException;
import android.graphics.PointF;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.pelriza.ecnavixshufoo.ChirashiViewHolder;
import jp.pelriza.ecnavixshufoo.ChirashiViewLinkHolder;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;

import lib.asp.shufoo.net.viewer.iviewer.IApiContentsOfViewer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class APIContents extends APIBase implements Serializable, ChirashiViewLinkHolder, APIServerTime.ServerTimeHolder, IApiContentsOfViewer {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Transient like mHolder, so neither is written when the object is serialized; checkAllLoaded
	 * reaches the holder only through this weak reference.
	 */
	transient WeakReference<ChirashiViewHolder> mChirashiViewHolder;
	/** Keeps the holder alive while loading: the callers' holders are anonymous, so the weak reference alone lets them be collected. */
	private transient ChirashiViewHolder mHolder;
	private boolean mContentsLoaded = false; //APIContentsの通信と解析が終わってるかどうかを表すフラグ
	private boolean mLinkLoaded = false; // APILinkの通信と解析が終わってるかどうかを表すフラグ
	private boolean mServerTimeLoaded = false; // APIの通信と解析が終わってるかどうか
	private boolean mContentsTagStarted = false; //contentsタグ読み込み済みならtrue contentsタグ読み込み前なら設定するなどして使う
	private APILink mApiLink;
	private String mImgPrefix;
	private String mLinkColor;
	private String mLinkStyle;
	/**
	 * Error from the contents request or its XML parse, passed on only when no contents tag was
	 * seen.
	 */
	private Exception mEndAPIException =  null;
	private int mLink;
	
	private boolean mOpSpreadIsRight;
	/**
	 * Internal style read by containers() and the page methods: 1 single, 2 split, 3 both.
	 */
	private int mPageStyle;
	private int mSliceW;
	private int mSliceH;
	private int mTotalPages;
	/**
	 * Holds the count of comma-separated scaleSize entries, not a size.
	 */
	private int mScaleSizes;
	private int mBookW;
	private int mBookH;
	/**
	 * Stays null when the time request fails, and checkAllLoaded reports that as a network error.
	 */
	private Date mServerTime = null;
	public Chirashi chirashi_;


	public APIContents(ChirashiViewHolder vh, Chirashi chirashi) {
		super();

		mChirashiViewHolder = new WeakReference<ChirashiViewHolder>(vh);
		mHolder = vh;
		this.chirashi_ = chirashi;
		mImgPrefix = "index/img/";
	}
	
	/**
	 * Resetting the three flags and the stored error makes a repeated start wait again for every
	 * result. If APILink or the server time call throws while starting, its flag is set at once,
	 * because no completion callback will arrive and checkAllLoaded could otherwise never pass.
	 */
	public void start() throws MalformedURLException {
		this.mContentsLoaded = false;
		this.mLinkLoaded = false;
		this.mServerTimeLoaded = false;
		this.mEndAPIException = null;

		this.mApiLink = new APILink(this, this.chirashi_);
		try {
			this.mApiLink.start();
		} catch (Exception e) {
			this.mLinkLoaded = true;
		}

		try {
			APIServerTime.getServerTime(this);
		} catch (Exception e) {
			this.mServerTimeLoaded = true;
		}

		final String urlStr = this.chirashi_.contentURI_+ "index/contents.xml";
		// Cleared before the request so a tag seen in an earlier run cannot hide this run's error.
		mContentsTagStarted = false;
		doAPI(null, urlStr);		
	}

	@Override
	public String getImgPrefix() {
		return this.mImgPrefix;
	}
	
	@Override
	public boolean getOpSpreadIsRight() {
		return this.mOpSpreadIsRight;
	}
	
	@Override
	public Chirashi getChirashi() {
		return this.chirashi_;
	}
	
	public int getTotalPages() {
		return this.mTotalPages;
	}

	@Override
	public int getScaleSizes() {
		return this.mScaleSizes;
	}
	
	@Override
	public int getBookW() {
		return this.mBookW;
	}

	@Override
	public int getBookH() {
		return this.mBookH;
	}

	@Override
	public int getSliceW() {
		return this.mSliceW;
	}
	
	@Override
	public int getSliceH() {
		return this.mSliceH;
	}
	
	public int getPageStyle() {
		return this.mPageStyle;
	}

	@Override
	public int getLink() {
		return this.mLink;
	}

	@Override
	public String getLinkColor() {
		return this.mLinkColor;
	}
	
	@Override
	public String getLinkStyle() {
		return this.mLinkStyle;
	}
	
	@Override
	public APILink  getAPILink() {
		return this.mApiLink;
	}
	
	//横タイル数
	@Override
	public int horizontalTiles(final int scale) {
		// Divides the book width by a slice width shrunk by the scale, then rounds up: bookW 1000,
		// sliceW 256, scale 2 gives 1000 / 128 = 7.8, so 8 tiles.
		return (int)Math.ceil((float)this.mBookW / ((float)this.mSliceW / (float)scale));
	}
	
	//縦タイル数
	@Override
	public int verticalTiles(final int scale) {
		// Same rounding on the height axis.
		return (int)Math.ceil((float)this.mBookH / ((float)this.mSliceH / (float)scale));
	}
	
	@Override
	public PointF sliceSize() {
		return new PointF(
				this.mSliceW,
				this.mSliceH);
	}
	
	@Override
	public PointF endSliceSize(final int scale) {
		// Remainder of the scaled book size over the slice size: 1000 * 2 = 2000, and 2000 % 256 =
		// 208 px for the last column. A zero remainder means the last tile is full, so it takes
		// the whole slice size.
		float x =  ((float)this.mBookW*(float)scale) % (float)this.mSliceW; 
		float y =  ((float)this.mBookH*(float)scale) % (float)this.mSliceH;
		if (0f == x) {
			x = this.mSliceW;
		}
		if (0f == y) {
			y = this.mSliceH;
		}
		return new PointF(x,y);
	}

	//コンテナ数
	public int containers() {
		int numOfContainer = 0;
		// Split keeps the cover alone and pairs the rest, so 9 pages give 1 + 4 = 5 containers.
		// Both pairs from page 0 and adds one for an odd leftover, so 9 pages give 4 + 1 = 5. An
		// unknown style yields 0.
		switch (this.mPageStyle) {
		case 1 : //single
			numOfContainer = this.mTotalPages;
			break;
		case 2 /*1+even*/ : //split
			numOfContainer = 1/*left scrap*/ + (this.mTotalPages/2);
			break;
		case 3 /*even*/ : //both
			numOfContainer = (this.mTotalPages/2) + (this.mTotalPages%2);
			break;
		default:
			break;
		}
		return numOfContainer;
	}

	//コンテナ内のページ
	@Override
	public int pagesInContainer(final int container) {
		int numOfPages = 0;
		switch (this.mPageStyle) {
		case 1 : //single
			numOfPages = 1;
			break;
		case 2 : //split
			// Split with 8 pages gives 5 containers. Container 0 holds the cover and container 4
			// holds page 8 alone because 8 is even, so 1+2+2+2+1 = 8. With 9 pages the last
			// container holds two.
			if ((0 == container) || ((container+1) == this.containers() && 1 != (this.mTotalPages%2))) {
				numOfPages = 1; //最後の見開きがある場合は最初＋最後で片側1ページ
			} else {
				numOfPages = 2; //表紙以外 = 初ページ以外は片側2ページ
			}
			break;
		case 3 /*even*/ : //both
			// Only an odd page count leaves a single page, and it falls in the last container.
			if (1 == (this.mTotalPages%2) && (container+1) == this.containers()) {
				numOfPages = 1; //最後の見開き
			} else {
				numOfPages = 2;
			}
			break;
		default:
			break;
		}
		return numOfPages;
	}
	
	/**
	 * Split shifts by the lone cover, so container 3 starts at 3*2-1 = 5; both starts at
	 * container*2.
	 */
	public int minPageInContainer(final int container) { //ゼロオリジン
		final int minPage;
		switch (this.mPageStyle) {
		case 1 : //single
			minPage = container;
			break;
		case 2 : //split
			if (0 == container) {
				minPage = 0;
			} else {
				minPage = container*2 - 1;
			} 
			break;
		case 3 /*even*/ : //both
			minPage = container*2;
			break;
		default:
			minPage = 0;
			break;
		}
		return minPage;
	}
	
	@Override
	public int leftPageInContainer(final int container) {  //ゼロオリジン
		final int min = this.minPageInContainer(container);
		// With right-hand opening the higher page of a pair sits on the left; a single-page
		// container returns its only page.
		if (this.mOpSpreadIsRight && 1 != this.pagesInContainer(container)) {
			return min + 1;
		} else {
			return min;
		}
	}
	
	@Override
	public int rightPageInContainer(final int container) {  //ゼロオリジン
		final int min = this.minPageInContainer(container);
		// Right-hand opening puts the lower page on the right, so a lone page also lands here.
		if (this.mOpSpreadIsRight) {
			return min;  //単ページになるのもここ
		} else {
			return min + 1;
		}
	}
	
	public boolean canChangeContainerLeft(final int container) {
		boolean canged = false;
		// Allowed except at one boundary. In right-hand opening, moving left goes toward higher
		// containers, so it is blocked only at the last one (with 5 containers, container 4 gives
		// false). In left-hand opening it is blocked only at container 0.
		if (0 < container || this.mOpSpreadIsRight) {
			if ((this.containers()-1) > container || !this.mOpSpreadIsRight ) {
				canged = true;
			}
		}
		return canged;
	}
	
	public boolean canChangeContainerRight(final int container) {
		boolean canged = false;
		// Mirror of canChangeContainerLeft: right-hand opening blocks right at container 0, and
		// left-hand opening blocks it at the last container.
		if (0 < container || !this.mOpSpreadIsRight) {
			if ((this.containers()-1) > container || this.mOpSpreadIsRight) {
				canged = true;
			}
		}
		return canged;
	}

	@Override
	public void linkDidLoad(final Exception e, final Object tag) {
		// The link error argument is not stored; its arrival alone marks the link as done.
		this.mLinkLoaded = true;
		this.checkAllLoaded();
	}
	
	@Override
	protected void onResponse( final Exception exception, final String responseString) {
		// The SAX parse runs only if the request succeeded; either the parser's returned exception
		// or the request's becomes the stored error.
		Exception e = exception;
		if (null == e) {
			final XmlParser xmlParser = new XmlParser(); 
			e = xmlParser.doSaxPaser(responseString);
		}
		this.mContentsLoaded = true;
		this.mEndAPIException = e;
		this.checkAllLoaded();
	}
	
	@Override
	public void serverTimeDidLoad(Exception e, Date date) {
		if (null == e) {
			this.mServerTime = date;
		} else {
			this.mServerTime = null;
		}

		this.mServerTimeLoaded = true;
		this.checkAllLoaded();
	}
	
	private void checkAllLoaded() {
		// Each of the three callbacks lands here, and only the last one to arrive gets past this
		// check.
		if (!this.mContentsLoaded || !this.mLinkLoaded || !this.mServerTimeLoaded) {
			return;
		}
		
		final ChirashiViewHolder vh = this.mChirashiViewHolder.get();
		if (null == vh) {
			// The holder was collected, so nothing is notified and the reference is dropped.
			this.mChirashiViewHolder = null;
			return;
		}

		if (null == this.mServerTime) {
			vh.contentsDidLoad(this, new NetworkErrorException("時刻が取得できません"), this.chirashi_);
			return;
		}

		try {

			// Both publish times are parsed with Constants.FMT_DATE; a bound that fails to parse
			// is handled the same as a time outside the window.
			final SimpleDateFormat df1 = new SimpleDateFormat(Constants.FMT_DATE, Locale.JAPANESE);

			final Date publishStartTime = df1.parse(this.chirashi_.publishStartTime_);
			final Date publishEndTime =  df1.parse(this.chirashi_.publishEndTime_);
			// before and after exclude equality, so a server time exactly on either bound still
			// counts as published.
			if (this.mServerTime.before(publishStartTime) || this.mServerTime.after(publishEndTime)) {
				vh.onChirashiTimeOver();
				return;
			}
		} catch (ParseException ex) {
			vh.onChirashiTimeOver();
			return;
		}

		// Once a contents tag was seen, success is reported even if the parse failed later.
		// Otherwise the stored request or parse error, possibly null, is passed on.
		if (this.mContentsTagStarted) {
			vh.contentsDidLoad(this, null, this.chirashi_);
		} else {
			vh.contentsDidLoad(this, this.mEndAPIException, this.chirashi_);
		}
	}
	
	/**
	 * Fills the outer class's fields as elements close; values count only before the first
	 * contents tag opens.
	 */
	private class XmlParser extends XmlParserBase {

		@Override
		public void startElement(	String uri,
									String localName,
									String qName,
									Attributes attr) throws SAXException {
			super.startElement(uri, localName, qName, attr);
			if ("contents".equals(localName)) {
				mContentsTagStarted = true;
			} else if ("link".equals(localName)) {
				mLinkColor = attr.getValue("color");
				mLinkStyle = attr.getValue("style");
			}
			// Clearing at every opening tag means the text read in endElement starts with the
			// element just closed.
			mStringBuilder.setLength(0);	
		}


		@Override
		public void endElement(	String uri,
								String localName,
								String qName) throws SAXException {
			
			super.endElement(uri, localName, qName);
			
			if (mContentsTagStarted) {
				return; //contentsタグ読み込みずみ 以降の読み込みはAPIContentsの責任範囲外のため何もしない
			}
			
			if ("imgPrefix".equals(localName)) {
				mImgPrefix = mStringBuilder.toString();
			} else if ("opSpread".equals(localName)) {
				mOpSpreadIsRight = "right".equals(mStringBuilder.toString()); //right以外はleft固定 
			} else if ("totalPages".equals(localName)) {
				// A non-numeric value makes Integer.valueOf throw NumberFormatException out of
				// endElement; the same holds for the other numeric tags.
				mTotalPages = Integer.valueOf(mStringBuilder.toString());
			} else if ("scaleSize".equals(localName)) {
				// Only the number of entries is kept, so 1,2,4 gives 3.
				final String[] array = mStringBuilder.toString().split(",");
				mScaleSizes = array.length;
			} else if ("bookW".equals(localName)) {
				mBookW = Integer.valueOf(mStringBuilder.toString());
			} else if ("bookH".equals(localName)) {
				mBookH = Integer.valueOf(mStringBuilder.toString());
			} else if ("sliceW".equals(localName)) {
				mSliceW = Integer.valueOf(mStringBuilder.toString());
			} else if ("sliceH".equals(localName)) {
				mSliceH = Integer.valueOf(mStringBuilder.toString());
			} else if ("pageStyle".equals(localName)) {
				final int pageStyle = Integer.valueOf(mStringBuilder.toString());
				// XML value 1 stays 1, 3 becomes internal split (2), and any other value becomes
				// internal both (3).
				switch (pageStyle) {
					case 1 :
						mPageStyle = 1;
						break;
					case 3 :
						mPageStyle = 2; //swap
						break;
					default:
						mPageStyle = 3; //swap
						break;
				}
				
			} else if ("link".equals(localName)) {
				// Text of the link element; its color and style attributes were taken in
				// startElement.
				mLink = Integer.valueOf(mStringBuilder.toString());
			}
		}		
	}

}
