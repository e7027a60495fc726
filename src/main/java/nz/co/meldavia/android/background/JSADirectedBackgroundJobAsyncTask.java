package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.os.JSADirectedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Allows background jobs to be run as needed using the JSADirectedAsyncTask class
 *
 * @param <T> Type of object to return in doInBackground
 */
public class JSADirectedBackgroundJobAsyncTask<T> extends JSADirectedAsyncTask<Bundle, Void, T> implements JSAStoppableProcess {
	protected Bundle mBundle;
	protected final JSABackgroundJob<T> mJob;
	protected final Context mContext;
	protected final Handler mUIThreadHandler;
	
	/**
	 * Creates a new JSADirectedBackgroundJobAsyncTask
	 * @param job Background job to run
	 * @param context Context
	 * @param bundle Bundle to pass to the job
	 */
	public JSADirectedBackgroundJobAsyncTask(final JSABackgroundJob<T> job, final Context context, final Bundle bundle) {
		super();
		
		// check job
		if (job == null) {
			throw new IllegalArgumentException(getClass().toString() + ": job cannot be null");
		}
		
		mUIThreadHandler = new Handler();
		mContext = context.getApplicationContext();
		mBundle = bundle;
		mJob = job;
	}
	
	/**
	 * Creates a new JSADirectedBackgroundJobAsyncTask
	 * @param job Background job to run
	 * @param context Context
	 */
	public JSADirectedBackgroundJobAsyncTask(final JSABackgroundJob<T> job, Context context) {
		super();
		
		// check job
		if (job == null) {
			throw new IllegalArgumentException(getClass().toString() + ": job cannot be null");
		}
		
		mUIThreadHandler = new Handler();
		mContext = context.getApplicationContext();
		mJob = job;
	};
	
	@Override
	protected T doInBackground(Bundle...params) {
		T result = null;
		
		// add details to current thread name
		Thread.currentThread().setName(Thread.currentThread().getName() + " [" + getClass().getSimpleName() + "]");
		
		// check parameters
		Bundle bundle = (params.length != 0) ? params[0] : null;
		if (bundle == null) {
			bundle = mBundle;
		}
		
		// execute job
		try {
			result = mJob.execute(mContext, bundle, mUIThreadHandler, this);
		} catch (Exception e) {
			// Logging happens before handleException, so the error is recorded even if the handler
			// throws.
			onDoInBackgroundException(e);
			
			// handle any exceptions
			result = mJob.handleException(mContext, bundle, e, mUIThreadHandler, this);
		}
			
		return result;
	}
	
	/**
	 * Called when an exception is thrown during doInBackground
	 * @param e Exception that was thrown (child implementations can choose to swallow exceptions or rethrow them)
	 */
	protected void onDoInBackgroundException(final Exception e) {
		JSALogUtil.e("error handling background job [" + mJob.getClass().getSimpleName() + "]", e, JSABackgroundJob.class, mJob.getClass());
	}
	
	@Override
	public boolean isStopped() {
		// Jobs poll this to stop early once the task has been cancelled.
		return this.isCancelled();
	}
}
