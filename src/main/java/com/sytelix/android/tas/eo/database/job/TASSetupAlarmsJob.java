/*
 * Registers system alarms again for every stored alarm that has no clear date, loading each
 * alarm's task by its taskId so setupSystemAlarm receives both. Alarms that are already cleared
 * are not scheduled again, and this job writes nothing to the database.
 */
package com.sytelix.android.tas.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.table.TASDbTask;
import com.sytelix.android.tas.eo.database.table.TASDbTaskAlarm;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.eo.model.TASTaskAlarm;
import com.sytelix.android.tas.util.TASTaskUtil;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;

public class TASSetupAlarmsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
		
	@Override
	public Boolean execute(Context context, Bundle extras, Handler handler) throws Exception  {
		if (TASApplication.isDebugging()) {
			// Logged under the tag "TASD" only when debugging.
			Log.d("TASD", "Starting alarm setup...");
		}
		
		TASDbTask database = (TASDbTask)TASApplication.getDbHelper().getTable(TASTask.class);
		SQLiteDatabase db = TASApplication.getDbHelper().getWritableDatabase();
		
		TASDbTaskAlarm taskNotificationDatabase = (TASDbTaskAlarm)TASApplication.getDbHelper().getTable(TASTaskAlarm.class);
		// alarms without a clear date
		List<TASTaskAlarm> taskNotifications = taskNotificationDatabase.getSelectedItems("clearDate", (String) null, db, true);
		
		for(TASTaskAlarm alarm : taskNotifications) {
			// The task is loaded once per alarm, so two alarms for the same task load it twice.
			TASTask task = database.getItem(String.valueOf(alarm.taskId), db, true);
			TASTaskUtil.setupSystemAlarm(alarm, task);
		}
		
		return true;
	}
}
