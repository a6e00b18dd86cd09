/*
 * Writes debug messages only while the app's debug-log flag is on; errors are always logged with
 * their stack trace, both under one fixed tag.
 */
package jp.pelriza.ecnavixshufoo.util;

import android.util.Log;

import jp.pelriza.ecnavixshufoo.constants.Constants;

public class Logger {

    private static final String TAG = "Shufoo";

    public static void debug(String msg) {
        if (Constants.isAppDebugLog) {
            Log.d(TAG, msg);
        }
    }

    public static void error(Exception e) {
        Log.e(TAG, "", e);
    }
}
