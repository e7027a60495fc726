/*
 * Background job that loads all non-expired tasks from the database and splits them into visible
 * tasks and tasks to expire. If asked, it reprioritises the visible ones first. It then publishes
 * the category-filtered list tasks, the radar tasks and their counts on the shared application
 * model. The model's updating-tasks flag is raised for the refresh and lowered near the end of
 * execute, or in handleException if a step throws. After publishing, it runs
 * TASUpdateCurrentTaskPrioritiesJob through the helper and then saves the expired flag on the
 * tasks to expire, so later runs' expired = false query no longer returns them.
 */
package com.sytelix.android.tas.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.core.TASApplicationModel;
import com.sytelix.android.tas.eo.database.table.TASDbTask;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.util.TASCategoryUtil;
import com.sytelix.android.tas.util.TASRadarUtil;
import com.sytelix.android.tas.util.TASTaskUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class TASUpdateTasksJob extends JSABackgroundJob.SimpleBackgroundJob<List<TASTask>> {
	
	/**
	 * Bundle key for the reprioritise flag; buildBundle writes it and execute reads it.
	 */
	private static final String REPRIORITISE = "reprioritise";


	/**
	 * Builds the job's input bundle; execute treats a null bundle the same as reprioritise false.
	 */
	public static Bundle buildBundle(boolean reprioritise) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(REPRIORITISE, reprioritise);
		return bundle;
	}
	
	
	
	@Override
	public List<TASTask> execute(Context context, Bundle data, Handler mainUIHandler) throws Exception {		
		final TASDbTask dbTask = (TASDbTask) TASApplication.getDbHelper().getTable(TASTask.class);
		final TASApplicationModel applicationModel = TASApplication.getApplicationModel();
		final SQLiteDatabase db =  TASApplication.getDbHelper().getWritableDatabase();
		boolean reprioritise = (data != null) ? data.getBoolean(REPRIORITISE) : false;
		// If any step below throws, handleException clears the updating flag.
		applicationModel.setUpdatingTasks(true);
		
		//get visible and expired tasks
		List<TASTask> allTasks = dbTask.getSelectedItems(TASTask.COLUMN_EXPIRED, "false", db, true);
		// The tuple's A side holds the visible tasks and its B side the tasks to expire; both hold
		// the same objects as allTasks.
		JSATuple<List<TASTask>, List<TASTask>> result = getVisibleAndExpiredTasks(allTasks);
		List<TASTask> visibleTasks = result.getA();
		List<TASTask> expiredTasks = result.getB();
		
		//reprioritise tasks if necessary
		if(reprioritise) {
			// Must run before getListTasks, because it rewrites lastListIndex and the last
			// prioritisation time, and the list sort reads both.
			reprioritiseTasks(visibleTasks);
		}
		
		//get list tasks
		applicationModel.setVisibleTaskCount(visibleTasks.size());
		// These two counts cover every visible task, with no category filter, unlike the list and
		// radar results.
		applicationModel.setVisibleDeadlineExceededTaskCount(getDeadlineExceededCount(visibleTasks));
        List<TASTask> listTasks = getListTasks(visibleTasks);
        applicationModel.setListTasks(listTasks);
        
        //get radar tasks
        List<TASTask> radarTasks = getRadarTasks(visibleTasks);
        applicationModel.setRadarTasks(radarTasks);
        applicationModel.setRadarTaskCount(radarTasks.size());
        applicationModel.setRadarDeadlineExceededTaskCount(getDeadlineExceededCount(radarTasks));
        
        //update current task priorities
        JSABackgroundJob.Helper.execute(new TASUpdateCurrentTaskPrioritiesJob(), context, null, mainUIHandler);
        // The flag is cleared before expiring tasks, so the expiry write happens after the model
        // already reports the refresh as finished.
        applicationModel.setUpdatingTasks(false);
		
        //expire tasks
        expireTasks(dbTask, db, expiredTasks);

		// Returns every task loaded at the start, including those just marked expired, whose
		// expired field is now true.
		return allTasks;
	}
	
	@Override
	public List<TASTask> handleException(Context context, Bundle data, Exception ex, Handler mainUIHandler) {		
		// Clears the flag raised at the start of execute, whichever step threw.
		TASApplication.getApplicationModel().setUpdatingTasks(false);
		
		//display an error toast
		if(TASApplication.isDebugging()) {
			// Toast and log only in debug builds; the toast is posted through the main UI handler
			// rather than shown from the job's thread.
			mainUIHandler.post(new JSAShowToastRunnable(context, "error getting tasks"));
		}
		
		//log
		if(TASApplication.isDebugging()) {
			JSALogUtil.e("error getting tasks", ex);
		}
		
		// Unlike execute, this yields null, so whoever reads the job's result must handle a
		// missing list.
		return null;
	}
	
	
	/*
	 * returns true if the tasks were modified
	 */
	private boolean reprioritiseTasks(List<TASTask> tasks) {
		//reprioritise tasks
		final long date = new Date().getTime();
		// Stored before sorting so that, in getListTasks, only tasks created after this run count
		// as new.
		TASApplication.getApplicationModel().setUserLastPrioritisationTime(date);
		TASTaskUtil.prioritiseTasks(tasks, date);
		
		//set list index
		for(int i = 0; i < tasks.size(); i ++) {
			TASTask task = tasks.get(i);
			// The sorted position becomes lastListIndex, which getListTasks uses to keep this
			// order for tasks that are not new; e.g. the third task after prioritising gets index
			// 2.
			task.lastListIndex = i;
		}
		
		//update prioritised tasks
		final TASDbTask dbTask = (TASDbTask) TASApplication.getDbHelper().getTable(TASTask.class);
        final SQLiteDatabase db = TASApplication.getDbHelper().getWritableDatabase();
        // Persists all the given tasks with their new indexes and returns insertOrUpdateItems'
        // result.
        return dbTask.insertOrUpdateItems(tasks, db);
	}
	
	
	/*
	 * uncompleted tasks are always visible
	 * completed tasks are visible for 24 hours after their closed date
	 */
	private JSATuple<List<TASTask>, List<TASTask>> getVisibleAndExpiredTasks(List<TASTask> tasks) {
		List<TASTask> visibleTasks = new ArrayList<>();
		List<TASTask> expiredTasks = new ArrayList<>();
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// A lenient Calendar turns the hour minus 24 into the same time one day earlier; e.g. at
		// 10:00 the cutoff is 10:00 yesterday.
		cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - 24);
		Date cutoffTime = cal.getTime();
		
		for(TASTask task : tasks) {
			if(task.isOpen()) {
				visibleTasks.add(task);
			} else if((task.closedDate != null) && task.closedDate.after(cutoffTime)) {
				visibleTasks.add(task);
			} else {
				expiredTasks.add(task);
			}
		}
		return new JSATuple<>(visibleTasks, expiredTasks);
	}

	
	/*
	 * get a list of all tasks to display in the list
	 */
	private List<TASTask> getListTasks(List<TASTask> tasks) {
		//get the necessary objects for filtering and sorting
		final int userCategoryFilterId = TASApplication.getApplicationModel().getUserFilterCategoryId();
		// Tasks created after this instant count as new and sort ahead of all others.
		final Date lastPrioritisationDate = new Date(TASApplication.getApplicationModel().getUserLastPrioritisationTime());
		
		//build the list and filter
		ArrayList<TASTask> listTasks = JSAArrayUtil.filter(tasks, new JSAArrayUtil.FilterFunction<TASTask>() { public boolean filter(TASTask item) {
			// The "all" category filter id lets every category through.
			return (userCategoryFilterId == TASCategoryUtil.CATEGORY_ID_ALL) || (item.categoryId == userCategoryFilterId);
		}});
		
		//sort tasks
		Collections.sort(listTasks, new Comparator<TASTask>() { public int compare(TASTask lhs, TASTask rhs) {
			boolean lhsNewTask = (lhs.creationDate != null) && lhs.creationDate.after(lastPrioritisationDate);
			boolean rhsNewTask = (rhs.creationDate != null) && rhs.creationDate.after(lastPrioritisationDate);
			// New tasks come first; e.g. a task created after the last prioritisation sorts above
			// one with lastListIndex 0.
			if(lhsNewTask && !rhsNewTask) {
				return -1;
			} else if(!lhsNewTask && rhsNewTask) {
				return 1;
			} else if(!lhsNewTask && !rhsNewTask) {
				// Among older tasks, the lower lastListIndex comes first, keeping the order saved
				// by reprioritiseTasks; equal indexes keep their current order because
				// Collections.sort is stable.
				if(lhs.lastListIndex != rhs.lastListIndex) {
					return (lhs.lastListIndex - rhs.lastListIndex) < 0 ? -1 : 1;
				} else {
					return 0;
				}
			} else { 
				// When both tasks are new, the arguments are swapped, so the order is the reverse
				// of compareDates applied to lhs, rhs.
				return TASTaskUtil.compareDates(rhs.creationDate, lhs.creationDate); 
			}
		}});
		
		return listTasks;
	}


	/**
	 * get a list of all tasks to display on the radar
	 */
	private List<TASTask> getRadarTasks(List<TASTask> tasks) {
		//get the necessary objects for filtering and sorting
		final int userCategoryFilterId = TASApplication.getApplicationModel().getUserFilterCategoryId();
		final int userRadarScaleId = TASApplication.getApplicationModel().getUserRadarRangeId();
		
		//calculate the cutoff date based on the user's preference
		long secondsToAdd = (userRadarScaleId == TASRadarUtil.RADAR_RANGE_ID_HOURS ? 8 : 8 * 24) * 60 * 60;
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		calendar.add(Calendar.SECOND, (int) secondsToAdd);
		final Date cutoffDate = calendar.getTime();
		
		//filter tasks
		return JSAArrayUtil.filter(tasks, new JSAArrayUtil.FilterFunction<TASTask>() { public boolean filter(TASTask item) {
			// Keeps open tasks that pass the category filter and whose deadline is before the
			// cutoff, so tasks that are already overdue are included too.
			return ((userCategoryFilterId == TASCategoryUtil.CATEGORY_ID_ALL) || (item.categoryId == userCategoryFilterId)) && item.isOpen() ? item.deadline.before(cutoffDate) : false;
		}});
	}
	
	
	/*
	 * gets the number of overdue tasks in the collection
	 */
	private int getDeadlineExceededCount(List<TASTask> tasks) {
		int count = 0;
		Date now = new Date();
		for(TASTask task : tasks) {
			// Counts only open tasks whose deadline is set and already past; closed tasks and
			// tasks with no deadline are skipped.
			if(task.isOpen() && (task.deadline != null) && task.deadline.before(now)) {
				count ++;
			}
		}
		return count;
	}
	
	
	/*
	 * sets the tasks as expired and saves them back to the db
	 */
	private void expireTasks(TASDbTask dbTask, SQLiteDatabase db, List<TASTask> expiredTasks) {
		// With nothing to expire, the database is not touched.
		if((expiredTasks == null) || (expiredTasks.size() == 0)) {
			return;
		}
		
		for(TASTask expiredTask : expiredTasks) {
			// Setting the flag on these shared objects also changes the matching tasks in the list
			// that execute returns.
			expiredTask.expired = true;
		}
		// Persists the expired flag; the log line is written only when insertOrUpdateItems reports
		// success and debugging is on.
		boolean expired = dbTask.insertOrUpdateItems(expiredTasks, db);
		if(expired && TASApplication.isDebugging()) {
			JSALogUtil.v(expiredTasks.size() + " task(s) expired");
		}
	}
}
