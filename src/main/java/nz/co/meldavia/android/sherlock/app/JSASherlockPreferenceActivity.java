/*
 * Base activity on ActionBarSherlock's SherlockPreferenceActivity, built like the other Sherlock
 * bases. On creation it reports itself and its launching intent to the application, if that
 * application is a JSAApplication. Through JSASherlockActivityUtil it can add debug entries to the
 * options menu and handle their selection. Both need a subclass that overrides
 * getIncludeDebugOptionsMenuItems to return true, plus a debug build. The build check comes from
 * the JSAApplication or, for another application class, from JSAApplicationUtil.isDebugBuild with
 * the application context.
 */
package nz.co.meldavia.android.sherlock.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.sherlock.util.JSASherlockActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

public abstract class JSASherlockPreferenceActivity extends SherlockPreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getApplication() instanceof JSAApplication) {
            JSAApplication application = ((JSAApplication) this.getApplication());
            JSAApplication.Trojan.registerActivityCreation(application, this, this.getIntent());
        }
    }

    /**
     * False by default, so a preference screen shows no debug entries unless its subclass
     * overrides this.
     */
    protected boolean getIncludeDebugOptionsMenuItems() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retVal = super.onCreateOptionsMenu(menu);
        if (this.getIncludeDebugOptionsMenuItems() == false) {
            // Debug menu options disabled, return
            return retVal;
        }
        JSAApplication application;
        if (this.getApplication() instanceof JSAApplication) {
            application = (JSAApplication) this.getApplication();
        } else {
            application = null;
        }
        boolean isDebug = ((application != null) ? application.isDebug(): JSAApplicationUtil.isDebugBuild(this.getApplicationContext()));
        if (isDebug == false) {
            // Not a debug build, return
            return retVal;
        }

        // Both results must be true for the menu to show: superclass true and hook false gives
        // false. Debug items are added only after the superclass menu exists.
        return (this.onDebugCreateOptionsMenu(menu) && retVal);
    }

    protected boolean onDebugCreateOptionsMenu(Menu menu) {
        JSASherlockActivityUtil.onDebugCreateOptionsMenu(this, menu);
        // The utility call's result is not used here; true is always returned.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        if (this.getIncludeDebugOptionsMenuItems() == false) {
            // Debug menu options disabled, return
            retVal = super.onOptionsItemSelected(item);
        } else {
            JSAApplication application;
            if (this.getApplication() instanceof JSAApplication) {
                application = (JSAApplication) this.getApplication();
            } else {
                application = null;
            }
            boolean isDebug = ((application != null) ? application.isDebug(): JSAApplicationUtil.isDebugBuild(this.getApplicationContext()));
            if (isDebug == false) {
                // Is not debug build, return
                retVal = super.onOptionsItemSelected(item);
            } else {
                retVal = this.onDebugOptionsItemSelected(item);
                // The superclass is reached only when the debug handler returns false, so an item
                // the handler handles is not passed on.
                retVal = retVal || super.onOptionsItemSelected(item);
            }
        }
        return retVal;
    }

    protected boolean onDebugOptionsItemSelected(MenuItem item) {
        return JSASherlockActivityUtil.onDebugOptionsItemSelected(this, item);
    }
}
