/*
 * Turns a JSON text into two lists of Content, one from chirashiContents.myArea and one from
 * chirashiContents.favorite, each read from its chirashiContent array. jsonToArray must run first;
 * until then both getters return null. Each entry becomes a Content whose shops are built as
 * ContentShop items, flagged favorite when their id is among the ids from FavoriteDao. An entry
 * whose shop array is empty is dropped. A missing required object or array makes org.json throw
 * JSONException out of jsonToArray.
 */
package jp.pelriza.ecnavixshufoo.helper;

import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.entities.Content;
import jp.pelriza.ecnavixshufoo.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ShufooHomeTopっぽいJSONの処理
 *
 */
public class ShufooHomeChirashiJSON {

	/**
	 * 新着
	 */
	private static final String TICKER_NEW = "new";


	/**
	 * 終了間近
	 */
	private static final String TICKER_TODAY_END = "todayEnd";


	/**
	 * 本日まで
	 */
	private static final String TICKER_TODAY_LIMIT = "todayLimit";


	/**
	 * チラシリスト
	 */
	private ArrayList<Content> mChirashiList;

	/**
	 * お気に入り店舗のチラシリスト
	 */
	private ArrayList<Content> mFavChirashiList;

	/**
	 * Returns the list held in the field, not a copy; it stays null until jsonToArray has run.
	 */
	public ArrayList<Content> getChirashiList() {
		return mChirashiList;
	}

	/**
	 * Same as getChirashiList, for the favorite section.
	 */
	public ArrayList<Content> getFavChirashiList() {
		return mFavChirashiList;
	}

    public final void jsonToArray(final String json) throws JSONException {
        this.parseJSON(json);
    }

    /**
     * JSONデータをパースする
     *
     * @param json
     */
    private void parseJSON(final String json) throws JSONException {
        // Malformed text throws JSONException here, before either list changes.
        final JSONObject root = new JSONObject(json);


        // JSON 解析
        final JSONObject chirashiObj = root.getJSONObject(Flier.CHIRASHI_CONTENTS);
        final JSONObject myAreaObj = chirashiObj.getJSONObject(Flier.MY_AREA);
        final JSONObject favObj = chirashiObj.getJSONObject(Flier.FAVORITE);

        final JSONArray myAreaArray = myAreaObj.getJSONArray(Flier.CHIRASHI_CONTENT);
        final JSONArray favArray = favObj.getJSONArray(Flier.CHIRASHI_CONTENT);

        // The my-area list is assigned first; if building the favorite list then throws, only
        // mChirashiList has changed.
        this.mChirashiList = this.makeChirashiList(myAreaArray, myAreaArray.length());
        this.mFavChirashiList = this.makeChirashiList(favArray, favArray.length());

    }

	private ArrayList<Content> makeChirashiList(final JSONArray contetsArray, final int length) throws JSONException {

		// length is both the initial capacity and the loop bound. Favorite ids are fetched once
		// per list and shared by every shop lookup in it.
		final ArrayList<Content> arrayList = new ArrayList<Content>(length);

		// お気に入り店舗を取得
		final ArrayList<String> favList = FavoriteDao.getFavoriteShopIDs();


		for (int i = 0; i < length; i++) {
			final JSONObject obj = contetsArray.getJSONObject(i);

			final Content content = this.getContent(obj, favList);

			// Entries that getContent rejects come back null and are skipped, so the result can be
			// shorter than the array.
			if (content != null) {
				arrayList.add(content);
			}

		}

		return arrayList;
	}

	private Content getContent(final JSONObject chirashi, final ArrayList<String> favList) throws JSONException {

		final Content content = new Content();

		content.setContentId(JsonUtil.getString(chirashi, Flier.CONTENT_ID));
		content.setTitle(JsonUtil.getString(chirashi, Flier.TITLE));
		content.setPublishStartTime(JsonUtil.getString(chirashi,
				Flier.PUBLISH_START_TIME));
		content.setPublishEndTime(JsonUtil.getString(chirashi, Flier.PUBLISH_END_TIME));
        content.setPublishDisplayTime(JsonUtil.getString(chirashi, Flier.PUBLISH_DISPLAY_TIME));
        content.setTimeShowPermit(JsonUtil.getBoolean(chirashi, Flier.TIME_SHOW_PERMIT));
		content.setContentURI(JsonUtil.getString(chirashi, Flier.CONTENT_URI));
		// The thumbnail URI is not read from JSON; it is the content URI with
		// Constants.PATH_THUMB_FOR_VIEWER appended.
		content.setThumbnailURI(content.getContentURI() + Constants.PATH_THUMB_FOR_VIEWER);

		final String ticker = JsonUtil.getString(chirashi, Flier.TICKER);
		// A missing ticker, or any value other than the three known strings, maps to
		// TICKER_TYPE_NONE.
		if (ticker != null && ticker.equals(TICKER_TODAY_LIMIT)) {
			content.setTicker(Constants.TICKER_TYPE_TODAY_LIMIT);
		} else if (ticker != null && ticker.equals(TICKER_TODAY_END)) {
			content.setTicker(Constants.TICKER_TYPE_TODAY_END);
		} else if (ticker != null && ticker.equals(TICKER_NEW)) {
			content.setTicker(Constants.TICKER_TYPE_NEW);
		} else {
			content.setTicker(Constants.TICKER_TYPE_NONE);
		}

		content.setPriority(JsonUtil.getInteger(chirashi, Flier.PRIORITY));

		// shops.shop is required; if it is absent, JSONException aborts the whole parse, not just
		// this entry.
		final JSONObject shops = chirashi.getJSONObject(Flier.SHOPS);
		final JSONArray shopArray = shops.getJSONArray(Flier.SHOP);
		final int length = shopArray.length();
		final ArrayList<Content.ContentShop> shopList = new ArrayList<Content.ContentShop>(length);
		for (int i = 0; i < length; i++) {
			final JSONObject shopObj = shopArray.getJSONObject(i);
			final Content.ContentShop currentShop = this.getShop(shopObj, favList);

			if (currentShop != null) {
				shopList.add(currentShop);
			}
		}

		// The first shop in JSON order becomes the current shop; with no shops, null is returned
		// and the entry is dropped.
		if (shopList.size() > 0) {
			content.setCurrentShop(shopList.get(0));
		} else {
			return null;// return null so it can be removed from list.
		}

		content.setShopList(shopList);

		return content;
	}

	private Content.ContentShop getShop(final JSONObject shopObj, final ArrayList<String> favList) throws JSONException {
		final Content.ContentShop contentShop = new Content.ContentShop();

		contentShop.setChirashiId(JsonUtil.getString(shopObj, Shop.CHIRASHI_ID));
		contentShop.setChirashiURL(JsonUtil.getString(shopObj, Shop.CHIRASHI_URL));
		final String id = JsonUtil.getString(shopObj, Shop.ID);
		contentShop.setId(id);
		contentShop.setName(JsonUtil.getString(shopObj, Shop.NAME));
		contentShop.setCategoryId(JsonUtil.getString(shopObj, Shop.CATEGORY_ID));
		contentShop.setNewShopFlag(JsonUtil.getBoolean(shopObj, Shop.NEW_SHOP_FLAG));
		contentShop.setLatitude(JsonUtil.getDouble(shopObj, Shop.LATITUDE));
		contentShop.setLng(JsonUtil.getDouble(shopObj, Shop.LONGITUDE));

		String coupon = JsonUtil.getString(shopObj, Shop.COUPON);
		// Only the exact string "1" counts, so coupon becomes 1 and anything else, including
		// absence, gives 0; the minichira flag below works the same way.
		contentShop.setCoupon("1".equals(coupon) ? 1 : 0);

		String isMinichira = JsonUtil.getString(shopObj, Shop.MINICHIRA);
		contentShop.setHasMini("1".equals(isMinichira));

		// A null favList leaves every shop marked not favorite.
		if (favList != null && favList.contains(id)) {
			contentShop.setIsFavorite(true);
		} else {
			contentShop.setIsFavorite(false);
		}

		return contentShop;
	}

	/**
	 * Key names in the response JSON for each content entry and its shops container.
	 */
	private interface Flier {
        String CHIRASHI_CONTENTS = "chirashiContents";
        String MY_AREA = "myArea";
        String FAVORITE = "favorite";
        String CHIRASHI_CONTENT = "chirashiContent";
        String CONTENT_ID = "contentId";
        String TITLE = "title";
        String PUBLISH_START_TIME = "publishStartTime";
        String PUBLISH_END_TIME = "publishEndTime";
        String PUBLISH_DISPLAY_TIME = "publishDisplayTime";
        String TIME_SHOW_PERMIT = "timeShowPermit";
        String CONTENT_URI = "contentURI";
        String TICKER = "ticker";
        String PRIORITY = "priority";
        String SHOPS = "shops";
        String SHOP = "shop";
	}

	/**
	 * Key names for each element of the shop array.
	 */
	private interface Shop {
        String CHIRASHI_ID = "chirashiId";
        String CHIRASHI_URL = "chirashiURL";
        String ID = "id";
        String NAME = "name";
        String CATEGORY_ID = "categoryId";
        String NEW_SHOP_FLAG = "newShop";
        String LATITUDE = "lat";
        String LONGITUDE = "lng";
        String COUPON = "coupon";
        String MINICHIRA = "minichira";
	}
}
