/*
 * Checks LastDateUtil's slot rules: a time maps to the latest 06:00 or 20:00 start at or before
 * it, hours before 06:00 fall back to the previous day's 20:00 slot, and isAgoDate holds only when
 * the first time's slot is earlier than the second's.
 */
package jp.pelriza.ecnavixshufoo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** The point slots (06:00 and 20:00) that the daily point and My page's stamps rest on. */
public class LastDateUtilTest {

	private static Calendar at(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// The 30 seconds show that the slot start drops seconds to :00.
		c.set(2026, Calendar.MARCH, day, hour, minute, 30);
		return c;
	}

	@Test
	public void slotsStartAtSixAndTwentyAndEarlyMorningBelongsToTheDayBefore() {
		assertEquals("2026/03/05 06:00:00", LastDateUtil.toString(LastDateUtil.getAmPmCalendar(at(5, 19, 59))));
		assertEquals("2026/03/05 20:00:00", LastDateUtil.toString(LastDateUtil.getAmPmCalendar(at(5, 20, 0))));
		assertEquals("2026/03/04 20:00:00", LastDateUtil.toString(LastDateUtil.getAmPmCalendar(at(5, 3, 15))));
		// March 1 at 05:00 crosses the month boundary; 2026 is not a leap year, so the slot is
		// February 28.
		assertEquals("2026/02/28 20:00:00", LastDateUtil.toString(LastDateUtil.getAmPmCalendar(at(1, 5, 0))));
	}

	@Test
	public void onlyAnEarlierSlotIsAgo() {
		assertFalse(LastDateUtil.isAgoDate(at(5, 7, 0), at(5, 19, 59)));
		assertTrue(LastDateUtil.isAgoDate(at(5, 19, 59), at(5, 20, 0)));
		// The 6th at 07:00 is in the 06:00 slot, which is later than the 5th's 20:00 slot, so this
		// is not ago.
		assertFalse(LastDateUtil.isAgoDate(at(6, 7, 0), at(5, 21, 0)));
		assertEquals(null, LastDateUtil.parseDate("not a date"));
	}
}
