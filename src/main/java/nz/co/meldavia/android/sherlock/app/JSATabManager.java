package nz.co.meldavia.android.sherlock.app;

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

import nz.co.meldavia.android.sherlock.util.JSAActionBarUtil;
import nz.co.meldavia.android.sherlock.util.JSATabManagerUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFragmentUtil;

/**
 * Allows either {@link android.widget.TabHost} or {@link android.app.ActionBar} navigation to be used.<br>
 * Use either {@link #supportsActionBar(android.support.v4.app.FragmentActivity)} to see if {@link android.app.ActionBar} can be used or check if a {@link android.widget.TabHost} object is passed to the constructor.<br>
 * <br>
 * Tabs manage a separate instance of a {@link android.support.v4.app.Fragment} each.<br>
 * <br>
 * <strong>Note:</strong> Some weirdness may need to be used when the layout containing this is inflated. Use the following code in the onCreateView() of the fragment that inflates the view (rather than onActivityCreated()):
 *
 * <pre>
 * {@code
 *         if (Build.VERSION.SDK_INT >= 11 && JSATabManager.supportsActionBar(mActivity)) {
 *             // use the activity's action bar for navigation (SDK 11+)
 *             mActionBar = JSAActionBarUtil.getActionBar(mActivity);
 *             if ( binding != null ) {
 *                 binding.mTabHost.setVisibility(View.GONE);
 *             }
 *             if ( mActionBar != null ) {
 *                 mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
 *             }
 *
 *         } else {
 *             if ( binding != null ) {
 *                 // set up tab navigation
 *                 mTabManager = new JSATabManager(mActivity, binding.mTabHost, R.id.realtabcontent);
 *                 mTabManager.addTab(binding.mTabHost.newTabSpec("tab1").setIndicator(getString(R.string.....)), .....class, null);
 *                 mTabManager.addTab(binding.mTabHost.newTabSpec("tab2").setIndicator(getString(R.string.....)), .....class, null);
 *                 mTabManager.addTab(binding.mTabHost.newTabSpec("tab3").setIndicator(getString(R.string.....)), .....class, null);
 *             }
 *         }
 *  </pre>
 */
public class JSATabManager implements TabHost.OnTabChangeListener, JSATabManagerUtil.ActionBarTabListener {

	// Helpers
	protected final FragmentActivity mActivity;
	/**
	 * Null when navigation goes through the action bar; every branch that needs the tab host
	 * checks for null first.
	 */
	protected final TabHost mTabHost;
	protected final int mFragmentContainerId;
	/**
	 * Null if no proxy class was given or it could not be constructed, in which case action bar
	 * tabs get a null listener and selection events never reach this manager.
	 */
	protected final Object mProxiedTabListener;

	/**
	 * Declared as HashMap but must stay a LinkedHashMap, because tab indexes are taken from key
	 * insertion order and have to match the order tabs were added to the widget.
	 */
	protected final HashMap<String, TabInfo> mTabs = new LinkedHashMap<String, TabInfo>();
	protected TabInfo mLastTabInfo;

	protected TabListener mTabListener;

	/**
	 * Passed by reflection to setNavigationMode so the class builds on SDKs below 11.
	 */
	protected static final int ACTION_BAR_NAVIGATION_MODE_TABS = 2;

	/**
	 * Holds either a fragment class with args (fragment tab) or a TabSpec (intent tab), never
	 * both; a null mFragmentClass marks an intent tab.
	 */
	static final class TabInfo {
		protected Fragment mFragment;
		protected final String mTag;
		protected final Class<? extends Fragment> mFragmentClass;
		protected final Bundle mFragmentArgs;
		protected TabHost.TabSpec mTabSpec;

		TabInfo(String tag, Class<? extends Fragment> fragmentClass, Bundle fragmentArgs) {
			mTag = tag;
			mFragmentClass = fragmentClass;
			mFragmentArgs = fragmentArgs;
		}

		TabInfo(String tag, TabHost.TabSpec tabSpec) {
			mTag = tag;
			mFragmentClass = null;
			mFragmentArgs = null;
			mTabSpec = tabSpec;
		}
	}

	/**
	 * Gives fragment tabs a zero-size placeholder view, since TabHost requires content for every
	 * tab while the real content lives in the fragment container.
	 */
	static class EmptyTabFactory implements TabHost.TabContentFactory {
		protected final Context mContext;

		public EmptyTabFactory(Context context) {
			mContext = context;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	///////////////////////////////////////////////////////////////////
	// Constructors

	public JSATabManager(FragmentActivity activity, TabHost tabHost, Class<?> actionBarTabListenerProxyClass, int containerId) {
		mActivity = activity;
		mTabHost = tabHost;
		mFragmentContainerId = containerId;
		// Built only when a proxy class is passed; it forwards the platform action bar callbacks
		// to this object's ActionBarTabListener methods.
		mProxiedTabListener = (actionBarTabListenerProxyClass != null) ? JSAActionBarUtil.constructProxiedActionBarTabListener(actionBarTabListenerProxyClass, this, mActivity) : null;

		if ( mTabHost != null ) {
			// a tab host is being used for navigation
			initialiseTabHost();

		} else {
			// no tab host was specified, but an action bar will be used for navigation on SDK 11+
			// a proxied action bar tab listener class is required
			initialiseTabbedActionBar();
		}

	}

	public JSATabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
		this(activity, tabHost, null, containerId);
	}

	public JSATabManager(FragmentActivity activity, Class<?> actionBarTabListenerProxyClass, int containerId) {
		this(activity, null, actionBarTabListenerProxyClass, containerId);
	}

	///////////////////////////////////////////////////////////////////
	// Adding and setting tabs

	public boolean addTab(String tag, String title, Class<? extends Fragment> fragmentClass) {
		return addTab(tag, title, fragmentClass, null);
	}

	public boolean addTab(String tag, String title, Class<? extends Fragment> fragmentClass, Bundle args) {
		if ( mTabHost != null ) {
			// add a tab using a tab host widget
			return addTab(mTabHost.newTabSpec(tag).setIndicator(title), fragmentClass, args);

		} else {
			// add a tab using an action bar
			return addTab(JSAActionBarUtil.newTab(mActivity, tag, title), fragmentClass, args);
		}
	}

	/**
	 * use {@link #addTab(Object, Class)} if you use an {@link android.app.ActionBar}
	 */
	public boolean addTab(TabHost.TabSpec tabSpec, Class<? extends Fragment> fragmentClass) {
		return addTab(tabSpec, fragmentClass, null);
	}

	/**
	 * use {@link #addTab(Object, Class, android.os.Bundle)} if you use an {@link android.app.ActionBar}
	 */
	public boolean addTab(TabHost.TabSpec tabSpec, Class<? extends Fragment> fragmentClass, Bundle args) {
		// Adding a tag that already exists replaces its TabInfo in the map but still adds a second
		// tab to the widget, which shifts the indexes.
		if (tabSpec != null && fragmentClass != null && mTabHost != null) {
			mTabs.put(tabSpec.getTag(), new TabInfo(tabSpec.getTag(), fragmentClass, args));
			tabSpec.setContent(new EmptyTabFactory(mActivity));
			mTabHost.addTab(tabSpec);
			// A fragment restored attached for a tab that is not the current one (e.g. after a
			// rotation) is detached, so it does not overlap the current tab's fragment.
			Fragment restoredFragment = JSAFragmentUtil.findFragmentByTag(mActivity.getSupportFragmentManager(), tabSpec.getTag());
			if (restoredFragment != null && !restoredFragment.isDetached() && !tabSpec.getTag().equals(mTabHost.getCurrentTabTag())) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.detach(restoredFragment);
				ft.commit();
				// Run now, so a following showTab sees the fragment detached and attaches it again.
				mActivity.getSupportFragmentManager().executePendingTransactions();
			}
			return true;
		}
		return false;
	}

	/**
	 * Adds a tab host tab whose content is an intent.
	 */
	public boolean addTab(TabHost.TabSpec tabSpec, Intent intent) {
		if (tabSpec != null && intent != null && mTabHost != null) {
			mTabs.put(tabSpec.getTag(), new TabInfo(tabSpec.getTag(), tabSpec));
			tabSpec.setContent(intent);
			mTabHost.addTab(tabSpec);
			return true;
		}
		return false;
	}

	/**
	 * use {@link #addTab(String, String, Class)} if you use a {@link android.widget.TabHost}
	 */
	public boolean addTab(Object actionBarTab, Class<? extends Fragment> fragmentClass) {
		return addTab(actionBarTab, fragmentClass, null);
	}

	/**
	 * use {@link #addTab(String, String, Class, android.os.Bundle)} if you use a {@link android.widget.TabHost}
	 */
	public boolean addTab(Object actionBarTab, Class<? extends Fragment> fragmentClass, Bundle args) {
		// The tab tag becomes the map key, so a tab created without a tag fails at toString()
		// here.
		if (actionBarTab != null && fragmentClass != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && JSAActionBarUtil.getActionBar(mActivity) != null) {
			String tag = JSAActionBarUtil.getTabTag(actionBarTab).toString();

			// add tab info
			mTabs.put(tag, new TabInfo(tag, fragmentClass, args));

			// set proxied action bar tab listener
			JSAActionBarUtil.setTabListener(actionBarTab, mProxiedTabListener);

			// add action bar tab
			JSAActionBarUtil.addTab(JSAActionBarUtil.getActionBar(mActivity), actionBarTab);

			return true;
		}

		return false;
	}

	///////////////////////////////////////////////////////////////////
	// Initialisation

	protected void initialiseTabHost() {
		// initialise the tab host
		LocalActivityManager localActivityManager = new LocalActivityManager(mActivity, true);
		localActivityManager.dispatchCreate(null);
		mTabHost.setup(localActivityManager);
		// Registered after setup so tab changes route through showTab.
		mTabHost.setOnTabChangedListener(this);
	}

	protected void initialiseTabbedActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && JSAActionBarUtil.getActionBar(mActivity) != null) {
			// change navigation mode of the action bar
			JSAActionBarUtil.setNavigationMode(JSAActionBarUtil.getActionBar(mActivity), ACTION_BAR_NAVIGATION_MODE_TABS);
		}

	}

	public void setTabListener(TabListener l) {
		mTabListener = l;
	}

	public static boolean supportsActionBar(FragmentActivity activity) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && JSAActionBarUtil.getActionBar(activity) != null);
	}

	///////////////////////////////////////////////////////////////////
	// Tab selection/state

	/**
	 * Selects a tab and calls {@link TabListener#onTabChanged(int, int)} to notify any listeners'
	 */
	public void selectTab(int index) {
		// can't select a tab via the tab tag, so get the tab info at the given index
		if ( index >= 0 && index < mTabs.size() ) {
			// Index comes from insertion order, so it matches the widget only if every add
			// succeeded in the same order.
			Object[] keys = mTabs.keySet().toArray();
			selectTab(keys[index].toString());
		}
	}

	/**
	 * Selects a tab and calls {@link TabListener#onTabChanged(int, int)} to notify any listeners'
	 */
	public void selectTab(String tag) {
		// change tab
		if ( mTabs.containsKey(tag) ) {
			Object[] keys = mTabs.keySet().toArray();
			// Returns the same index that mTabHost or the action bar gives the tab, as long as
			// both were filled in the same order.
			int index = JSAArrayUtil.indexOf(tag, keys);


			if (mTabHost != null) {
				// a tab host is being used, so set the selected tab using the index
				mTabHost.setCurrentTab(index);

			} else if (supportsActionBar(mActivity)) {
				// an action bar is being used, so set the selected tab using the index
				JSAActionBarUtil.setSelectedNavigationItem(JSAActionBarUtil.getActionBar(mActivity), index);
			}
		}
	}

	/**
	 * @return An index-based value for the last selected tab. 0 is the first tab, 1 is the second, etc.
	 */
	public int getSelectedTabIndex() {
		// -1 until the first tab change has been handled.
		if ( mLastTabInfo == null ) {
			return -1;

		} else {
			Object[] keys = mTabs.keySet().toArray();
			return JSAArrayUtil.indexOf(mLastTabInfo.mTag, keys);
		}
	}

	/**
	 * @return The tag value of the last selected tab.
	 */
	public String getSelectedTabTag() {
		return (mLastTabInfo == null) ? null : mLastTabInfo.mTag;
	}

	///////////////////////////////////////////////////////////////////
	// Update fragment intents

	public void updateTabIntent(String tag, Intent intent) {
		TabInfo info = mTabs.get(tag);
		if (info != null) {
			// Only intent tabs carry a TabSpec, so for fragment tabs this call does nothing.
			if (info.mTabSpec != null) {
				info.mTabSpec.setContent(intent);
			}
		}
	}

	///////////////////////////////////////////////////////////////////
	// Listeners

	@Override
	public void onTabChanged(String tabId) {
		// Captured before showTab overwrites mLastTabInfo, so listeners still get the previous
		// tab.
		TabInfo lastTabInfo = mLastTabInfo;

		showTab(tabId);

		updateTabListener(lastTabInfo, tabId);
	}

	public void onTabUnselected(Object o) {

	}

	public void onTabReselected(Object o) {

	}

	public void onTabSelected(Object o) {
		String tabId = JSAActionBarUtil.getTabTag(o).toString();

		TabInfo lastTabInfo = mLastTabInfo;

		showTab(tabId);

		updateTabListener(lastTabInfo, tabId);
	}

	/**
	 * Inform any listeners.
	 */
	protected void updateTabListener(TabInfo lastTabInfo, String tabId) {
		// inform any listeners
		if (mTabListener != null) {
			// find the tab numbers from the tab id tags
			int fromIndex = -1;
			int toIndex = -1;

			Object[] keys = mTabs.keySet().toArray();

			if (lastTabInfo != null) {
				fromIndex = JSAArrayUtil.indexOf(lastTabInfo.mTag, keys);
			}

			// An unknown tabId gives -1 for toIndex.
			toIndex = JSAArrayUtil.indexOf(tabId, keys);

			// call listener
			mTabListener.onTabChanged(fromIndex, toIndex);

			// call extended listener
			String fromTag = (lastTabInfo == null) ? null : lastTabInfo.mTag;
			if ( mTabListener instanceof ExtendedTabListener ) {
				((ExtendedTabListener)mTabListener).onTabChanged( fromIndex, toIndex, fromTag, tabId );
			}

		}

	}

	///////////////////////////////////////////////////////////////////
	// Gets

	public TabHost getTabHost() {
		return mTabHost;
	}

	/**
	 * Returns the fragment for the given tag, finding or instantiating it if needed.
	 */
	public Fragment getFragment(String tag) {
		TabInfo tabInfo = mTabs.get(tag);

		if ( tabInfo == null ) {
			return null;

		} else {
			if (tabInfo.mFragment == null) {
				// A fragment with this tag may already exist from the fragment manager's restored
				// state, so it is reused before a new one is created.
				tabInfo.mFragment = JSAFragmentUtil.findFragmentByTag(mActivity.getSupportFragmentManager(), tag);
			}

			if (tabInfo.mFragment == null) {
				// Throws for intent tabs, whose mFragmentClass is null.
				tabInfo.mFragment = Fragment.instantiate(mActivity, tabInfo.mFragmentClass.getName(), tabInfo.mFragmentArgs);
			}

			return tabInfo.mFragment;
		}
	}

	///////////////////////////////////////////////////////////////////
	// Display

	protected void showTab(String tag) {
		// get tab information
		TabInfo newTab = mTabs.get(tag);

		/*
		 * don't do anything if attempting to show the same tab
		 */
		if (mLastTabInfo != newTab) {
			// fragment transactions
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

			// detach previous
			if (mLastTabInfo != null) {
				if (mLastTabInfo.mFragment != null) {
					ft.detach(mLastTabInfo.mFragment);
				}

			}

			// attach new
			if (newTab != null && newTab.mFragmentClass != null) {
				// instantiate, attach or add the tab if it hasn't been shown before
				// fragment may be null even if mFragmentClass is valid, so do this check first
				if (newTab.mFragment == null) {
					newTab.mFragment = JSAFragmentUtil.findFragmentByTag(mActivity.getSupportFragmentManager(), tag);
				}

				// instantiate the fragment if not found above
				if (newTab.mFragment == null) {
					newTab.mFragment = Fragment.instantiate(mActivity, newTab.mFragmentClass.getName(), newTab.mFragmentArgs);
				}

				// attach or add to interface
				if (newTab.mFragment.isDetached()) {
					ft.attach(newTab.mFragment);

				} else {
					if (!newTab.mFragment.isAdded()) {
						ft.add(mFragmentContainerId, newTab.mFragment, newTab.mTag);
					}
				}
			}

			// set heights for fragment container and tab host content area
			boolean showEmptyTab = (newTab != null && newTab.mFragmentClass != null);

			View tabContent = mActivity.findViewById(android.R.id.tabcontent);
			View fragmentContainer = mActivity.findViewById(mFragmentContainerId);

			if (tabContent != null) {
				tabContent.getLayoutParams().height = (showEmptyTab) ? 0 : LayoutParams.MATCH_PARENT;
			}

			// Assumes the container id exists in the activity layout; otherwise this throws a
			// NullPointerException.
			fragmentContainer.getLayoutParams().height = (!showEmptyTab) ? 0 : LayoutParams.MATCH_PARENT;

			if (tabContent != null) {
				tabContent.requestLayout();
			}
			fragmentContainer.requestLayout();

			// update last selected tab
			mLastTabInfo = newTab;

			// commit changes
			ft.commit();

		}

	}

	///////////////////////////////////////////////////////////////////
	// Interfaces

	public static interface TabListener {

		public void onTabChanged(int fromIndex, int toIndex);

	}

	public static interface ExtendedTabListener extends TabListener {

		public void onTabChanged(int fromIndex, int toIndex, String fromTag, String toTag);

	}

}
