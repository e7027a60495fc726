package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Runs multiple background jobs and retrieves the results
 *
 */
public class JSABackgroundJobMultiAsyncTask extends JSANamedAsyncTask<Void, Void, List<Object>> implements JSAStoppableProcess {
	private final Context mContext;
	private final Handler mUIThreadHandler;
	private final ThreadType mThreadType;
	private final List<Bundle> mBundles;
	private final List<JSABackgroundJob<?>> mJobs;
	
	/**
	 * Creates a new JSABackgroundJobMultiAsyncTask (calls {@link #JSABackgroundJobMultiAsyncTask(BackgroundJobMethod[], Context)} internally)
	 * @param job Background job method
	 * @param context Current context
	 */
	public JSABackgroundJobMultiAsyncTask(final BackgroundJobMethod<?> job, final Context context) {
		this(new BackgroundJobMethod<?>[] { job }, context);
	}
	
	/**
	 * Creates a new JSABackgroundJobMultiAsyncTask (calls {@link #JSABackgroundJobMultiAsyncTask(List, Context)} internally)
	 * @param jobs Array of background job methods
	 * @param context Current context
	 */
	public JSABackgroundJobMultiAsyncTask(final BackgroundJobMethod<?>[] jobs, final Context context) {
		this(JSAArrayUtil.toArrayList(jobs), context);
	}

	/**
	 * Creates a new JSABackgroundJobMultiAsyncTask
	 * @param jobs List of background job methods
	 * @param context Current context
	 */
	public JSABackgroundJobMultiAsyncTask(final List<BackgroundJobMethod<?>> jobs, final Context context) {
		this(JSAArrayUtil.map(jobs, new JSAArrayUtil.MapFunction<BackgroundJobMethod<?>, JSABackgroundJob<?>>() {
			@Override
			public JSABackgroundJob<?> map(BackgroundJobMethod<?> item) {
				return new MethodBackgroundJob<>(item);
			}
		}), context, JSAArrayUtil.generate(jobs.size(),new JSAArrayUtil.GenerationFunction<Bundle>() {
			@Override
			public Bundle generate(int index) {
				return new Bundle();
			}
		}));
	}
	
	/**
	 * Creates a new JSABackgroundJobMultiAsyncTask (calls {@link #JSABackgroundJobMultiAsyncTask(JSABackgroundJob, Context, Bundle, ThreadType)} internally)
	 * @param job Background job
	 * @param context Current context
	 * @param bundle Bundle to pass to the job
	 */
	public JSABackgroundJobMultiAsyncTask(final JSABackgroundJob<?> job, final Context context, final Bundle bundle) {
		this(job, context, bundle, ThreadType.THREAD);
	}
	
	/**
	 * Creates a new JSABackgroundJobMultiAsyncTask (calls {@link #JSABackgroundJobMultiAsyncTask(List, Context, List, ThreadType)} internally)
	 * @param job Background job
	 * @param context Current context
	 * @param bundle Bundle to pass to the job
	 * @param threadType Thread type to run job in
	 */
	public JSABackgroundJobMultiAsyncTask(final JSABackgroundJob<?> job, final Context context, final Bundle bundle, final ThreadType threadType) {
		this(JSAArrayUtil.toArrayList(new JSABackgroundJob<?>[] { job }), context, JSAArrayUtil.toArrayList(new Bundle[] { bundle }), threadType);
	}
	
	/**
	 * Creates a new JSABackgroundJobMultiAsyncTask (calls {@link #JSABackgroundJobMultiAsyncTask(List, Context, List)} internally)
	 * @param jobs Array of background jobs
	 * @param context Current context
	 * @param bundles Array of bundles (must be same size as jobs)
	 */
	public JSABackgroundJobMultiAsyncTask(final JSABackgroundJob<?>[] jobs, final Context context, final Bundle[] bundles) {
		this(JSAArrayUtil.toArrayList(jobs), context, JSAArrayUtil.toArrayList(bundles));
	}

	/**
	 * Creates a new JSABackgroundJobMultiAsyncTask (calls {@link #JSABackgroundJobMultiAsyncTask(List, Context, List, ThreadType)} internally)
	 * @param jobs Array of background jobs
	 * @param context Current context
	 * @param bundles Array of bundles (must be same size as jobs)
	 * @param threadType Thread type to run job in
	 */
	public JSABackgroundJobMultiAsyncTask(final JSABackgroundJob<?>[] jobs, final Context context, final Bundle[] bundles, final ThreadType threadType) {
		this(JSAArrayUtil.toArrayList(jobs), context, JSAArrayUtil.toArrayList(bundles), threadType);
	}
	
	/**
	 * Creates a new JSABackgroundJobMultiAsyncTask
	 * @param jobs List of background jobs
	 * @param context Current context
	 * @param bundles List of bundles (must be same size as jobs)
	 */
	public JSABackgroundJobMultiAsyncTask(final List<JSABackgroundJob<?>> jobs, final Context context, final List<Bundle> bundles) {
		this(jobs, context, bundles, ThreadType.THREAD);
	}
	
	/**
	 * Creates a new JSABackgroundJobMultiAsyncTask
	 * @param jobs List of background jobs
	 * @param context Current context
	 * @param bundles List of bundles (must be same size as jobs)
	 * @param threadType Thread type to run job in
	 */
	public JSABackgroundJobMultiAsyncTask(final List<JSABackgroundJob<?>> jobs, final Context context, final List<Bundle> bundles, final ThreadType threadType) {
		super();
		
		// check job list
		if ((jobs == null) || (jobs.size() == 0)) {
			throw new IllegalArgumentException(getClass().toString() + ": jobs cannot be null or empty");
		}
		
		// check bundle list
		if ((bundles == null) || (bundles.size() != jobs.size())) {
			throw new IllegalArgumentException(getClass().toString() + ": bundles cannot be null or different size to jobs");
		}
		
		if (threadType == null) {
			throw new IllegalArgumentException("thread type cannot be null");
		}
		
		// Keeps the application context so the task does not hold on to an activity; context must
		// not be null.
		mContext = context.getApplicationContext();
		// Created on the constructing thread, so the task must be built on a thread with a looper
		// (normally the UI thread) for job messages to reach it.
		mUIThreadHandler = new Handler();
		mThreadType = threadType;
		// The lists are kept as passed, not copied; changing them after construction changes which
		// jobs and bundles run.
		mBundles = bundles;
		mJobs = jobs;
	}

	@Override
	protected List<Object> doInBackground(Void... params) {
		// The result list is pre-filled with one null per job so each thread can set its own
		// index; a job that throws and whose handler also throws leaves its slot null.
		final List<Object> result = JSAArrayUtil.add(new ArrayList<Object>(), null, 0, mJobs.size());
		final List<Thread> threads = new ArrayList<Thread>(mJobs.size());

		super.doInBackground(params);
		
		try {
			// do all tasks
			for (int i=0;i<mJobs.size();i++) {
				final TaskInfo info = new TaskInfo();
				info.mContext = mContext;
				info.mUIThreadHandler = mUIThreadHandler;
				info.mResultList = result;
				info.mJob = mJobs.get(i);
				info.mJobBundle = mBundles.get(i);
				info.mJobIndex = i;
				
				// Every job is started before any join, so jobs run concurrently rather than one
				// after another.
				Thread thread = runThread(info);
				threads.add(thread);
			}
			
			// wait for all threads to terminate before moving into onPostExecute
			for (final Thread thread : threads) {
				try {
					// For a handler thread, join returns only once its looper quits, which for an
					// asynchronous job waits until its terminator runs; a job that never
					// terminates blocks doInBackground.
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		} catch (Exception e) {
			onDoInBackgroundException(e);
		}

		return result;
	}
	
	/**
	 * Called when an exception is thrown during doInBackground
	 * @param e Exception that was thrown (child implementations can choose to swallow exceptions or rethrow them)
	 */
	protected void onDoInBackgroundException(final Exception e) {
		JSALogUtil.e("error handling background job", e, JSABackgroundJob.class);
	}
	
	/**
	 * Run a task in a thread
	 * @param info Info for running task
	 * @return Thread
	 */
	protected Thread runThread(final TaskInfo info) {
		// Any value other than HANDLER_THREAD runs on a plain thread.
		return (mThreadType == ThreadType.HANDLER_THREAD) ? runHandlerThread(info) : runPlainThread(info);
	}
	
	/**
	 * Run a task in a handler thread
	 * @param info Info for running task
	 * @return Handler thread that can be killed
	 */
	protected HandlerThread runHandlerThread(final TaskInfo info) {
		// start a new handler thread
		final HandlerThread handlerThread = new HandlerThread(getThreadName(info.mJob));
		handlerThread.start();

		// handle task on handler thread
		final ServiceHandler serviceHandler = new ServiceHandler(handlerThread.getLooper(), this);
		Message msg = serviceHandler.obtainMessage(0, info);
		// The job runs on the handler thread's looper, not on this thread; the handler thread is
		// returned so the caller can join it.
		serviceHandler.sendMessage(msg);
		
		return handlerThread;
	}
	
	/**
	 * Run a task in a thread
	 * @param info Info for running task
	 * @return Thread
	 */
	protected Thread runPlainThread(final TaskInfo info) {
		// start a new thread
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					executeTask(info, JSABackgroundJobMultiAsyncTask.this);
				} catch (Exception e) {
					// Exceptions are only logged; the slot already holds whatever handleException
					// returned.
					JSALogUtil.e("error running plain thread", e);
				}
			};
		});
		thread.start();
		
		return thread;
	}
	
	/**
	 * Runs a task (handling a generic exception if thrown and delegating exception)
	 * @param info Info for running task
	 * @param stoppable Stoppable process
	 * @throws Exception
	 */
	protected static void executeTask(final TaskInfo info, JSAStoppableProcess stoppable) throws Exception {
		try {
			// execute
			info.mResultList.set(info.mJobIndex, info.mJob.execute(info.mContext, info.mJobBundle, info.mUIThreadHandler, stoppable));
		} catch (Exception e) {
			// handle any exceptions
			info.mResultList.set(info.mJobIndex, info.mJob.handleException(info.mContext, info.mJobBundle, e, info.mUIThreadHandler, stoppable));
			
			// throw exception so sub classes can handle it
			throw e;
		}
	}
	
	/**
	 * Runs a task on a handler thread (giving asynchronous jobs a terminator first)
	 * @param info Info for running task
	 * @param stoppable Stoppable process
	 * @throws Exception
	 */
	protected static void onHandleHandlerThreadTask(final TaskInfo info, JSAStoppableProcess stoppable) throws Exception {
		// allow job to control service termination if required
		JSABackgroundJob.AsynchronousBackgroundJob asynchronousJob = (info.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob) ? ((JSABackgroundJob.AsynchronousBackgroundJob) info.mJob) : null;
		if (asynchronousJob != null) {
			asynchronousJob.setJobTerminator(new JobTerminator(info));
		}
		
		// execute job
		executeTask(info, stoppable);
	}
	
	/**
	 * Called when handler thread is handled
	 * @param looper Looper
	 * @param info Info for running task
	 */
	protected static void onHandlerThreadTaskHandled(final Looper looper, final TaskInfo info) {
		// do not kill if job running asynchronously
		final boolean killHandlerThread = !(info.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob);
		if (killHandlerThread) {
			killHandlerThread(looper, info);
		}
	}
	
	/**
	 * Kills a handler thread
	 * @param looper Looper
	 * @param info Info for running task
	 */
	protected static void killHandlerThread(final Looper looper, final TaskInfo info) {
		// send a UI thread message
		Message message = info.mUIThreadHandler.obtainMessage(0, info);
		// dispatchMessage runs the UI handler's code synchronously on this thread rather than
		// queueing it on the UI thread.
		info.mUIThreadHandler.dispatchMessage(message);
		
		// kill thread
		looper.quit();
	}
	
	/**
	 * @return Context (for use by inheriting classes)
	 */
	protected Context getContext() {
		return mContext;
	}
	
	/**
	 * @param job Background job
	 * @return Name of thread for running Background job
	 */
	protected String getThreadName(final JSABackgroundJob<?> job) {
		return "JSABackgroundJobMultiAsyncTask [" + job.getClass().getSimpleName() + "]";
	}
	
	@Override
	public boolean isStopped() {
		return isCancelled();
	}
	
	/**
	 * Job terminator for use with asynchronous jobs
	 */
	protected final static class JobTerminator implements JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator {
		protected final int mServiceThreadId;
		protected final Handler mServiceThreadHandler;
		protected final TaskInfo mInfo;
		protected boolean mTerminated;
		
		/**
		 * Creates a new JobTerminator
		 * @param info Info for running task
		 */
		protected JobTerminator(final TaskInfo info) {
			mInfo = info;
			// Built on the handler thread, so the thread id and handler refer to that thread's
			// looper.
			mServiceThreadId = android.os.Process.myTid();
			mServiceThreadHandler = new Handler();
		}
		
		@Override
		public void terminate() {
			if (!mTerminated) {
				// Calls from other threads are reposted to the handler thread, because the looper
				// must be killed from there and the cast below needs a HandlerThread.
				if (android.os.Process.myTid() != mServiceThreadId) {
					mServiceThreadHandler.post(new Runnable() {
						public void run() {
							terminate();
						}
					});
				} else {
					HandlerThread thread = (HandlerThread) Thread.currentThread();
					
					killHandlerThread(thread.getLooper(), mInfo);
					// The flag is set only on the handler thread, so repeated terminate calls kill
					// the thread once.
					mTerminated = true;
				}
			}
		}
	}
	
	/**
	 * Handler for servicing messages on a handler thread
	 */
	protected final static class ServiceHandler extends Handler {
		private final JSAStoppableProcess mStoppable;
		
		/**
		 * Creates a new ServiceHandler
		 * @param looper Looper to handle messages on
		 * @param stoppable Stoppable process
		 */
		public ServiceHandler(final Looper looper, final JSAStoppableProcess stoppable) {
			super(looper);
			
			mStoppable = stoppable;
		}
		
		@Override
		public void handleMessage(Message msg) {
			TaskInfo info = (TaskInfo) msg.obj;
			
			try {
				// handle job
				JSABackgroundJobMultiAsyncTask.onHandleHandlerThreadTask(info, mStoppable);
				// Runs only when the job did not throw; on an exception the thread is killed below
				// even for asynchronous jobs.
				JSABackgroundJobMultiAsyncTask.onHandlerThreadTaskHandled(this.getLooper(), info);
			} catch (Exception ignored) {
				// kill handler thread
				JSABackgroundJobMultiAsyncTask.killHandlerThread(this.getLooper(), info);
			}
		}
	}
	
	/**
	 * Job information for use with this class
	 */
	protected static class TaskInfo {
		protected Context mContext;
		protected Handler mUIThreadHandler;
		protected List<Object> mResultList;
		protected JSABackgroundJob<?> mJob;
		protected Bundle mJobBundle;
		protected int mJobIndex;
	}

	/**
	 * Method for running a background job without being bound to bundles and lists of Bundles
	 * @param <T> Type of object returned from method execution
	 */
	public interface BackgroundJobMethod<T> {
		/**
		 * Executes a task on background thread
		 * @return Result (Can be null)
		 */
		T execute();
	}
	
	/**
	 * Job that just contains a BackgroundJobMethod
	 * @param <T> Type of object returned in response to the job
	 */
	public static class MethodBackgroundJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T> {
		private final BackgroundJobMethod<T> mMethod;
		
		/**
		 * Creates a new MethodBackgroundJob
		 * @param method Background job method
		 */
		public MethodBackgroundJob(final BackgroundJobMethod<T> method) {
			mMethod = method;
		}
		
		/**
		 * Executes a task on background thread
		 * @param context Application context
		 * @param bundle Bundle
		 * @param uiThreadHandler Handler for UI thread messages
		 * @return Result
		 * @throws Exception
		 */
		public T execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {
			// The context, bundle and handler are ignored; the method takes no arguments.
			return mMethod.execute();
		}
	}
	
	public enum ThreadType {
		HANDLER_THREAD,
		THREAD
	}
}
