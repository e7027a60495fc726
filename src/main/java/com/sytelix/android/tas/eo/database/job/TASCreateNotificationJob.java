/*
 * Posts the status-bar notification when a task alarm fires. buildBundle copies the fired alarm's
 * task out of the alarm intent. execute counts the distinct tasks that have past, uncleared alarms
 * and shows a notification for one task only when that count is exactly one; otherwise it shows a
 * general one. Both kinds are built in showNotification with the same id, so a newer alarm
 * notification replaces the one already showing. The application model's updating flag is raised
 * while the alarms are read.
 */
package com.sytelix.android.tas.eo.database.job;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.table.TASDbTaskAlarm;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.eo.model.TASTaskAlarm;
import com.sytelix.android.tas.free.R;
import com.sytelix.android.tas.ui.TASAddEditTaskFragmentActivity;
import com.sytelix.android.tas.ui.TASHomeFragmentActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;

public class TASCreateNotificationJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {	
		
	/**
	 * Shared by both notification kinds, so at most one alarm notification from this job is shown
	 * at a time.
	 */
	private static final int ALARM_NOTIFICATION_ID = 0;
	/**
	 * Read each time a notification is built, so a change here affects only later notifications.
	 */
	public static int notificationLEDColour = 0xff00ff00;
	
	public static Bundle buildBundle(Intent intentFromAlarm) {
		Bundle bundle = new Bundle();
		
		// getSerializableExtra returns null when the intent has no such extra, and a null task
		// then takes the general path in showNotification.
		bundle.putSerializable("EXTRA_TASK", intentFromAlarm.getSerializableExtra("EXTRA_TASK"));
		
		return bundle;
	}

	@Override
	public Boolean execute(Context context, Bundle extras, Handler handler) throws Exception  {		
		TASApplication.getApplicationModel().setUpdatingTasks(true);
		TASDbTaskAlarm taskNotificationDatabase = (TASDbTaskAlarm)TASApplication.getDbHelper().getTable(TASTaskAlarm.class);
		SQLiteDatabase db = TASApplication.getDbHelper().getWritableDatabase();
		
		List<TASTaskAlarm> taskNotifications = taskNotificationDatabase.getAllItems(db, true);

		// Distinct tasks with due, uncleared alarms: two due alarms for one task count once.
		Set<Integer> overdueTaskIds = new HashSet<Integer>();
		// For example, a task 3 with past, uncleared alarms at 9:00 and 9:30 and a task 5 whose
		// alarm is still in the future give the set {3}. Its size is 1, so the single-task
		// notification is used.
		for (TASTaskAlarm taskNotification : taskNotifications) {
			// get tasks that need to be notified of
			if (taskNotification.alarmDate.before(new Date()) && taskNotification.clearDate == null) {
				overdueTaskIds.add(taskNotification.taskId);
			}
		}
		
		// The task comes from the alarm's intent, not from the single overdue task found. Zero
		// overdue alarms still post the general notification.
		if (overdueTaskIds.size() == 1) {
			// single task received - use task info in notification
			TASTask task = (TASTask)extras.getSerializable("EXTRA_TASK");			
			// If the bundle holds no task, this passes null and the general notification is shown
			// instead.
			showNotification(context, task);
		} else {
			// otherwise show a general notification covering all tasks
			showNotification(context, null);
		}
		
		TASApplication.getApplicationModel().setUpdatingTasks(false);
		
		return true;
	}
	
	private void showNotification(Context context, TASTask task) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(ns);
		
		int icon = R.drawable.alert_notification;
		
		if (task != null) {
			CharSequence tickerText = task.taskName;
			// The notification is stamped with the task's deadline rather than the current time.
			long when = task.deadline.getTime();
			
			Notification notification = new Notification(icon, tickerText, when);

			CharSequence contentTitle = task.taskName;
			CharSequence contentText = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(task.deadline);
			
			// Tapping opens the edit screen for this task, and CLEAR_NOTIFICATIONS_EXTRA tells
			// that screen to clear the alarms.
			Intent notificationIntent = new Intent(context, TASAddEditTaskFragmentActivity.class);
			notificationIntent.putExtra("TASK", task);
			notificationIntent.putExtra("CLEAR_NOTIFICATIONS_EXTRA", true);
			// FLAG_UPDATE_CURRENT puts this task in the "TASK" extra of any existing matching
			// PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			
			notification.ledARGB = notificationLEDColour;
            // The LED blinks on for 300 ms and stays off for 5000 ms, here and in the general
            // branch.
            notification.ledOnMS = 300;
            notification.ledOffMS = 5000;
            // Auto-cancel removes the notification once it is tapped; FLAG_SHOW_LIGHTS makes the
            // LED settings above take effect.
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            notification.defaults = Notification.DEFAULT_SOUND;
			
			notificationManager.notify(ALARM_NOTIFICATION_ID, notification);
			
		} else {
			CharSequence tickerText = context.getString(R.string.app_name);
			long when = System.currentTimeMillis();
			
			// The general notification carries the app name and the current time, because there is
			// no single task deadline to show.
			Notification notification = new Notification(icon, tickerText, when);			
			notification.ledARGB = notificationLEDColour;
			
			CharSequence contentTitle = context.getString(R.string.app_name);
			CharSequence contentText = context.getString(R.string.multiple_task_alarms);
		
			Intent notificationIntent = new Intent(context, TASHomeFragmentActivity.class);
			notificationIntent.putExtra("CLEAR_NOTIFICATIONS_EXTRA", true);
			// With no flags, an existing matching PendingIntent is reused with its old extras;
			// this one targets a different activity than the single-task intent, so the two don't
			// match each other.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			
			notification.ledARGB = notificationLEDColour;
            notification.ledOnMS = 300;
            notification.ledOffMS = 5000;
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            notification.defaults = Notification.DEFAULT_SOUND;
			
			notificationManager.notify(ALARM_NOTIFICATION_ID, notification);
			
		}
	}
}
