/*
 * Base activity on ActionBarSherlock's SherlockListActivity, sharing the create-time registration
 * and debug-menu logic of the other Sherlock bases. Once the list activity is created, the
 * activity and its intent go to the application when the application is a JSAApplication. Debug
 * menu items are added and handled by JSASherlockActivityUtil. This happens only when a subclass
 * returns true from getIncludeDebugOptionsMenuItems and the build is a debug build. The
 * JSAApplication judges the build when present; otherwise JSAApplicationUtil.isDebugBuild does.
 */
package nz.co.meldavia.android.sherlock.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.sherlock.util.JSASherlockActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

public abstract class JSASherlockListActivity extends SherlockListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration needs the JSAApplication type; with any other application class, creation
        // proceeds without it.
        if (this.getApplication() instanceof JSAApplication) {
            JSAApplication application = ((JSAApplication) this.getApplication());
            JSAApplication.Trojan.registerActivityCreation(application, this, this.getIntent());
        }
    }

    /**
     * The opt-in switch for debug menu items; left at false, menu creation and selection go
     * straight to the superclass.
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

        // Calling super first keeps the normal menu ahead of the debug items. The AND makes the
        // menu visible only if both return true.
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
                // Short-circuit OR: when the debug handler reports true, the superclass call is
                // skipped and true is returned.
                retVal = retVal || super.onOptionsItemSelected(item);
            }
        }
        return retVal;
    }

    protected boolean onDebugOptionsItemSelected(MenuItem item) {
        return JSASherlockActivityUtil.onDebugOptionsItemSelected(this, item);
    }
}
