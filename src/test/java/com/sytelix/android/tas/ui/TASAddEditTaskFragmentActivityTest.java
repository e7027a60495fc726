/*
 * Drives the add/edit task screen end to end under Robolectric. Each test launches the home screen
 * and opens the editor from a menu item, a list row or an intent. It then fills fields through the
 * same dialogs a user would, saves or deletes, and checks the stored task, its alarm rows, the
 * system alarms and the home list. Static helpers hold the shared steps: menu builds and prepares
 * the options menu the way the window does, and next passes the last started intent through a
 * Parcel before building the activity. idle drains the main looper, and waitForFinish settles
 * repeatedly after a save so the database is only read once the save has ended.
 */
package com.sytelix.android.tas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sytelix.android.tas.TASStart;
import com.sytelix.android.tas.TASTestSystem;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.eo.model.TASTaskAlarm;
import com.sytelix.android.tas.free.R;
import com.sytelix.android.tas.util.TASTaskUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TASAddEditTaskFragmentActivityTest {

    static void idle() {
        // Runs every task queued on the main looper, so clicks, dialogs and posted updates take
        // effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's options menu, as the window builds and prepares it. */
    static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // The RoboMenu is filled by onCreatePanelMenu and then passed through onPreparePanel, so
        // any visibility the activity sets while preparing shows up in the returned menu.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Clicks an options menu item the user can see. */
    static void clickMenu(Activity activity, int id) {
        MenuItem item = menu(activity).findItem(id);
        // Asserting visibility first means a test can only click an item the user could actually
        // see on that screen.
        assertTrue(item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    /** Builds the activity the app last asked to start, from its intent as the system delivers it. */
    static <T extends Activity> T next(Class<T> type) {
        return start(type, nextIntent(type));
    }

    static Intent nextIntent(Class<? extends Activity> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails straight away if the app started a different activity than the one the test
        // expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Writing the intent to a Parcel and reading it back turns its extras into new objects. A
        // task passed as an extra therefore reaches the activity as a copy rather than the test's
        // own instance.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return intent;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, resume and visible before settling.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TASTestSystem.settle();
        return activity;
    }

    static AlertDialog click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
        // Returns the most recent dialog shown, which callers treat as the one this click opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Picks the one item of a list dialog the button opens. */
    static void pick(Activity activity, int buttonId, int item) {
        // The item position equals the model's index constant (for example IMPACT_HIGH_INDEX), so
        // tests pass those constants straight in.
        shadowOf(click(activity, buttonId)).clickOnItem(item);
        idle();
    }

    /** Types the start of a name and picks the first suggestion the field drops down. */
    static void pickName(Activity activity, String typed) {
        AutoCompleteTextView name = (AutoCompleteTextView) activity.findViewById(R.id.task_name_textview);
        name.setText(typed);
        // Settling after typing lets the suggestions filter before the drop-down opens. Selecting
        // position 0 and completing then writes the first suggestion into the field.
        TASTestSystem.settle();
        name.showDropDown();
        idle();
        name.setListSelection(0);
        name.performCompletion();
    }

    static void setDeadline(Activity activity, Calendar deadline) {
        AlertDialog dialog = click(activity, R.id.deadline_button);
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(deadline.get(Calendar.YEAR), deadline.get(Calendar.MONTH), deadline.get(Calendar.DAY_OF_MONTH));
        TimePicker time = (TimePicker) dialog.findViewById(R.id.time_picker);
        time.setHour(deadline.get(Calendar.HOUR_OF_DAY));
        time.setMinute(deadline.get(Calendar.MINUTE));
        // The neutral button is the one that applies the picked date and time in this dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
    }

    /** Saves from the menu and waits for the save (or its refusal) to finish. */
    static void save(Activity activity) {
        clickMenu(activity, R.id.menu_save);
        waitForFinish(activity);
    }

    static void waitForFinish(Activity activity) {
        // Settles at most 50 times while waiting for the activity to finish. A refused save never
        // finishes, so in that case the loop stops at the cap, and the last settle runs either
        // way.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            TASTestSystem.settle();
        }
        TASTestSystem.settle();
    }

    static Calendar daysAhead(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        // Rebuilds the date at 10:30 with zero seconds and milliseconds. A time entered through
        // the minute-precision pickers can then equal the stored deadline exactly, as
        // addTaskFromTheHomeMenu asserts.
        return new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 10, 30);
    }

    static SQLiteDatabase db() {
        return TASApplication.getDbHelper().getReadableDatabase();
    }

    static TASTask stored(String name) {
        // Takes a single row by taskName. The test that saves one name twice counts the rows
        // through getSelectedItems instead.
        return TASApplication.getDbHelper().getTable(TASTask.class).getSelectedItem("taskName", name, db(), false);
    }

    static int alarmRows(TASTask task) {
        return TASApplication.getDbHelper().getTable(TASTaskAlarm.class).getSelectedItems("taskId", String.valueOf(task.id), db(), false).size();
    }

    /** System alarms set for the task. */
    static int systemAlarms(TASTask task) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // Each scheduled alarm's PendingIntent carries the task as a serializable extra, and
            // matching on id counts only this task's alarms.
            TASTask alarmTask = (TASTask) shadowOf(alarm.operation).getSavedIntent().getSerializableExtra(TASTaskUtil.EXTRA_TASK);
            count += task.id.equals(alarmTask.id) ? 1 : 0;
        }
        return count;
    }

    /** The task names the home list shows, one per row as drawn. */
    static List<String> homeRows(Activity home) {
        ListView list = (ListView) home.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built by the adapter's getView, so the names come from the adapter's
            // data without the list being laid out.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.task_name_textview)).getText().toString());
        }
        return rows;
    }

    /** Shows the home list and taps the row of the named task. */
    static TASAddEditTaskFragmentActivity tapRow(Activity home, String name) {
        ListView list = (ListView) home.findViewById(android.R.id.list);
        List<String> rows = homeRows(home);
        for (int i = 0; i < rows.size(); i++) {
            // Rows are matched on the end of the text, and every matching row is clicked. next
            // then checks that the editor was the activity started.
            if (rows.get(i).endsWith(name)) {
                list.performItemClick(null, i, i);
            }
        }
        return next(TASAddEditTaskFragmentActivity.class);
    }

    @Test
    public void addTaskFromTheHomeMenu() throws Exception {
        Activity home = TASStart.launch();
        clickMenu(home, R.id.menu_add_task);
        TASAddEditTaskFragmentActivity add = next(TASAddEditTaskFragmentActivity.class);

        // In add mode the delete item is hidden and the status button is gone entirely.
        assertFalse(menu(add).findItem(R.id.menu_delete).isVisible());
        assertEquals(View.GONE, add.findViewById(R.id.status_button).getVisibility());
        pickName(add, "Pay");
        assertEquals("Pay the bills", text(add, R.id.task_name_textview));
        ((TextView) add.findViewById(R.id.notes_edittext)).setText("Power and water");
        Calendar deadline = daysAhead(3);
        setDeadline(add, deadline);
        assertTrue(text(add, R.id.deadline_button).startsWith("Deadline: "));
        pick(add, R.id.impact_button, TASTask.IMPACT_HIGH_INDEX);
        assertEquals("Impact: High", text(add, R.id.impact_button));
        pick(add, R.id.alert_button, TASTask.ALERT_INDEX_24_8_1);
        assertEquals("Alert: 24, 8 and 1 hour marks", text(add, R.id.alert_button));
        // Category item 1 is shown as Work and stored as categoryId 1.
        pick(add, R.id.category_button, 1);
        assertEquals("Category: Work", text(add, R.id.category_button));
        GridView icons = (GridView) click(add, R.id.icon_button).findViewById(R.id.grid_view);
        // Grid position 8 is the icon stored as "ic_task_car", as the check below expects.
        icons.performItemClick(null, 8, 8);
        idle();

        save(add);

        assertTrue(add.isFinishing());
        TASTask task = stored("Pay the bills");
        assertEquals("Power and water", task.notes);
        assertEquals(deadline.getTime(), task.deadline);
        assertEquals(TASTask.IMPACT_HIGH_INDEX, task.impactId);
        assertEquals(TASTask.ALERT_INDEX_24_8_1, task.alertId);
        assertEquals(1, task.categoryId);
        assertEquals("ic_task_car", task.iconResourceName);
        assertTrue(task.isOpen());
        // With the deadline three days ahead, all three marks (24, 8 and 1 hour) lie in the
        // future. That gives three alarm rows and three system alarms.
        assertEquals(3, alarmRows(task));
        assertEquals(3, systemAlarms(task));
        // The row list is passed as the failure message, so a miss shows what the home list held.
        assertTrue(homeRows(home).toString(), homeRows(home).toString().contains("Pay the bills"));
    }

    @Test
    public void editTaskFromAListRow() throws Exception {
        Activity home = TASStart.launch();
        clickMenu(home, R.id.menu_view);

        TASAddEditTaskFragmentActivity edit = tapRow(home, "Pay the power bill");
        assertEquals("Pay the power bill", text(edit, R.id.task_name_textview));
        assertEquals("Status: Open", text(edit, R.id.status_button));
        pick(edit, R.id.alert_button, TASTask.ALERT_INDEX_8_1);
        // Choosing Closed disables the name field, which the next line checks.
        pick(edit, R.id.status_button, TASTask.STATUS_CLOSED_INDEX);
        assertFalse(edit.findViewById(R.id.task_name_textview).isEnabled());
        long before = System.currentTimeMillis();
        save(edit);

        assertTrue(edit.isFinishing());
        TASTask task = stored("Pay the power bill");
        assertEquals(TASTask.STATUS_CLOSED_INDEX, task.statusId);
        assertEquals(TASTask.ALERT_INDEX_8_1, task.alertId);
        // closedDate is set during the save, with a one-second allowance before the recorded start
        // time.
        assertTrue(task.closedDate.getTime() >= before - 1000 && task.closedDate.getTime() <= System.currentTimeMillis());
        // A closed task keeps its alert choice but has no alarm rows.
        assertEquals(0, alarmRows(task));
        assertTrue(homeRows(home).contains("Pay the power bill"));

        edit = tapRow(home, "Pay the power bill");
        // Reopening clears closedDate. The 8 and 1 hour alert picked earlier is rebuilt as two
        // alarm rows and two system alarms.
        pick(edit, R.id.status_button, TASTask.STATUS_OPEN_INDEX);
        save(edit);

        task = stored("Pay the power bill");
        assertTrue(task.isOpen());
        assertNull(task.closedDate);
        assertEquals(2, alarmRows(task));
        assertEquals(2, systemAlarms(task));
    }

    @Test
    public void unsavedEditsOutliveARecreation() throws Exception {
        Activity home = TASStart.launch();
        clickMenu(home, R.id.menu_add_task);
        ActivityController<TASAddEditTaskFragmentActivity> controller = Robolectric.buildActivity(TASAddEditTaskFragmentActivity.class, nextIntent(TASAddEditTaskFragmentActivity.class)).setup();
        pick(controller.get(), R.id.alert_button, TASTask.ALERT_INDEX_24_8_1);
        pick(controller.get(), R.id.category_button, 1);

        // recreate destroys the activity and rebuilds it from its saved instance state, so the
        // alert and category picks must come back from that state.
        TASAddEditTaskFragmentActivity add = controller.recreate().get();
        idle();
        assertEquals("Alert: 24, 8 and 1 hour marks", text(add, R.id.alert_button));
        assertEquals("Category: Work", text(add, R.id.category_button));
        ((TextView) add.findViewById(R.id.task_name_textview)).setText("Walk the dog");
        save(add);

        TASTask task = stored("Walk the dog");
        assertEquals(TASTask.ALERT_INDEX_24_8_1, task.alertId);
        assertEquals(1, task.categoryId);
    }

    @Test
    public void deleteTaskAfterConfirming() throws Exception {
        Activity home = TASStart.launch();
        clickMenu(home, R.id.menu_view);
        TASAddEditTaskFragmentActivity edit = tapRow(home, "Service the work car");
        pick(edit, R.id.alert_button, TASTask.ALERT_INDEX_24_8_1);
        save(edit);
        TASTask task = stored("Service the work car");
        // Three alarms are set first, so the delete later has alarms to remove.
        assertEquals(3, systemAlarms(task));

        edit = tapRow(home, "Service the work car");
        clickMenu(edit, R.id.menu_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the task \"Service the work car\"?", shadowOf(confirm).getMessage().toString());
        // The negative button cancels: the editor stays open and the task stays stored.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(edit.isFinishing());
        assertNotNull(stored("Service the work car"));

        clickMenu(edit, R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForFinish(edit);

        assertTrue(edit.isFinishing());
        assertNull(stored("Service the work car"));
        assertEquals(0, alarmRows(task));
        // Deleting removes the task's alarm rows and cancels its system alarms as well as its row.
        assertEquals(0, systemAlarms(task));
        assertFalse(homeRows(home).toString().contains("Service the work car"));
    }

    @Test
    public void shareTaskThroughAChooser() throws Exception {
        Activity home = TASStart.launch();
        TASAddEditTaskFragmentActivity.startActivity(home, stored("Call the plumber"));
        TASAddEditTaskFragmentActivity edit = next(TASAddEditTaskFragmentActivity.class);

        clickMenu(edit, R.id.menu_share);

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share this task with…", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the task name, a colon, then its notes.
        assertEquals("Call the plumber: The kitchen tap is leaking", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theIconDialogMarksOnlyTheTasksIcon() throws Exception {
        Activity home = TASStart.launch();
        TASAddEditTaskFragmentActivity.startActivity(home, stored("Call the plumber"));
        TASAddEditTaskFragmentActivity edit = next(TASAddEditTaskFragmentActivity.class);

        // As laid out in the shown dialog: ic_task_phone is the fifth icon.
        GridView icons = (GridView) click(edit, R.id.icon_button).findViewById(R.id.grid_view);
        assertEquals(12, icons.getChildCount());
        for (int i = 0; i < icons.getChildCount(); i++) {
            // The cell background's current drawable is a ColorDrawable, whose colour marks
            // whether the icon is selected.
            int colour = ((ColorDrawable) icons.getChildAt(i).getBackground().getCurrent()).getColor();
            // Only position 4 carries the highlight; every other cell is transparent.
            assertEquals(i == 4 ? edit.getColor(android.R.color.holo_blue_light) : Color.TRANSPARENT, colour);
        }
    }

    @Test
    public void newTaskFromSharedText() throws Exception {
        TASStart.launch();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Buy paint").putExtra(Intent.EXTRA_TEXT, "Two litres of white");
        // Resolving the send intent finds the activity the manifest registers for text/plain, and
        // the intent is then aimed at it explicitly. The subject fills the name and the text fills
        // the notes.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).activityInfo;
        send.setClassName(target.packageName, target.name);
        TASAddEditTaskFragmentActivity add = start(TASAddEditTaskFragmentActivity.class, send);

        assertEquals("Buy paint", text(add, R.id.task_name_textview));
        assertEquals("Two litres of white", text(add, R.id.notes_edittext));
        save(add);

        assertTrue(add.isFinishing());
        assertEquals("Two litres of white", stored("Buy paint").notes);
    }

    @Test
    public void invalidSavesToastTheirMessageAndSaveNothing() throws Exception {
        Activity home = TASStart.launch();
        int tasks = TASApplication.getDbHelper().getTable(TASTask.class).getAllItemsCount(db(), false);
        clickMenu(home, R.id.menu_add_task);
        TASAddEditTaskFragmentActivity add = next(TASAddEditTaskFragmentActivity.class);

        clickMenu(add, R.id.menu_save);
        // An empty name is refused before any other check runs.
        assertEquals("You must enter a task name.", ShadowToast.getTextOfLatestToast());

        ((TextView) add.findViewById(R.id.task_name_textview)).setText("Walk the dog");
        setDeadline(add, daysAhead(-1));
        clickMenu(add, R.id.menu_save);
        // In add mode a past deadline is refused, and the activity stays open.
        assertEquals("Your deadline must be in the future", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // A caller's open task with no deadline and no impact, in edit mode, where a past
        // deadline is allowed.
        TASTask draft = new TASTask();
        draft.taskName = "Draft";
        draft.statusId = TASTask.STATUS_OPEN_INDEX;
        draft.iconResourceName = "ic_task_phone";
        TASAddEditTaskFragmentActivity.startActivity(home, draft);
        TASAddEditTaskFragmentActivity edit = next(TASAddEditTaskFragmentActivity.class);
        clickMenu(edit, R.id.menu_save);
        // In edit mode a missing deadline is reported first; once a past deadline is set, the next
        // refusal is the missing impact.
        assertEquals("You must enter a deadline", ShadowToast.getTextOfLatestToast());
        setDeadline(edit, daysAhead(-1));
        clickMenu(edit, R.id.menu_save);
        assertEquals("You must select an impact.", ShadowToast.getTextOfLatestToast());
        TASTestSystem.settle();
        assertFalse(edit.isFinishing());

        // The refused saves add no rows, and no task names are cached, so names are only cached by
        // a save that succeeds.
        assertEquals(tasks, TASApplication.getDbHelper().getTable(TASTask.class).getAllItemsCount(db(), false));
        assertNull(PreferenceManager.getDefaultSharedPreferences(home).getString("PREF_CACHED_TASK_NAMES", null));
    }

    @Test
    public void newNamesAreCachedOnceAndSuggestedNextTime() throws Exception {
        Activity home = TASStart.launch();
        clickMenu(home, R.id.menu_add_task);
        TASAddEditTaskFragmentActivity add = next(TASAddEditTaskFragmentActivity.class);
        ((TextView) add.findViewById(R.id.task_name_textview)).setText("Walk the dog");
        save(add);
        // The cache is held as a JSON array string in the default shared preferences.
        assertEquals("[\"Walk the dog\"]", PreferenceManager.getDefaultSharedPreferences(home).getString("PREF_CACHED_TASK_NAMES", null));

        clickMenu(home, R.id.menu_add_task);
        add = next(TASAddEditTaskFragmentActivity.class);
        pickName(add, "Walk");
        assertEquals("Walk the dog", text(add, R.id.task_name_textview));
        save(add);

        assertTrue(add.isFinishing());
        // Saving a cached name again leaves the cache unchanged, yet it still stores a second task
        // with that name, giving two rows.
        assertEquals("[\"Walk the dog\"]", PreferenceManager.getDefaultSharedPreferences(home).getString("PREF_CACHED_TASK_NAMES", null));
        assertEquals(2, TASApplication.getDbHelper().getTable(TASTask.class).getSelectedItems("taskName", "Walk the dog", db(), false).size());
    }
}
