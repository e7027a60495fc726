/*
 * Builds and handles debug entries for ActionBarSherlock option menus. onDebugCreateOptionsMenu
 * adds five entries whose titles are string resources prefixed with "[DEBUG] ".
 * onDebugOptionsItemSelected later recognises a tapped item only by comparing its title with the
 * same prefixed string, so the prefix and the resources must stay identical on both paths. The
 * helpers reject a null context, menu, item or title with IllegalArgumentException.
 */
package nz.co.meldavia.android.sherlock.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import nz.co.meldavia.android.sherlock.R;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSADatabaseUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;
import nz.co.meldavia.android.util.JSAPrintDatabaseTableUtil;
import nz.co.meldavia.android.widget.dialog.JSAConfigureProxyDialog;

public class JSASherlockActivityUtil {

    /**
     * Each entry carries only a title, so these titles must differ for onDebugOptionsItemSelected
     * to tell them apart.
     */
    public static void onDebugCreateOptionsMenu(Context context, Menu menu) {
        // utilities
        addDebugMenuItem(context, menu, R.string.JSAActivity_email_application_info_bundle);
        addDebugMenuItem(context, menu, R.string.JSAActivity_email_database);
        addDebugMenuItem(context, menu, R.string.JSAActivity_email_preferences);
        addDebugMenuItem(context, menu, R.string.JSAActivity_configure_proxy);
        addDebugMenuItem(context, menu, R.string.JSAActivity_print_database_table);
    }

    public static void addDebugMenuItem(Context context, Menu menu, int stringResourceId) {
        if (context == null || menu == null) {
            throw new IllegalArgumentException();
        }

        addDebugMenuItem(context, menu, context.getString(stringResourceId));
    }

    public static void addDebugMenuItem(Context context, Menu menu, String title) {
        if (context == null || menu == null || title == null) {
            throw new IllegalArgumentException();
        }
        // A title "Proxy" becomes the menu text "[DEBUG] Proxy"; no item id is set, so the entry
        // can be identified only by this text.
        menu.add("[DEBUG] "+title);
    }

    public static boolean isDebugMenuItem(Context context, MenuItem item, int stringResourceId) {
        if ( context == null || item == null) {
            throw new IllegalArgumentException();
        }
        return isDebugMenuItem(context, item, context.getString(stringResourceId));
    }

    public static boolean isDebugMenuItem(Context context, MenuItem item, String title) {
        if ( context == null || item == null || title == null ) {
            throw new IllegalArgumentException();
        }
        // The match needs the exact prefixed text, e.g. an item titled "[DEBUG] Proxy" matches
        // title "Proxy"; a null item title throws NullPointerException.
        return item.getTitle().equals("[DEBUG] " + title);
    }

    public static boolean onDebugOptionsItemSelected(Activity activity, MenuItem item) {
        SQLiteDatabase db = null;
        // retVal is cleared only in the final else, so true means one of the five debug entries
        // was handled and false leaves the item to the caller.
        boolean retVal = true;

        if (isDebugMenuItem(activity, item, R.string.JSAActivity_email_application_info_bundle)) {
            // email application information bundle
            JSAApplicationUtil.emailApplicationInfoBundle(activity);

        } else if (isDebugMenuItem(activity, item, R.string.JSAActivity_email_database)) {
            // email database
            JSADatabaseUtil.emailDatabase(activity);

        } else if (isDebugMenuItem(activity, item, R.string.JSAActivity_email_preferences)) {
            // email preferences
            JSAPreferenceUtil.emailPreferences(activity);

        } else if (isDebugMenuItem(activity, item, R.string.JSAActivity_configure_proxy)) {
            // configure proxy
            FragmentActivity fa = (activity instanceof FragmentActivity) ? (FragmentActivity)activity : null;
            // A FragmentActivity gets the dialog as a DialogFragment; any other activity gets a
            // plain dialog.
            if (fa != null) {
                JSAConfigureProxyDialog.DialogFragment.create(activity).showNoCallback(fa);

            } else {
                JSAConfigureProxyDialog.create(activity).show();
            }

        } else if (isDebugMenuItem(activity, item, R.string.JSAActivity_print_database_table)) {
            // print database table
            // get a database object
            List<SQLiteOpenHelper> openHelpers = JSAApplicationUtil.getApplicationDatabaseHelpers(activity.getApplication());

            // grab the first database
            if (openHelpers.size() != 0) {
                // Only the first registered helper is used; an empty list leaves db null, which
                // leads to the toast below.
                db = openHelpers.get(0).getReadableDatabase();
            }

            if (db != null) {
                JSAPrintDatabaseTableUtil.createPrintDatabaseTableDialog(activity, db).show();
            } else {
                Toast.makeText(activity, R.string.JSAPrintDatabaseTableDialog_application_database_not_found, Toast.LENGTH_LONG).show();
            }

        } else {
            retVal = false;
        }

        return retVal;
    }

}
