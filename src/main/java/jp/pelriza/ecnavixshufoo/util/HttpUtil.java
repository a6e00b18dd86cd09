package jp.pelriza.ecnavixshufoo.util;

import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.pelriza.ecnavixshufoo.ShufooApp;
import jp.pelriza.ecnavixshufoo.constants.Constants;

import okhttp3.Response;

public class HttpUtil {

    /** ユーザーエージェント文字列 */
    private static String sShufooUserAgent = null;

    /**
     * シュフーアプリのUser-Agent情報を設定します。
     * @return  シュフーアプリのUser-Agent情報
     */
    public static String getShufooUserAgent() {
        // シュフー用ﾕｰｻﾞｰｴｰｼﾞｪﾝﾄ
        if(sShufooUserAgent == null) {
            // Format is "Shufoo_Android/<versionName> <release> <model>". It is cached only after
            // every part succeeds. On failure "" is returned and the next call tries again.
            StringBuilder version = new StringBuilder("Shufoo_Android/");
            try {
                version
                    .append(ShufooApp.getInstance().getPackageManager().getPackageInfo(Constants.PACKAGE_NAME, PackageManager.GET_META_DATA).versionName)
                    .append(" ").append(Build.VERSION.RELEASE)
                    .append(" ").append(Build.MODEL);
                sShufooUserAgent = version.toString();
            } catch (Exception e) {
                return "";
            }
        }
        return sShufooUserAgent;
    }

    /**
     * レスポンスの本文を文字列で返します
     * @param response
     * @param charset
     * @return
     * @throws IOException
     */
    public static String readResponseAsString(Response response, String charset) throws IOException {

        InputStream is = response.body().byteStream();
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
        String line;

        // readLine strips line terminators, so lines are joined with nothing between them: "a\nb"
        // comes back as "ab". The streams, and with them the body, are closed even if a read fails.
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            is.close();
            reader.close();
        }

        return sb.toString();
    }
}
