/*
 * Tests the data jobs from the entry points the app itself uses, and calls TASTestSystem.settle
 * before checking anything. Each result is checked in up to three places: the rows read back
 * through the helper's typed tables, the lists and counts of the application model, and the alarms
 * held by the shadow AlarmManager. The static helpers build tasks whose deadlines fall on whole
 * minutes, save them through the edit async task and reach the tables through TASApplication's
 * database helper. Expected names and ranks come from the setup_tasks seed array in the app's
 * resources.
 */
package com.sytelix.android.tas.eo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sytelix.android.tas.TASTestSystem;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.core.TASApplicationModel;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.eo.model.TASTaskAlarm;
import com.sytelix.android.tas.free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.util.JSAResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The data jobs, started the way the app starts them: the update service, the edit and delete
 * async tasks and the edit service. TASApplication, its database and the alarm manager are new
 * for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class TASDataJobsTest {

    /**
     * One hour in milliseconds (3,600,000), used to place deadlines and closed dates relative to
     * now.
     */
    public static final long HOUR = 60L * 60L * 1000L;

    @Test
    public void firstStartSeedsTheDatabaseAndTheUpdateJobPublishesRankedTasks() {
        // The update service is started here with false. The reprioritise test passes true and
        // then finds the list indexes stored.
        TASDatabaseUtil.TASUpdateTasksIntentService.startService(TASApplication.getInstance(), false);
        TASTestSystem.settle();
        TASApplicationModel model = TASApplication.getApplicationModel();

        List<String> seedNames = new ArrayList<String>();
        // Each entry of the setup_tasks array is parsed as a map of strings, and only its "name"
        // value is compared.
        for (Map<String, String> seed : JSAResourceUtil.parseStringMapArray(TASApplication.getInstance().getResources(), R.xml.arrays, "setup_tasks")) {
            seedNames.add(seed.get("name"));
        }
        assertEquals(6, seedNames.size());
        assertEquals(new HashSet<String>(seedNames), new HashSet<String>(names(model.getListTasks())));
        // All six seeds count as visible, so none of them starts out closed or expired.
        assertEquals(6, model.getVisibleTaskCount());
        assertFalse(model.isUpdatingTasks());

        // The default range is 8 hours: only the seeds due within it are on the radar.
        assertEquals(new HashSet<String>(Arrays.asList("Call the plumber", "Reply to the client", "Buy groceries")),
                new HashSet<String>(names(model.getRadarTasks())));
        assertEquals(3, model.getRadarTaskCount());

        // Rank 0 is the top. A seed can be ranked while it is off the radar: "Pay the power bill"
        // ranks 3 but is not among the three radar tasks.
        assertEquals(0, model.getCurrentTaskPriority(named(model.getListTasks(), "Reply to the client")));
        assertEquals(1, model.getCurrentTaskPriority(named(model.getListTasks(), "Call the plumber")));
        assertEquals(2, model.getCurrentTaskPriority(named(model.getListTasks(), "Buy groceries")));
        assertEquals(3, model.getCurrentTaskPriority(named(model.getListTasks(), "Pay the power bill")));

        // A new database has the index the update job queries on.
        assertTrue(hasExpiredIndex(db()));
    }

    @Test
    public void upgradeFromVersion8AddsTheExpiredColumnAndIndex() {
        Context context = TASApplication.getInstance();
        // Builds the file at the path the app's helper opens, named by the app_name string, in the
        // shape of version 8, with a task table that has no expired column. Nothing in this test
        // has opened the helper yet.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(context.getString(R.string.app_name)), null);
        old.execSQL("CREATE TABLE TASDbTask (id INTEGER PRIMARY KEY AUTOINCREMENT, taskName TEXT)");
        old.execSQL("CREATE TABLE TASDbTaskAlarm (id INTEGER PRIMARY KEY AUTOINCREMENT, taskId INTEGER, alarmDate TEXT, clearDate TEXT)");
        old.execSQL("INSERT INTO TASDbTask (taskName) VALUES ('Old task')");
        // Setting version 8 makes the helper find an older version on its first open, so it runs
        // its upgrade.
        old.setVersion(8);
        old.close();

        // db() is the first call that opens the helper, so the upgrade runs here. The old row is
        // then found by selecting expired "false", which shows that the upgrade gave existing rows
        // a value that matches false.
        assertTrue(hasExpiredIndex(db()));
        List<TASTask> tasks = taskTable().getSelectedItems(TASTask.COLUMN_EXPIRED, "false", db(), true);
        assertEquals(Arrays.asList("Old task"), names(tasks));
    }

    @Test
    public void reprioritiseStoresTheNewListOrder() {
        // Taken before the service starts, so the check below accepts any prioritisation time from
        // that moment on.
        long before = System.currentTimeMillis();
        TASDatabaseUtil.TASUpdateTasksIntentService.startService(TASApplication.getInstance(), true);
        TASTestSystem.settle();
        TASApplicationModel model = TASApplication.getApplicationModel();

        List<String> ranked = Arrays.asList("Reply to the client", "Call the plumber", "Buy groceries", "Pay the power bill");
        for (int i = 0; i < ranked.size(); i++) {
            // Each ranked task's lastListIndex, read back from the table rather than from the
            // model, equals its position in the ranking.
            assertEquals(i, named(taskTable().getAllItems(db(), true), ranked.get(i)).lastListIndex);
        }
        // Only the first four places are checked; the other two seeds may follow in any order.
        assertEquals(ranked, names(model.getListTasks()).subList(0, 4));
        assertTrue(model.getUserLastPrioritisationTime() >= before);
    }

    @Test
    public void savingAnOpenTaskSetsItsAlarmsAndClosingItRemovesThem() throws Exception {
        // The deadline is 30 hours ahead, so with the 24, 8 and 1 hour alerts every mark is still
        // in the future: 6, 22 and 29 hours from now.
        TASTask task = newTask("Water the plants", 30, TASTask.IMPACT_LOW_INDEX, TASTask.ALERT_INDEX_24_8_1);
        TASTask saved = save(task);

        assertNotNull(saved.id);
        TASTask stored = taskTable().getItem(String.valueOf(saved.id), db(), true);
        assertEquals("Water the plants", stored.taskName);
        assertEquals(task.deadline, stored.deadline);

        // The stored rows must come back in this order, with the mark nearest the deadline first.
        List<Long> marks = Arrays.asList(hoursBefore(task.deadline, 1), hoursBefore(task.deadline, 8), hoursBefore(task.deadline, 24));
        assertEquals(marks, alarmTimes(alarmTable().getSelectedItems("taskId", String.valueOf(saved.id), db(), true)));
        List<Long> scheduled = new ArrayList<Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowAlarms().getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            scheduled.add(alarm.triggerAtTime);
        }
        // The scheduled alarms are compared as a set, so the order in which they were scheduled is
        // not checked.
        assertEquals(new HashSet<Long>(marks), new HashSet<Long>(scheduled));
        assertTrue(TASApplication.getApplicationModel().getListTasks().contains(saved));

        // Closing, as the list's swipe does, through the edit service.
        saved.statusId = TASTask.STATUS_CLOSED_INDEX;
        saved.closedDate = new Date();
        // The edit intent service, not the async task used by save, carries the closed state.
        TASDatabaseUtil.EditTaskIntentService.startService(TASApplication.getInstance(), saved);
        TASTestSystem.settle();

        assertEquals(0, alarmTable().getSelectedItems("taskId", String.valueOf(saved.id), db(), true).size());
        assertEquals(0, shadowAlarms().getScheduledAlarms().size());
        assertFalse(taskTable().getItem(String.valueOf(saved.id), db(), true).isOpen());
        // A closed task stays listed for a day but has no rank and no pin.
        assertTrue(TASApplication.getApplicationModel().getListTasks().contains(saved));
        // -1 is the model's answer for a task that has no rank.
        assertEquals(-1, TASApplication.getApplicationModel().getCurrentTaskPriority(saved));
        assertFalse(TASApplication.getApplicationModel().getRadarTasks().contains(saved));
    }

    @Test
    public void deletingATaskRemovesItsRowAndAlarms() throws Exception {
        TASTask saved = save(newTask("Return the books", 30, TASTask.IMPACT_NONE_INDEX, TASTask.ALERT_INDEX_24_8_1));
        // A task with no impact still gets all three alarms, because they follow the alert index
        // and not the impact.
        assertEquals(3, shadowAlarms().getScheduledAlarms().size());

        // get waits up to 20 seconds for the task's result, and settle then finishes the work the
        // deletion started.
        Boolean deleted = new TASDatabaseUtil.DeleteTaskAsyncTask(TASApplication.getInstance(), saved).execute().get(20, TimeUnit.SECONDS);
        TASTestSystem.settle();

        assertTrue(deleted);
        assertNull(taskTable().getItem(String.valueOf(saved.id), db(), true));
        // The whole alarm table is checked, not only this task's rows, so no alarm row of any task
        // may remain.
        assertEquals(0, alarmTable().getAllItems(db(), true).size());
        assertEquals(0, shadowAlarms().getScheduledAlarms().size());
        assertFalse(TASApplication.getApplicationModel().getListTasks().contains(saved));
        // The count is back to six, the number of seed tasks.
        assertEquals(6, TASApplication.getApplicationModel().getVisibleTaskCount());
    }

    @Test
    public void aTaskClosedMoreThanADayAgoIsMarkedExpiredAndLeavesTheLists() throws Exception {
        // two hours either side of the cutoff, which is a wall-clock day back
        long now = System.currentTimeMillis();
        // A deadline 30 hours past, with alerts off, so neither closed task sets any alarm.
        TASTask recent = newTask("Closed 22 hours ago", -30, TASTask.IMPACT_LOW_INDEX, TASTask.ALERT_INDEX_OFF);
        recent.statusId = TASTask.STATUS_CLOSED_INDEX;
        recent.closedDate = new Date(now - 22 * HOUR);
        recent = save(recent);
        TASTask old = newTask("Closed 26 hours ago", -30, TASTask.IMPACT_LOW_INDEX, TASTask.ALERT_INDEX_OFF);
        old.statusId = TASTask.STATUS_CLOSED_INDEX;
        old.closedDate = new Date(now - 26 * HOUR);
        old = save(old);

        TASApplicationModel model = TASApplication.getApplicationModel();
        assertTrue(model.getListTasks().contains(recent));
        assertFalse(model.getListTasks().contains(old));
        // Seven visible tasks are the six seeds plus the task closed 22 hours ago; the one closed
        // 26 hours ago is not counted.
        assertEquals(7, model.getVisibleTaskCount());
        assertTrue(taskTable().getItem(String.valueOf(old.id), db(), true).expired);
        assertFalse(taskTable().getItem(String.valueOf(recent.id), db(), true).expired);
        // The expired flag is stored in the row, so the task closed 26 hours ago is also missing
        // from a plain select on expired "false".
        assertFalse(names(taskTable().getSelectedItems(TASTask.COLUMN_EXPIRED, "false", db(), true)).contains("Closed 26 hours ago"));
    }

    // helpers shared by the data tests

    public static TASTask newTask(String name, double hoursToDeadline, int impactId, int alertId) {
        TASTask task = new TASTask();
        task.taskName = name;
        task.notes = "notes for " + name;
        // whole minutes, so the alarm marks (seconds cleared) are exact
        task.deadline = new Date((System.currentTimeMillis() + (long) (hoursToDeadline * HOUR)) / 60000L * 60000L);
        task.impactId = impactId;
        task.alertId = alertId;
        task.categoryId = 0;
        task.statusId = TASTask.STATUS_OPEN_INDEX;
        return task;
    }

    /**
     * Saves the task as the edit screen does, and lets the work it starts finish.
     */
    public static TASTask save(TASTask task) throws Exception {
        // get waits up to 20 seconds for the saved task, which is the object returned, and the one
        // later compared with the model's lists.
        TASTask saved = new TASDatabaseUtil.EditTaskAsyncTask(TASApplication.getInstance(), task).execute().get(20, TimeUnit.SECONDS);
        TASTestSystem.settle();
        return saved;
    }

    /**
     * The wall-clock time the given hours before the date, as the alarm marks are set.
     */
    public static long hoursBefore(Date date, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Subtracts through HOUR_OF_DAY on a lenient calendar, so going below zero rolls back into
        // the day before (05:00 minus 8 hours gives 21:00 the day before). Across a daylight
        // saving change the result is a wall-clock shift, which can differ from hours times HOUR.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - hours);
        return calendar.getTimeInMillis();
    }

    public static List<Long> alarmTimes(List<TASTaskAlarm> alarms) {
        List<Long> times = new ArrayList<Long>();
        for (TASTaskAlarm alarm : alarms) {
            times.add(alarm.alarmDate.getTime());
        }
        return times;
    }

    public static List<String> names(List<TASTask> tasks) {
        List<String> names = new ArrayList<String>();
        for (TASTask task : tasks) {
            names.add(task.taskName);
        }
        return names;
    }

    public static TASTask named(List<TASTask> tasks, String name) {
        for (TASTask task : tasks) {
            if (name.equals(task.taskName)) {
                return task;
            }
        }
        // Failing with every name in the list shows which tasks were present when the lookup
        // missed.
        throw new AssertionError("no task " + name + " in " + names(tasks));
    }

    public static SQLiteDatabase db() {
        // The first call opens the database and so creates or upgrades it; the upgrade test relies
        // on this.
        return TASApplication.getDbHelper().getWritableDatabase();
    }

    public static JSATypedDbBase<TASTask> taskTable() {
        return TASApplication.getDbHelper().getTable(TASTask.class);
    }

    public static JSATypedDbBase<TASTaskAlarm> alarmTable() {
        return TASApplication.getDbHelper().getTable(TASTaskAlarm.class);
    }

    public static ShadowAlarmManager shadowAlarms() {
        return shadowOf((AlarmManager) TASApplication.getInstance().getSystemService(Context.ALARM_SERVICE));
    }

    private static boolean hasExpiredIndex(SQLiteDatabase db) {
        // Reads the CREATE INDEX statement of each index on TASDbTask. An index counts only if its
        // text holds the expired column name alone in parentheses, so an index over several
        // columns, such as "(a, expired)", does not match.
        Cursor cursor = db.rawQuery("SELECT sql FROM sqlite_master WHERE type = 'index' AND tbl_name = 'TASDbTask'", null);
        try {
            while (cursor.moveToNext()) {
                if (cursor.getString(0).contains("(" + TASTask.COLUMN_EXPIRED + ")")) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }
}
