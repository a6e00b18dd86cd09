/*
 * Checks location and notification permissions and stores a location permission status.
 * getLocationPermission classifies the current state as OK, NG or MORE_NG. The status flag is
 * stored under a single key in the default shared preferences and defaults to NG. checkGpsSettings
 * reads the system location mode independently of app permissions. The notification request uses
 * REQUEST_MULTI_PERMISSIONS, so its answer arrives in the activity's permission-result callback
 * with that code.
 */
package jp.pelriza.ecnavixshufoo.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.pelriza.ecnavixshufoo.ShufooApp;

/**
 * Permissionの管理クラス
 */
public class PermissionUtil {

    public static final String OK = "OK";
    public static final String NG = "NG";
    public static final String MORE_NG = "MORE_NG";
    /**
     * Callers match this code in onRequestPermissionsResult to recognise the answer to the
     * notification request.
     */
    public static final int REQUEST_MULTI_PERMISSIONS = 101;

    private static final String KEY_PERMISSION_LOCATION = "key_permission_location";

    /**
     * [ 位置情報 ] パーミッションのチェック
     * <p>
     * 取得済みならOK、説明表示が必要ならNG、それ以外はMORE_NGを返す
     * @param requestActivity
     * @return
     */
    public static String getLocationPermission(Activity requestActivity) {
        // パーミッション取得済みか
        if (hasLocationPermission(requestActivity)) {
            // Holding either the fine or the coarse permission is enough to count as OK.
            return OK;
        }

        // 更にNGの場合、特殊処理
        if (ActivityCompat.shouldShowRequestPermissionRationale(requestActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(requestActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The rationale check is false both when the permission was never asked for and when
            // it was denied with "don't ask again"; both of those cases end up as MORE_NG.
            return NG;
        }
        return MORE_NG;
    }

    /**
     * [ 位置情報 ] パーミッション取得しているか？
     * <p>
     * Fineか、Coarseのどちらかが取得できていればtrue
     * <p>
     * [ android.permission.ACCESS_FINE_LOCATION ] 詳細な位置情報
     * [ android.permission.ACCESS_COARSE_LOCATION ] おおよその位置情報
     * @param activity
     * @return
     */
    private static boolean hasLocationPermission(Activity activity) {
        return (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * [ 位置情報 ] パーミッション許可フラグの取得
     * <p>
     * OK or NG or MORE_NG
     * @param context
     * @return
     */
    public static String getLocationPermissionFlag(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns NG when no flag has been saved yet.
        return pref.getString(KEY_PERMISSION_LOCATION, NG);
    }

    /**
     * [ 位置情報 ] 許可フラグの設定
     * <p>
     * OK or NG or MORE_NG
     * @param context
     * @param value
     */
    public static void setLocationPermissionFlag(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk in the background, but the new value is visible to
        // getLocationPermissionFlag immediately.
        pref.edit().putString(KEY_PERMISSION_LOCATION, value).apply();
    }

    public static boolean isSomeAccessLocationEnabled() {
        if (isAccessFineLocationEnabled()) {
            return true;
        }
        if (isAccessCoarseLocationEnabled()) {
            return true;
        }
        return false;
    }

    public static boolean checkGpsSettings(Context ctx) {
        boolean result = false;
        // If the setting cannot be read, the method returns false, treating location as off.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException ex) {
            return result;
        }
        // Only sensors-only and high-accuracy modes count as on; battery-saving mode returns
        // false.
        if (locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY || locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
            // デバイスの位置情報の測位がオンになっている
            result = true;
        } else {
            // デバイスの位置情報の測位がオフになっている
            result = false;
        }
        return result;
    }

    public static boolean isAccessFineLocationEnabled() {
        return ContextCompat.checkSelfPermission(ShufooApp.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAccessCoarseLocationEnabled() {
        return ContextCompat.checkSelfPermission(ShufooApp.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * [ 位置情報 ] Fine Coarseが許可されているか Fineがとれているかはここでないと確認できない
     * @param grantResults
     * @return
     */
    public static boolean isLocationPermissionGranted(int[] grantResults) {
        // grantResults must contain at least one entry. Index 0 and 1 are assumed to follow the
        // order in which the two permissions were requested, so either one being granted returns
        // true.
        boolean isLocationFullPermissionGranted = ((grantResults[0] == PackageManager.PERMISSION_GRANTED));
        boolean isLocationExistPermissionGranted = ((grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED));

        return isLocationFullPermissionGranted || isLocationExistPermissionGranted;
    }

    /**
     * Android 13 (API レベル 33) 以降で、通知の表示に必要な POST_NOTIFICATIONS 権限をリクエストします。
     * 許可済み、または説明表示が必要な場合はリクエストしません。
     * @param activity
     */
    public static void requestTiramisuNotificationPermission(Activity activity) {
        // API レベルが33未満の場合は、何もせず終了する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Below API 33, notifications need no runtime permission, so nothing is requested.
            return;
        }
        if (activity == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // Already have permission, do the thing
            Logger.debug("Permission:既に通知許可済み");
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            Logger.debug("Permission:必要がある場合は、その理由を説明するためのUIを明示的に表示する");
        } else {
            // Permission needs to be requested
            List<String> requestPermissions = new ArrayList<>();
            // In this branch the permission was just found not granted, so the list normally gets
            // exactly this one entry.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug("Permission:!= PackageManager.PERMISSION_GRANTED");
                requestPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            if (!requestPermissions.isEmpty()) {
                Logger.debug("Permission:!requestPermissions.isEmpty()");
                // The request is asynchronous; the method returns before the user answers.
                ActivityCompat.requestPermissions(activity, requestPermissions.toArray(new String[0]), REQUEST_MULTI_PERMISSIONS);
            }
        }
    }
}
