/*
 * Deletes one task: it removes the system alarms for the task, deletes the task's row by id, and
 * then runs TASUpdateTasksJob through JSABackgroundJob.Helper with no extras. The task arrives
 * serialized under "EXTRA_TASK" in the bundle built by buildBundle.
 */
package com.sytelix.android.tas.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.table.TASDbTask;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.util.TASTaskUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;

public class TASDeleteTaskJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
	
	public static Bundle buildBundle(TASTask task) {
		Bundle bundle = new Bundle();
		
		// The key must match the one execute reads; TASEditTaskJob uses a different key, so
		// bundles from the two jobs are not interchangeable.
		bundle.putSerializable("EXTRA_TASK", task);
		
		return bundle;
	}
	
	@Override
	public Boolean execute(Context context, Bundle extras, Handler handler) throws Exception  {
		SQLiteDatabase db = TASApplication.getDbHelper().getWritableDatabase();
		TASTask task = (TASTask)extras.getSerializable("EXTRA_TASK");
		TASTaskUtil.removeAlarmsForTask(task, db);
		TASDbTask taskDatabase = (TASDbTask)TASApplication.getDbHelper().getTable(TASTask.class);
        
        int rows = taskDatabase.deleteSelectedRows("id", String.valueOf(task.id), db);
        // Zero deleted rows means no row had this id, and that is reported by throwing rather than
        // by returning true.
        if (rows == 0) {
        	throw new IllegalStateException();
        }
        
        // Reached only after a successful delete, because the exception above skips it.
        JSABackgroundJob.Helper.execute(new TASUpdateTasksJob(), context, null, handler);
		
		return true;
	}
}
