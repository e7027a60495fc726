package com.sytelix.android.tas.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;

import java.lang.reflect.Method;

import nz.co.meldavia.android.sherlock.R;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

/**
 * generation safe action bar methods, uses reflection
 * 
 */
public class TASActionBarUtil {

  /**
   * Returns true only when the activity has a public no-argument getActionBar() that returns
   * non-null. Any reflection failure, or a missing method, is swallowed without logging and gives
   * false.
   */
  public static boolean hasActionBar(Activity activity) {
    boolean hasActionBar = false;
    // we might be using the sherlock library action bar
    try {
      Method getActionBarMethod = activity.getClass().getMethod("getActionBar");
      Object actionBar = getActionBarMethod.invoke(activity);
      if (actionBar != null) {
        hasActionBar = true;
      }
    } catch (Exception e) {
    }
    return hasActionBar;
  }
  
  /**
   * wrapper for {@link Activity#getActionBar()}
   * 
   * @param activity context
   * @return the action bar or null
   */
  public static Object getActionBar(Activity activity) {
    Object actionBar = null;
    try {
      // getMethod finds only public methods, including inherited ones, so a subclass that
      // overrides getActionBar is resolved through its own class.
      Method getActionBarMethod = activity.getClass().getMethod("getActionBar");
      actionBar = getActionBarMethod.invoke(activity);
    } catch (Exception e) {
      JSALogUtil.e("action bar could not be retrieved", e, TASActionBarUtil.class);
    }
    return actionBar;
  }
  
  /**
   * wrapper for the activity's getSupportActionBar()
   * 
   * @param activity context
   * @return the support action bar or null
   */
  public static Object getSupportActionBar(Activity activity) {
    Object actionBar = null;
    try {
      // Only activities that declare a public getSupportActionBar() succeed. On any other activity
      // this logs an error and returns null.
      Method getActionBarMethod = activity.getClass().getMethod("getSupportActionBar");
      actionBar = getActionBarMethod.invoke(activity);
    } catch (Exception e) {
      JSALogUtil.e("support action bar could not be retrieved", e, TASActionBarUtil.class);
    }
    return actionBar;
  }

  /**
   * wrapper for the action bar's setNavigationMode(int)
   * 
   * @param actionBar action bar whose navigation mode is being set
   * @param navigationMode e.g. {@link android.app.ActionBar#NAVIGATION_MODE_TABS}
   */
  public static void setNavigationMode(Object actionBar, int navigationMode) {
    try {
      // Integer.TYPE matches the primitive int parameter. Looking up Integer.class would not find
      // setNavigationMode(int).
      Method setNavigationModeMethod = actionBar.getClass().getMethod("setNavigationMode", Integer.TYPE);
      setNavigationModeMethod.invoke(actionBar, navigationMode);
    } catch (Exception e) {
      JSALogUtil.e("navigation mode could not be set", e, TASActionBarUtil.class);
    }
  }

  /**
   * wrapper for {@link android.app.ActionBar#newTab()}
   * 
   * @param context context
   * @param tag tag
   * @param text text
   * @return {@link android.app.ActionBar.Tab} or null if not applicable
   */
  public static Object newTab(FragmentActivity context, String tag, String text) {
    Object newTab = null;
    try {
      // If there is no action bar, this is null and the next line throws. The catch then logs and
      // returns null, so callers must handle a null tab.
      Object actionBar = getActionBar(context);
      Method newTabMethod = actionBar.getClass().getMethod("newTab");
      newTab = newTabMethod.invoke(actionBar);
      // tab tag
      Method tagMethod = newTab.getClass().getMethod("setTag", Object.class);
      tagMethod.invoke(newTab, tag);
      // text
      Method textMethod = newTab.getClass().getMethod("setText", CharSequence.class);
      textMethod.invoke(newTab, text);
    } catch (Exception e) {
      JSALogUtil.e("new tab could not be created", e, TASActionBarUtil.class);
      // Resets the result so that a tab created before setTag or setText failed is never returned
      // half configured.
      newTab = null;
    }
    return newTab;
  }

  /**
   * wrapper for {@link android.app.ActionBar#addTab(android.app.ActionBar.Tab)}
   * 
   * @param actionBar {@link android.app.ActionBar} which this tab is being added to
   * @param tab tab
   */
  public static void addTab(Object actionBar, Object tab) {
    try {
      // The parameter type is the framework android.app.ActionBar$Tab. On an action bar whose
      // addTab takes another Tab class, the lookup fails and only an error is logged.
      Method addTabMethod = actionBar.getClass().getMethod("addTab", Class.forName("android.app.ActionBar$Tab"));
      addTabMethod.invoke(actionBar, tab);
    } catch (Exception e) {
      JSALogUtil.e("tab could not be added", e, TASActionBarUtil.class);
    }
  }

  /**
   * returns the object attached to the given tab
   * 
   * @param tab tab
   * @return the object attached to the given tab, or null
   */
  public static Object getTabTag(Object tab) {
    Object tabTag = null;
    try {
      Method getTagMethod = tab.getClass().getMethod("getTag");
      tabTag = getTagMethod.invoke(tab);
    } catch (Exception e) {
      JSALogUtil.e("tab tag could not be retrieved", e, TASActionBarUtil.class);
    }
    return tabTag;
  }

  /**
   * wrapper for {@link android.app.ActionBar.Tab#setTabListener(android.app.ActionBar.TabListener)}
   * 
   * @param tab tab which this callback is being added to
   * @param tabListener tab listener to notify events on selection of this tab
   */
  public static void setTabListener(Object tab, Object tabListener) {
    try {
      // Like addTab, this looks for the framework TabListener type. A listener of any other type
      // makes invoke throw, and only an error is logged.
      Method setTabListenerMethod = tab.getClass().getMethod("setTabListener", Class.forName("android.app.ActionBar$TabListener"));
      setTabListenerMethod.invoke(tab, tabListener);
    } catch (Exception e) {
      JSALogUtil.e("tab listener could not be set", e, TASActionBarUtil.class);
    }
  }

  /**
   * wrapper for {@link android.app.ActionBar#setSelectedNavigationItem(int)}
   * 
   * @param actionBar {@link android.app.ActionBar}
   * @param position position of the navigation item to select
   */
  public static void setSelectedNavigationItem(Object actionBar, int position) {
    try {
      Method setSelectedNavigationItemMethod = actionBar.getClass().getMethod("setSelectedNavigationItem", Integer.TYPE);
      setSelectedNavigationItemMethod.invoke(actionBar, position);
    } catch (Exception e) {
      JSALogUtil.e("navigation item could not be selected", e, TASActionBarUtil.class);
    }
  }

  /**
   * attempt to get the height of the action bar
   * 
   * @param activity
   * @return height of the action bar (in pixels) or 0
   */
  @SuppressLint("InlinedApi")
  public static int getActionBarHeight(Activity activity) {
    // we can get the height of the action bars if it is provided by the theme
    int attribute = JSADeviceUtil.isHoneycomb() ? android.R.attr.actionBarSize : R.attr.actionBarSize;
    TypedValue tv = JSAResourceUtil.resolveThemeAttribute(activity, attribute);
    // resourceId is 0 when the attribute could not be resolved
    if (tv.resourceId != 0) {
      try {
        // getDimension returns a float in pixels, and the cast truncates it. For example, 56.75
        // becomes 56.
        return (int) activity.getResources().getDimension(tv.resourceId);
      } catch (Resources.NotFoundException e) {
        JSALogUtil.e("action bar height cannot be retrieved from theme", e, TASActionBarUtil.class);
      }
    }
    // fall back to asking the action bar itself
    Object actionBar = TASActionBarUtil.getActionBar(activity);
    // The support action bar is tried only when getActionBar gives null. That path logs an error
    // when the method is missing, and so can getActionBar.
    if (actionBar == null) {
      actionBar = TASActionBarUtil.getSupportActionBar(activity);
    }
    int actionBarHeight = 0;
    try {
      if (actionBar != null) {
        Method getHeightMethod = actionBar.getClass().getMethod("getHeight");
        // getHeight() of the action bar is expected to return a boxed Integer. If it is 0, for
        // example before layout, the result is 0 as well.
        actionBarHeight = ((Integer) getHeightMethod.invoke(actionBar)).intValue();
      }
    } catch (Exception e) {
      JSALogUtil.e("action bar height cannot be retrieved", e, TASActionBarUtil.class);
    }
    return actionBarHeight;
  }

}
