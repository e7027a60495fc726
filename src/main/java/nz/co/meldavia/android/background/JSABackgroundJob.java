package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A unit of background work producing a T. It runs off the main thread, through
 * {@link JSABackgroundJobAsyncTask}, {@link JSABackgroundJobIntentService} or
 * {@link Helper#execute}, and can reach the main thread through the handler it is given.
 */
public interface JSABackgroundJob<T> {
	
	/**
	 * Does the work.
	 * 
	 * @param bundle the job's input, may be null
	 * @param uiThreadHandler a handler on the main thread
	 * @param stoppableProcess the process running the job, to poll for a stop; may be null
	 */
	T execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception;
	
	/**
	 * Called when execute throws; its result stands in for execute's.
	 */
	T handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess);
	
	/**
	 * A job that does not need the stoppable process. Unless overridden, an exception gives null.
	 */
	abstract class SimpleBackgroundJob<T> implements JSABackgroundJob<T> {
		
		@Override
		public T execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {
			// Drops the stoppable process, which such jobs do not poll.
			return execute(context, bundle, uiThreadHandler);
		}
		
		public abstract T execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception;
		
		@Override
		public T handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
			return handleException(context, bundle, exception, uiThreadHandler);
		}
		
		public T handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler) {
			// Gives null by default; override this to supply a fallback result.
			return null;
		}
	}
	
	/**
	 * Runs a job on the calling thread.
	 */
	final class Helper {
		
		private Helper() {}
		
		/**
		 * Runs the job with no stoppable process and returns its result. An exception is logged and
		 * handed to the job's handleException, whose result is returned instead.
		 */
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler uiThreadHandler) {
			// The job sees a null process here, so it must not rely on being stoppable.
			return execute(job, context, bundle, uiThreadHandler, null);
		}
		
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
			// Only Exception is caught; an Error still reaches the caller. A caught exception is
			// logged, and the job's handleException result is returned as though execute had
			// returned it.
			try {
				return job.execute(context, bundle, uiThreadHandler, stoppableProcess);
			} catch (Exception e) {
				JSALogUtil.e("error handling background job [" + job.getClass().getSimpleName() + "]", e, JSABackgroundJob.class, job.getClass());
				return job.handleException(context, bundle, e, uiThreadHandler, stoppableProcess);
			}
		}
	}
	
}
