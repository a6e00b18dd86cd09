/*
 * Fetches one shop's details and its published flyers from the shop-detail XML API and reports the
 * result to a holder. When mKind is non-zero, it also replaces the stored flyers of that search
 * type. start() builds the URL from the requested shop ID. The response arrives in onResponse,
 * which runs parseXML and then, if mKind is non-zero, saveChirashis inside one transaction. The
 * inner SAX handler fills the shop fields from elements read while no flyer is open, and copies
 * those fields into each flyer it starts, so the shop elements must come before the first
 * chirashi. The public fields keep the last parse result.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.CallingModalActivity;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 店舗情報と店舗の公開中チラシを取得するAPI (shopDetailXML)<br/>
 * レスポンスの形式 (店舗が無い場合は shop 要素なしの &lt;shopDetail/&gt;):
 * <pre>
 * &lt;shopDetail&gt;
 *   &lt;shop&gt;
 *     &lt;shopId&gt;1001&lt;/shopId&gt; &lt;shopName&gt;店舗名&lt;/shopName&gt; &lt;categoryId&gt;1&lt;/categoryId&gt;
 *     &lt;zipCode&gt;160-0023&lt;/zipCode&gt; &lt;address&gt;住所&lt;/address&gt;
 *     &lt;chirashi&gt; (公開中のチラシごとに1つ、店舗の項目の後)
 *       &lt;chirashiId/&gt; &lt;contentId/&gt; &lt;title/&gt; &lt;publishStartTime/&gt; &lt;publishEndTime/&gt; (yyyy/MM/dd HH:mm:ss)
 *       &lt;publishDisplayTime/&gt; &lt;timeShowPermit/&gt; (true/false) &lt;thumb/&gt; &lt;contentURI/&gt; (末尾は/)
 *       &lt;ticker/&gt; (todayLimit/todayEnd/new/空) &lt;newShop/&gt; (true/false) &lt;coupon/&gt; (1/0) &lt;minichira/&gt; (1/0)
 *     &lt;/chirashi&gt;
 *   &lt;/shop&gt;
 * &lt;/shopDetail&gt;
 * </pre>
 */
public class APIShop extends APIBase {

	/**
	 * 通信終了時にAPI先に通知するためのI/F
	 */
	public interface APIShopHolder {
		void endAPIShop(APIShop api, Exception e);
	}

	public String shopId_;
	/** null(空)の場合は店舗なし */
	public String shopName_;
	public String categoryId_;
	public String address_;
	public String zipCode_;
	/** リクエストした店舗ID */
	public String searchShopId_;
	/** 先頭のチラシ (チラシが無い場合はnull) */
	public Chirashi chirashi_;
	/** 店舗のチラシ */
	public ArrayList<Chirashi> mChirashiList = new ArrayList<Chirashi>();

	/**
	 * Null when built with the activity constructor; onResponse then notifies nobody.
	 */
	private APIShopHolder mHolder;
	/** ChirashiTableに保存するsearchType_ (0は保存しない) */
	private int mKind;

	/** 解析中のチラシ */
	private Chirashi mChirashi;

	public APIShop(Context context, APIShopHolder holder, String shopId, int kind) {
		mHolder = holder;
		searchShopId_ = shopId;
		mKind = kind;
	}

	public APIShop(CallingModalActivity activity, String shopId, int kind) {
		// No holder is given, so the parsed data is only available through the public fields.
		this(activity, null, shopId, kind);
	}

	/**
	 * 店舗情報の取得を開始する
	 */
	public void start() throws MalformedURLException {
		// The URL is formatted from the requested shop ID and the shop-info version constant.
		doAPI(null, String.format(Constants.API_SHOP, searchShopId_, Constants.SHOP_INFO_VERSION));
	}

	/**
	 * 店舗情報のXMLを解析する
	 * @param xml
	 * @return 店舗のチラシ
	 */
	public ArrayList<Chirashi> parseXML(String xml) throws Exception {
		// Reset first so calling parseXML again does not append to the earlier list or keep the
		// earlier first flyer.
		mChirashiList = new ArrayList<Chirashi>();
		chirashi_ = null;
		// The handler below adds each finished flyer to mChirashiList and sets the shop fields as
		// it goes.
		Exception e = new XmlParser().doSaxPaser(xml);
		if (e != null) {
			// When this throws, the list may already hold the flyers read before the error.
			throw e;
		}
		if (mChirashiList.size() > 0) {
			// chirashi_ stays null when the shop has no flyers.
			chirashi_ = mChirashiList.get(0);
		}
		return mChirashiList;
	}

	/**
	 * 結果を解析して保存し、通知する
	 */
	@Override
	protected void onResponse(Exception e, String str) {
		// An error, a null body or an empty body skips parsing; an empty body with no error
		// reaches the holder as success with no fields set.
		if (e == null && !TextUtils.isEmpty(str)) {
			try {
				parseXML(str);
				// Kind 0 only parses and stores nothing.
				if (mKind != 0) {
					saveChirashis();
				}
			} catch (Exception ex) {
				// A parse or database error replaces the null e, so the holder sees it.
				e = ex;
			}
		}
		if (mHolder != null) {
			mHolder.endAPIShop(this, e);
		}
	}

	/**
	 * 店舗のチラシを種類(mKind)のチラシとして入れ替える
	 */
	private void saveChirashis() {
		SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
		db.beginTransaction();
		try {
			// Deletes every row of this search type, not only this shop's, and inserts the new
			// list; without setTransactionSuccessful the transaction rolls back and the old rows
			// stay.
			db.delete(Chirashi.TABLE_NAME, "searchType_ = ?", new String[] { String.valueOf(mKind) });
			for (Chirashi c : mChirashiList) {
				ContentValues values = new ContentValues();
				// searchType_ equals mKind, since the parser set it on each flyer.
				values.put("searchType_", c.searchType_);
				values.put("shopId_", c.shopId_);
				values.put("shopName_", c.shopName_);
				values.put("shopIndex_", c.shopIndex_);
				values.put("groupId_", c.groupId_);
				values.put("groupIdFirstShop_", c.groupIdFirstShop_);
				values.put("categoryId_", c.categoryId_);
				values.put("newShop_", c.newShop_);
				values.put("coupon_", c.coupon_);
				values.put("minichira_", c.minichira_);
				values.put("id_", c.id_);
				values.put("title_", c.title_);
				values.put("thumb_", c.thumb_);
				values.put("contentURI_", c.contentURI_);
				values.put("chirashiIndex_", c.chirashiIndex_);
				values.put("contentId_", c.contentId_);
				values.put("timeShowPermit_", c.timeShowPermit_);
				values.put("publishStartTime_", c.publishStartTime_);
				values.put("publishEndTime_", c.publishEndTime_);
				values.put("publishDisplayTime_", c.publishDisplayTime_);
				values.put("ticker_", c.ticker_);
				db.insert(Chirashi.TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// The accessor is released after the transaction ends, on success and on failure.
			ShufooDBAccessor.release();
		}
	}

	private class XmlParser extends XmlParserBase {

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
			super.startElement(uri, localName, qName, attr);
			if ("chirashi".equals(localName)) {
				// 店舗の項目はチラシより前にある
				mChirashi = new Chirashi();
				mChirashi.searchType_ = mKind;
				// Zero-based order of appearance: the first flyer gets 0, the third gets 2.
				mChirashi.chirashiIndex_ = mChirashiList.size();
				mChirashi.shopId_ = shopId_;
				mChirashi.shopName_ = shopName_;
				mChirashi.categoryId_ = categoryId_;
				mChirashi.groupId_ = "";
			}
			// Text is cleared at every start tag, so at an end tag the buffer holds only what
			// followed the last start tag, which is the element's own text for leaf elements.
			mStringBuilder.setLength(0);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			String text = mStringBuilder.toString();

			// A closing chirashi stores the flyer and clears mChirashi, so later shop-level
			// elements go to the shop fields again.
			if ("chirashi".equals(localName)) {
				mChirashiList.add(mChirashi);
				mChirashi = null;
			} else if (mChirashi == null) {
				if ("shopId".equals(localName)) {
					shopId_ = text;
				} else if ("shopName".equals(localName)) {
					shopName_ = text;
				} else if ("categoryId".equals(localName)) {
					categoryId_ = text;
				} else if ("zipCode".equals(localName)) {
					zipCode_ = text;
				} else if ("address".equals(localName)) {
					address_ = text;
				}
			} else if ("chirashiId".equals(localName)) {
				mChirashi.id_ = text;
			} else if ("contentId".equals(localName)) {
				mChirashi.contentId_ = text;
			} else if ("title".equals(localName)) {
				mChirashi.title_ = text;
			} else if ("publishStartTime".equals(localName)) {
				mChirashi.publishStartTime_ = text;
			} else if ("publishEndTime".equals(localName)) {
				mChirashi.publishEndTime_ = text;
			} else if ("publishDisplayTime".equals(localName)) {
				mChirashi.publishDisplayTime_ = text;
			} else if ("timeShowPermit".equals(localName)) {
				// Only the exact string "true" gives 1; anything else, including empty text, gives
				// 0.
				mChirashi.timeShowPermit_ = "true".equals(text) ? 1 : 0;
			} else if ("thumb".equals(localName)) {
				mChirashi.thumb_ = text;
			} else if ("contentURI".equals(localName)) {
				mChirashi.contentURI_ = text;
			} else if ("ticker".equals(localName)) {
				// APIChirashiListと同じ値
				if ("todayLimit".equals(text)) {
					mChirashi.ticker_ = Constants.TICKER_TYPE_TODAY_LIMIT;
				} else if ("todayEnd".equals(text)) {
					mChirashi.ticker_ = Constants.TICKER_TYPE_TODAY_END;
				} else if ("new".equals(text)) {
					mChirashi.ticker_ = Constants.TICKER_TYPE_NEW;
				} else {
					mChirashi.ticker_ = Constants.TICKER_TYPE_NONE;
				}
			} else if ("newShop".equals(localName)) {
				mChirashi.newShop_ = "true".equals(text) ? 1 : 0;
			} else if ("coupon".equals(localName)) {
				// Coupon and minichira use "1" for yes, unlike the true/false fields above.
				mChirashi.coupon_ = "1".equals(text) ? 1 : 0;
			} else if ("minichira".equals(localName)) {
				mChirashi.minichira_ = "1".equals(text) ? 1 : 0;
			}
		}
	}
}
