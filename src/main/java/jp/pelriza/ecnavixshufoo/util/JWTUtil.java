/*
 * Helpers for building and signing token strings. They cover URL-safe base64 without padding or
 * line breaks, lowercase hex encoding, HMAC-SHA256 signatures, and turning a string map into a
 * payload. The payload is either "key=value" pairs joined by '&' or a flat JSON object. Copying
 * entries into a TreeMap first sorts the keys, so equal parameter sets always yield the same
 * string to sign, whatever the iteration order of the input map.
 */
package jp.pelriza.ecnavixshufoo.util;

import android.util.Base64;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class JWTUtil {

    /**
     * バイト配列のbase64変換
     * @param bytes
     * @return base64変換した文字列
     */
    public static String urlSafeBase64Encoding(byte[] bytes) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/', NO_PADDING drops trailing '=', and
        // NO_WRAP suppresses newlines. For example, 1 byte encodes to 2 characters and 3 bytes to
        // 4.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * 文字列のbase64変換
     * @param str
     * @return base64変換した文字列
     * @throws Exception
     */
    public static String urlSafeBase64Encoding(String str) throws Exception {
        // Encodes the text as UTF-8 explicitly, independent of the platform default charset.
        return urlSafeBase64Encoding(str.getBytes("UTF-8"));
    }

    /**
     * バイト配列の16進文字列変換
     * @param bytes
     * @return 16進文字列化した値
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0..255. For example, byte -1 becomes
            // 255 and yields "ff"; the high nibble picks the first hex digit.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * 署名の生成
     * @param message 署名対象の文字列
     * @param key 鍵
     * @return 署名のバイト配列
     * @throws Exception
     */
    public static byte[] toHmacSHA256(String message, String key) throws Exception {
        // Both key and message use getBytes() with the platform default charset. Mac.getInstance
        // throws if the algorithm is unavailable, and the exception propagates to the caller.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        return mac.doFinal(message.getBytes());
    }

    protected final static char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * PayLoad部の作成
     * @param tmap 対象となるMap
     * @return PayLoad部
     */
    public static String createPayloadString(Map<String, String> tmap) {
        // The comparator gives the same order as natural String ordering; a null key throws in
        // compareTo.
        TreeMap<String, String> map = new TreeMap<>(new Comparator<String>(){
            @Override
            public int compare(String arg0, String arg1) {
                return arg0.compareTo(arg1);
            }
        });
        Iterator<Map.Entry<String, String>> it = tmap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            map.put(entry.getKey(), entry.getValue());
        }
        return createPayloadStringByTreeMap(map);
    }


    /**
     * PayLoad部の作成(キーと値の並び替え)
     * @param map 処理対象となるTreeMap
     * @return キーをソートした「キー=値」を&で連結した文字列（空の場合はnull）
     */
    protected static String createPayloadStringByTreeMap(TreeMap<String, String> map) {
        // Example: {b=2, a=1} becomes "a=1&b=2". An empty map returns null rather than "". Keys
        // and values are inserted as they are, without URL encoding.
        String payload = null;
        Iterator<String> it = map.keySet().iterator();
        String str = null;
        String key = null;
        while(it.hasNext()) {
            key = it.next();
            str = key + "=" + map.get(key);
            if(payload == null) {
                payload = str;
                continue;
            }
            payload += "&";
            payload += str;
        }
        return payload;
    }

    /**
     * PayLoad部の作成(キーと値の並び替え)
     * <p>
     *     Json形式の文字列に変換します
     * </p>
     * @param map 処理対象となるTreeMap
     * @return キーをソートしたJSON形式の文字列
     */
    protected static String createPayloadJsonByTreeMap(TreeMap<String, String> map) {
        // Example: {b=2, a=1} becomes {"a":"1","b":"2"} and an empty map becomes "{}". The
        // length()==1 test detects that only "{" has been written, so no comma precedes the first
        // entry.
        String payload = "{";
        Iterator<String> it = map.keySet().iterator();
        String str = null;
        String key = null;
        while(it.hasNext()) {
            key = it.next();
            str = "\"" + key + "\":\"" + map.get(key) + "\"";
            if(payload.length() == 1) {
                payload += str;
                continue;
            }
            payload += ",";
            payload += str;
        }
        payload += "}";
        return payload;
    }
}
