/*
 * Sends analytics to Firebase Analytics from two sides. Instances are registered on a WebView as a
 * JavaScript interface, and their two annotated methods let page script log events and set user
 * properties. Event parameters arrive as a JSON string, which bundleFromJson turns into a Bundle.
 * The static sending methods serve native code, and each obtains the FirebaseAnalytics instance
 * for the given context. They cover screen views, page-loaded events with the URL cut by
 * shortenStr, favorite add and remove events, login status, and an ID made by hashing the device
 * ID in getSUID.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.DeviceIDDao;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsWebInterface{

    public static final String TAG = AnalyticsWebInterface.class.getSimpleName();

    private FirebaseAnalytics mAnalytics;


    /**
     * WebViewのJavaScriptインターフェース作成
     * 適応するWebView.addJavascriptInterface()
     */
    public AnalyticsWebInterface(final Context context) {
        // The default Firebase app is initialised first, since getInstance relies on it.
        FirebaseApp.initializeApp(context);
        mAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     *
     * @param eventName イベント名
     * @param param JSONに変換する前の文字列
     */
    @JavascriptInterface
    public void logEvent(final String eventName, final String param) {
        Log.i(TAG, "FirebaseAnalytics page_view logEvent name = " + eventName + "Param = " + param);
        // The param JSON is converted first; an empty or malformed string still logs the event,
        // just with no parameters.
        mAnalytics.logEvent(eventName, bundleFromJson(param));
    }

    /**
     * @param userPropertyString プロパティ名
     * @param userPropertyValue 値
     */
    @JavascriptInterface
    public void setUserProperty(final String userPropertyString, final String userPropertyValue) {
        Log.i(TAG, "FirebaseAnalytics page_view setUserProperty name = " + userPropertyString + "Value = " + userPropertyValue);
        mAnalytics.setUserProperty(userPropertyString, userPropertyValue);
    }

    /**
     * @param curJson JSON型の文字列
     */
    private Bundle bundleFromJson(final String curJson) {
        // if empty, just return the empty bundle.
        if (TextUtils.isEmpty(curJson)) {
            return new Bundle();
        }

        // make bundle from JSON
        Bundle bundle = new Bundle();
        try {
            // Parsing happens here in one go, so malformed JSON throws before any key is copied,
            // and the catch returns an empty Bundle.
            JSONObject json = new JSONObject(curJson);
            Iterator iter = json.keys();

            String key;
            Object value;

            while (iter.hasNext()) {
                key   = (String) iter.next();
                value = json.get(key);

                // Only String, Integer and Double values are copied; booleans, nested objects,
                // arrays and numbers parsed as Long are logged and dropped. For
                // {"a":"x","b":3,"c":1.5,"d":true}, the Bundle gets a string, an int and a double,
                // and d is skipped.
                if(value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if(value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if(value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else {
                    Log.w(TAG, "Value for key " + key + " not one of [String, Integer, Double]");
                }
            }

        } catch (JSONException ex) {
            Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", ex);
            return new Bundle();
        }

        return bundle;
    }

    /*
     * 以下は静的メソッドです。
     * Android側からのみ使用します。
     */

    /**
     * SUIDを送信する
     * @param context 必須
     */
    public static void sendSUID(final Context context) {
        // The property holds the hashed device ID, or an empty string when MD5 is unavailable.
        String suid = AnalyticsWebInterface.getSUID(context);
        FirebaseAnalytics.getInstance(context).setUserProperty(Constants.USER_PROPERTY_SU_ID, suid);
    }

    /**
     * ログイン状況を送信する
     * @param context 必須
     * @param loginStatus 文字列でログイン状況を送る
     */
    public static void sendLoginStatus(final Context context, String loginStatus) {
        FirebaseAnalytics.getInstance(context).setUserProperty(Constants.USER_PROPERTY_LOGIN_STATUS, loginStatus);
    }


    private static void sendUserProperty(final Context context, final String name, final String value) {
        FirebaseAnalytics.getInstance(context).setUserProperty(name, value);
        Log.d(TAG, "FirebaseAnalytics setUserProperty: " + name + " = " + value);
    }

    /**
     * スクリーンビュー送信
     *
     * @param activity     呼び出し元となるActivity
     * @param curViewName  画面名
     */
    public static void sendScreenView(final Activity activity, final String curViewName) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", curViewName);
        analytics.logEvent("screen_view", bundle);
    }

    /**
     * LogEvent送信
     *
     * @param context    呼び出し元
     * @param curName    イベント名
     * @param bundle     パラメーター
     */
    public static void sendLogEvent(final Context context, final String curName, final Bundle bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(curName, bundle);
    }


    /**
     * WebView読込完了時のLogEvent送信
     *
     * @param context  呼び出し元となるActivity
     * @param url      読み込んだurl
     */
    public static void sendWebViewLoadedLogEvent(final Context context, final String url) {
        final String key = Constants.PARAM_PAGE_URL;
        Bundle bundle = new Bundle();
        String value = shortenStr(url);
        bundle.putString(key, value);
        AnalyticsWebInterface.sendLogEvent(context, Constants.EVENT_NAME_WEBVIEW_PAGE_LOADED, bundle);
    }

    /**
     * お気に入り登録時のイベント送信
     *
     * @param context  呼び出し元となるActivity
     */
    public static void sendRegistFavoriteLogEvent(final Context context) {
        sendEditFavoriteLogEvent(context, "お気に入り登録", 1);
    }

    /**
     * お気に入り削除時のイベント送信
     *
     * @param context  呼び出し元となるActivity
     */
    public static void sendDelFavoriteLogEvent(final Context context) {
        sendEditFavoriteLogEvent(context, "お気に入り解除", -1);
    }

    /**
     * お気に入り編集時のイベント送信
     *
     * @param context  呼び出し元となるActivity
     */
    private static void sendEditFavoriteLogEvent(final Context context, String name, int value) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "JPY");
        // Add and remove share one event name and differ only by VALUE, which is 1 for add and -1
        // for remove, so summing VALUE gives the net change; ITEM_NAME carries the action label.
        bundle.putInt(FirebaseAnalytics.Param.VALUE, value);
        AnalyticsWebInterface.sendLogEvent(context, Constants.EVENT_NAME_EDIT_FAVORITE, bundle);
    }

    /**
     * SUID取得
     * @param context 呼び出し元となるActivity
     */
    public static String getSUID(final Context context) {
        String suid = "";

        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            byte[] buff = null;
            // The device ID string is converted to bytes with the platform default charset before
            // hashing.
            buff = (new DeviceIDDao()).getDeviceId(context).getBytes();
            md.update(buff);
            byte[] strDigest = md.digest();

            StringBuffer md5Str = new StringBuffer();

            for (int i = 0; i < strDigest.length; i++) {
                // Masking with 0xFF turns a negative byte into 0 to 255 before hex conversion, and
                // single digits get a leading zero: byte -1 gives ff and byte 5 gives 05. The
                // 16-byte digest therefore always yields 32 hex characters.
                String tmpStr = Integer.toHexString(strDigest[i] & 0xFF);
                while (tmpStr.length() < 2) {
                    tmpStr = "0" + tmpStr;
                }
                md5Str.append(tmpStr);
            }
            suid = md5Str.toString();

        } catch (NoSuchAlgorithmException e) {
            /* NOP */
        }
        // If MD5 is unavailable, the exception is swallowed and the empty string is returned.
        return suid;
    }


    /**
     * サイズを縮める
     * 95文字を超える部分は切り捨て
     *
     * @param str
     *            元の文字列
     * @return String 切り捨て後の文字列
     */
    private static String shortenStr(String str) {
        // Strings longer than 95 characters keep their first 95 and gain "...", so a 120-character
        // URL becomes 98 characters; strings of 95 or fewer pass unchanged.
        if (str.length() > 95) {
            str = str.substring(0, 95) + "...";
        }
        return str;
    }


}
