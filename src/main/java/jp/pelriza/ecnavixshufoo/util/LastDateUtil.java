/*
 * Formats and parses dates in fixed yyyy/MM/dd patterns, and maps a time onto the flyer update
 * slot it belongs to. Times from 6:00 to 19:59 map to 6:00 the same day, 20:00 to 23:59 map to
 * 20:00, and times before 6:00 map to 20:00 of the previous day. isAgoDate compares two times only
 * by these slots. The SimpleDateFormat instances are shared statics, and that class is not
 * thread-safe.
 */
package jp.pelriza.ecnavixshufoo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LastDateUtil {

    public static final String FIX_DATETIME = "2016/01/01 00:00:00";

    public static final String FIX_DATE = "2016/01/01";

    /**
     * Internal codes used only inside getAmPmCalendar to choose between TIME_AM and TIME_PM.
     */
    private static final int AM = 1;

    private static final int PM = 2;

    private final static SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyy/MM/dd");

    private final static SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /** 午前チラシの開始時間 */
    public static final int TIME_AM = 6;

    /** 午後チラシの開始時間 */
    public static final int TIME_PM = 20;

    /**
     * 日付を文字列形式に変換する
     * @param calendar
     * @return
     */
    public static String toDateString(Calendar calendar) {
        return toDateString(calendar.getTime());
    }

    /**
     * 日付を文字列形式に変換する
     * @param date
     * @return
     */
    public static String toDateString(Date date) {
        return FORMAT_DATE.format(date);
    }

    /**
     * カレンダーを文字列形式に変換する
     * @param calendar
     * @return
     */
    public static String toString(Calendar calendar) {
        return toString(calendar.getTime());
    }

    /**
     * 日付を文字列形式に変換する
     * @param date
     * @return
     */
    public static String toString(Date date) {
        return FORMAT_DATETIME.format(date);
    }

    /**
     * 文字列を日付に変換する
     * @param str
     * @return 変換できなかったらnullを返す
     */
    public static Date parseDate(String str) {
        try {
            // Returns null on ParseException, so callers must check for null rather than catch.
            return FORMAT_DATETIME.parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @param c1
     * @param c2
     * @return true:c1がc2より過去 false:c1がc2より未来 or 同じ
     */
    public static boolean isAgoDate(Calendar c1, Calendar c2) {
        // Returns true only when c1's slot is strictly earlier than c2's. For example, 07:00 and
        // 19:00 on the same day both map to 6:00 and give false.
        int result = getAmPmCalendar(c1).compareTo(getAmPmCalendar(c2));
        if(result > 0) {
            return false;
        }
        if(result == 0) {
            return false;
        }
        return true;
    }

    public static Calendar getAmPmCalendar(Calendar c) {
        int amPm = AM;
        // Starts from the current time in the default time zone; every field that matters is
        // overwritten below.
        Calendar acquisitionDate = Calendar.getInstance();

        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);

        // 6時より前は前日20時の更新と見なす
        if (hour < TIME_AM) {
            // On the 1st of a month day becomes 0, and the lenient Calendar rolls it back. For
            // example, Mar 1 03:00 maps to the last day of February at 20:00.
            day--;
            amPm = PM;
        } else if (hour >= TIME_AM && hour < TIME_PM) {
            amPm = AM;
        } else {
            amPm = PM;
        }

        acquisitionDate.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day, (amPm == AM) ? TIME_AM : TIME_PM, 0, 0);
        // set(y, m, d, h, min, s) leaves the milliseconds of the current time in place; zeroing
        // them makes equal slots compare as 0.
        acquisitionDate.set(Calendar.SECOND, 0);
        acquisitionDate.set(Calendar.MILLISECOND, 0);
        return acquisitionDate;
    }
}
