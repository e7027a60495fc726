package nz.co.meldavia.android.background;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import nz.co.meldavia.android.service.JSAMultiThreadedService;

/**
 * A started service that runs its background job once per start, with the start intent's extras
 * as the job's bundle. Subclasses give it a job and a public no-argument constructor, and are
 * declared in the manifest. The service stops itself once no job is running or queued and no idle
 * thread is left.
 */
public abstract class JSABackgroundJobIntentService extends JSAMultiThreadedService {
	
	private final JSABackgroundJob<?> mJob;
	private final Handler mUIThreadHandler;
	
	/**
	 * @param maxConcurrentJobs how many starts may run their job at once; later ones queue
	 * @param timeout how long, in milliseconds, a thread waits idle for the next start before it
	 * ends (0 ends it at once)
	 */
	public JSABackgroundJobIntentService(JSABackgroundJob<?> job, int maxConcurrentJobs, long timeout) {
		super(job.getClass().getSimpleName(), maxConcurrentJobs, ThreadType.HANDLER_THREAD, timeout);
		mJob = job;
		mUIThreadHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Extras are null when the service was started without a bundle, so jobs must accept a
		// null bundle.
		JSABackgroundJob.Helper.execute(mJob, getApplicationContext(), intent.getExtras(), mUIThreadHandler, this);
	}
	
	@Override
	protected boolean onThreadEndStopSelf() {
		// Stops only when all three counts are zero, so a queued start or an idle thread keeps the
		// service alive.
		return (getRunningIntentCount() == 0) && (getQueuedIntentCount() == 0) && (getParkedHandlerThreadCount() == 0);
	}
	
	/**
	 * Starts the service's class with no extras.
	 */
	public static void startService(Context context, JSABackgroundJobIntentService service) {
		startService(context, service, null);
	}
	
	/**
	 * Starts the service's class with the bundle, if any, as the intent's extras.
	 */
	public static void startService(Context context, JSABackgroundJobIntentService service, Bundle bundle) {
		// Only the instance's class is used. The service that actually runs is a new instance made
		// by the system.
		Intent intent = new Intent(context, service.getClass());
		
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		
		context.startService(intent);
	}
	
}
