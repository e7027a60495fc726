/*
 * Marks each alarm whose time has passed and that has no clear date as cleared at the current
 * moment, then writes the whole alarm list back. The application model's updating flag is raised
 * while the alarms are read and saved, and lowered afterwards.
 */
package com.sytelix.android.tas.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.table.TASDbTaskAlarm;
import com.sytelix.android.tas.eo.model.TASTaskAlarm;

import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;

public class TASClearNotificationJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
	
	@Override
	public Boolean execute(Context context, Bundle extras, Handler handler) throws Exception  {
		TASApplication.getApplicationModel().setUpdatingTasks(true);
		TASDbTaskAlarm taskNotificationDatabase = (TASDbTaskAlarm)TASApplication.getDbHelper().getTable(TASTaskAlarm.class);
		SQLiteDatabase db = TASApplication.getDbHelper().getWritableDatabase();
		
		List<TASTaskAlarm> taskNotifications = taskNotificationDatabase.getAllItems(db, true);

		// One timestamp for the whole pass, so every alarm cleared here gets the same clearDate.
		Date now = new Date();
		
		for (TASTaskAlarm taskNotification : taskNotifications) {
			if (taskNotification.alarmDate.before(now) && taskNotification.clearDate == null) {
				taskNotification.clearDate = now;
			}
		}
		
		// Writes back every loaded alarm, including the ones left unchanged.
		taskNotificationDatabase.insertOrUpdateItems(taskNotifications, db);
		
		TASApplication.getApplicationModel().setUpdatingTasks(false);
		
		return true;
	}
}
