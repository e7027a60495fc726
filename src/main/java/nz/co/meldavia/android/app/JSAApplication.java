/*
 * Builds one app-wide model, loads it in the background, tracks the app version for upgrade hooks
 * and routes broadcasts by action to registered receivers. onCreate runs a fixed order: broadcast
 * handler, constructModel, the launch listener, optional action bar overflow, debug proxy, model
 * load, upgrade check, then the subclass initialiseApplication hook. Activities report their
 * creation through registerActivityCreation; a MAIN launch resets the model's persistent data and
 * revokes permission from any running background load. Background loads and the UI thread share
 * mPermittedBackgroundModelLoadId, and model resets lock on the model instance.
 */
package nz.co.meldavia.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.broadcast.JSABroadcastActionProvider;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.broadcast.JSALoggedBroadcastHandler;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelBaseSerialize;
import nz.co.meldavia.android.util.JSAActionBarUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;

/**
 * A generic application class that sets whether the application is running in debug
 */
@SuppressWarnings("PMD.ExcessiveImports")
public abstract class JSAApplication extends Application
		implements JSABroadcastReceiver {
	private static final boolean DEBUG = false;
	
	/**
	 * Holds the version code last written at startup; initialiseApplicationOnUpgrade compares it
	 * with the running version.
	 */
	private static final String CURRENT_APPLICATION_VERSION_PREFERENCE_KEY = "jsaapplication_current_application_version";
	
	/**
	 * Exposes the package-private registerActivityCreation through a public static call.
	 */
	static public class Trojan {
		static public void registerActivityCreation(final JSAApplication application, final Activity activity, final Intent intent) {
			application.registerActivityCreation(activity, intent);
		}
	}
	
	/**
	 * Set in onCreate; until then every broadcast method below throws IllegalStateException.
	 */
	private JSALoggedBroadcastHandler mBroadcastHandler;
	/**
	 * Action to receivers in the order they were added; the same receiver may appear twice and is
	 * then called twice.
	 */
	private final Map<String, List<JSABroadcastReceiver>> mBroadcastReceiverMap = new HashMap<>();
	
	/**
	 * @return A unique model that resides in the application context.
	 */
	abstract protected JSAModel constructModel();
	
	private JSAModel mModel;

	/**
	 * Null until isDebug first runs with a base context attached; the unboxing in isDebug relies
	 * on that null.
	 */
	private Boolean mIsDebug;

	/**
	 * Final so the super call always runs; subclasses hook in through onBaseContextAttached
	 * instead.
	 */
	@Override
	protected final void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		onBaseContextAttached(base);
	}
	
	/**
	 * This application level hook is called when the base context has been attached
	 * (does not do anything by default).
	 * 
	 * @param base
	 */
	protected void onBaseContextAttached(final Context base) {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created first so addBroadcastReceiver calls made from constructModel, onUpgrade or
		// initialiseApplication find it set.
		mBroadcastHandler = new JSALoggedBroadcastHandler(this, this);
	
		//instance constructed must not be null
		mModel = constructModel();
		if(mModel == null) {
			throw new IllegalStateException("model must not be null");
		}
		// The events this listener records are what a later MAIN launch passes to
		// resetPersistentData.
		JSAModel.Trojan.registerEventDispatchListener(mModel, mLaunchActivityEventDispatchListener);
		
		if(isForceActionBarOverflow()) {
			JSAActionBarUtil.forceActionBarOverflow(this);
		}
		
		initialiseDebugProxy();
		initialiseModel();
		initialiseApplicationOnUpgrade();
		initialiseApplication();
	}
	
	/**
	 * Stop listening to broadcasts if handler was initiated.
	 */
	@Override 
	public void onTerminate() {
		// Null when onCreate never got past its first step.
		if(mBroadcastHandler!=null) {
			mBroadcastHandler.stopHandling();
		}
		
		super.onTerminate();
	}
	
	/**
	 * The application is its own application context.
	 */
	@Override
	public Context getApplicationContext() {
		return this;
	}
	
	protected JSAModel getModel() {
		return mModel;
	}
	
	
	//id of the background model load that is still allowed to write into the model, -1 when none is
	private volatile int mPermittedBackgroundModelLoadId = -1;
	/**
	 * Ids run 0, 1, 2 and so on; only the UI-side code increments it.
	 */
	private int mNextPermittedBackgroundModelLoadId = 0;
	
	/**
	 * One instance per background load, bound to that load's id.
	 */
	class OnLoadModelIntoListener implements JSAModelBaseSerialize.OnLoadModelIntoListener {
		private final int mLoadId;
		
		private final Set<String> mDispatchedEvents = new HashSet<String>();
			
		public OnLoadModelIntoListener(final int loadId) {
				mLoadId = loadId;
		}
		
		@Override
		public void onLoadModelIntoComplete() {
		}
		
		@Override
		public void onLoadModelIntoException(final Exception exception, final boolean fileExists) {
			// A failure with no file present is not logged.
			if(fileExists) {
				JSALogUtil.e("error loading model", exception, JSAApplication.class, this.getClass());
			}
		}
		
		@Override
		public boolean onLoadModelInto() {
			// True only while this load's id is still the permitted one; a newer load or a launch
			// reset (-1) makes it false from then on.
			return JSAApplication.this.mPermittedBackgroundModelLoadId == mLoadId; 
		}
		
	    @Override
	    public void addDispatchedEvent(final String propertyName) {
	    	mDispatchedEvents.add(propertyName);
	    }
	    
	    /**
	     *
	     * @return the names of the events dispatched so far
	     */
	    @Override
	    public Set<String> getDispatchedEvents() {
	    	return mDispatchedEvents;
	    }
	};

	private final JSAModel.SimpleEventDispatchListener mLaunchActivityEventDispatchListener = new JSAModel.SimpleEventDispatchListener();
	
	private void initialiseModel() {
		if(mModel == null) {
			throw new IllegalArgumentException("model cannot be null");
		}
		
		// Post-increment: the first load gets id 0 and the counter moves to 1.
		mPermittedBackgroundModelLoadId = mNextPermittedBackgroundModelLoadId++;
		JSAModel.Trojan.loadModelIntoBackground(mModel, new OnLoadModelIntoListener(mPermittedBackgroundModelLoadId));
	}
	
	private void initialiseApplicationOnUpgrade() {
		final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int currentApplicationVersion = JSAApplicationUtil.getAppVersionCode(getApplicationContext());
		if(isCheckOnUpgrade()) {
			// The -1 default stands for no stored version. Example: stored 5, current 7 calls
			// onUpgrade(5, 7); stored 7 or 8 calls nothing.
			final int previousApplicationVersion = defaultSharedPreferences.getInt(CURRENT_APPLICATION_VERSION_PREFERENCE_KEY, -1);
			if(previousApplicationVersion < currentApplicationVersion) {
				onUpgrade(previousApplicationVersion, currentApplicationVersion);
			}
		}
		
		//always update to the current application version, written on the background thread
		final Runnable r = new JSAPreferenceUtil.WriteSharedPreferenceRunable(defaultSharedPreferences, CURRENT_APPLICATION_VERSION_PREFERENCE_KEY, currentApplicationVersion);
		// Written whether or not the check is enabled, so a later enabled check compares against
		// the last started version.
		JSAModel.Trojan.runOnBackgroundThread(mModel, r);
	}
	
	/**
	 * Default false, so onUpgrade is never called unless this is overridden.
	 */
	protected boolean isCheckOnUpgrade() {
		return false;
	}
	
	protected void onUpgrade(final int previousVersion, final int version) {
		
	}
	
	protected void initialiseApplication() {
		
	}
	
	/**
	 * Called from the onCreate of the activity base classes with the activity's intent; a null
	 * intent throws.
	 */
	void registerActivityCreation(final Activity activity, final Intent intent) {
		if(intent==null) {
			throw new IllegalArgumentException();
		}
		
		
		final boolean launchActivity = (intent.getAction()!=null
				&& intent.getAction().equals(Intent.ACTION_MAIN))
				;
		
		// isDebug is tested first, so the reload hook is asked only in debug.
		final boolean reserializeModelOnLaunchActivity = (isDebug()
				&& onDebugRegisterActivityCreationReloadModel(activity))
				;
		
		if(launchActivity) {
			// Under the model lock, -1 matches no listener id, so every running load's
			// onLoadModelInto returns false before the data is reset.
			synchronized(mModel) {
				mPermittedBackgroundModelLoadId = -1;
				JSAModel.Trojan.resetPersistentData(mModel, mLaunchActivityEventDispatchListener.getDispatchedEvents());
			}
		}
		else if(reserializeModelOnLaunchActivity) {
			//reset the model before loading it again in the background
			synchronized(mModel) {
				// Reset and a fresh id happen together under the lock: the older load is rejected
				// and only the new one may write. The subclass init hook then runs again.
				JSAModel.Trojan.resetPersistentData(mModel);
				
				mPermittedBackgroundModelLoadId = mNextPermittedBackgroundModelLoadId++;
				JSAModel.Trojan.loadModelIntoBackground(mModel, new OnLoadModelIntoListener(mPermittedBackgroundModelLoadId));
				initialiseApplication();
			}
		}
		
	}
	
	/**
	 *
	 * @return true, if the model should be reloaded on this activity creation (debug only)
	 */
	protected boolean onDebugRegisterActivityCreationReloadModel(final Activity activity) {
		return false;
	}
	
	/**
	 * @return whether the application is a debug build, false if the base context is not yet attached
	 */
	public boolean isDebug() {
		// Assigning the null Boolean throws NullPointerException, which triggers the lazy lookup.
		// With no base context the result is false and nothing is cached, so a later call tries
		// again.
		boolean isDebug;
		try {
			isDebug = mIsDebug;
		}
		catch(NullPointerException e) {
			if(getBaseContext() == null) {
				isDebug = false;
			}
			else {
				isDebug = mIsDebug = JSAApplicationUtil.isDebugBuild(getBaseContext());
			}
		}
		
		return isDebug;
	}
	
	protected boolean isDebugProxy() {
		return false;
    }
    
    protected String getDebugProxyHost() {
    	return null;
    }
    
    protected int getDebugProxyHostPort() {
    	return 0;
    }
	
	private void initialiseDebugProxy() {
		// Needs debug, the proxy flag and a host; the port default 0 would be written as "0".
		if(isDebug() && isDebugProxy() && getDebugProxyHost() != null) {
    		System.getProperties().put("proxySet", "true");
    		System.getProperties().put("proxyHost", getDebugProxyHost());
    		System.getProperties().put("proxyPort", Integer.toString(getDebugProxyHostPort()));
    	}
    }
	
	/**
	 * A no-argument Handler binds to the looper of the thread constructing the application.
	 */
	private final Handler mUiThreadHandler = new Handler();

	/**
	 * @return a handler created from the application instance bound to the main thread
	 */
	final public Handler getUiThreadHandler() {
		return mUiThreadHandler;
	}
	
	protected boolean isForceActionBarOverflow() {
		return false;
	}
	
	/**
	 * Every broadcast of the action starts the given service class.
	 */
	protected final void addBroadcastReceiver(final String action, final Class<? extends JSABackgroundJobIntentService> cls) {
		addBroadcastReceiver(action, new StartServiceBroadcastReceiver(cls));
	}
	
	protected final class StartServiceBroadcastReceiver implements JSABroadcastReceiver {
		private final Class<? extends JSABackgroundJobIntentService> mCls;

	    public StartServiceBroadcastReceiver(final Class<? extends JSABackgroundJobIntentService> cls) {
	    	mCls = cls;
	    }
		
		@Override
		public void onReceiveBroadcast(String action, Intent intent) {
			// The action and intent are ignored; only the class is used.
			JSABackgroundJobIntentService.startService(getApplicationContext(), mCls);
		}
	}
	
	/**
	 * add a receiver for an action and start the handler
	 * @param action
	 * @param receiver
	 */
	protected final synchronized void addBroadcastReceiver(final String action, final JSABroadcastReceiver receiver) {
		// Synchronized with other additions; it only mutates the map and the handler.
		if(mBroadcastHandler == null) {
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		}
		
		List<JSABroadcastReceiver> broadcastReceivers = mBroadcastReceiverMap.get(action);
		// The first receiver for an action creates its list; later ones append.
		if(broadcastReceivers == null) {
			broadcastReceivers = new ArrayList<JSABroadcastReceiver>();
		}
		
		broadcastReceivers.add(receiver);
		
		mBroadcastReceiverMap.put(action, broadcastReceivers);
		
		mBroadcastHandler.addAction(action);
		// Called on every addition, also when handling already started.
		mBroadcastHandler.startHandling();
	}
	
	
	/**
	 * directly add actions to the handler
	 * 
	 * @param action
	 */
	protected final void addBroadcastHandlerAction(final String action) {
		// Adds the action without a receiver, so its broadcasts reach onReceiveBroadcast but find
		// no list and do nothing.
		if(mBroadcastHandler == null) {
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		}
		
		mBroadcastHandler.addAction(action);
	}
	
	protected final void removeBroadcastHandlerAction(final String action) {
		if(mBroadcastHandler == null) {
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		}
		
		mBroadcastHandler.removeAction(action);
	}
	
	@Override
	public void onReceiveBroadcast(final String action, final Intent intent) {
		// Receivers run on the calling thread in the order they were added; unknown or empty
		// actions are ignored.
		final List<JSABroadcastReceiver> broadcastReceivers = mBroadcastReceiverMap.get(action);
		if (broadcastReceivers != null && broadcastReceivers.size() != 0) {
			for(final JSABroadcastReceiver broadcastReceiver : broadcastReceivers) {
				broadcastReceiver.onReceiveBroadcast(action, intent);
			}
        }
	}
	
	/**
	 * The handler performs all logging; this only checks that it exists.
	 */
	public final void startBridgeLogging(final JSABroadcastActionProvider provider) {
		if(mBroadcastHandler == null) {
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		}
		
		mBroadcastHandler.startLogging(provider);
	}
	
	public final Set<String> stopBridgeLogging(final JSABroadcastActionProvider provider) {
		if(mBroadcastHandler == null) {
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		}
		
		return mBroadcastHandler.stopLogging(provider);
	}
}
