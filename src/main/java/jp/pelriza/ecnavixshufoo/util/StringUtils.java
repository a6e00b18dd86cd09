/*
 * Static string helpers: null and empty tests, null and single-space tests, full-width digit to
 * ASCII digit conversion, and MD5 or SHA-1 digests returned as lowercase hex. The methods share no
 * state and can be called in any order.
 */
package jp.pelriza.ecnavixshufoo.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    public static final String NULL_CHARACTER = "";
    public static final String BLANK_CHARACTER = " ";

    /**
     * 文字列が空文字列または null か否かチェック
     * isEmpty("") -> return true
     * isEmpty(null) -> return true
     */
    public static boolean isEmpty(String str) {
        // Only null and the zero-length string count as empty, so " " is not empty.
        return str == null || NULL_CHARACTER.equals(str);
    }

    /**
     * 文字列が空文字列または null か否かチェック
     * isNotEmpty(null) -> return false
     * isNotEmpty("") -> return false
     * isNotEmpty("/regards/shinjuku") -> return true
     */
    public static boolean isNotEmpty(String str) {
        return str != null && !NULL_CHARACTER.equals(str);
    }

    /**
     * 文字列が null または半角スペースか否かチェック
     */
    public static boolean isBlank(String str) {
        // Blank means null or exactly one half-width space, so isBlank("") and isBlank("  ") both
        // return false.
        return str == null || BLANK_CHARACTER.equals(str) || BLANK_CHARACTER.equals(str);
    }

    /**
     * 文字列が null 、半角スペースではないかチェック
     */
    public static boolean isNotBlank(String str) {
        return str != null && !BLANK_CHARACTER.equals(str)
                && !BLANK_CHARACTER.equals(str);
    }

    /**
     * 全角数字を半角数字に変換する
     */
    public static String convertFullNumToHelfNum(String str) {
        // A null str throws NullPointerException here; every other character, including full-width
        // letters, is left as it is.
        StringBuilder buf = new StringBuilder(str);
        for (int i = 0; i < buf.length(); i++) {
            char ch = buf.charAt(i);
            if (ch >= '０' && ch <= '９') {       // 「０」～「９」であるか
                // The full-width digits are contiguous, so the offset from '０' maps directly: '３'
                // minus '０' is 3, and adding '0' gives '3'.
                buf.setCharAt(i, (char) (ch - '０' + '0'));
            }
        }
        return buf.toString();
    }

    /**
     * STRING値をMD5のhash値に変換し取得する。
     */
    public static String getMD5Hash(String val) {

        if (val == null) {
            Log.w("Shufoo", "can't get MD5 hash as input string is null");
            return null;
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        // getBytes() uses the platform default charset, so non-ASCII text hashes the same only
        // where that charset is the same.
        md.update(val.getBytes());
        byte[] hashMd5 = md.digest();

        StringBuffer sbResult = new StringBuffer();
        for (byte hash : hashMd5) {
            // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and prints as
            // "ff".
            int b = hash & 0xff;
            String str = Integer.toHexString(b);
            // Pads to two characters per byte (10 gives "a", then "0a"), so a 16-byte MD5 digest
            // yields 32 characters.
            while (str.length() < 2) {
                str = "0" + str;
            }
            sbResult.append(str);
        }
        return sbResult.toString();
    }

    /**
     * STRING値をSHA1のhash値に変換し取得する。
     */
    public static String getSHA1Hash(String val) {

        if (val == null) {
            Log.w("Shufoo", "can't get SHA1 hash as input string is null");
            return null;
        }

        MessageDigest md = null;
        try {
            // Same steps as getMD5Hash; the 20-byte SHA-1 digest yields 40 hex characters.
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        md.update(val.getBytes());
        byte[] hashSha1 = md.digest();

        StringBuffer sbResult = new StringBuffer();
        for (byte hash : hashSha1) {
            int b = hash & 0xff;
            String str = Integer.toHexString(b);
            while (str.length() < 2) {
                str = "0" + str;
            }
            sbResult.append(str);
        }
        return sbResult.toString();
    }

}
