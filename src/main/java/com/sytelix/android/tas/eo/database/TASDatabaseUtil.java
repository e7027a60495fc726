/*
 * Wraps the app's background jobs so callers can run them either as AsyncTasks tied to a context
 * or as intent services. Each wrapper pairs one job class with the bundle produced by that job's
 * buildBundle. The static startService methods are the entry points: each builds a new service
 * instance and hands it, with its bundle, to the base class's startService. Every service extends
 * LoggedBackgroundJobIntentService, which fixes the concurrency limit and a value that depends on
 * debugging. Starting task updates also raises the model's updating flag before the job is queued.
 */
package com.sytelix.android.tas.eo.database;

import android.content.Context;
import android.content.Intent;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.job.TASClearNotificationJob;
import com.sytelix.android.tas.eo.database.job.TASCreateNotificationJob;
import com.sytelix.android.tas.eo.database.job.TASDeleteTaskJob;
import com.sytelix.android.tas.eo.database.job.TASEditTaskJob;
import com.sytelix.android.tas.eo.database.job.TASSetupAlarmsJob;
import com.sytelix.android.tas.eo.database.job.TASUpdateCurrentTaskPrioritiesJob;
import com.sytelix.android.tas.eo.database.job.TASUpdateTasksJob;
import com.sytelix.android.tas.eo.model.TASTask;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

final public class TASDatabaseUtil {
	
	@SuppressWarnings("serial")
	private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {
		
		LoggedBackgroundJobIntentService(JSABackgroundJob<?> backgroundJob) {
			// The limit is one concurrent job, and the third base-class argument is 30000 when
			// TASApplication.isDebugging() is true and 0 otherwise.
			super(backgroundJob, 1, (TASApplication.isDebugging()) ? 30000 : 0);
		}
		
		/**
		 * Same as above, but lets the caller choose the concurrency limit.
		 */
		LoggedBackgroundJobIntentService(JSABackgroundJob<?> backgroundJob, int maxConcurrentJobs) {
			super(backgroundJob, maxConcurrentJobs, (TASApplication.isDebugging()) ? 30000 : 0);
		}
	}
	
	/**
	 * Runs the same job and bundle as TASDeleteTaskIntentService, but on an AsyncTask bound to the
	 * given context.
	 */
	public static class DeleteTaskAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {		
		public DeleteTaskAsyncTask(Context context, TASTask task) {
			super(new TASDeleteTaskJob(), context, TASDeleteTaskJob.buildBundle(task));
		}
	}
	
	/**
	 * Its result is whatever TASEditTaskJob returns: the saved task, or null when the job's
	 * handleException runs.
	 */
	public static class EditTaskAsyncTask extends JSABackgroundJobAsyncTask<TASTask> {
		public EditTaskAsyncTask(Context context, TASTask task) {
			super(new TASEditTaskJob(), context, TASEditTaskJob.buildBundle(task));
		}		
	}
	
	public static class EditTaskIntentService extends LoggedBackgroundJobIntentService {
		
		public EditTaskIntentService() {
			super(new TASEditTaskJob());
		}
		
		public static void startService(Context context, TASTask task) {
			startService(context, new EditTaskIntentService(), TASEditTaskJob.buildBundle(task));
		}
	}
	
	public static class TASCreateNotificationIntentService extends LoggedBackgroundJobIntentService {
		
		public TASCreateNotificationIntentService() {
			super(new TASCreateNotificationJob());
		}
		
		/**
		 * The alarm's intent is expected to carry the fired task under "EXTRA_TASK"; buildBundle
		 * copies only that extra.
		 */
		public static void startService(Context context, Intent intentFromAlarm) {
			startService(context, new TASCreateNotificationIntentService(), TASCreateNotificationJob.buildBundle(intentFromAlarm));
		}
	}
	
	public static class TASDeleteTaskIntentService extends LoggedBackgroundJobIntentService {
		
		public TASDeleteTaskIntentService() {
			super(new TASDeleteTaskJob());
		}
		
		public static void startService(Context context, TASTask task) {
			startService(context, new TASDeleteTaskIntentService(), TASDeleteTaskJob.buildBundle(task));
		}
	}	
	
	public static class TASMarkAlarmsClearIntentService extends LoggedBackgroundJobIntentService {
		
		public TASMarkAlarmsClearIntentService() {
			super(new TASClearNotificationJob());
		}
		
		/**
		 * No bundle is sent, because TASClearNotificationJob reads every alarm from the database
		 * itself.
		 */
		public static void startService(Context context) {
			startService(context, new TASMarkAlarmsClearIntentService());
		}
	}
	
	public static class TASSetupAlarmsIntentService extends LoggedBackgroundJobIntentService {
		
		public TASSetupAlarmsIntentService() {
			super(new TASSetupAlarmsJob());
		}
		
		public static void startService(Context context) {
			startService(context, new TASSetupAlarmsIntentService());
		}
	}	
		
	public static class TASUpdateCurrentTaskPrioritiesIntentService extends LoggedBackgroundJobIntentService {
		
		public TASUpdateCurrentTaskPrioritiesIntentService() {
			super(new TASUpdateCurrentTaskPrioritiesJob());
		}
		
		public static void startService(Context context) {
			startService(context, new TASUpdateCurrentTaskPrioritiesIntentService());
		}
	}
	
	public static class TASUpdateTasksIntentService extends LoggedBackgroundJobIntentService {
		
		public TASUpdateTasksIntentService() {
			super(new TASUpdateTasksJob());
		}
		
		public static void startService(Context context, boolean force) {
			// Raised on the calling thread before the job is queued, so anything watching the
			// model sees an update pending at once.
			TASApplication.getApplicationModel().setUpdatingTasks(true);
			startService(context, new TASUpdateTasksIntentService(), TASUpdateTasksJob.buildBundle(force));
		}
	}	
}
