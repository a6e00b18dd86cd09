/*
 * Reads and writes the stored my-area record through one MyAreaDao, and turns its latitude and
 * longitude into a Location on the Tokyo datum.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;
import android.location.Location;

import jp.pelriza.ecnavixshufoo.dao.MyAreaDao;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.util.MapUtil;

/**
 * マイエリアに関する操作を担当
 */
public class MyAreaLogic {
	
	private MyAreaDao myAreaDao = new MyAreaDao();

	/**
	 * マイエリア取得 
	 * @param context
	 * @return マイエリア
	 */
	public MyArea getMyArea(Context context) {
		return myAreaDao.getMyArea(context);
	}
	
	/**
	 * マイエリア更新
	 * @param context
	 * @param myArea
	 */
	public void updateMyArea(Context context, MyArea myArea) {
		myAreaDao.updateMyArea(context, myArea);
	}
	
	/**
	 * 東京測地系の緯度経度をエンティティのマイエリアから取得する
	 * @return 東京測地系の緯度経度
	 */
	public static final Location getTkyLocation(MyArea myArea) {
		// Degrees are multiplied by GeoPoint.POW and cast to int, which drops any fraction below
		// one unit, because MapUtil.wgsToTky takes integer points.
		MapUtil.GeoPoint location = new MapUtil.GeoPoint((int)(myArea.getLat() * MapUtil.GeoPoint.POW), (int)(myArea.getLng() * MapUtil.GeoPoint.POW));
		location = MapUtil.wgsToTky(location);
		Location tokyoLocation = new Location("");
		tokyoLocation.setLatitude(location.getLatitudeE6() / MapUtil.GeoPoint.POW);
		tokyoLocation.setLongitude(location.getLongitudeE6() / MapUtil.GeoPoint.POW);
		return tokyoLocation;
	}
}
