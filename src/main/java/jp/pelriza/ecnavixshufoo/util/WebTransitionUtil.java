package jp.pelriza.ecnavixshufoo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.pelriza.ecnavixshufoo.ExternalSiteWebViewActivity;
import jp.pelriza.ecnavixshufoo.WebControllerActivity;
import jp.pelriza.ecnavixshufoo.constants.Constants;

/**
 * 画面遷移のためのクラスです
 */
public class WebTransitionUtil {

    public static final String TAG_EXTRAS = "extras";

    /**
     * These are indexes into the list that parseScheme returns.
     */
    public static final int ALL          = 0;
    public static final int SCHEME       = 1;
    public static final int AUTHORITY    = 2;
    public static final int PATH         = 3;
    public static final int QUERY        = 4;
    public static final int FRAGMENT     = 5;

    /** 解析パターン */
    private static final String PATTERN = "^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?";

    /** Pattern Matcher の index : 全体を取得 */
    private static final int INDEX_ALL          = 0;
    /** Pattern Matcher の index : protocol を取得 */
    private static final int INDEX_SCHEME       = 2;
    /** Pattern Matcher の index : domain, port を含む */
    private static final int INDEX_AUTHORITY    = 4;
    /** Pattern Matcher の index : path を取得 */
    private static final int INDEX_PATH         = 5;
    /** Pattern Matcher の index : args を取得 */
    private static final int INDEX_QUERY        = 7;
    /** Pattern Matcher の index : anchor を取得 */
    private static final int INDEX_FRAGMENT     = 9;

    /** privateコンストラクタ static　method のみ */
    private WebTransitionUtil() {};

    /**
     * スキーマを用いてURLを分割して取得する
     *
     * @param url - 対象文字列
     * @return ArrayList 全体, scheme, authority, path, query
     */
    public static final ArrayList<String> parseScheme(String url) {

        // 正規表現による解析 //
        Pattern p = Pattern.compile(PATTERN);
        Matcher m = p.matcher(url);

        // Every group in PATTERN is optional, so find() succeeds for any string, even an empty
        // one.
        if (!m.find()) {
            return null;
        } //if

        ArrayList<String> scheme = new ArrayList<String>(4);
        String buffer;

        // 文字列の取得 //
        for (int i = 0, iz = m.groupCount(); i <= iz; ++i) {

            buffer = m.group(i);
            if (buffer == null) {
                buffer = "";
            } //if

            if (i == INDEX_ALL ||
                    i == INDEX_SCHEME ||
                    i == INDEX_AUTHORITY ||
                    i == INDEX_FRAGMENT ||
                    i == INDEX_QUERY) {

                scheme.add(buffer);

            } else if (i == INDEX_PATH) {

                // This drops the leading "/", so "/a/b" becomes "a/b". An empty path adds an
                // empty entry, so the query stays at QUERY.
                scheme.add(buffer.length() != 0 ? buffer.substring( 1 ) : "");

            } //if

            if (Constants.isDebug) {
                Log.d( "scheme_parser", buffer );
            } //if

        } //for

        // The list is padded to six entries so that get(FRAGMENT) never throws.
        for(int i = scheme.size(); i < 6; ++i) {

            scheme.add("");

        } //for


        return scheme;

    }

    public static void urlOpen(Context context, String url, int webKey, boolean isExternalSite) {

        ArrayList<String> scheme = parseScheme( url ); // URLのパース
        // AUTHORITY holds the host together with any port, for example "host:80".
        Matcher matcher = Constants.PATTERN_DOMAIN.matcher( scheme.get( AUTHORITY ) );
        Matcher tsiteMatcher = Constants.PATTERN_TSITE_DOMAIN.matcher( scheme.get( AUTHORITY ) );

        // Hosts that match neither domain pattern open in another app through ACTION_VIEW. On that
        // branch, webKey and isExternalSite are not used.
        if (!matcher.matches() && !tsiteMatcher.matches()) { // 自サイト以外に飛ばすときは他のブラウザアプリに飛ばす

            Uri uri = Uri.parse( url );
            Intent intent = new Intent();
            intent.setData( uri );
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.setAction( Intent.ACTION_VIEW );
            context.startActivity( intent );

        } else {

            Class<?> transitionClass = null;
            // In-app URLs go to ExternalSiteWebViewActivity or WebControllerActivity. Both receive
            // the URL and webKey as extras.
            if (isExternalSite) {
                transitionClass = ExternalSiteWebViewActivity.class;
            } else {
                transitionClass = WebControllerActivity.class;
            }

            Intent intent = new Intent( context, transitionClass );
            intent.putExtra( Constants.INTENT_URL, url );
            intent.putExtra( Constants.INTENT_ACCESS_KEY, webKey );
            context.startActivity( intent );

        }


    }

}
