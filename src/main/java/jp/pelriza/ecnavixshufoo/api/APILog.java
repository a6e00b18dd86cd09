/*
 * Sends one log beacon to log.shufoo.net for a flyer as soon as the object is constructed. The
 * constructor hashes the stored device ID with MD5 into a hex id and adds a timestamped id, a
 * widget id with the app version, the saved area's converted coordinates and zip code when there
 * is one, and the login coid when it is set. It then fires a GET request on a new thread. Only the
 * constructor does work; the object keeps nothing but the URL that the thread reads.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.DeviceIDDao;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.HttpUtil;
import jp.pelriza.ecnavixshufoo.util.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class APILog {

	private URL url_;

	public APILog(final Context context, Chirashi chirashi, final int fav) {

		//DEVICE_IDのMD5ハッシュを生成
		String androidDeviceId = "0000000000000"; // default

		// Only NoSuchAlgorithmException is caught, so a null device ID would throw a
		// NullPointerException out of the constructor at getBytes.
		try {
			MessageDigest diggest = MessageDigest.getInstance("MD5");
			DeviceIDDao deviceIDDao = new DeviceIDDao();
			String deviceId = deviceIDDao.getDeviceId(context);
			diggest.update(deviceId.getBytes());

			byte[] bytes = diggest.digest();

			StringBuffer sb = new StringBuffer();
			int tmp;
			String hex;

			for (int i = 0; i < bytes.length; i++){
				tmp = bytes[i];
				// The mask turns the signed byte into 0 to 255, e.g. byte -1 becomes 255 and so
				// "ff" rather than "ffffffff".
				tmp &= 0x000000ff;
				hex = Integer.toHexString(tmp);
				// Pads single digits, e.g. 0x0a gives "a" and then "0a", so the 16-byte digest
				// always becomes 32 hex characters.
				while(hex.length() < 2){
					hex = "0" + hex;
				}
				sb.append(hex);
			}
			androidDeviceId = sb.toString();
		}
		catch(NoSuchAlgorithmException e){
		}

		// The id is the hash followed by the current time in milliseconds, which makes it differ
		// on each call.
		String id = String.format("%s%d", androidDeviceId, Calendar.getInstance().getTimeInMillis());
		String suid = String.format(Constants.SUID_FORMAT, androidDeviceId);
		StringBuilder widgetId = new StringBuilder();
		widgetId.append(Constants.LOG_WIDGET_ID);
		try {
			// If the lookup fails, the version is left out and widgetId becomes
			// "idpost_andapp_ver_pelriza".
			widgetId.append(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		widgetId.append("_pelriza");

		MyAreaLogic logic = new MyAreaLogic();
		MyArea myArea = logic.getMyArea(context);

		String urlString;
		String coid = LoginStatus.getInstance().getCoid(context);
		// With no saved area the URL leaves out lat, lng and zip and uses the app-pelriza alliance
		// and service ids; with an area it uses app-ecnavi.
		if (myArea == null) {
			urlString = String.format("https://log.shufoo.net/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid=108&allianceId=app-pelriza&widgetId=%s&serviceid=app-pelriza&fav=%s", id, suid, chirashi.shopId_, chirashi.contentId_, widgetId.toString(), fav);
		} else {
			double lat = myArea.getLat();
			double lon = myArea.getLng();

			// Appending "" turns the converted double into its string form for the URL.
			String tokyoLat = Common.convertToTokyoLatitude(lat, lon) + "";
			String tokyoLng = Common.convertToTokyoLongitude(lat, lon) + "";

			String zip = myArea.getZipCode();

			urlString = String.format("https://log.shufoo.net/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid=108&lat=%s&lng=%s&zip=%s&allianceId=app-ecnavi&widgetId=%s&serviceid=app-ecnavi&fav=%s", id, suid, chirashi.shopId_, chirashi.contentId_, tokyoLat, tokyoLng, zip, widgetId.toString(), fav);
		}

		// coid is added only when the login status returns a non-empty value.
		if (!TextUtils.isEmpty(coid)) {
			urlString += "&coid=" + coid;
		}
		try {
			Logger.debug("send OriginalLog : " + urlString);
			url_ = new URL(urlString);
		} catch (MalformedURLException e) {
			// If the URL cannot be built, no request is sent and no thread is started.
			return;
		}

		new Thread()
		{
			public void run()
			{
				// The response is closed unread and IOExceptions are dropped. The thread lets the
				// constructor return without waiting on the network.
				final OkHttpClient client = new OkHttpClient();
				final Request.Builder builder = new Request.Builder();
				builder.addHeader("User-Agent", HttpUtil.getShufooUserAgent());
				Request req = builder.url(url_).build();
				try {
					client.newCall(req).execute().close();
				} catch (IOException e) {
					// NOP
				}
			};
		}.start();
	}
}
