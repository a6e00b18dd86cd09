package jp.pelriza.ecnavixshufoo.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.DeviceIDDao;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.util.Logger;

/**
 * Class handling to send Application Logs.
 */
public class APIAccess extends APIBase {
  /**
   * URL to send Application Logs.
   */
  private URL mUrl;

  /**
   * Constructor.
   * Sending an application log to the designated URL.
   *
   * @param context context.
   * @param str     Application log string.
   */
  public APIAccess(Context context, String str ) {
    String deviceID = "";
    try {
      // The device ID is hashed with MD5 into a 16-byte digest, then written as 32 lowercase hex
      // characters. If MD5 is unavailable, deviceID stays "", so id is only the timestamp and suid
      // has no suffix.
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(new DeviceIDDao().getDeviceId(context).getBytes());
      byte[] messageDigest = digest.digest();

      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++) {
        // Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives "ff" and not
        // "ffffffff".
        String chartext = Integer.toHexString(messageDigest[i] & 0xFF);
        // Pads each byte to two digits, for example 0x0a gives "a", which becomes "0a".
        while (chartext.length() < 2) { chartext = "0" + chartext; }
        hexString.append(chartext);
      }
      deviceID = hexString.toString();
    } catch ( NoSuchAlgorithmException e ) {
      // do nothing. device id nodata.
    }

    // The hex digest and the epoch milliseconds are joined with no separator.
    String id = String.format("%s%d", deviceID, Calendar.getInstance().getTimeInMillis());
    String allianceId = "app-pointsite";
    String suid = String.format("pointsite00oa000%s", deviceID);
    StringBuilder sb = new StringBuilder();
    sb.append(Constants.LOG_WIDGET_ID);
    try {
      // If the package is not found, widgetId becomes "idpost_andapp_ver_pointsite" with no
      // version.
      PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
      sb.append(packageinfo.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    sb.append("_pointsite");

    String widgetId = sb.toString();
    String urlStr;

    String coid = LoginStatus.getInstance().getCoid(context);
    // The coid parameter is added only when a coid is present.
    if(TextUtils.isEmpty(coid)){
      urlStr = String.format("https://act.flyerapp.example/log/s.gif?id=%s&page=%s&allianceId=%s&widgetId=%s&suid=%s",
          id, str, allianceId, widgetId, suid);
    }else{
      urlStr = String.format("https://act.flyerapp.example/log/s.gif?id=%s&page=%s&allianceId=%s&widgetId=%s&suid=%s&coid=%s",
          id, str, allianceId, widgetId, suid, coid);
    }

    try {
      Logger.debug("send Application Log : " + urlStr );
      this.mUrl = new URL(urlStr);
      // A null holder means the result reaches only onResponse, which ignores it.
      doAPI(null, this.mUrl.toString() );
    } catch ( MalformedURLException e) {
      // Since the callback function is not necessary, I do not do something.
    }
  }

  /**
   * Overriding this method since we do not need a callback function.
   * @param e     Exception.
   * @param str   Response to API acquisition result.
   */
  @Override
  protected void onResponse(Exception e, String str) {

  }
}
