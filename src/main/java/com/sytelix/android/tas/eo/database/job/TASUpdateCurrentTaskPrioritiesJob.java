/*
 * Ranks the tasks currently held by the application model and stores each open task's rank back in
 * the model. The list is copied first, so any reordering done by prioritiseTasks leaves the
 * model's own list untouched. The copy is ranked against the current time, and the open tasks are
 * then numbered from 0 in the resulting order. Failures return false, with a toast and a log entry
 * only when debugging.
 */
package com.sytelix.android.tas.eo.database.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.util.TASTaskUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;

public class TASUpdateCurrentTaskPrioritiesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
		
	@Override
	public Boolean execute(Context context, Bundle extras, Handler handler) throws Exception  {
		List<TASTask> listTasks = TASApplication.getApplicationModel().getListTasks();

		// With no list loaded, the stored priorities are left as they were and the job still
		// returns true.
		if (listTasks != null) {
			List<TASTask> currentTasks = new ArrayList<TASTask>(listTasks);
			
	    	TASTaskUtil.prioritiseTasks(currentTasks, new Date().getTime());
	    	
	    	int i = 0;
	    	Map<TASTask, Integer> priorities = new HashMap<TASTask, Integer>();
	    	// For example, a prioritised order of A (open), B (closed), C (open) gives A=0 and
	    	// C=1; closed tasks get no entry at all.
	    	for (TASTask task : currentTasks) {
	    		if (task.isOpen()) {
	    			priorities.put(task, i++);
	    		}
	    	}
	    	
	    	// The model's priorities are replaced by this new map in a single call.
	    	TASApplication.getApplicationModel().setCurrentTaskPriorities(priorities);
		}
		
		return true;
	}
	
	@Override
	public Boolean handleException(Context context, Bundle bundle, Exception exception, Handler handler) {
    	// The toast is posted through the handler and the error is logged only when debugging;
    	// either way the job reports false.
    	if (TASApplication.isDebugging()) {
        	handler.post(new JSAShowToastRunnable(context, "error updating task priorities"));
        	JSALogUtil.e("error updating task priorities", exception);
    	}
    	return false;
    }
}
