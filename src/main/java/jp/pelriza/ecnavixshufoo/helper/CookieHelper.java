/*
 * Keeps values for a web page in WebView cookies through Android's CookieManager: location
 * coordinates, a login flag, favorite-shop lists, viewing and search history, a zip code and
 * several ID values. Most setters build "name=value" text and hand it to bakeCookie, which
 * URL-encodes only the value, sets it on the host and flushes. bakeWithoutEncoding writes text
 * exactly as given. Multi-valued cookies join their items with "|", and getFavoriteShops splits
 * and decodes them again, so adding or deleting a shop reads the whole list and writes it all
 * back. storeSearchHistory copies search cookies into the default SharedPreferences and
 * setSearchHistory writes them back. The deletion helpers read a host's cookies, clear all
 * cookies, then set back the ones to keep.
 */
package jp.pelriza.ecnavixshufoo.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;

/**
 * Cookieを操作するクラス
 */
public class CookieHelper {

    /**
     * Host used for every CookieManager read and write in this class except deleteCookie, which
     * works on pelriza.jp.
     */
    public static final String COOKIE_SERVER = "www.shufoo.net";
    public static final String YAHOO_DOMAIN = ".yahoo.co.jp";

    //アクセスした際のGPSの座標
    public static final String KEY_GPS_LAT_LNG = "applocationworld";
    //設定したマイエリアの座標（世界測地系）
    public static final String KEY_MY_AREA_WGS_LAT_LNG = "appmyareaworld";
    //設定したマイエリアの座標（日本測地系）
    public static final String KEY_MY_AREA_TKY_LAT_LNG = "appmyarea";
    //ログイン
    public static final String KEY_APPLOGIN = "applogin";
    //お気に入り店舗
    public static final String KEY_FAVORITE_SHOPS = "appfavshops";
    //ミニチラシお気入り店舗
    public static final String KEY_MINI_FAVORITE_SHOPS = "minifavshops";
    //閲覧履歴
    public static final String KEY_APPHISTORIES = "apphistories";
    //検索キーワード
    public static final String KEY_APPSEARCHLIST = "appsearchlist";
    /**
     * 検索キーワードを退避させるための共有プリファレンスで使用しているキー
     */
    private static final String KEY_APP_SEARCH_LIST = KEY_APPSEARCHLIST + "_";
    /**
     * 検索履歴を退避させるための共有プリファレンスで使用しているキー
     */
    private static final String KEY_APPS = CookieHelper.KEY_APPSXXXXX + "_";
    //検索履歴
    public static final String KEY_APPSXXXXX = "apps";
    //郵便番号
    public static final String KEY_MY_AREA_ZIP = "appmyareazip";
    /**
     * Cookie names used by set__Suid, set__MiniSuid and setPntAuth; each of their values goes
     * through bakeCookie and is URL-encoded.
     */
    public static final String KEY___SUID = "__SUID";
    public static final String KEY___MINISUID = "__MINISUID";
    public static final String KEY_PNT_AUTH = "pnt_auth";

    /**
     * Debug Tag
     */
    private static final String TAG = "CookieHelper";

    //////////////////////////////////////////////////////////////////
    // 位置情報 - Start
    //////////////////////////////////////////////////////////////////
    /**
     * アクセスした際のGPSをcookieに保存
     *
     * @param location アクセスした際のGPS
     */
    public static final void setGpsLatLng(final Location location) {
        final String cookie;
        // A null location still writes the cookie, with "|" as its only value, which bakeCookie
        // stores as "%7C".
        if(location == null) {
            cookie = String.format("%s=|", KEY_GPS_LAT_LNG);

        } else {
            // %f gives six decimals with a decimal point. For example, 35.5 and 139.25 give
            // "35.500000|139.250000", stored as "35.500000%7C139.250000" once bakeCookie encodes
            // the bar.
            cookie = String.format(Locale.US, "%s=%f|%f", KEY_GPS_LAT_LNG, location.getLatitude(), location.getLongitude());
        }
        bakeCookie(cookie);
    }

    /**
     * 設定したマイエリアの座標（世界測地系）をcookieに保存
     *
     * @param latitude 緯度
     * @param longitude 経度
     */
    public static final void setMyAreaWgsLatLng(final double latitude, final double longitude) {
        // Locale.US makes %f print a period as the decimal mark whatever the device locale, giving
        // the same "lat|lng" layout as setGpsLatLng.
        final String cookie = String.format(Locale.US, "%s=%f|%f", KEY_MY_AREA_WGS_LAT_LNG, latitude, longitude);
        bakeCookie(cookie);
    }

    /**
     * 設定したマイエリアの座標（日本測地系）をcookieに保存
     *
     * @param latitude 緯度
     * @param longitude 経度
     */
    public static final void setMyAreaTkyLatLng(final double latitude, final double longitude) {
        // Same "lat|lng" layout and encoding as the world-geodetic cookie; only the cookie name
        // differs.
        final String cookie = String.format(Locale.US, "%s=%f|%f", KEY_MY_AREA_TKY_LAT_LNG, latitude, longitude);
        bakeCookie(cookie);
    }
    //////////////////////////////////////////////////////////////////
    // 位置情報 - End
    //////////////////////////////////////////////////////////////////
    
    //////////////////////////////////////////////////////////////////
    // ログイン - Start
    //////////////////////////////////////////////////////////////////
    /**
     * ログイン状態をcookieに保存
     *
     * @param context {@link Context}
     */
    public static final void setAppLogin(final Context context) {
        // LoginStatus.hasDone is asked at call time, so the cookie reflects the login state only
        // as of this call and must be set again after it changes.
        final String cookie = String.format("%s=%s", KEY_APPLOGIN, LoginStatus.getInstance().hasDone(context) ? Constants.LOGIN_STATUS_T : Constants.LOGIN_STATUS_F);
        bakeCookie(cookie);
    }
    //////////////////////////////////////////////////////////////////
    // ログイン - End
    //////////////////////////////////////////////////////////////////
    
    //////////////////////////////////////////////////////////////////
    // お気に入り - Start
    //////////////////////////////////////////////////////////////////
    /**
     * お気に入り店舗をcookieに保存する
     *
     * @param joinedIdAndName お気に入り店舗
     */
    public static final void setFavoriteShop(final List<String> joinedIdAndName) {
        // Both public entry points share one private implementation and differ only in cookie
        // name, so the regular and mini lists are stored and edited independently.
        setFavoriteShop(KEY_FAVORITE_SHOPS, joinedIdAndName);
    }

    /**
     * お気に入り店舗をcookieに保存する（ミニチラシ）
     *
     * @param joinedIdAndName お気に入り店舗
     */
    public static final void setMiniFavoriteShop(final List<String> joinedIdAndName) {
        setFavoriteShop(KEY_MINI_FAVORITE_SHOPS, joinedIdAndName);
    }
    /**
     * A null or empty list writes "name=" with an empty value rather than removing the cookie. The
     * branch is needed because bakeCookieWithKey reads element 0 and would throw on an empty list.
     */
    private static final void setFavoriteShop(final String cookieKey, final List<String> joinedIdAndName) {
        if(joinedIdAndName == null || joinedIdAndName.size() == 0) {
            final String cookie = cookieKey + "=";
            bakeCookie(cookie);
        } else {
            bakeCookieWithKey(cookieKey, joinedIdAndName);
        }
    }

    /**
     * お気に入り店舗の追加
     *
     * @param joinedIdAndName お気に入り店舗
     */
    public static final void addFavoriteShop(final String joinedIdAndName) {
        addFavoriteShop(KEY_FAVORITE_SHOPS, joinedIdAndName);
    }

    /**
     * お気に入り店舗の追加（ミニチラシ）
     *
     * @param joinedIdAndName お気に入り店舗
     */
    public static final void addMiniFavoriteShop(final String joinedIdAndName) {
        addFavoriteShop(KEY_MINI_FAVORITE_SHOPS, joinedIdAndName);
    }
    private static final void addFavoriteShop(final String cookieKey, final String joinedIdAndName) {
        final List<String> shops = getFavoriteShops(cookieKey);
        final int index = shops.indexOf(joinedIdAndName);
        // Only an absent value is appended; a duplicate leaves the cookie untouched. With a|b
        // stored, adding c writes a|b|c, while adding b writes nothing.
        if(index == -1) {
            shops.add(joinedIdAndName);
            setFavoriteShop(cookieKey, shops);
        }
    }

    /**
     * お気に入り店舗の削除
     *
     * @param joinedIdAndName お気に入り店舗
     */
    public static final void deleteFavoriteShop(final String joinedIdAndName) {
        deleteFavoriteShop(KEY_FAVORITE_SHOPS, joinedIdAndName);
    }

    /**
     * お気に入り店舗の削除（ミニチラシ）
     *
     * @param joinedIdAndName お気に入り店舗
     */
    public static final void deleteMiniFavoriteShop(final String joinedIdAndName) {
        deleteFavoriteShop(KEY_MINI_FAVORITE_SHOPS, joinedIdAndName);
    }
    private static final void deleteFavoriteShop(final String cookieKey, final String joinedIdAndName) {
        final List<String> shops = getFavoriteShops(cookieKey);
        final int index = shops.indexOf(joinedIdAndName);
        // remove(Object) drops only the first equal entry. If the value is not stored, nothing is
        // written; when the last entry goes, setFavoriteShop writes an empty value.
        if(index != -1) {
            shops.remove(joinedIdAndName);
            setFavoriteShop(cookieKey, shops);
        }
    }

    /**
     * お気に入り店舗のリストを取得
     *
     * @return お気に入り店舗のリスト
     */
    private static List<String> getFavoriteShops(final String cookieKey) {
        // Values are decoded from the cookie's URL-encoded form, so add and delete compare their
        // plain argument and setFavoriteShop encodes each value only once.
        final List<String> shops = new ArrayList<String>();
        final String pattern = "|";
        String separator = "";
        try {
            // The separator is "%7C", the encoded form of "|", because bakeCookie encoded the
            // joined value, bars included.
            separator = URLEncoder.encode(pattern, "UTF8");
        } catch(final UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String[] cookies = getCookies();
        for(final String cookie : cookies) {
            // The first entry whose text contains cookieKey is taken, and the loop stops there;
            // contains also matches entries that getCookies left with a leading space.
            if(cookie.contains(cookieKey)) {
                // Everything after the first "=" is the stored value.
                final String shop = cookie.substring(cookie.indexOf("=") + 1);
                if(shop.contains(separator)) {
                    // split takes a regular expression, and "%7C" has no special characters, so it
                    // splits literally: "a%7Cb" gives a and b. A value without the separator
                    // becomes a one-item list, and an empty value gives an empty list.
                    final String[] splited = shop.split(separator);
                    shops.addAll(Arrays.asList(splited));

                } else if(shop.length() > 0) {
                    shops.add(shop);
                }
                break;
            }
        }
        try {
            for(int i = 0; i < shops.size(); i++) {
                // Each item is decoded back to plain text; for example "a+b" becomes "a b".
                shops.set(i, URLDecoder.decode(shops.get(i), "UTF8"));
            }
        } catch(final UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return shops;
    }
    //////////////////////////////////////////////////////////////////
    // お気に入り - End
    //////////////////////////////////////////////////////////////////
    
    //////////////////////////////////////////////////////////////////
    // 閲覧履歴 - Start
    //////////////////////////////////////////////////////////////////
    /**
     * 閲覧履歴をcookieに保存
     *
     * @param context {@link Context}
     * @param historyList 閲覧履歴
     */
    public static final void setHistory(final Context context, final ArrayList<String> historyList) {
        // An empty list writes "apphistories=" directly, since there is nothing to encode. A
        // non-empty list is joined with "|" and encoded by bakeCookie.
        if(historyList == null || historyList.size() == 0) {
            final String cookie = KEY_APPHISTORIES + "=";
            bakeWithoutEncoding(cookie);
        } else {
            bakeCookieWithKey(KEY_APPHISTORIES, historyList);
        }
    }
    //////////////////////////////////////////////////////////////////
    // 閲覧履歴 - End
    //////////////////////////////////////////////////////////////////
    
    //////////////////////////////////////////////////////////////////
    // 検索履歴 - Start
    //////////////////////////////////////////////////////////////////
    /**
     * 共通プリファレンスに保持されている検索履歴をcookieに再登録
     *
     * @param context {@link Context}
     */
    public static final void setSearchHistory(final Context context) {
        try {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            // Both entries come from storeSearchHistory: KEY_APP_SEARCH_LIST holds one whole
            // "appsearchlist=..." cookie, and KEY_APPS holds the other "apps..." cookies joined
            // with commas. Nothing is restored unless both exist.
            final String apps = sp.getString(KEY_APPS, null);
            final String appsearchlist = sp.getString(KEY_APP_SEARCH_LIST, null);
            if(apps != null && appsearchlist != null) {
                // The saved text is already in cookie form as read from CookieManager, so it is
                // written back without a second encoding.
                bakeWithoutEncoding(appsearchlist);
                // The KEY_APPS text starts with a comma, so splitting gives an empty first item,
                // which the isEmpty check skips: ",appsA=x,appsB=y" gives "", "appsA=x" and
                // "appsB=y".
                for(final String app : apps.split(",")) {
                    if(!TextUtils.isEmpty(app)) {
                        bakeWithoutEncoding(app);
                    }
                }
            }
        } catch(NullPointerException e) {
            // 共有プリファレンスからデータが取れなかった場合
        }
    }
    //////////////////////////////////////////////////////////////////
    // 検索履歴 - End
    //////////////////////////////////////////////////////////////////
    
    //////////////////////////////////////////////////////////////////
    // マイエリア - Start
    //////////////////////////////////////////////////////////////////
    /**
     * マイエリアの郵便番号をcookieに登録
     *
     * @param zipCode 郵便番号
     */
    public static final void setZipCode(final String zipCode) {
        // A null zipCode is formatted as the text "null" and stored as that value.
        final String cookie = String.format("%s=%s", KEY_MY_AREA_ZIP, zipCode);
        bakeCookie(cookie);
    }
    //////////////////////////////////////////////////////////////////
    // マイエリア - End
    //////////////////////////////////////////////////////////////////
    
    //////////////////////////////////////////////////////////////////
    // Yahooポイント - Start
    //////////////////////////////////////////////////////////////////
    /**
     * pnt_auth をcookieに登録
     *
     * @param pntAuth pnt_auth
     */
    public static void setPntAuth(final String pntAuth) {
        String cookie = String.format("%s=%s", KEY_PNT_AUTH, pntAuth);
        bakeCookie(cookie);
    }
    //////////////////////////////////////////////////////////////////
    // Yahooポイント - End
    //////////////////////////////////////////////////////////////////
    
    //////////////////////////////////////////////////////////////////
    // オン検アヤモカ - Start
    //////////////////////////////////////////////////////////////////
    /**
     * 通常チラシの __SUID Cookieをセット
     *
     * @param suid __SUID の値
     */
    public static void set__Suid(final String suid) {
        String cookie = String.format("%s=%s", KEY___SUID, suid);
        bakeCookie(cookie);
    }

    /**
     * ミニチラシの __MINISUID Cookieをセット
     *
     * @param miniSuid __MINISUID の値
     */
    public static void set__MiniSuid(final String miniSuid) {
        String cookie = String.format("%s=%s", KEY___MINISUID, miniSuid);
        bakeCookie(cookie);
    }
    //////////////////////////////////////////////////////////////////
    // オン検アヤモカ - End
    //////////////////////////////////////////////////////////////////
    
    //////////////////////////////////////////////////////////////////
    // 共通処理 - Start
    //////////////////////////////////////////////////////////////////
    /**
     * 複数の値が設定されているcookieの登録（値は|で連結される）
     *
     * @param cookieKey キー名
     * @param valueList 値のリスト
     */
    private static final void bakeCookieWithKey(final String cookieKey, final List<String> valueList) {
        // Precondition: valueList has at least one element, since element 0 is read
        // unconditionally, and every shown caller checks for empty first. Key k with a, b, c
        // builds "k=a|b|c".
        final StringBuilder builder = new StringBuilder(String.format("%s=%s", cookieKey, valueList.get(0)));

        final int size = valueList.size();
        for(int i = 1; i < size; i++) {
            builder.append("|").append(valueList.get(i));
        }
        bakeCookie(builder.toString());
    }

    /**
     * cookieの登録
     *
     * @param cookie Cookie（キー名=値）
     */
    private static final void bakeCookie(final String cookie) {
        try{
            // The cookie text must contain "=". The name is the text before the first one and the
            // value is everything after it. Without "=", splitIndex is 0 and substring(0, -1)
            // throws.
            final int splitIndex = cookie.indexOf("=") + 1;
            // Only the value is encoded, so characters such as ";", space or "|" cannot alter the
            // cookie syntax: "k=a b|c" is set as "k=a+b%7Cc".
            final String encoded = URLEncoder.encode(cookie.substring(splitIndex), "UTF8");

            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(COOKIE_SERVER, String.format("%s=%s", cookie.substring(0, splitIndex - 1), encoded));
            // flush writes the in-memory cookie store to persistent storage so the value outlives
            // the process.
            cookieManager.flush();
        } catch (UnsupportedEncodingException e) {}
    }

    /**
     * cookieの登録（エンコードしない）
     *
     * @param cookie Cookie（キー名=値）
     */
    private static final void bakeWithoutEncoding(final String cookie) {
        final CookieManager cookieManager = CookieManager.getInstance();
        // The string goes to setCookie unchanged, so the caller must pass valid "name=value" text
        // that is already encoded where needed.
        cookieManager.setCookie(COOKIE_SERVER, cookie);
        cookieManager.flush();
    }

    /**
     * セッションCookieの消去
     */
    public static final void removeCookie() {
        final CookieManager cookieManager = CookieManager.getInstance();
        // Only session cookies, those with no expiry, are removed; null means no completion
        // callback is wanted.
        cookieManager.removeSessionCookies(null);
        cookieManager.flush();
    }

    /**
     * 全Cookieの消去
     */
    public static final void initializeCookie() {
        final CookieManager cookieManager = CookieManager.getInstance();
        // Removes every cookie on every domain, not only COOKIE_SERVER's.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * Cookie（ECナビが発行）の消去
     *
     * @param context {@link Context}
     */
    public static final void logoutCookie(final Context context) {
        // Each call clears all cookies again and restores the remaining pelriza.jp ones, so the
        // three names are removed in turn, each call reading what the previous one left.
        CookieHelper.deleteCookie(context, Constants.CHIRASHI_APP_USER_ID);
        CookieHelper.deleteCookie(context, Constants.CHIRASHI_APP_KEY);
        CookieHelper.deleteCookie(context, Constants.CHIRASHI_APP_SESSION_ID);
    }

    /**
     * 検索履歴を共有プリファレンスに保存
     *
     * @param context {@link Context}
     */
    public static final void storeSearchHistory(final Context context) {
        final String histories = CookieManager.getInstance().getCookie(COOKIE_SERVER);
        // Runs only when the string holds a ";", which means at least two cookies; otherwise
        // nothing is saved.
        if(histories != null && histories.indexOf(";") != -1) {

            // CookieManager separates cookies with "; ", so these entries carry no leading space
            // and startsWith works on them.
            final String[] cookieSplit = histories.split("; ");

            final StringBuilder builder = new StringBuilder();
            String appSearch = null;
            for(final String cookie : cookieSplit) {
                // "appsearchlist" also starts with "apps", so the inner test pulls it out, and
                // every other "apps..." cookie is appended after a comma. For "appsA=x;
                // appsearchlist=y; applogin=T", appSearch is "appsearchlist=y" and the builder
                // holds ",appsA=x".
                if(cookie.startsWith(KEY_APPSXXXXX)) {
                    if(cookie.startsWith(KEY_APPSEARCHLIST)) {
                        appSearch = cookie;
                    } else {
                        builder.append(",").append(cookie);
                    }
                }
            }

            // Without an appsearchlist cookie nothing is saved, so any earlier saved values stay.
            if(appSearch == null) {
                return;
            }

            try {
                // commit writes synchronously, so the values are stored before the method returns.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_APP_SEARCH_LIST, appSearch)
                .putString(KEY_APPS, builder.toString())
                .commit();
            } catch(NullPointerException e) {
                // 共有プリファレンスにデータが設定ができなかった場合
            }
        }
    }

    /**
     * 共有プリファレンスの検索履歴をクリアする
     *
     * @param context {@link Context}
     */
    public static final void clearSearchHistory(final Context context) {
        // The preferences are cleared first. Then, on COOKIE_SERVER, cookies starting with "apps"
        // whose value matches the search pattern are dropped.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .remove(KEY_APP_SEARCH_LIST)
        .remove(KEY_APPS)
        .commit();

        deleteHistoryCookie(context, KEY_APPSXXXXX);
    }

    /**
     * 特定Cookieの消去
     *
     * @param context {@link Context}
     * @param deleteTarget 消したいCookie（行頭の文字を入力）
     */
    public static final void deleteCookie(final Context context, final String deleteTarget) {
        try {
            final CookieManager cookieManager = CookieManager.getInstance();
            // getCookiesForDelete has already removed every cookie on every domain. Only pelriza.jp
            // cookies not starting with deleteTarget are set back, each as bare name=value, so
            // attributes such as expiry are not carried over.
            final String[] cookieSplit = getCookiesForDelete(cookieManager, "pelriza.jp");
            // With no pelriza.jp cookie the array is null. Iterating it throws
            // NullPointerException, which is caught below, and nothing changes.
            for(final String cookie : cookieSplit) {
                // The test is on the raw "name=value" text, so a cookie whose name merely begins
                // with deleteTarget is dropped too.
                if(!cookie.startsWith(deleteTarget)) {
                    cookieManager.setCookie("pelriza.jp", cookie);
                }
            }
            cookieManager.flush();
        } catch(NullPointerException e) {
            // Cookieの書き込みに失敗した場合
        }
    }

    /**
     * 特定Cookieの消去（検索履歴・閲覧履歴を引数により消去）
     *
     * @param context {@link Context}
     * @param startWith 消したい履歴に対応する文字（行頭の文字を入力）
     */
    public static final void deleteHistoryCookie(final Context context, final String startWith) {
        try {
            final CookieManager cookieManager = CookieManager.getInstance();
            // A null result, when the host has no cookies, throws in the loop and is caught below,
            // leaving the cookies as they were.
            final String[] cookies = getCookiesForDelete(cookieManager, COOKIE_SERVER);
            for(final String cookie : cookies) {
                // Only cookies that start with startWith and whose value fully matches the pattern
                // are skipped. Every other cookie, including ones with a matching name but another
                // value, is set back.
                if(cookie.startsWith(startWith)) {
                    String value = null;
                    if(cookie.contains("=")) {
                        // The value is the text between the first and second "=", empty for "name=".
                        value = cookie.split("=", -1)[1];
                    }
                    // A cookie with no "=" is tested against an empty string.
                    if(checkCookieApps(value != null ? value : "")) {
                        continue;
                    }
                }
                cookieManager.setCookie(COOKIE_SERVER, cookie);
            }

            cookieManager.flush();
        } catch(NullPointerException e) {
            // Cookieの書き込みに失敗した場合
        }
    }

    /**
     * 指定したURLに設定されているCookieの値を消す前に取得する
     *
     * @param cookieManager {@link CookieManager}
     * @param url 指定したURL
     */
    public static final String[] getCookiesForDelete(final CookieManager cookieManager, final String url) {
        final String cookieStr = cookieManager.getCookie(url);
        // Cookies are read before removeAllCookies, which clears every domain, not only url. With
        // no cookie, null is returned and nothing is removed.
        if(cookieStr != null) {

            // 一旦消す
            cookieManager.removeAllCookies(null);
            cookieManager.flush();

            // Split on "; ", so unlike in getCookies the entries have no leading space, and
            // callers' startsWith checks work.
            return cookieStr.split("; ");
        }
        return null;
    }

    /**
     * 検索履歴のCookieの値がパターンに一致するか調べる
     *
     * @param value Cookieの値
     */
    public static final boolean checkCookieApps(final String value) {
        // matches() requires the whole value to fit the pattern, not just a part of it.
        return Constants.PATTERN_COOKIE_APPS.matcher(value).matches();
    }

    /**
     * Cookieからキー名=値 形式で取得し、文字列配列で返す
     *
     * @return キー名=値 形式の文字列配列
     */
    public static final String[] getCookies() {
        return getCookies(COOKIE_SERVER);
    }
    public static final String[] getCookies(final String url) {
        final String cookie = CookieManager.getInstance().getCookie(url);
        if(cookie == null) {
            // A null from CookieManager, meaning no cookies, becomes an empty array, so callers'
            // loops run zero times.
            return new String[0];
        }

        // Splitting on ";" alone leaves a space before each later entry: "a=1; b=2" gives "a=1"
        // and " b=2".
        final String[] cookies = cookie.split(";");
        if(Constants.isDebugLog) {
            for(final String c : cookies) {
                // Each entry is logged only when Constants.isDebugLog is set.
                Log.d(TAG, c);
            }
        }
        return cookies;
    }
    //////////////////////////////////////////////////////////////////
    // 共通処理 - End
    //////////////////////////////////////////////////////////////////
}
