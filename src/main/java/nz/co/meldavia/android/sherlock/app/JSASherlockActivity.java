/*
 * Base activity on ActionBarSherlock's SherlockActivity. After the normal create step, it hands
 * itself and its launching intent to the application, but only when the application is a
 * JSAApplication. It can also add debug entries to the options menu and route their selections
 * through JSASherlockActivityUtil. Those entries appear only when a subclass overrides
 * getIncludeDebugOptionsMenuItems to return true and the build counts as a debug build. A
 * JSAApplication decides that itself; for any other application class,
 * JSAApplicationUtil.isDebugBuild decides it.
 */
package nz.co.meldavia.android.sherlock.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.sherlock.util.JSASherlockActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

public abstract class JSASherlockActivity extends SherlockActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getApplication() instanceof JSAApplication) {
            JSAApplication application = ((JSAApplication) this.getApplication());
            JSAApplication.Trojan.registerActivityCreation(application, this, this.getIntent());
        }
    }

    /**
     * Defaults to false, so both menu callbacks behave exactly like the superclass's; subclasses
     * opt in by overriding this.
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

        // The superclass menu is built first and the debug items are added after it. Because of
        // the AND, a false from either side stops the menu showing: a superclass true with a hook
        // false returns false.
        return (this.onDebugCreateOptionsMenu(menu) && retVal);
    }

    protected boolean onDebugCreateOptionsMenu(Menu menu) {
        JSASherlockActivityUtil.onDebugCreateOptionsMenu(this, menu);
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
                // Short-circuit OR: when the debug handler consumes the item, the superclass is
                // never called; only an item the handler leaves alone falls through to it.
                retVal = retVal || super.onOptionsItemSelected(item);
            }
        }
        return retVal;
    }

    protected boolean onDebugOptionsItemSelected(MenuItem item) {
        return JSASherlockActivityUtil.onDebugOptionsItemSelected(this, item);
    }
}
