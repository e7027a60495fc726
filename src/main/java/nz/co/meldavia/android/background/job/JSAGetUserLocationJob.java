/*
 * Finds the user's location as a background job: it checks which location permissions the app
 * holds, narrows them by an optional LocationConfig in the bundle, and first tries each provider's
 * last known fix. A recent fix that is accurate enough is delivered and the job terminates at
 * once; otherwise a rougher fix may be reported, then live updates are requested until an accepted
 * fix arrives or the ticker ends the search. Subclasses get each usable fix through
 * onLocationRetrieved and the final best fix through onTerminate. SynchronousJob runs a private
 * subclass and blocks on its monitor until onTerminate clears its running flag, then returns the
 * best fix.
 */
package nz.co.meldavia.android.background.job;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public abstract class JSAGetUserLocationJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Void> {
	
	public static final String LOCATION_CONFIG = "location_config";
	
	/**
	 * Durations are in milliseconds and accuracies in metres, the unit of Location.getAccuracy.
	 */
	protected static final long MAX_SEARCH_DURATION = 1000L * 60L * 2L; // 2 minutes
	protected static final long REFRESH_DURATION = 1000L * 60L * 5L; // 5 minutes
	protected static final long EXPIRATION_DURATION = 1000L * 60L * 60L * 24L; // 24 hours
	/**
	 * Fixes worse than this are ignored, while fixes at or under MAX_ACCEPTED_ACCURACY end the
	 * search.
	 */
	protected static final long MAX_REPORTED_ACCURACY = 1024L;
	protected static final long MAX_ACCEPTED_ACCURACY = 256L;
	
	public static enum LocationConfig {
		FINE_ONLY,
		COARSE_ONLY,
		FINE_AND_COARSE
	}
	
	public static Bundle buildBundle(LocationConfig locationConfig) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(LOCATION_CONFIG, locationConfig);
		return bundle;
	}
	
	/**
	 * Instance copies of the defaults, so a subclass can tune them before calling super.execute,
	 * as the synchronous subclass does with its 5 second search.
	 */
	protected long mMaxSearchDuration = MAX_SEARCH_DURATION;
	protected long mRefreshDuration = REFRESH_DURATION;
	protected long mExpirationDuration = EXPIRATION_DURATION;
	protected long mMaxReportedAccuracy = MAX_REPORTED_ACCURACY;
	protected long mMaxAcceptedAccuracy = MAX_ACCEPTED_ACCURACY;
	
	protected Location mBestLocation;
	protected JSATickerRunnable mTickerRunnable;
	protected LocationListener mListener;
	
	@Override
	public Void execute(final Context context, Bundle bundle, Handler handler) throws Exception {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		long time = System.currentTimeMillis();
		
		boolean fineProvider = context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		boolean coarseProvider = context.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		
		// The instanceof check guards the cast; a missing or wrongly typed entry leaves both flags
		// as the permission checks set them.
		if(bundle != null && bundle.containsKey(LOCATION_CONFIG) && bundle.get(LOCATION_CONFIG) instanceof LocationConfig) {
			LocationConfig locationConfig = (LocationConfig) bundle.getSerializable(LOCATION_CONFIG);
			switch(locationConfig) {
			case FINE_ONLY:
				coarseProvider = false;
				break;
			case COARSE_ONLY:
				fineProvider = false;
				break;
			case FINE_AND_COARSE:
			default:
				break;
			}
		}
		
		if(!fineProvider && !coarseProvider) {
			throw new Exception("No location permissions");
		}
		
		List<Location> lastKnownLocations = new ArrayList<Location>();
		
		if(fineProvider) {
			// getLastKnownLocation can return null, so the list may hold nulls; the best != null
			// checks below cover the single-provider case.
			lastKnownLocations.add(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		}
		
		if(coarseProvider) {
			lastKnownLocations.add(manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		}
		
		Location best = null;
		// Size 0 cannot occur here because the check above throws when neither provider is
		// allowed.
		switch(lastKnownLocations.size()) {
		case 1:
			best = lastKnownLocations.get(0);break;
		case 2:
			best = JSALocationUtil.betterLocation(lastKnownLocations.get(0), lastKnownLocations.get(1));break;
		}
		
		// Example: a fix of 50 m taken 3 minutes ago is accepted and ends the job; one of 500 m
		// taken 10 minutes ago is only reported (500 <= 1024, under 24 hours) and the search goes
		// on.
		if(best != null && best.getAccuracy() <= mMaxAcceptedAccuracy && time - best.getTime() < mRefreshDuration) {
			mBestLocation = best;
			onLocationRetrieved(best);
			onTerminate(best);
			if(getJobTerminator() != null) {
				getJobTerminator().terminate();
			}
		} else {
			if(best != null && best.getAccuracy() <= mMaxReportedAccuracy && time - best.getTime() < mExpirationDuration) {
				onLocationRetrieved(best);
				mBestLocation = best;
			}
			
			// The default returns a new Handler on the calling thread, which needs a Looper;
			// location callbacks and ticker ticks run on it.
			handler = getLocationServiceHandler(handler);
			
			// The tick acts as the search timeout: it removes the listener and terminates with
			// whatever best fix was collected, which may be null.
			mTickerRunnable = new JSATickerRunnable(handler, mMaxSearchDuration) {
				@Override
				public void tick() {
					mTickerRunnable.stop();
					LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					manager.removeUpdates(mListener);
					onTerminate(mBestLocation);
					if(getJobTerminator() != null) {
						getJobTerminator().terminate();
					}
				}
			};
			
			// Created before the requests below because both the tick and the listener itself
			// remove updates through mListener.
			mListener = new LocationListener(context);
			
			if(coarseProvider) {
				// A minimum time and distance of 0 ask for every update the provider produces.
				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mListener, handler.getLooper());
			}
			
			if(fineProvider) {
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mListener, handler.getLooper());
			}
			
			mTickerRunnable.start();
		}
		
		return null;
	}
	
	protected Handler getLocationServiceHandler(Handler handler) {
		return new Handler();
	}
	
	public Location getBestLocation() {
		return mBestLocation;
	}

	@Override
	public Void handleException(Context context, Bundle bundle, Exception e, Handler handler) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(mListener != null) {
			manager.removeUpdates(mListener);
		}
		onTerminate(mBestLocation);
		if(getJobTerminator() != null) {
			getJobTerminator().terminate();
		}
		return null;
	}

	protected class LocationListener implements android.location.LocationListener {
		
		private Context mContext;
		
		private LocationListener(Context context) {
			mContext = context;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// Example: a 300 m fix is reported and merged into mBestLocation but the search
			// continues; a 100 m fix also ends it.
			if(location.getAccuracy() > mMaxReportedAccuracy) {
				return;
			}
			onLocationRetrieved(location);
			mBestLocation = JSALocationUtil.betterLocation(mBestLocation, location);
			if(location.getAccuracy() > mMaxAcceptedAccuracy) {
				return;
			}
			LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			manager.removeUpdates(mListener);
			onTerminate(mBestLocation);
			if(getJobTerminator() != null) {
				getJobTerminator().terminate();
			}
			// Stopping the ticker keeps the timeout from calling onTerminate a second time.
			mTickerRunnable.stop();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	protected abstract void onLocationRetrieved(Location location);
	
	protected abstract void onTerminate(Location location);
	
	private static class SynchronousGetUserLocationJob extends JSAGetUserLocationJob {
		
		private boolean mIsRunning;
		
		@Override
		public Void execute(Context context, Bundle bundle,Handler handler) throws Exception {
			// mIsRunning is set before super.execute because an accepted cached fix calls
			// onTerminate inside it; set afterwards, the waiter would block forever.
			mMaxSearchDuration = 5000L;
			mIsRunning = true;
			return super.execute(context, bundle, handler);
		}

		@Override
		protected void onLocationRetrieved(Location location) {
		}

		@Override
		protected synchronized void onTerminate(Location location) {
			mIsRunning = false;
			notify();
		}
		
		@Override
		protected Handler getLocationServiceHandler(Handler handler) {
			return handler;
		}
	}
	
	public static class SynchronousJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Location> {

		@Override
		public Location execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
			SynchronousGetUserLocationJob job = new SynchronousGetUserLocationJob();
			// Shares this job's terminator so the inner job ends it when it finishes.
			job.setJobTerminator(getJobTerminator());
			
			JSABackgroundJob.Helper.execute(job, context, bundle, handler, stoppableProcess, true);
			
			synchronized(job) {
				// Looping on the flag covers spurious wakeups; an interrupt is logged and waiting
				// continues.
				while(job.mIsRunning) {
					try {
						job.wait();
					} catch (InterruptedException e) {
						JSALogUtil.e("error waiting on get user location job", e);
					}
				}
			}
			
			if(job.getJobTerminator() != null) {
				job.getJobTerminator().terminate();
			}
			
			// Null when no fix was found within the search time.
			return job.getBestLocation();
		}
	}
}
