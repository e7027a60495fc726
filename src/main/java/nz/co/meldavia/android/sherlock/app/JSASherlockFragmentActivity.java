/*
 * Base activity on ActionBarSherlock's SherlockFragmentActivity, with the same hooks as the plain
 * Sherlock base. After super.onCreate it passes itself and its intent to the application when that
 * application is a JSAApplication; any other application class is skipped. Debug options-menu
 * entries are opt-in per subclass through getIncludeDebugOptionsMenuItems. They are further
 * limited to debug builds, as reported by the JSAApplication or, failing that, by
 * JSAApplicationUtil.isDebugBuild on the application context. Creating and selecting those entries
 * is delegated to JSASherlockActivityUtil.
 */
package nz.co.meldavia.android.sherlock.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.sherlock.util.JSASherlockActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

public abstract class JSASherlockFragmentActivity extends SherlockFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getApplication() instanceof JSAApplication) {
            JSAApplication application = ((JSAApplication) this.getApplication());
            JSAApplication.Trojan.registerActivityCreation(application, this, this.getIntent());
        }
    }

    /**
     * Returns false unless a subclass overrides it; while false, the debug check and the utility
     * class are never consulted.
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

        // The return value is the AND of the superclass result and the debug hook. For example,
        // superclass true and hook true shows the menu; either one false hides it.
        return (this.onDebugCreateOptionsMenu(menu) && retVal);
    }

    protected boolean onDebugCreateOptionsMenu(Menu menu) {
        JSASherlockActivityUtil.onDebugCreateOptionsMenu(this, menu);
        // Always true, so unless this is overridden, the menu result rests on the superclass
        // alone.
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
                // The debug handler runs first, and the superclass only sees the item if the
                // handler returned false.
                retVal = retVal || super.onOptionsItemSelected(item);
            }
        }
        return retVal;
    }

    protected boolean onDebugOptionsItemSelected(MenuItem item) {
        return JSASherlockActivityUtil.onDebugOptionsItemSelected(this, item);
    }
}
