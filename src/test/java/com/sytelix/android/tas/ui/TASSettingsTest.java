/*
 * Drives the settings screen end to end under Robolectric, using the add/edit screen test's static
 * helpers to click, wait for pending work, reach the next started activity and read button text.
 * The test opens settings from the home menu, renames the High impact to Critical, picks a default
 * alert and category, and only then opens the add-task screen, so the new task is created after
 * those settings are stored. The tap helper finds a preference row by its key, clicks it and
 * returns the dialog it raised.
 */
package com.sytelix.android.tas.ui;

import static com.sytelix.android.tas.ui.TASAddEditTaskFragmentActivityTest.click;
import static com.sytelix.android.tas.ui.TASAddEditTaskFragmentActivityTest.clickMenu;
import static com.sytelix.android.tas.ui.TASAddEditTaskFragmentActivityTest.idle;
import static com.sytelix.android.tas.ui.TASAddEditTaskFragmentActivityTest.next;
import static com.sytelix.android.tas.ui.TASAddEditTaskFragmentActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;

import com.sytelix.android.tas.TASStart;
import com.sytelix.android.tas.free.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TASSettingsTest {

    /** Taps the settings row with the key and gives the dialog it opens. */
    private static AlertDialog tap(ListView list, String key) {
        // Each adapter item is cast to Preference, so a row of any other kind would throw here;
        // every row whose key matches is clicked, not just the first.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // No view is passed, and the row position doubles as its id.
                list.performItemClick(null, i, i);
            }
        }
        // If no row matched, this still returns whatever dialog was latest, which may be one from
        // an earlier step.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsRenameAnImpactAndSetNewTaskDefaults() throws Exception {
        Activity home = TASStart.launch();
        clickMenu(home, R.id.menu_settings);
        Activity settings = next(TASSettingsUtil.SettingsFragmentActivity.class);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // The first row is expected to be the version entry, not a setting.
        assertEquals("Version 1.0", ((Preference) list.getAdapter().getItem(0)).getTitle().toString());

        AlertDialog impacts = tap(list, "pref_impacts");
        assertEquals("[None, Low, Medium, High]", Arrays.asList(shadowOf(impacts).getItems()).toString());
        // Index 3 is High in the list asserted just above.
        shadowOf(impacts).clickOnItem(3);
        idle();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Change impact (High)", shadowOf(rename).getTitle().toString());
        // The name field is looked up by a numeric view id on the rename dialog.
        EditText name = (EditText) rename.findViewById(11);
        // Word-capitalising text input, so a typed name starts each word in capitals.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, name.getInputType());
        name.setText("Critical");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Going by the add screen's "Alert: Off" below, index 0 of this list is Off.
        shadowOf(tap(list, "pref_default_alert")).clickOnItem(0);
        // Index 1 of the category list shows up below as "Work".
        shadowOf(tap(list, "pref_default_category")).clickOnItem(1);
        // One wait applies both choices before the add screen reads them.
        idle();

        // The menu is clicked on the home activity, which is still alive behind settings.
        clickMenu(home, R.id.menu_add_task);
        TASAddEditTaskFragmentActivity add = next(TASAddEditTaskFragmentActivity.class);
        assertEquals("Alert: Off", text(add, R.id.alert_button));
        assertEquals("Category: Work", text(add, R.id.category_button));
        AlertDialog impact = click(add, R.id.impact_button);
        // The renamed label replaces High in the add screen's impact choices, so the rename
        // reaches task editing.
        assertEquals("[None, Low, Medium, Critical]", Arrays.asList(shadowOf(impact).getItems()).toString());
        shadowOf(impact).clickOnItem(3);
        idle();
        assertEquals("Impact: Critical", text(add, R.id.impact_button));
    }
}
