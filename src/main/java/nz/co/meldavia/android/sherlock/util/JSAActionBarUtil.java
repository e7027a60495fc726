/*
 * Wraps action bar calls in reflection: each method is looked up by name on the runtime class of
 * the activity, action bar or tab, so callers hold action bars and tabs only as Object. Every
 * method except getActionBarHeight catches any Exception and returns null, false or nothing; all
 * of them but hasActionBar also log the failure. A missing method, a null argument or an older
 * platform therefore gives a failed result instead of a crash. Tabs are made with newTab, given a
 * listener built by constructProxiedActionBarTabListener through setTabListener, then added with
 * addTab.
 */
package nz.co.meldavia.android.sherlock.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import nz.co.meldavia.android.sherlock.R;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

public class JSAActionBarUtil {

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Action Bar

    // check for an action bar using reflection so this class will still behave on versions less than 11
	public static boolean hasActionBar(Activity activity) {
		// A null bar, a missing getActionBar method or any exception thrown by it all give false,
		// with nothing logged.
		try {
			Method method = activity.getClass().getMethod("getActionBar");
			Object actionBar = method.invoke(activity, (Object[])null);
			if ( actionBar != null ) {
				return true;
			}

		} catch (Exception e) {
			// ignore
		}

		return false;
	}

	public static Object getActionBar(Activity activity) {
		try {
			// getMethod also finds public inherited methods, so any Activity subclass resolves the
			// platform getActionBar where one exists; below API 11 it is absent and null comes
			// back.
			Method method = activity.getClass().getMethod("getActionBar");
			return method.invoke(activity, (Object[])null);

		} catch (Exception e) {
			JSALogUtil.e("action bar could not be retrieved", e, JSAActionBarUtil.class);
			return null;
		}

	}

	public static Object getSupportActionBar(Activity activity) {
		try {
			// Plain platform activities declare no getSupportActionBar, so for them this fails and
			// returns null.
			Method method = activity.getClass().getMethod("getSupportActionBar");
			return method.invoke(activity, (Object[])null);

		} catch (Exception e) {
			JSALogUtil.e("support action bar could not be retrieved", e, JSAActionBarUtil.class);
			return null;
		}

	}

	public static void setNavigationMode(Object actionBar, int navigationMode) {
		try {
			// Integer.TYPE matches an int parameter; a null actionBar throws NullPointerException
			// on getClass, which the catch logs.
			Method method = actionBar.getClass().getMethod("setNavigationMode", Integer.TYPE);
			method.invoke(actionBar, navigationMode);

		} catch (Exception e) {
			JSALogUtil.e("navigation mode could not be set", e, JSAActionBarUtil.class);
		}

	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Tabs

	public static Object newTab(FragmentActivity activity, String tag, String title) {
		try {
			Object actionBar = getActionBar(activity);

			// With no action bar, getActionBar returns null and this line throws, so newTab
			// returns null.
			Object tab = actionBar.getClass().getMethod("newTab").invoke(actionBar, (Object[])null);
			// getTabTag later reads back this tag; Object.class and CharSequence.class must match
			// the declared parameter types exactly for getMethod to find them.
			tab.getClass().getMethod("setTag", Object.class).invoke(tab, tag);
			tab.getClass().getMethod("setText", CharSequence.class).invoke(tab, title);

			return tab;

		} catch (Exception e) {
			JSALogUtil.e("new tab could not be created", e, JSAActionBarUtil.class);
			return null;
		}

	}

	public static void addTab(Object actionBar, Object tab) {
		try {
			// The parameter type is resolved by name from the platform ActionBar.Tab, so the tab
			// must be a platform tab; where that class is absent nothing is added.
			Class<?> tabClass = Class.forName("android.app.ActionBar$Tab");
			Method method = actionBar.getClass().getMethod("addTab", tabClass);
			method.invoke(actionBar, tab);

		} catch (Exception e) {
			JSALogUtil.e("tab could not be added", e, JSAActionBarUtil.class);
		}

	}

	public static Object getTabTag(Object tab) {
		try {
			return tab.getClass().getMethod("getTag").invoke(tab, (Object[])null);

		} catch (Exception e) {
			JSALogUtil.e("tab tag could not be retrieved", e, JSAActionBarUtil.class);
			return null;
		}

	}

	public static void setTabListener(Object tab, Object tabListener) {
		try {
			// The listener object must be a platform ActionBar.TabListener at runtime, otherwise
			// invoke throws and the failure is only logged.
			Class<?> tabListenerClass = Class.forName("android.app.ActionBar$TabListener");
			Method method = tab.getClass().getMethod("setTabListener", tabListenerClass);
			method.invoke(tab, tabListener);

		} catch (Exception e) {
			JSALogUtil.e("tab listener could not be set", e, JSAActionBarUtil.class);
		}

	}

	public static void setSelectedNavigationItem(Object actionBar, int position) {
		try {
			// position is a zero-based index into the bar's tabs, in the order they were added.
			Method method = actionBar.getClass().getMethod("setSelectedNavigationItem", Integer.TYPE);
			method.invoke(actionBar, position);

		} catch (Exception e) {
			JSALogUtil.e("navigation item could not be selected", e, JSAActionBarUtil.class);
		}

	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Other

	public static Object constructProxiedActionBarTabListener(Class<?> proxiedActionBarTabListenerClass, JSATabManagerUtil.ActionBarTabListener actionBarTabListener, FragmentActivity activity) {
		try {
			// Needs a public constructor taking exactly (ActionBarTabListener, FragmentActivity)
			// in that order; any other signature logs and returns null.
			Constructor<?> constructor = proxiedActionBarTabListenerClass.getConstructor(JSATabManagerUtil.ActionBarTabListener.class, FragmentActivity.class);
			return constructor.newInstance(actionBarTabListener, activity);

		} catch (Exception e) {
			JSALogUtil.e("proxied action bar tab listener could not be constructed", e, JSAActionBarUtil.class);
			return null;
		}
	}

	@SuppressLint("InlinedApi")
	public static int getActionBarHeight(Activity activity) {
		// attempt to bypass API level 11+ and compile issues
		int resId = (JSADeviceUtil.isHoneycomb() ? android.R.attr.actionBarSize : R.attr.actionBarSize);

		// check for theme resource info
		TypedValue tv = JSAResourceUtil.resolveThemeAttribute(activity, resId);
		// A resourceId of 0 means the attribute held no resource reference, so the theme path is
		// skipped.
		if (tv.resourceId != 0) {
			try {
				// getDimension gives pixels as a float and the cast truncates, e.g. 56.7 becomes
				// 56.
				return (int) activity.getResources().getDimension(tv.resourceId);
			} catch (Resources.NotFoundException e) {
				// log, then continue and use the approach below
				JSALogUtil.e("action bar height cannot be retrieved from theme", e, JSAActionBarUtil.class);
			}
		}

		// if no resource info, attempt to get the height from the action bar itself
		int bottom = 0;

		Object actionBar = JSAActionBarUtil.getActionBar(activity);

		// Falls back to a support action bar when there is no platform one.
		if (actionBar == null) {
			actionBar = getSupportActionBar(activity);
		}

		try {
			// The Integer cast unboxes getHeight's result; with no bar or a failed call, bottom
			// stays 0, so 0 stands for an unknown height.
			bottom = (actionBar == null) ? 0 : (Integer)actionBar.getClass().getMethod("getHeight").invoke(actionBar);
		} catch (Exception e) {
			// log and continue
			JSALogUtil.e("action bar height cannot be retrieved", e, JSAActionBarUtil.class);
		}

		return bottom;
	}

}
