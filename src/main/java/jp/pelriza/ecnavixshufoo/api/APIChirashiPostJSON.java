/*
 * Fetches nearby flier listings for a latitude/longitude from a remote JSON endpoint and builds
 * them into Content objects, one page at a time. A search method records the holder, builds the
 * query URL and starts the request; apiBaseDidLoad parses the body into the mTemp* fields and may
 * cache it. onResponse relies on that parse having run first: it merges the page into the
 * accumulated lists, then either requests the next page through getContinue or calls endAPI.
 * mDropCount carries across pages, so one instance serves one search. searchGpsToday can skip the
 * network by replaying a cached body through useApiCache.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.content.Context;
import android.os.Handler;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.entities.Content;
import jp.pelriza.ecnavixshufoo.entities.Content.ContentShop;
import jp.pelriza.ecnavixshufoo.util.JsonUtil;
import jp.pelriza.ecnavixshufoo.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 近くのチラシ（今日のチラシ）
 */
public class APIChirashiPostJSON extends APIBase implements APIBase.APIBaseHolder {
	
	/**
	 * Static, so every instance shares it; each constructor given a non-null context replaces it
	 * for all of them.
	 */
	private static APIDiscCache apiCache;
	
	private APIChirashiPostHolder mAPIChirashiPostHolder;
	
	/**
	 * Set only by searchGpsToday and never reset here; while true, parseJSON keeps only entries
	 * whose blockTicker is today or tomorrow.
	 */
	private boolean mTargetTodayChirashi = false;
	
	/**
	 * The un-prefixed counters and lists hold totals built up across pages by onResponse; the
	 * mTemp* ones below hold only the page most recently parsed.
	 */
	private int mAvailable = 0; // 取得可能0,件数
	private int mReturned = 0; // 取得件数
	private int mPageNumber = 0; // ページ
	private String mAddress;
	private String mZipCode;
	
	private int mTempAvailable = 0; // 取得可能0,件数
	private int mTempReturned = 0; // 取得件数
	private int mTempPageNumber = 0; // ページ
	private int mDropCount = 0; // 店舗なしで除いた件数(全ページ)
	private String mTempAddress;
	private String mTempZipCode;

	private ArrayList<Content> mChirashiList;
	private ArrayList<Content> mTempChirashiList;
	private ArrayList<String> mThumbList;
	private ArrayList<String> mTempThumbList;
	private String mUrlStrWithoutPageNumber;
	private String mUrl;
	private String mTempDate;
	/**
	 * Decides whether apiBaseDidLoad writes the fetched body to apiCache.
	 */
	private boolean mCacheFlg;
	/**
	 * 0 disables the shop category filter in getShop.
	 */
	private int mCategoryId;

	/**
	 * A parse failure stored here makes onResponse report failure even when the transport
	 * succeeded.
	 */
	Exception mExceptionOnDidLoad;
	
	private Context mContext;
	
	/**
	 * Each query fragment starts with "&" and is appended in turn to
	 * Constants.DELIVERY_CHIRASHI_URL.
	 */
	public static final String API_KEY_SITE_ID = "&siteId=96";
	public static final String API_KEY_LATITUDE = "&lat=";
	public static final String API_KEY_LONGITUDE = "&lng=";
	public static final String API_KEY_TYPE = "&type=201503";
	public static final String API_KEY_PAGE_SIZE = "&pageSize="; //ページあたりの件数
	public static final String API_KEY_ALLIANCE_ID = "&allianceId=app-pelriza";
	public static final String API_KEY_T_POINT = "&tpoint=false";
	public static final String API_KEY_PAGE_NUMBER = "&pageNumber="; //ページ番号
	public static final String API_KEY_PRIORITY = "&priority=true"; //プライオリティ
	// 3 new, 2 todayEnd, 1 todayLimit
	public static final String TICKER_NEW = "new";
	public static final String TICKER_TODAY_END = "todayEnd";
	public static final String TICKER_TODAY_LIMIT = "todayLimit";
	/**
	 * コンストラクタ
	 * @param context
	 */
	public APIChirashiPostJSON(Context context) {
		// A null context skips cache creation, leaving apiCache as any earlier instance set it.
		if(context!=null){
			apiCache = new APIDiscCache(context);
		}
		mContext = context;
	}
	
	/**
	 * 近くのチラシ検索
	 * @param apiChirashiPostHolder 
	 * @param latitude 緯度
	 * @param longitude 経度
	 */
	public void searchGpsForAddress(APIChirashiPostHolder apiChirashiPostHolder, double latitude, double longitude){
		mAPIChirashiPostHolder = apiChirashiPostHolder;
		StringBuilder sb = new StringBuilder();
		sb.append(Constants.DELIVERY_CHIRASHI_URL);
		sb.append(API_KEY_LATITUDE).append(String.valueOf(latitude));
		sb.append(API_KEY_LONGITUDE).append(String.valueOf(longitude));
		sb.append(API_KEY_SITE_ID);
		sb.append(API_KEY_ALLIANCE_ID);
		sb.append(API_KEY_T_POINT);
		// getContinue asks for further pages from this base.
		mUrlStrWithoutPageNumber = sb.toString();
		// Pre-increment, so a fresh instance asks for pageNumber=1.
		sb.append(API_KEY_PAGE_NUMBER).append(++mTempPageNumber);
		// Address searches are never cached.
		mCacheFlg = false;
		mUrl = sb.toString();
		try {
			doApiOnParallel(this, mUrl);
		} catch (MalformedURLException e) {
			if(apiChirashiPostHolder!=null){
				apiChirashiPostHolder.endAPI(null);
			}
		}
	}
	
	/**
	 * 近くのチラシ検索(今日のチラシ)
	 * @param apiChirashiPostHolder 
	 * @param latitude 緯度
	 * @param longitude 経度
	 * @param categoryId カテゴリID 0
	 * @param saveCache
	 */
	public void searchGpsToday(APIChirashiPostHolder apiChirashiPostHolder, double latitude, double longitude, int categoryId, boolean saveCache){
		mTargetTodayChirashi  = true;
		mAPIChirashiPostHolder = apiChirashiPostHolder;
		StringBuilder sb = new StringBuilder();
		sb.append(Constants.DELIVERY_CHIRASHI_URL);
		sb.append(API_KEY_LATITUDE).append(Double.toString(latitude));
		sb.append(API_KEY_LONGITUDE).append(Double.toString(longitude));
		sb.append(API_KEY_TYPE);
		sb.append(API_KEY_SITE_ID);
		sb.append(API_KEY_ALLIANCE_ID);
		sb.append(API_KEY_T_POINT);
		mCategoryId = categoryId;
		mUrlStrWithoutPageNumber = sb.toString();
		// The first request carries no page number; getContinue later adds pageNumber from the
		// value parseJSON read, so a reply saying page 1 leads to a request for page 2.
		mUrl = sb.toString();
		mCacheFlg = saveCache;
		if(saveCache){
			// useApiCache parses and calls onResponse synchronously, so the holder may be notified
			// before this method returns.
			if(useApiCache(mUrl)){ //キャッシュが使えるときはこのメソッドから戻る
				return;
			}
		}
		try {
			doApiOnParallel(this, mUrl);
		} catch (MalformedURLException e) {
			if(apiChirashiPostHolder!=null){
				apiChirashiPostHolder.endAPI(null);
			}
		}
	}
	
	@Override
	public void apiBaseDidLoad(String s, Exception e) {
		// On transport failure endAPI(null) is posted to the main looper; if building the Handler
		// throws, for example because mContext is null, it is called directly on the current
		// thread.
		if(e!=null){
			if(mAPIChirashiPostHolder!=null){
				try {
					Handler mainThreadHandler = new Handler(mContext.getMainLooper());
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							mAPIChirashiPostHolder.endAPI(null);
						}
					});
				} catch (Exception e2) {
					mAPIChirashiPostHolder.endAPI(null);
				}
			}
		}else{
			try {
				// The cache is written only after a successful parse, so a malformed body is never
				// stored.
				parseJSON(s);
				if(mCacheFlg){
					//getしたURLとそのキャッシュデータを保持させる
					apiCache.saveTime(mTempDate);
					apiCache.saveCache(mUrl, s);
				}
			} catch (JSONException e2) {
				// Stored rather than thrown; onResponse checks it and reports endAPI(null).
				mExceptionOnDidLoad = e2;
			}
		}
	}
	/**
	 * Parses with this instance's current filters and mDropCount and returns only that page's
	 * list, or null when the reply has no chirashiContents; nothing is merged into mChirashiList.
	 */
	public ArrayList<Content> jsonToArray(String jsonStr) throws JSONException{
		parseJSON(jsonStr);
		return mTempChirashiList;
	}
	/**
	 * パース処理
	 * @param jsonStr
	 * @throws JSONException
	 */
	private void parseJSON(String jsonStr) throws JSONException {
		// getJSONObject throws JSONException if data or info is absent, failing the whole page.
		JSONObject jsonObjectBase = new JSONObject(jsonStr);
		JSONObject jsonObjectData = jsonObjectBase.getJSONObject(Flier.DATA);
		
		JSONObject infoObject = jsonObjectData.getJSONObject(Flier.INFO);
		// Each page reports the full total, so the fliers dropped on earlier pages are taken out again.
		mTempAvailable = JsonUtil.getInteger(infoObject, Flier.AVAILABLE) - mDropCount;
		mTempAddress = JsonUtil.getString(infoObject, Flier.ADDRESS);
		mTempZipCode = JsonUtil.getString(infoObject, Flier.ZIPCODE);
		mTempReturned = JsonUtil.getInteger(infoObject, Flier.RETURNED);
		mTempPageNumber = JsonUtil.getInteger(infoObject, Flier.PAGENUMBER);
		mTempDate = JsonUtil.getString(infoObject, Flier.DATE);
		
		// A missing chirashiContents object leaves both temp lists null; onResponse turns them
		// into empty lists.
		if(!jsonObjectData.has(Flier.CHIRASHI_CONTENTS)){
			mTempChirashiList = null;
			mTempThumbList = null;
		}else{
			// //////////////////////////////////////////////////////////////////////////////////////////
			// [data]-[chirashiContents]-[chirashiContent]
		
			JSONArray jsonArrayChirashiContent = jsonObjectData.getJSONObject(Flier.CHIRASHI_CONTENTS).getJSONArray(Flier.CHIRASHI_CONTENT);
			int size = jsonArrayChirashiContent.length();
			mTempChirashiList = new ArrayList<Content>(size);
			mTempThumbList = new ArrayList<String>(size);
			
			// The favorite shop IDs are read once per page and checked for every shop on it.
			ArrayList<String> favorites = FavoriteDao.getFavoriteShopIDs();
			Content chirashi;
			String blockTicker;
			for (int i = 0; i < size; i++) {
				JSONObject jsonObject = jsonArrayChirashiContent.getJSONObject(i);
				if(mTargetTodayChirashi){
					blockTicker =JsonUtil.getString(jsonObject, Flier.BLOCKTICKER);
					if(!"today".equals(blockTicker) && !"tomorrow".equals(blockTicker)){
						continue;
					}
				}
				
				// null means no shop on this flier passed the category filter in getShop.
				chirashi = getContent(jsonObject, favorites);
				if (chirashi == null){
					// A flier dropped for having no matching shop is removed from both counts, and
					// counted in mDropCount so that later pages' totals leave it out too. Entries
					// skipped by the blockTicker check leave both counts unchanged.
					mTempAvailable--;
					mTempReturned--;
					mDropCount++;
				}else{
					mTempChirashiList.add(chirashi);
					mTempThumbList.add(chirashi.getThumbnailURI());
				}
			}
		}
	}

	/**
	 * パースしたデータをオブジェクトに詰める
	 * @param jsonObject
	 * @return
	 * @throws JSONException
	 */
	private Content getContent(JSONObject jsonObject, ArrayList<String> favorites) throws JSONException {
		Content content  = new Content();
		content.setContentId(JsonUtil.getString(jsonObject, Flier.CONTENT_ID));
		content.setTitle(JsonUtil.getString(jsonObject, Flier.TITLE));
		content.setPublishStartTime(JsonUtil.getString(jsonObject, Flier.PUBLISH_START_TIME));
		content.setPublishEndTime(JsonUtil.getString(jsonObject, Flier.PUBLISH_END_TIME));
		content.setPublishDisplayTime(JsonUtil.getString(jsonObject, Flier.PUBLISH_DISPLAY_TIME));
		content.setTimeShowPermit(JsonUtil.getBoolean(jsonObject, Flier.TIME_SHOW_PERMIT));
		content.setContentURI(JsonUtil.getString(jsonObject, Flier.CONTENT_URI));
		// The thumbnail address is the content URI with Constants.PATH_THUMB_FOR_VIEWER appended.
		content.setThumbnailURI(content.getContentURI() + Constants.PATH_THUMB_FOR_VIEWER); //サムネイルのURLを保持
		
		String tickerStr = JsonUtil.getString(jsonObject, Flier.TICKER);
		if(TICKER_TODAY_LIMIT.equals(tickerStr)){
			content.setTicker(Constants.TICKER_TYPE_TODAY_LIMIT);
		}else if(TICKER_TODAY_END.equals(tickerStr)){
			content.setTicker(Constants.TICKER_TYPE_TODAY_END);
		}else if(TICKER_NEW.equals(tickerStr)){
			content.setTicker(Constants.TICKER_TYPE_NEW);
		}else{
			content.setTicker(Constants.TICKER_TYPE_NONE);
		}
		
		content.setPriority(JsonUtil.getInteger(jsonObject, Flier.PRIORITY));
		
		// [data]-[chirashiContents]-[chirashiContent]-[shops]
		JSONObject shopsObj = jsonObject.getJSONObject(Flier.SHOPS);

		// [data]-[chirashiContents]-[chirashiContent]-[shops]-[shop]
		JSONArray jsonArrayShop = shopsObj.getJSONArray(Flier.SHOP);
		ContentShop shop;

		int size = jsonArrayShop.length();
		ArrayList<ContentShop> shopList = new ArrayList<ContentShop>(size);
		for (int i = 0; i < size; i++) {
			shop = getShop(jsonArrayShop.getJSONObject(i), favorites);
			if(shop!=null){
				shopList.add(shop);
			}
		}
		// The first shop that passed the filter, in response order, becomes the current shop.
		if(shopList.size()>0){//表示する店舗が0件はNG!
			content.setCurrentShop(shopList.get(0));
		}else{
			return null;
		}
		content.setShopList(shopList);
		return content;
	}

	/**
	 * パースしたデータをオブジェクトに詰める
	 * @param jsonObject
	 * @return
	 * @throws JSONException
	 */
	private ContentShop getShop(JSONObject jsonObject, ArrayList<String> favorites) throws JSONException {
		// Compared as strings: with mCategoryId 5, a shop whose categoryId is "5" is kept and one
		// with "12" is dropped.
		if(mCategoryId!=0 && !String.valueOf(mCategoryId).equals(JsonUtil.getString(jsonObject, Shop.CATEGORY_ID))){
			return null;
		}
		ContentShop shop = new ContentShop();
		shop.setChirashiId(JsonUtil.getString(jsonObject, Shop.CHIRASHI_ID));
		shop.setChirashiURL(JsonUtil.getString(jsonObject, Shop.CHIRASHI_URL));
		final String id = JsonUtil.getString(jsonObject, Shop.ID);
		shop.setId(id);
		shop.setName(JsonUtil.getString(jsonObject, Shop.NAME));
		shop.setCategoryId(JsonUtil.getString(jsonObject, Shop.CATEGORY_ID));
		shop.setNewShopFlag(JsonUtil.getBoolean(jsonObject, Shop.NEW_SHOP_FLAG));
		shop.setLatitude(JsonUtil.getDouble(jsonObject, Shop.LATITUDE));
		shop.setLng(JsonUtil.getDouble(jsonObject, Shop.LONGITUDE));
		// Only the string "1" counts as set, for both coupon and minichira.
		shop.setCoupon("1".equals(JsonUtil.getString(jsonObject, Shop.COUPON))?1:0);
		shop.setHasMini("1".equals(JsonUtil.getString(jsonObject, Shop.MINICHIRA)));
		// A null favorites list marks every shop as not favorite.
		if(favorites!=null && favorites.contains(id)){
			shop.setIsFavorite(true);
		}else{
			shop.setIsFavorite(false);
		}
		return shop;
	}
	 
	@Override
	protected void onResponse(Exception exception, String s) {
		// Failure is reported on whichever thread calls onResponse, with no main-thread hop.
		if(exception!=null || mExceptionOnDidLoad!=null){
			if(mAPIChirashiPostHolder!=null){
				mAPIChirashiPostHolder.endAPI(null);
			}
		}else{
			// mAvailable takes the latest page's adjusted total while mReturned adds up. With
			// available 25 and pages returning 10, 10 and 5, mReturned goes 10, 20, 25: two more
			// pages are fetched, then endAPI(this).
			mAvailable = mTempAvailable;
			mReturned = mReturned + mTempReturned;
			mPageNumber = mTempPageNumber;
			mAddress = mTempAddress;
			mZipCode = mTempZipCode;
			
			if(mChirashiList==null){
				mChirashiList = new ArrayList<Content>(mAvailable);
			}
			if(mThumbList==null){
				mThumbList = new ArrayList<String>(mAvailable);
			}
			//結果ない場合
			if(mTempChirashiList==null){
				mTempChirashiList = new ArrayList<Content>();
			}
			if(mTempThumbList==null){
				mTempThumbList = new ArrayList<String>();
			}
			// Pages are appended only while some fliers are reported available.
			if(mAvailable>0){
				mChirashiList.addAll(mTempChirashiList);
				mThumbList.addAll(mTempThumbList);
			}
			// Cleared so a later page cannot append these items a second time.
			mTempChirashiList = null;
			mTempThumbList = null;
			
			if(mAvailable > mReturned){
				try {
					getContinue();
				} catch (MalformedURLException e) {
					//ありえない
				}
			}else{
				if(mAPIChirashiPostHolder!=null){
					mAPIChirashiPostHolder.endAPI(this);
				}
			}
		}
	}
	
	/**
	 * チラシがすべて集まっていないときに再度APIを実行する
	 * @throws MalformedURLException
	 */
	private void getContinue() throws MalformedURLException {
		// Builds on the stored base URL and the page number read from the last response.
		StringBuilder sb = new StringBuilder(mUrlStrWithoutPageNumber);
		sb.append(API_KEY_PAGE_NUMBER).append(++mTempPageNumber); //ページ番号加算
		// apiBaseDidLoad caches each page under the URL it was fetched with.
		mUrl = sb.toString();
		doApiOnParallel(this, mUrl);
	}
	
	/************************************************************
	 * Interface 
	 ***********************************************************/
	
	/**
	 * 終了時に呼び出すインターフェース
	 *
	 */
	public interface APIChirashiPostHolder {
		/**
		 * 終了時に呼び出すインターフェース
		 * @param api
		 */
		public void endAPI(APIChirashiPostJSON api);
	}
	
	/************************************************************
	 * Flier tags
	 ***********************************************************/

	private interface Flier {
		/**
		 * JSON keys for the response: data.info holds the counters and
		 * data.chirashiContents.chirashiContent holds the flier array, with each flier's
		 * shops.shop array.
		 */
		String DATA = "data";
		String CHIRASHI_CONTENTS = "chirashiContents";
		String CHIRASHI_CONTENT = "chirashiContent";
		String INFO = "info";
		String AVAILABLE = "available";
		String ADDRESS = "address";
		String ZIPCODE = "zipcode";
		String RETURNED = "returned";
		String PAGENUMBER = "pageNumber";
		String DATE = "date";
		String CONTENT_ID = "contentId";
		String TITLE = "title";
		String PUBLISH_START_TIME = "publishStartTime";
		String PUBLISH_END_TIME = "publishEndTime";
		String PUBLISH_DISPLAY_TIME = "publishDisplayTime";
		String TIME_SHOW_PERMIT = "timeShowPermit";
		String CONTENT_URI = "contentURI";
		String TICKER = "ticker"; //todayLimit todayEnd new
		String BLOCKTICKER = "blockTicker"; //today tomorrow
		String PRIORITY = "priority";
		String SHOPS = "shops";
		String SHOP = "shop";
	}
 
	/**
	 * JSON keys read from each entry of a flier's shop array.
	 */
	private interface Shop {
		String COUPON = "coupon";
		String MINICHIRA = "minichira";
		String CHIRASHI_ID = "chirashiId";
		String CHIRASHI_URL = "chirashiURL";
		String ID = "id";
		String NAME = "name";
		String CATEGORY_ID = "categoryId";
		String NEW_SHOP_FLAG = "newShop";
		String LATITUDE = "lat";
		String LONGITUDE = "lng";
	}

	/**
	 * Stays null until onResponse has succeeded once.
	 */
	public ArrayList<Content> getChirashiList() {
		return mChirashiList;
	}
	
	/**
	 * Builds a JSON array string by quoting each thumbnail URL, for example ["a","b"], or "[]"
	 * when the list is empty; mThumbList exists only after onResponse has succeeded.
	 */
	public String getTHumbListString() {
		int size = mThumbList.size();
		if(size<1){
			return "[]";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("[\"");
		sb.append(mThumbList.get(0)).append("\"");
		for (int i = 1; i < size; i++) {
			sb.append(",\"");
			sb.append(mThumbList.get(i)).append("\"");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * The adjusted total from the most recent page, not the number of items in the list.
	 */
	public int getAvailable() {
		return mAvailable;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getZipCode() {
		return mZipCode;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	/**
	 *  キャッシュがあれば、JSONのStringをparseしてオブジェクト化しフィールドに保持する(mChirashiList)　
	 * 
	 * @return true キャッシュを使用した /false キャッシュなし
	 */
	private boolean useApiCache(String urlStr){
		// An empty or missing cache entry returns false so the caller goes to the network; a
		// cached body that fails to parse still returns true, and onResponse reports endAPI(null).
		String jsonStr = apiCache.getCache(urlStr);
		if(StringUtils.isNotEmpty(jsonStr)){
			Exception exception = null;
			try {
				parseJSON(jsonStr);
			} catch (JSONException e) {
				exception = e;
			}
			onResponse(exception, jsonStr);
			return true;
		}
		return false;
	}

}
