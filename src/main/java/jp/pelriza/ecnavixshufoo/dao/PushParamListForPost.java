/*
 * Builds the form parameters for push registration. setPushParam gathers the registration ID, app
 * version, My Area coordinates converted by MapUtil.wgsToTky, delivery-hour settings and
 * notification flags into a new instance. getList then flattens that instance into ordered
 * key/value pairs. Each String field starts as an empty string (deviceModel as "Android", shops as
 * null), so getList also works on a partly filled object. The constructor's Context is used only
 * by getList, to read the coid.
 */
package jp.pelriza.ecnavixshufoo.dao;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.util.Pair;

import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.logic.DMDeliveryLogic;
import jp.pelriza.ecnavixshufoo.logic.FavoriteShopPushLogic;
import jp.pelriza.ecnavixshufoo.logic.InfoDeliveryLogic;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.logic.MiniChirashiDeliveryLogic;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.MapUtil;
import jp.pelriza.ecnavixshufoo.util.RegistrationUtil;

/**
 * push登録の送信パラメータを保持するDTOクラス.
 */
public class PushParamListForPost {
	/**
	 * Kept only for the coid lookup in getList; setPushParam passes its own context here.
	 */
	private Context mContext;

	/**
	 * appversion
	 */
	public String appVersion = "";
	/**
	 * devicetoken
	 */
	public String registrationID = "";
	/**
	 * devicemodel
	 */
	public String deviceModel = "Android";
	/**
	 * 緯度
	 */
	public String lat = "";
	/**
	 * 経度
	 */
	public String lng = "";
	/**
	 * 郵便番号
	 */
	public String postCode = "";
	/**
	 * hour_type_fresh
	 */
	public String hourTypeFresh = "";
	/**
	 * hour_type_today
	 */
	public String hourTypeToday = "";
	/**
	 * hour_type_tomorrow
	 */
	public String hourTypeTomorrow = "";
	/**
	 * mini_myarea_flag
	 */
	public String miniMyAreaFlag = "";
	/**
	 * favorite_flag
	 */
	public String miniFavoriteFlag = "";
	/**
	 * info_flag
	 */
	public String infoFlag = "";
	/**
	 * edm_flag
	 */
	public String edmFlag = "";
	/**
	 * suid
	 */
	public String suid = "";
	/**
	 * お気に入り
	 */
	public ArrayList<String> shops = null;

	/**
	 * コンストラクタ.
	 * @param context context
	 */
	public PushParamListForPost(final Context context) {
		mContext = context;
	}

	/**
	 * 送信パラメータリストを取得する.
	 * @return パラメータリスト
	 */
	public ArrayList<Pair<String, String>> getList() {
		// The capacity of 18 matches the 18 pairs added below; the server receives them in this
		// order.
		ArrayList<Pair<String, String>> paramList =
				new ArrayList<Pair<String, String>>(18);
		paramList.add(
				new Pair<String, String>("appid", "id_and_pelriza"));
		paramList.add(new Pair<String, String>("appversion", appVersion));
		paramList.add(new Pair<String, String>("devicetoken", registrationID));
		paramList.add(new Pair<String, String>("devicemodel", deviceModel));
		// Read from the OS when getList runs; no field holds it.
		paramList.add(new Pair<String, String>("deviceversion", Build.VERSION.RELEASE));
		paramList.add(new Pair<String, String>("lat", lat));
		paramList.add(new Pair<String, String>("lng", lng));
		paramList.add(new Pair<String, String>("postcode", postCode));
		paramList.add(new Pair<String, String>("hour_type_fresh", hourTypeFresh));
		paramList.add(new Pair<String, String>("hour_type_today", hourTypeToday));
		paramList.add(new Pair<String, String>("hour_type_tomorrow", hourTypeTomorrow));
		paramList.add(new Pair<String, String>("mini_myarea_flag", miniMyAreaFlag));
		// The favorite_flag key is filled from miniFavoriteFlag, whose value comes from
		// FavoriteShopPushLogic in setPushParam.
		paramList.add(new Pair<String, String>("favorite_flag", miniFavoriteFlag));
		paramList.add(new Pair<String, String>("edm_flag", edmFlag));
		paramList.add(new Pair<String, String>("info_flag", infoFlag));
		paramList.add(new Pair<String, String>("suid", suid));
		// The coid is looked up at list time with the constructor's context, so it reflects the
		// login state when getList runs, not when setPushParam ran.
		paramList.add(new Pair<String, String>("coid", LoginStatus.getInstance().getCoid(mContext)));
		// The favorite shop IDs go out as one "_"-joined string; a null list is sent as an empty
		// value.
		paramList.add(new Pair<String, String>("shops", getShopList()));

		return paramList;
	}

	/**
	 * 店舗リストを結合して文字列を取得する.
	 * @return 店舗リスト(「_」結合)
	 */
	private String getShopList() {
		// A null list (shops was never set) yields an empty string.
		if (shops == null) {
			return "";
		}

		StringBuilder builder = new StringBuilder();

		// For ["12","34"] the loop builds "12_34_" and the last character is then removed, giving
		// "12_34". An empty list skips the loop, so deleteCharAt never runs on an empty builder.
		if (shops.size() > 0) {
			for (int i = 0, size = shops.size(); i < size; i++) {
				builder.append(shops.get(i));
				builder.append("_");
			}
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	/**
	 * 店舗リストを結合して文字列を取得する.
	 * @param shopsList 店舗リスト
	 * @return 店舗リスト文字列(「_」結合)
	 */
	private static final String concatWith_(final ArrayList<String> shopsList) {
		if (shopsList == null) {
			return "";
		}

		StringBuilder builder = new StringBuilder();

		// Uses the same joining rule as getShopList, but on a list passed in as an argument: null
		// or empty gives "", and ["a"] gives "a".
		if (shopsList.size() > 0) {
			for (int i = 0, size = shopsList.size(); i < size; i++) {
				builder.append(shopsList.get(i));
				builder.append("_");
			}
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	/**
	 * 現在の設定からpushパラメータを生成する.
	 * @param context context
	 * @param myArea マイエリア
	 * @return パラメータ
	 * @throws Exception パッケージ情報の取得に失敗した場合
	 */
	public PushParamListForPost setPushParam(
			final Context context, final MyArea myArea) throws Exception {

		// アプリ情報の取得
		String registrationId = RegistrationUtil.getRegistrationId(context);
		// getPackageInfo throws if the package is not found; setPushParam's throws clause passes
		// that on to the caller.
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		String appVersion = pi.versionName;

		// マイエリア未設定時の値
		double latTky = 0.0;
		// With no My Area, these defaults are sent as "0.0" for lat and lng, "-1" for all three
		// hour types (only -2 is turned into an empty string), "0" for the area flag and an empty
		// postcode.
		double lngTky = 0.0;
		int hourTypeFresh = -1;
		int hourTypeToday = -1;
		int hourTypeTomorrow = -1;
		String miniMyAreaFlag = "0";
		String zipCode = "";

		if (null != myArea) {
			// 緯度経度の取得
			double lat = myArea.getLat();
			double lng = myArea.getLng();
			zipCode = myArea.getZipCode();

			// 日本測地系へ変換
			MapUtil.GeoPoint geoPointTky = MapUtil.wgsToTky(
					new MapUtil.GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));

			// The degrees are scaled to integer micro-degrees for GeoPoint and divided back after
			// conversion. For example, 35.6812365 becomes 35681236 (the int cast truncates) and
			// then 35.681236.
			latTky = geoPointTky.getLatitudeE6() / 1E6;
			lngTky = geoPointTky.getLongitudeE6() / 1E6;

			// Today and tomorrow are read with -2 as their second argument, and -2 is mapped to an
			// empty string below; fresh has no such mapping.
			hourTypeFresh = PushDeliveryTimeDao.getHourTypeFresh(context, -1);
			hourTypeToday = PushDeliveryTimeDao.getHourTypeToday(context, -2);
			hourTypeTomorrow = PushDeliveryTimeDao.getHourTypeTomorrow(context, -2);
			// 地域
			miniMyAreaFlag = MiniChirashiDeliveryLogic.getStringPushMyArea(context);
		}
		// The result is a new object; the fields of the instance this method is called on are left
		// unchanged.
		PushParamListForPost param = new PushParamListForPost(context);
		param.appVersion			= appVersion;
		param.registrationID		= registrationId;
		param.lat					= String.valueOf(latTky);
		param.lng					= String.valueOf(lngTky);
		param.postCode				= zipCode;
		param.hourTypeFresh			= String.valueOf(hourTypeFresh);
		// A value of -2 is sent as an empty string; any other value is sent as its decimal text,
		// e.g. 7 becomes "7".
		param.hourTypeToday			= (-2 == hourTypeToday)
									? ""
									: String.valueOf(hourTypeToday);
		param.hourTypeTomorrow		= (-2 != hourTypeTomorrow)
									? String.valueOf(hourTypeTomorrow)
									: "";
		param.miniMyAreaFlag		= miniMyAreaFlag;
		param.miniFavoriteFlag		= String.valueOf(
				FavoriteShopPushLogic.getFavoriteShopPushStatus(context));
		param.infoFlag				= String.valueOf(
				InfoDeliveryLogic.getStringInfo(context));
		param.edmFlag				= DMDeliveryLogic.getStringEDM(context);
		param.suid					= Common.getSUID(context);
		// Only the list is stored here; getList joins it with "_" when the pairs are built.
		param.shops					= FavoriteDao.getFavoriteShopIDs();

		return param;
	}
}
