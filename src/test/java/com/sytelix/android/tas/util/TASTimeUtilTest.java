/*
 * Checks the time-left wording by measuring offsets from a fixed instant, so results do not depend
 * on the clock. Offsets are doubles so fractional hours can be written; the cast to long truncates
 * them. The cases show truncation at every scale: 3 days 23 hours reads "3 days", 9.7 hours reads
 * "9 hours", 3.46 hours reads "3.4 hours", and exactly 2 days still reads "48 hours".
 */
package com.sytelix.android.tas.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The time-left wording of the list rows and of a pin being dragged.
 */
@RunWith(RobolectricTestRunner.class)
public class TASTimeUtilTest {

    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    private static String describe(double millisFromNow) {
        Context context = RuntimeEnvironment.getApplication();
        Date now = new Date(1000000000000L);
        return TASTimeUtil.getTimeDescriptionBetween(context, now, new Date(now.getTime() + (long) millisFromNow));
    }

    @Test
    public void timeLeftIsInDaysPastTwoDaysWholeHoursPastEightAndTenthsBelow() {
        // Days are shown only past two days, and the remainder is dropped, not rounded.
        assertEquals("3 days", describe(3 * DAY + 23 * HOUR));
        assertEquals("48 hours", describe(2 * DAY));
        assertEquals("9 hours", describe(9.7 * HOUR));
        assertEquals("3.4 hours", describe(3.46 * HOUR));
        // Zero reads "Due"; past times get the same scale with "ago".
        assertEquals("Due", describe(0));
        assertEquals("0.5 hours ago", describe(-0.5 * HOUR));
        assertEquals("9 hours ago", describe(-9.7 * HOUR));
        assertEquals("2 days ago", describe(-2.5 * DAY));
    }
}
