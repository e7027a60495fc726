/*
 * Saves a task and rebuilds its alarms from scratch. execute writes the task, cancels the system
 * alarm for each stored alarm of that task and deletes those rows; then, unless the task is
 * closed, it stores the alarms from getTaskAlarms and registers each one with the system.
 * Afterwards it runs TASUpdateTasksJob and tells the model that a visible task changed. Any
 * exception goes to handleException, which returns null, so callers receive either the saved task
 * or null.
 */
package com.sytelix.android.tas.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.table.TASDbTask;
import com.sytelix.android.tas.eo.database.table.TASDbTaskAlarm;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.eo.model.TASTaskAlarm;
import com.sytelix.android.tas.util.TASTaskUtil;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;

public class TASEditTaskJob extends JSABackgroundJob.SimpleBackgroundJob<TASTask> {
	
	/**
	 * The bundle key is "task", not the "EXTRA_TASK" used by the other jobs.
	 */
	private static final String TASK = "task";
	
	public static Bundle buildBundle(TASTask task) {		
		Bundle bundle = new Bundle();
		
		bundle.putSerializable(TASK, task);
		
		return bundle;
	}
	
	@Override
	public TASTask execute(Context context, Bundle extras, Handler handler) throws Exception {
		TASDbTaskAlarm taskAlarmDatabase = (TASDbTaskAlarm)TASApplication.getDbHelper().getTable(TASTaskAlarm.class);
        TASDbTask taskDatabase = (TASDbTask)TASApplication.getDbHelper().getTable(TASTask.class);
        SQLiteDatabase db = TASApplication.getDbHelper().getWritableDatabase();
		
        TASTask taskToEdit = (TASTask)extras.getSerializable(TASK);
        
        // A failed save throws before any alarm is touched, so the existing alarms stay as they
        // were.
        boolean saved = taskDatabase.insertOrUpdateItem(taskToEdit, db);
        if (!saved) {
        	throw new IllegalStateException();
        }

		// remove obsolete alarms for edited task
		List<TASTaskAlarm> alarms = taskAlarmDatabase.getSelectedItems("taskId", String.valueOf(taskToEdit.id), db, true);
		
		for (TASTaskAlarm a : alarms) {
			if (a != null) {
				TASTaskUtil.removeSystemAlarm(a);
			}
		}
		
		// now remove all task alarms, they are recreated from scratch below
		taskAlarmDatabase.deleteSelectedRows("taskId", String.valueOf(taskToEdit.id), db);
		
		// A closed task gets no alarms, so closing a task leaves it with none.
		if (taskToEdit.statusId != TASTask.STATUS_CLOSED_INDEX) {
			// setup alarms for edited task
			alarms = taskToEdit.getTaskAlarms();

			// The new alarms are stored before they are registered with the system.
			taskAlarmDatabase.insertOrUpdateItems(alarms, db);			
			
			for (TASTaskAlarm alarm : alarms) {
				TASTaskUtil.setupSystemAlarm(alarm, taskToEdit);
			}
		}
		
		JSABackgroundJob.Helper.execute(new TASUpdateTasksJob(), context, null, handler);
		
		// Runs after the update job, so listeners are told only once the task list has been
		// refreshed.
		TASApplication.getApplicationModel().notifyVisibleTaskUpdated();
		
		return taskToEdit;
	}
	
	@Override
    public TASTask handleException(Context context, Bundle extras, Exception e, Handler handler) {
    	// The toast is posted through the handler and an error is logged only when debugging; in
    	// any other case the failure shows no message and just returns null.
    	if (TASApplication.isDebugging()) {
        	handler.post(new JSAShowToastRunnable(context, "error editing task"));
        	JSALogUtil.e("error editing task", e);
    	}
    	return null;
    }
}
