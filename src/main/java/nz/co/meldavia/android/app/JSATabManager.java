package nz.co.meldavia.android.app;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.LinkedHashMap;

import nz.co.meldavia.android.util.JSAActionBarUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFragmentUtil;
import nz.co.meldavia.android.util.JSATabManagerUtil;

/**
 * <p>This class is intended to remove tab management code that is more or less the same across fragment
 * based tab activities.
 * <p>Each instance of this manager class is intended to manage only one TabHost or one set of ActionBar
 * Tabs. If you are going to use both a widget.TabHost and ActionBar Tabs together you will need 
 * to instantiate 2 instances of this class.
 * <p>Action Bar Tabs can also manage TabLayouts without the need for a TabHost.
 */
public class JSATabManager implements TabHost.OnTabChangeListener, JSATabManagerUtil.ActionBarTabListener {
		
	public interface TabListener {
		/**
		 * Updates the TabListener with current Selected Tab Index
		 * 
		 * @param oldTabIndex
		 * @param newTabIndex
		 */
		void		onTabChanged(int oldTabIndex, int newTabIndex);
	}

	public interface ExtendedTabListener extends TabListener {
		/**
		 * Updates the Extended TabListener with current Selected Tab Index and Tag Values
		 * 
		 * @param oldTabIndex
		 * @param newTabIndex
		 * @param oldTabTag
		 * @param newTabTag
		 */
		void		onTabChanged(int oldTabIndex, int newTabIndex, String oldTabTag, String newTabTag);
	}
	
	/**
	 * Intended to store the data associated with a displayed Tab
	 */
	static final class TabInfo {
		/** The Android Tag by which this Tab will be identified */
		protected final String 										mTag;
		
		/** The Fragment Class to be associated with this Tab */
		protected final Class<? extends Fragment>						mFragmentClass;

		/** The Fragment Argument's to be used when instantiating the Fragment */
		protected final Bundle										mFragmentArgs;
		
		/** The actual Fragment which will be displayed under this Tab */
		protected Fragment											mFragment;
		
		/** The TabSpec associated with the Tab, used by {@link TabHost} */
		protected TabHost.TabSpec												mTabSpec;
		
		TabInfo(String tag, Class<? extends Fragment> fragmentClass, Bundle fragmentArgs) {
			this.mTag = tag;
			this.mFragmentClass = fragmentClass;
			this.mFragmentArgs = fragmentArgs;
		}
		
		TabInfo(String tag, TabHost.TabSpec tabSpec) {
			this.mTag = tag;
			this.mFragmentClass = null;
			this.mFragmentArgs = null;
			this.mTabSpec = tabSpec;
		}
	}

	static class EmptyTabFactory implements TabHost.TabContentFactory {
		protected final Context mContext;
		
		public EmptyTabFactory(Context context) {
			mContext = context;
		}
		
		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}
	
	/*
	 * variables
	 */
	
	/** The action bar navigation mode for displaying tabs */
	protected static final int ACTION_BAR_NAVIGATION_MODE_TABS = 2;
	
	/** grouped map of Tabs managed by this manager */
	protected final HashMap<String,TabInfo> 				mTabs 			= new LinkedHashMap<String,TabInfo>();
	
	/** the basic activity which will hold the fragments and tab host */
	protected final FragmentActivity 						mActivity;
	
	/** the default tab host which will display fragment tab layouts */
	protected final TabHost									mTabHost;
	
	/** the id of the fragment container, which will hold the content of this tab host */
	protected final int 									mFragmentContainerId;
	
	/** A proxy object used as the action bar tab listener */
	protected final Object 									mProxiedTabListener;
	
	/** the last selected tab */
	protected TabInfo										mLastTabInfo;
    
    protected TabListener 									mTabListener;
	
	/*
	 * constructor
	 */
	
	/**
	 * Default constructor, using a Android TabHost
	 * 
	 * @param activity
	 * @param tabHost
	 * @param fragmentContainerId
	 */
	public JSATabManager(FragmentActivity activity, TabHost tabHost, int fragmentContainerId) {
		this(activity, tabHost, null, fragmentContainerId);
	}
	
	/**
	 * Constructor used when we are not actually using a TabHost but are instead using an ActionBar
	 * 
	 * @param activity
	 * @param proxyTabListener
	 * @param fragmentContainerId
	 */
	public JSATabManager(FragmentActivity activity, Class<?> proxyTabListener, int fragmentContainerId) {
		this(activity, null, proxyTabListener, fragmentContainerId);
	}
	
	/**
	 * Constructor holding the common code for all constructors
	 * 
	 * @param activity
	 * @param tabHost
	 * @param proxyTabListener
	 * @param fragmentContainerId
	 */
	public JSATabManager(FragmentActivity activity, TabHost tabHost, Class<?> proxyTabListener, int fragmentContainerId) {
		mActivity = activity;
		mTabHost = tabHost;
		mFragmentContainerId = fragmentContainerId;
		
		// initialise tab listener
		mProxiedTabListener = (proxyTabListener == null ? null : JSAActionBarUtil.constructProxiedActionBarTabListener(proxyTabListener,
				this, // the actual listener
				mActivity));
		
		// use an Android TabHost or an ActionBar
		if (mTabHost != null) {
			this.initialiseTabHost();
		}
		else {
			this.initialiseTabbedActionBar();
		}
	}
	
	
	/*
	 * public, setup
	 */
	
	/**
	 * Add a new Tab with a textual label, using the TabHost if one is set, otherwise the Action Bar.
	 * 
	 * @param tag
	 * @param label
	 * @param fragmentClass
	 * @return whether added
	 */
	public boolean addTab(String tag, String label, Class<? extends Fragment> fragmentClass) {
		return this.addTab(tag, label, fragmentClass, null);
	}
	
	/**
	 * Add a new Tab with a textual label and fragment args, using the TabHost if one is set, otherwise 
	 * the Action Bar.
	 * 
	 * @param tag
	 * @param label
	 * @param fragmentClass
	 * @param fragmentArgs
	 * @return whether added
	 */
	public boolean addTab(String tag, String label, Class<? extends Fragment> fragmentClass, Bundle fragmentArgs) {
		// use an Android TabHost or the current ActionBar
		return (mTabHost != null ?
				// android TabHost
				this.addTab(
						mTabHost.newTabSpec(tag).setIndicator(label), // new tab spec
						fragmentClass,
						fragmentArgs) // TabSpec based overload
						:
					// Action Bar
					this.addTab(
							// get current action bar and add a new text only tab
							JSAActionBarUtil.newTab(mActivity, tag, label),
							fragmentClass,
							fragmentArgs));
	}

	/**
	 * Adds a Tab based on an instance of {@link TabHost.TabSpec}, this can be used if a custom tab is to be 
	 * displayed
	 * 
	 * @param spec
	 * @param fragmentClass
	 * @return whether added
	 */
	public boolean addTab(TabHost.TabSpec spec, Class<? extends Fragment> fragmentClass) {
		return this.addTab(spec, fragmentClass, null);
	}

	/**
	 * Adds a Tab based on an instance of {@link TabHost.TabSpec} with fragment args, this can be used if a custom 
	 * tab is to be displayed, and if it is desired to provide Fragment Arguments
	 * 
	 * @param spec
	 * @param fragmentClass
	 * @param fragmentArgs
	 * @return whether added
	 */
	public boolean addTab(TabHost.TabSpec spec, Class<? extends Fragment> fragmentClass, Bundle fragmentArgs) {
		
		boolean result = false;
		// check for valid parameters
		if (spec == null || fragmentClass == null || mTabHost == null) {
			return false;
		}
		else {
			// Keys are tab tags and mTabs keeps insertion order, so tab indexes elsewhere are
			// positions in this map; adding a duplicate tag replaces its TabInfo but keeps the
			// original position.
			mTabs.put(spec.getTag(), new TabInfo(spec.getTag(), fragmentClass, fragmentArgs));
			// The TabHost only gets an empty placeholder view; the real content is the fragment
			// that showTab places in mFragmentContainerId.
			spec.setContent(new EmptyTabFactory(mActivity));
			mTabHost.addTab(spec);
			// A fragment restored attached for a tab that is not the current one (e.g. after a
			// rotation) is detached, so it does not overlap the current tab's fragment.
			final Fragment restoredFragment = JSAFragmentUtil.findFragmentByTag(mActivity.getSupportFragmentManager(), spec.getTag());
			if (restoredFragment != null && !restoredFragment.isDetached() && !spec.getTag().equals(mTabHost.getCurrentTabTag())) {
				final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.detach(restoredFragment);
				ft.commit();
				// Run now, so a following showTab sees the fragment detached and attaches it again.
				mActivity.getSupportFragmentManager().executePendingTransactions();
			}
			result = true;
		}
		
		return result;
	}

	/**
	 * This is designed to be used by TabActivity's when a new Tab is added.
	 * 
	 * @param spec
	 * @param intent
	 * @return whether tab was added
	 */
	public boolean addTab(TabHost.TabSpec spec, Intent intent) {
		
		boolean result = false;
		
		// check for valid parameters
		if (spec == null || intent == null || mTabHost == null) {
			result = false;
		} 
		else {
			// Intent tabs have no fragment class, so showTab detaches the previous fragment and
			// collapses the fragment container instead of showing a fragment.
			mTabs.put(spec.getTag(), new TabInfo(spec.getTag(), spec));
			spec.setContent(intent);
			mTabHost.addTab(spec);
			result = true;
		}
		
		return result;
	}

	/**
	 * Adds a Tab based on an instance of an Action Bar Tab, this can be used if a custom tab is to 
	 * be displayed
	 * 
	 * @param tab
	 * @param fragmentClass
	 * @return whether added
	 */
	public boolean addTab(Object tab, Class<? extends Fragment> fragmentClass) {
		return this.addTab(tab, fragmentClass, null);
	}
	
	/**
	 * Adds a Tab based on an instance of an Action Bar Tab with fragment args, this can be used if 
	 * a custom tab is to be displayed, and if it is desired to provide Fragment Arguments
	 * 
	 * @param tab
	 * @param fragmentClass
	 * @param fragmentArgs
	 * @return whether added
	 */
	public boolean addTab(Object tab, Class<? extends Fragment> fragmentClass, Bundle fragmentArgs) {
		
		// assume this state fails
		boolean result = false;
		
		// check for valid parameters
		if (tab == null || fragmentClass == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || JSAActionBarUtil.getActionBar(mActivity) == null) {
			result = false;
		} 
		else {
			// The action bar tab's tag becomes the map key, so onTabSelected can look the tab up
			// again with the same string.
			final String stringTag = JSAActionBarUtil.getTabTag(tab).toString();
			mTabs.put(stringTag, new TabInfo(stringTag, fragmentClass, fragmentArgs));
			// Action bar callbacks reach this manager only through the proxied listener; if the
			// manager was built without a proxy class, the listener passed here is null.
			JSAActionBarUtil.setTabListener(tab, mProxiedTabListener);
			JSAActionBarUtil.addTab(JSAActionBarUtil.getActionBar(mActivity), tab);
			result = true;
		}
		
		return result;
	}

	/**
	 * Initialise the android TabHost
	 */
	protected void initialiseTabHost() {
		// The TabHost needs a LocalActivityManager for intent based tabs, and it is created here
		// before setup.
		LocalActivityManager localActivityManager = new LocalActivityManager(mActivity, true);
		localActivityManager.dispatchCreate(null);
		mTabHost.setup(localActivityManager);
		mTabHost.setOnTabChangedListener(this);
	}
	
	/**
	 * Initialise the Action Bar for Tab Display
	 */
	protected void initialiseTabbedActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && JSAActionBarUtil.getActionBar(mActivity) != null) {
			// nominates an action bar for tabbing
			JSAActionBarUtil.setNavigationMode(JSAActionBarUtil.getActionBar(mActivity), ACTION_BAR_NAVIGATION_MODE_TABS);
		}
	}
	
	
	/*
	 * public
	 */
	
	/**
	 * Set the TabListener to be used by this manager
	 * 
	 * @param tabListener
	 */
    public void setTabListener(TabListener tabListener) {
        mTabListener = tabListener;
    }
    
	/**
	 * Returns a boolean indicating whether current activity supports Action Bar Tabs
	 * 
	 * @return
	 */
	public static boolean supportsActionBar(FragmentActivity activity) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && JSAActionBarUtil.getActionBar(activity) != null);
	}
	
	/**
	 * Selects a tab associated with the provided index, may be used to restore state on orientation change
	 * 
	 * @param index
	 */
	public void	selectTab(int index) {
		if (index >= 0 && index < mTabs.size()) {
			// Turns an index into a tag using the insertion order of mTabs; out of range indexes
			// are ignored.
			this.selectTab(mTabs.keySet().toArray()[index].toString());
		}
	}
	
	/**
	 * Handles the selection of a specific tab on this manager.
	 * 
	 * @param tag
	 */
	public void selectTab(String tag) {
		if (mTabs.containsKey(tag)) {
			// The index passed to the TabHost or action bar assumes widgets were added in the same
			// order as mTabs.
			final int index = JSAArrayUtil.indexOf(tag, mTabs.keySet().toArray());
			if (mTabHost != null) {
				mTabHost.setCurrentTab(index);
			}
			else if (JSATabManager.supportsActionBar(mActivity)) {
				JSAActionBarUtil.setSelectedNavigationItem(JSAActionBarUtil.getActionBar(mActivity), index);
			}
		}
	}
	/**
	 * retrieves the currently selected tab's index value
	 * @return 	The currently selected Tab's index value or -1 if no tab is selected
	 */
	public int getSelectedTabIndex() {
		// Returns -1 before the first selection, when mLastTabInfo is still null.
		return (mLastTabInfo == null ? -1 : JSAArrayUtil.indexOf(mLastTabInfo.mTag, mTabs.keySet().toArray()));
	}
    
	/**
	 * retrieves the currently selected tab's TAG value
	 * @return 	The currently selected Tab's TAG value or null if no tab is selected
	 */
	public String getSelectedTabTag() {
		return (mLastTabInfo == null ? null : mLastTabInfo.mTag);
	}
    
	/**
	 * updates a Tab's {@link TabHost.TabSpec} details to use the new intent to launch an activity
	 * @param tag		The Tag associated with the Tab to be updated
	 * @param intent	The updated intent to launch an activity
	 */
	public void updateTabIntent(String tag, Intent intent) {
		final TabInfo tabInfo = mTabs.get(tag);
		if (tabInfo != null && tabInfo.mTabSpec != null) {
			tabInfo.mTabSpec.setContent(intent);
		}
	}

	
	/*
	 * TabHost.OnTabChangeListener
	 */
	
	@Override
	public void onTabChanged(String tabId) {
		// The previous tab is saved before showTab overwrites mLastTabInfo, so listeners get the
		// old and new tabs.
		TabInfo lastTab = mLastTabInfo;
		this.showTab(tabId);
		
		this.updateTabListener(lastTab, tabId);
	}
	
	
	/*
	 * ActionBarTabListener
	 */
	
	@Override
	public void onTabUnselected(Object tab) {
		// no implementation required
	}

	@Override
	public void onTabReselected(Object tab) {
		// no implementation required
	}

	@Override
	public void onTabSelected(Object tab) {
		// show and updated fragment based on grouped object
		final String tag = JSAActionBarUtil.getTabTag(tab).toString();
		final TabInfo lastTab = mLastTabInfo;
		this.showTab(tag);
		
		this.updateTabListener(lastTab, tag);
	}
	
	/**
	 * updates the class's {@link TabListener} with current values
	 * @param lastTab
	 * @param newTabTag
	 */
	protected void updateTabListener(TabInfo lastTab, String newTabTag) {
		if (mTabListener != null) {
			int oldIndex = -1;
			int newIndex = -1;
			
			final Object[] tags = mTabs.keySet().toArray();
			// check if there is a lastTab present
			if (lastTab == null) {
				oldIndex = -1;
			} else {
				// For example, with tags A, B, C, moving from B to C gives oldIndex 1 and newIndex
				// 2; a tag not in the map gives whatever indexOf returns for a miss.
				oldIndex = JSAArrayUtil.indexOf(lastTab.mTag, tags);
			}
			newIndex = JSAArrayUtil.indexOf(newTabTag, tags);
			
			// The basic callback always fires first; extended listeners are called a second time
			// with tags as well.
			mTabListener.onTabChanged(oldIndex, newIndex);
			
			String oldTabTag = lastTab == null ? null : lastTab.mTag;
			if (mTabListener instanceof JSATabManager.ExtendedTabListener) {
				((JSATabManager.ExtendedTabListener) mTabListener).onTabChanged(oldIndex, newIndex, oldTabTag, newTabTag);
			}
		}
	}
	
	/*
	 * protected
	 */

	/**
	 * retrieves the TabHost which has been set for use in this activity
	 * @return TabHost instance
	 */
	public TabHost getTabHost() {
		return mTabHost;
	}

	/**
	 * Retrieves the fragment associated with a tab of the provided label
	 * @param label
	 * @return
	 */
	public Fragment getFragment(String label) {
		final TabInfo tabInfo = mTabs.get(label);
		if (tabInfo == null) {
			return null;
		}
		// The cache is checked first, then the fragment manager, so a fragment restored after
		// recreation is reused rather than created again.
		if (tabInfo.mFragment == null) {
			tabInfo.mFragment = JSAFragmentUtil.findFragmentByTag(mActivity.getSupportFragmentManager(), label);
		}
		if (tabInfo.mFragment == null) {
			// A newly created fragment is only cached here, not added; showTab adds it when the
			// tab is shown.
			tabInfo.mFragment = Fragment.instantiate(mActivity, tabInfo.mFragmentClass.getName(), tabInfo.mFragmentArgs);
		}
		return tabInfo.mFragment;
	}

	/**
	 * Detaches the previously shown fragment and attaches or adds the fragment of the tab with the
	 * provided tag
	 * 
	 * @param tag
	 */
	protected void showTab(String tag) {
		final TabInfo newTabInfo = mTabs.get(tag);
		// Selecting the tab that is already shown does nothing, so no empty transaction is
		// committed.
		if (mLastTabInfo != newTabInfo) {
			final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			if (mLastTabInfo != null && mLastTabInfo.mFragment != null) {
				// Detach keeps the fragment's state in the manager, so returning to this tab can
				// attach it again instead of creating a new one.
				ft.detach(mLastTabInfo.mFragment);
			}
			if (newTabInfo != null && newTabInfo.mFragmentClass != null) {
				if (newTabInfo.mFragment == null) {
					newTabInfo.mFragment = JSAFragmentUtil.findFragmentByTag(mActivity.getSupportFragmentManager(), tag);
				}
				if (newTabInfo.mFragment == null) {
					newTabInfo.mFragment = Fragment.instantiate(mActivity, newTabInfo.mFragmentClass.getName(), newTabInfo.mFragmentArgs);
				}
				// A detached fragment must be attached again; a fragment that is already added and
				// attached is left as it is, which stops it being added twice under the same tag.
				if (newTabInfo.mFragment.isDetached()) {
					ft.attach(newTabInfo.mFragment);
				}
				else if (!newTabInfo.mFragment.isAdded()){
					// The tab tag is used as the fragment tag, which is what lets the
					// findFragmentByTag lookups find it again.
					ft.add(mFragmentContainerId, newTabInfo.mFragment, newTabInfo.mTag);
				}
			}
			
			/*
			 * collapse the tab host content frame when a fragment is shown, otherwise collapse the
			 * fragment container
			 */
			final boolean shouldExpand = newTabInfo != null && newTabInfo.mFragmentClass != null;
			// The builtin tab content frame is missing in action bar mode, so it is checked for
			// null; the fragment container is assumed to exist.
			final View tabContent = mActivity.findViewById(android.R.id.tabcontent); // the tabhost builtin frame layout
			final View fragmentContainer = mActivity.findViewById(mFragmentContainerId);
			// Only one area takes the space: fragment tabs give the container MATCH_PARENT and
			// height 0 to the tab frame, and intent tabs do the opposite.
			if(tabContent != null) tabContent.getLayoutParams().height = shouldExpand ? 0 : LayoutParams.MATCH_PARENT;
			fragmentContainer.getLayoutParams().height = shouldExpand ? LayoutParams.MATCH_PARENT : 0;
			if (tabContent != null) {
				tabContent.requestLayout();
			}
			fragmentContainer.requestLayout();
			
			// Updated before commit so that a nested selection during the commit already sees the
			// new tab as current.
			mLastTabInfo = newTabInfo;
			
			ft.commit();
		}
	}
}
