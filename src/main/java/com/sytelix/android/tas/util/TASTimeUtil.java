/*
 * Builds a localized phrase for the signed gap between two dates. The phrase is in days when the
 * gap exceeds two days either way, in hours inside that window, and "due" when the dates are
 * equal.
 */
package com.sytelix.android.tas.util;

import android.content.Context;

import com.sytelix.android.tas.free.R;

import java.text.MessageFormat;
import java.util.Date;

public final class TASTimeUtil {

  private static final long ONE_HOUR_MILLIS = 1000 * 60 * 60;
  private static final long ONE_DAY_MILLIS = ONE_HOUR_MILLIS * 24;

  /**
   * Measures the gap from the device clock at the moment of the call.
   */
  public static String getTimeDescriptionCurrentToGiven(Context context, Date withDate) {
    Date now = new Date();
    return getTimeDescriptionBetween(context, now, withDate);
  }
  
  public static String getTimeDescriptionBetween(Context context, Date now, Date withDate) {
    long differenceMillis = withDate.getTime() - now.getTime();
    String timeDescription;

    // The day count is truncated, so 3.7 days ahead shows as 3.
    if (differenceMillis > ONE_DAY_MILLIS * 2) {
      int days = (int) (differenceMillis / ONE_DAY_MILLIS);
      timeDescription = MessageFormat.format(context.getString(R.string._msg_n_days), days);
    } else if (differenceMillis > 0) {
      // Hours are cut to tenths: 5.27 hours gives 52, shown as 5.2.
      int hours = (int) (((double) differenceMillis / (double) (ONE_HOUR_MILLIS)) * 10d);
      // Beyond eight hours only whole hours remain, so 9.85 hours gives 98, then 9. Exactly eight
      // hours keeps tenths.
      double hoursRounded = differenceMillis > (ONE_HOUR_MILLIS * 8) ? (int) (hours / 10d) : (hours / 10d);
      timeDescription = MessageFormat.format(context.getString(R.string._msg_n_hours), hoursRounded);
    } else if (differenceMillis == 0) {
      timeDescription = context.getString(R.string.due);
    } else if (differenceMillis > ONE_DAY_MILLIS * -2) {
      int hours = (int) (((double) -differenceMillis / (double) (ONE_HOUR_MILLIS)) * 10d);
      // The rounding is mirrored here: within eight hours ago, 3.46 gives 3.4; exactly eight or
      // more hours ago gives whole hours.
      double hoursRounded = differenceMillis > (ONE_HOUR_MILLIS * -8) ? (hours / 10d) : (int) (hours / 10d);
      timeDescription = MessageFormat.format(context.getString(R.string._msg_n_hours_ago), hoursRounded);
    } else {
      // Gaps of two days or more in the past are truncated, so 2.5 days ago shows as 2.
      int days = (int) (-differenceMillis / ONE_DAY_MILLIS);
      timeDescription = MessageFormat.format(context.getString(R.string._msg_n_days_ago), days);
    }

    return timeDescription;
  }

}
