/*
 * Checks task alarms and their notifications through Robolectric's alarm and notification shadows,
 * using the database, task and alarm helpers of the data jobs test. A test saves a task, reads
 * back its alarm rows sorted latest first, and makes one due by rewriting its row's date to a
 * minute ago, optionally marking it cleared. It then finds the system alarm at that row's original
 * time, fires it and waits for the receiver and service to finish before reading the posted
 * notifications. The last test checks the alarm times a task computes, with no database or system
 * alarms involved.
 */
package com.sytelix.android.tas.util;

import static com.sytelix.android.tas.eo.TASDataJobsTest.alarmTable;
import static com.sytelix.android.tas.eo.TASDataJobsTest.alarmTimes;
import static com.sytelix.android.tas.eo.TASDataJobsTest.db;
import static com.sytelix.android.tas.eo.TASDataJobsTest.hoursBefore;
import static com.sytelix.android.tas.eo.TASDataJobsTest.newTask;
import static com.sytelix.android.tas.eo.TASDataJobsTest.save;
import static com.sytelix.android.tas.eo.TASDataJobsTest.shadowAlarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sytelix.android.tas.TASTestSystem;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.eo.model.TASTaskAlarm;
import com.sytelix.android.tas.free.R;
import com.sytelix.android.tas.ui.TASAddEditTaskFragmentActivity;
import com.sytelix.android.tas.ui.TASHomeFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Alarms and their notifications (issue 6): alarms fire as the system fires them, through the
 * manifest receiver and the notification service. Alarms saved by the app lie in the future, so a
 * test makes one due by moving its row's date into the past, as time passing would.
 */
@RunWith(RobolectricTestRunner.class)
public class TASAlarmsTest {

    @Test
    public void oneDueAlarmPostsTheTasksNotificationAndClearedAlarmsAreIgnored() throws Exception {
        // The 24/8/1 alert gives three alarm rows, which alarmsOf orders as 1, 8 and 24 hours
        // before the deadline.
        TASTask task = save(newTask("Feed the cat", 30, TASTask.IMPACT_HIGH_INDEX, TASTask.ALERT_INDEX_24_8_1));
        List<TASTaskAlarm> alarms = alarmsOf(task);
        // The 24-hour alarm becomes due and uncleared.
        makeDue(alarms.get(2), null);
        // The 8-hour alarm is due too but already cleared, so it must not count toward the
        // notification.
        makeDue(alarms.get(1), new Date());

        // makeDue writes to the row it reads back, not to the list's object, so that object still
        // holds the time the system alarm was set for.
        fire(scheduledAt(alarms.get(2)));

        List<Notification> posted = notifications();
        // One uncleared due alarm yields exactly one notification, titled with its task.
        assertEquals(1, posted.size());
        assertEquals("Feed the cat", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The content intent opens the add/edit screen for this task and asks it to clear
        // notifications.
        assertEquals(TASAddEditTaskFragmentActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(task, opens.getSerializableExtra("TASK"));
        assertTrue(opens.getBooleanExtra("CLEAR_NOTIFICATIONS_EXTRA", false));

        // The next task's notification opens that task, not the first one.
        makeDue(alarms.get(2), new Date());
        // An 8/1 alert gives two rows, so index 1 is the 8-hour mark.
        TASTask next = save(newTask("Walk the dog", 40, TASTask.IMPACT_LOW_INDEX, TASTask.ALERT_INDEX_8_1));
        TASTaskAlarm nextDue = alarmsOf(next).get(1);
        makeDue(nextDue, null);
        fire(scheduledAt(nextDue));
        // The first listed notification now carries the second task.
        assertEquals(next, shadowOf(notifications().get(0).contentIntent).getSavedIntent().getSerializableExtra("TASK"));
    }

    @Test
    public void oneTaskWithTwoDueAlarmsGetsItsOwnNotification() throws Exception {
        // Both of this task's alarms are made due, yet the notification stays the task's own, not
        // the general one.
        TASTask task = save(newTask("Feed the cat", 30, TASTask.IMPACT_HIGH_INDEX, TASTask.ALERT_INDEX_8_1));
        List<TASTaskAlarm> alarms = alarmsOf(task);
        makeDue(alarms.get(1), null);
        makeDue(alarms.get(0), null);

        fire(scheduledAt(alarms.get(0)));

        Notification posted = notifications().get(0);
        assertEquals("Feed the cat", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(task, shadowOf(posted.contentIntent).getSavedIntent().getSerializableExtra("TASK"));
    }

    @Test
    public void severalDueAlarmsPostTheGeneralNotificationWhichOpensHomeAndClearsThem() throws Exception {
        // Two tasks each get one due alarm: the first task's 24-hour mark and the second's 8-hour
        // mark.
        TASTask first = save(newTask("Feed the cat", 30, TASTask.IMPACT_HIGH_INDEX, TASTask.ALERT_INDEX_24_8_1));
        TASTask second = save(newTask("Walk the dog", 30, TASTask.IMPACT_LOW_INDEX, TASTask.ALERT_INDEX_8_1));
        TASTaskAlarm firstDue = alarmsOf(first).get(2);
        TASTaskAlarm secondDue = alarmsOf(second).get(1);
        makeDue(firstDue, null);
        makeDue(secondDue, null);

        fire(scheduledAt(secondDue));

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Context context = TASApplication.getInstance();
        // Due alarms from more than one task post a single notification with the general text,
        // opening the home screen.
        assertEquals(context.getString(R.string.multiple_task_alarms), posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(TASHomeFragmentActivity.class.getName(), opens.getComponent().getClassName());

        // Opening the notification starts the home screen with the clear extra.
        posted.get(0).contentIntent.send();
        Intent started = shadowOf(TASApplication.getInstance()).getNextStartedActivity();
        // The home screen is built from the intent the notification actually started, so any extra
        // it carries reaches it.
        Robolectric.buildActivity(TASHomeFragmentActivity.class, started).setup();
        TASTestSystem.settle();

        // Only the two due rows gain a clear date; every other alarm row stays uncleared.
        for (TASTaskAlarm alarm : alarmTable().getAllItems(db(), true)) {
            if (alarm.id.equals(firstDue.id) || alarm.id.equals(secondDue.id)) {
                assertNotNull(alarm.clearDate);
            } else {
                assertNull(alarm.clearDate);
            }
        }
    }

    @Test
    public void afterARebootTheUnclearedAlarmsAreSetAgain() throws Exception {
        TASTask task = save(newTask("Feed the cat", 30, TASTask.IMPACT_HIGH_INDEX, TASTask.ALERT_INDEX_24_8_1));
        List<TASTaskAlarm> alarms = alarmsOf(task);
        // The 24-hour alarm is marked cleared before the restart.
        alarms.get(2).clearDate = new Date();
        alarmTable().insertOrUpdateItem(alarms.get(2), db());
        AlarmManager alarmManager = (AlarmManager) TASApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        // Cancelling every system alarm stands for their loss on a restart; the assertion confirms
        // none are left.
        alarmManager.cancelAll();
        assertEquals(0, shadowAlarms().getScheduledAlarms().size());

        TASApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TASTestSystem.settle();

        List<Long> scheduled = new ArrayList<Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowAlarms().getScheduledAlarms()) {
            scheduled.add(alarm.triggerAtTime);
        }
        // The rescheduled times match the 1- and 8-hour rows as a set; the size check that follows
        // catches a duplicate the set would hide.
        assertEquals(new HashSet<Long>(alarmTimes(alarms.subList(0, 2))), new HashSet<Long>(scheduled));
        assertEquals(2, scheduled.size());
    }

    @Test
    public void alarmsFallAtTheOneEightAndTwentyFourHourMarksAndPastMarksAreDropped() {
        // Going by the five-hour case below, the second argument is the hours until the deadline.
        TASTask far = newTask("Far", 30, TASTask.IMPACT_LOW_INDEX, TASTask.ALERT_INDEX_24_8_1);
        far.id = 1;
        // Alarm times come out nearest to the deadline first: 1, 8 then 24 hours before it.
        assertEquals(Arrays.asList(hoursBefore(far.deadline, 1), hoursBefore(far.deadline, 8), hoursBefore(far.deadline, 24)), alarmTimes(far.getTaskAlarms()));

        far.alertId = TASTask.ALERT_INDEX_8_1;
        assertEquals(Arrays.asList(hoursBefore(far.deadline, 1), hoursBefore(far.deadline, 8)), alarmTimes(far.getTaskAlarms()));

        far.alertId = TASTask.ALERT_INDEX_OFF;
        assertEquals(Collections.<Long>emptyList(), alarmTimes(far.getTaskAlarms()));

        // Five hours out, the 8 and 24 hour marks have passed.
        TASTask near = newTask("Near", 5, TASTask.IMPACT_LOW_INDEX, TASTask.ALERT_INDEX_24_8_1);
        near.id = 2;
        // With a deadline 5 hours away, the 24- and 8-hour marks fall 19 and 3 hours in the past
        // and are dropped; the 1-hour mark, 4 hours ahead, stays.
        assertEquals(Arrays.asList(hoursBefore(near.deadline, 1)), alarmTimes(near.getTaskAlarms()));

        // Thirty minutes out, even the 1-hour mark has passed, so no alarms remain.
        near.deadline = new Date(System.currentTimeMillis() + 30L * 60L * 1000L);
        assertEquals(0, near.getTaskAlarms().size());
    }

    private static List<TASTaskAlarm> alarmsOf(TASTask task) {
        // Rows are picked by the taskId column, matched against the task id as a string.
        List<TASTaskAlarm> alarms = alarmTable().getSelectedItems("taskId", String.valueOf(task.id), db(), true);
        // latest mark first: 1, 8, 24 hours before the deadline
        Collections.sort(alarms, (a, b) -> b.alarmDate.compareTo(a.alarmDate));
        return alarms;
    }

    /**
     * Time has reached the alarm: its row's date moves a minute into the past.
     */
    private static void makeDue(TASTaskAlarm alarm, Date clearDate) {
        // The row is read back afresh and only that copy is changed and saved.
        TASTaskAlarm row = alarmTable().getItem(String.valueOf(alarm.id), db(), true);
        row.alarmDate = new Date(System.currentTimeMillis() - 60000L);
        row.clearDate = clearDate;
        alarmTable().insertOrUpdateItem(row, db());
    }

    private static ShadowAlarmManager.ScheduledAlarm scheduledAt(TASTaskAlarm alarm) {
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowAlarms().getScheduledAlarms()) {
            // The match is on the exact trigger time in milliseconds.
            if (scheduled.triggerAtTime == alarm.alarmDate.getTime()) {
                return scheduled;
            }
        }
        // A missing system alarm fails the test and names the date looked for.
        throw new AssertionError("no system alarm at " + alarm.alarmDate);
    }

    /**
     * The system fires the alarm: its broadcast reaches the manifest receiver, which starts the
     * notification service.
     */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowAlarms().fireAlarm(alarm);
        // Settling lets the broadcast, the receiver and the service finish before notifications
        // are read.
        TASTestSystem.settle();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) TASApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }
}
