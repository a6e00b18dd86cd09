package jp.pelriza.ecnavixshufoo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONの読み込み用の拡張クラス
 */
public class JsonUtil {

    /**
     * A single shared instance; it parses in the device default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * jsonObjectから文字列を取得します
     * @param json
     * @param paramName
     * @return 取得できない場合はnullを返す
     * @throws JSONException
     */
    public static String getString(JSONObject json, String paramName) throws JSONException {
        // A present key holding a number or boolean comes back in its text form, e.g. 3 becomes
        // "3".
        if (json.has(paramName)) {
            return json.getString(paramName);
        } else {
            return null;
        }
    }

    /**
     * jsonObjectからDoubleを取得します
     * 値が存在しない場合はnullを返す
     * @param json
     * @param paramName
     * @return
     * @throws JSONException
     */
    public static Double getDouble(JSONObject json, String paramName) throws JSONException {
        String str = getString(json, paramName);
        // A missing key and an empty string both give null. Any other text that does not convert
        // makes getDouble throw JSONException.
        if(str == null || str.equals("")){
            return null;
        }
        return json.getDouble(paramName);
    }

    /**
     * jsonObjectからBooleanを取得します
     * 値が存在しない場合はnullを返す
     * @param json
     * @param paramName
     * @return
     * @throws JSONException
     */
    public static Boolean getBoolean(JSONObject json, String paramName) throws JSONException {
        String str = getString(json, paramName);
        if(str == null || str.equals("")){
            return null;
        }
        // Accepts true/false or the strings "true"/"false" in any case; other values throw
        // JSONException.
        return json.getBoolean(paramName);
    }

    /**
     * jsonObjectからIntegerを取得します
     * 値が存在しない場合はnullを返す
     * @param json
     * @param paramName
     * @return
     * @throws JSONException
     */
    public static Integer getInteger(JSONObject json, String paramName) throws JSONException {
        String str = getString(json, paramName);
        if(str == null || str.equals("")){
            return null;
        }
        return json.getInt(paramName);
    }

    /**
     * jsonObjectからDateを取得します
     * 値が存在しない場合はnullを返す
     * @param json
     * @param paramName
     * @return
     * @throws JSONException
     */
    public static Date getDate(JSONObject json, String paramName) throws JSONException, ParseException {
        String str = getString(json, paramName);
        if(str == null || str.equals("")){
            return null;
        }
        // Text must match "yyyy/MM/dd HH:mm:ss". A mismatch throws ParseException instead of
        // returning null.
        return DATE_FORMAT.parse(json.getString(paramName));
    }
}
