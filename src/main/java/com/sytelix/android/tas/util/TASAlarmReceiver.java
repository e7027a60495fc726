package com.sytelix.android.tas.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytelix.android.tas.eo.database.TASDatabaseUtil;

/**
 * Hands a task alarm to the notification service, and sets the uncleared alarms again after a
 * reboot.
 */
public class TASAlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other action is taken as a task alarm, and its whole intent is passed on to build the
    // notification.
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      TASDatabaseUtil.TASSetupAlarmsIntentService.startService(context);
    } else {
      TASDatabaseUtil.TASCreateNotificationIntentService.startService(context, intent);
    }
  }
}
