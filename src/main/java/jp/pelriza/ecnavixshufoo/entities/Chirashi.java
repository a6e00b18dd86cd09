/*
 * Represents one flyer row of ChirashiTable in public fields, with the table's schema and column
 * list held as constants. CREATE_TABLE, ALL and createChirashi must agree with each other. A
 * cursor queried with ALL is read by position, so column 0 fills androidId_ and column 21 fills
 * ticker_. The three overrides give IChirashiOfViewer the values of id_, shopId_ and contentURI_.
 */
package jp.pelriza.ecnavixshufoo.entities;

import android.database.Cursor;

import java.io.Serializable;

import lib.asp.shufoo.net.viewer.iviewer.IChirashiOfViewer;

/**
 * チラシ情報 (ChirashiTableの1行)
 */
@SuppressWarnings("checkstyle:visibilitymodifier")
public class Chirashi implements Serializable, IChirashiOfViewer {

	/**
	 * Kept fixed, so serialized instances still load after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/** テーブル名 */
	public static final String TABLE_NAME = "ChirashiTable";

	/**
	 * 全カラム. createChirashiはこの順番で読むので、並びを変える場合はそちらも直すこと.
	 * 16番目がcontentId_ (ShopInfoOrViewer).
	 */
	public static final String[] ALL = {"_id", "searchType_", "shopId_", "shopName_",
		"shopIndex_", "groupId_", "groupIdFirstShop_", "categoryId_", "newShop_", "coupon_",
		"minichira_", "id_", "title_", "thumb_", "contentURI_", "chirashiIndex_", "contentId_",
		"timeShowPermit_", "publishStartTime_", "publishEndTime_", "publishDisplayTime_",
		"ticker_"};

	/**
	 * CREATE
	 */
	public static final String CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "searchType_ INTEGER,"
			+ "shopId_ TEXT,"
			+ "shopName_ TEXT,"
			+ "shopIndex_ INTEGER,"
			+ "groupId_ TEXT,"
			+ "groupIdFirstShop_ TEXT,"
			+ "categoryId_ TEXT,"
			+ "newShop_ INTEGER,"
			+ "coupon_ INTEGER,"
			+ "minichira_ INTEGER,"
			+ "id_ TEXT,"
			+ "title_ TEXT,"
			+ "thumb_ TEXT,"
			+ "contentURI_ TEXT,"
			+ "chirashiIndex_ INTEGER,"
			+ "contentId_ TEXT,"
			+ "timeShowPermit_ INTEGER,"
			+ "publishStartTime_ TEXT,"
			+ "publishEndTime_ TEXT,"
			+ "publishDisplayTime_ TEXT,"
			+ "ticker_ INTEGER"
			+ ");";

	/**
	 * カーソルの現在行からチラシを作る (カラムはALLの順番).
	 * @param cursor ALLで取得したカーソル
	 * @return チラシ
	 */
	public static Chirashi createChirashi(final Cursor cursor) {
		Chirashi chirashi = new Chirashi();
		// Each index is a position in ALL; for example, index 11 is id_. Inserting a column into
		// ALL shifts every later index here.
		chirashi.androidId_ = cursor.getInt(0);
		chirashi.searchType_ = cursor.getInt(1);
		// getString returns null for a NULL column, so any String field can end up null.
		chirashi.shopId_ = cursor.getString(2);
		chirashi.shopName_ = cursor.getString(3);
		chirashi.shopIndex_ = cursor.getInt(4);
		chirashi.groupId_ = cursor.getString(5);
		chirashi.groupIdFirstShop_ = cursor.getString(6);
		chirashi.categoryId_ = cursor.getString(7);
		chirashi.newShop_ = cursor.getInt(8);
		chirashi.coupon_ = cursor.getInt(9);
		// minichira_ is an Integer filled from getInt, so it is boxed here and this method never
		// leaves it null.
		chirashi.minichira_ = cursor.getInt(10);
		chirashi.id_ = cursor.getString(11);
		chirashi.title_ = cursor.getString(12);
		chirashi.thumb_ = cursor.getString(13);
		chirashi.contentURI_ = cursor.getString(14);
		chirashi.chirashiIndex_ = cursor.getInt(15);
		chirashi.contentId_ = cursor.getString(16);
		chirashi.timeShowPermit_ = cursor.getInt(17);
		chirashi.publishStartTime_ = cursor.getString(18);
		chirashi.publishEndTime_ = cursor.getString(19);
		chirashi.publishDisplayTime_ = cursor.getString(20);
		chirashi.ticker_ = cursor.getInt(21);
		return chirashi;
	}

	/**
	 * Returns the flyer ID id_, not androidId_, which is the table's row key.
	 */
	@Override
	public String getId() {
		return id_;
	}

	@Override
	public String getShopId() {
		return shopId_;
	}

	@Override
	public String getContentURI() {
		return contentURI_;
	}

	/** _ID */
	public int androidId_;
	/** 検索タイプ */
	public int searchType_;
	/** ショップID */
	public String shopId_;
	/** ショップ名 */
	public String shopName_;
	/** ショップの並び順 */
	public int shopIndex_;
	/** グループID */
	public String groupId_;
	/** グループの先頭ショップ */
	public String groupIdFirstShop_;
	/** カテゴリID */
	public String categoryId_;
	/** 新規店舗 (1:新規) */
	public int newShop_;
	/** クーポン (1:あり) */
	public int coupon_;
	/** ミニチラシ */
	public Integer minichira_;
	/** チラシID */
	public String id_;
	/** タイトル */
	public String title_;
	/** サムネイル */
	public String thumb_;
	/** コンテンツURI */
	public String contentURI_;
	/** リスト内の位置 */
	public int chirashiIndex_;
	/** コンテンツID */
	public String contentId_;
	/** 時間表示許可 (1:許可) */
	public int timeShowPermit_;
	/** 公開開始日時 */
	public String publishStartTime_;
	/** 公開終了日時 */
	public String publishEndTime_;
	/** 表示用公開期間 */
	public String publishDisplayTime_;
	/** ティッカー (1:本日限り 2:本日終了 3:新着 0:なし) */
	public int ticker_;
}
