package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Runs a background job in an AsyncTask; the job's result (or its handleException result) is the
 * task's result. Cancelling the task marks the job's process as stopped.
 */
public class JSABackgroundJobAsyncTask<T> extends JSANamedAsyncTask<Void, Void, T> implements JSAStoppableProcess {
	
	private final JSABackgroundJob<T> mJob;
	private final Context mContext;
	private final Bundle mBundle;
	private final Handler mUIThreadHandler;
	
	public JSABackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context, Bundle bundle) {
		super();
		mJob = job;
		// The application context, so a task outliving its activity does not hold on to it.
		mContext = context.getApplicationContext();
		mBundle = bundle;
		// Built here, so the task may be made on any thread and still reach the main thread.
		mUIThreadHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	protected T doInBackground(Void... params) {
		super.doInBackground(params);
		
		return JSABackgroundJob.Helper.execute(mJob, mContext, mBundle, mUIThreadHandler, this);
	}
	
	@Override
	public boolean isStopped() {
		// Cancelling the task is what the job sees as a stop. The job has to poll isStopped itself
		// to end early.
		return isCancelled();
	}
	
}
