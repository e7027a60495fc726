package com.sytelix.android.tas.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.table.TASDbTaskAlarm;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.eo.model.TASTaskAlarm;
import com.sytelix.android.tas.free.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class TASTaskUtil {

  private static final long ONE_HOUR_MILLIS = 1000 * 60 * 60;

  private static final String ACTION_TASK = "com.sytelix.android.tas.util.ACTION_TASK";
  public static final String EXTRA_TASK = "EXTRA_TASK";

  /**
   * open a dialog box to share a task with other applications
   * 
   * @param activity context to spawn the dialog with
   * @param description task description - not used if null
   * @param name task name
   */
  public static void shareTask(Activity activity, String description, String name) {
    // share using an intent
    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    intent.setType("text/plain");
    // With a name of "Milk" and a description of "2L", the shared text is "Milk: 2L". A null
    // description gives just "Milk".
    intent.putExtra(android.content.Intent.EXTRA_TEXT, (description != null ? name + ": " + description : name));
    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_this_task_with_)));
  }

  /**
   * set up system notification. this registers with the OS which will cause a system push notification to be triggered in the future
   * 
   * @param taskAlarm task alarm to set up
   * @param task task the alarm is for
   */
  public static void setupSystemAlarm(TASTaskAlarm taskAlarm, TASTask task) {
    // No alarm is registered for a closed task.
    if (task.statusId != TASTask.STATUS_CLOSED_INDEX) {
      AlarmManager am = (AlarmManager) TASApplication.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
      Intent intent = new Intent();
      intent.setAction(ACTION_TASK);
      intent.putExtra(EXTRA_TASK, task);
      // taskAlarm.id is the request code. Intent extras do not count when matching PendingIntents,
      // so removeSystemAlarm can rebuild an equal intent without the task and still cancel it.
      PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(TASApplication.getInstance().getApplicationContext(), taskAlarm.id, intent, 0);
      // RTC_WAKEUP uses wall-clock time and wakes the device.
      am.set(AlarmManager.RTC_WAKEUP, taskAlarm.alarmDate.getTime(), alarmPendingIntent);
    }
  }

  /**
   * deregister an alarm with the android os. this is used to remove alarms for a task which has been updated, or deleted
   * 
   * @param taskAlarm task alarm to remove from system
   */
  public static void removeSystemAlarm(TASTaskAlarm taskAlarm) {
    AlarmManager am =
        (AlarmManager) TASApplication.getInstance().getApplicationContext().getSystemService(TASApplication.getInstance().getApplicationContext().ALARM_SERVICE);
    Intent intent = new Intent();
    intent.setAction(ACTION_TASK);
    PendingIntent alarmPendingIntent =
        PendingIntent.getBroadcast(TASApplication.getInstance().getApplicationContext(), taskAlarm.id, intent, 0);
    am.cancel(alarmPendingIntent);
    // Also cancels the PendingIntent itself, so any later getBroadcast with the same id and action
    // creates a new one.
    alarmPendingIntent.cancel();
  }

  /**
   * remove all schedules from the database and the android system
   * 
   * @param task task to delete notifications for
   * @param sqliteDatabase database
   */
  public static void removeAlarmsForTask(TASTask task, SQLiteDatabase sqliteDatabase) {
    // remove all previous schedules in the system
    TASDbTaskAlarm taskNotificationDatabase = (TASDbTaskAlarm) TASApplication.getDbHelper().getTable(TASTaskAlarm.class);
    // System alarms are cancelled before the rows are deleted, because the alarm ids are read from
    // those rows.
    List<TASTaskAlarm> previousAlarms = taskNotificationDatabase.getSelectedItems("taskId", String.valueOf(task.id), sqliteDatabase, false);
    for (TASTaskAlarm previousAlarm : previousAlarms) {
      removeSystemAlarm(previousAlarm);
    }
    // remove all previous schedules in the database
    taskNotificationDatabase.deleteSelectedRows("taskId", String.valueOf(task.id), sqliteDatabase);
  }

  /**
   * prioritise tasks based on their deadline and planned impact
   * 
   * @param tasks list of task to prioritise
   * @param currentDate current date. if the task is overdue and the planned impact is extremely high, it should have the highest priority
   */
  public static void prioritiseTasks(List<TASTask> tasks, long currentDate) {
    if (tasks == null) {
      throw new IllegalArgumentException();
    }
    // sort the list using this comparator
    Collections.sort(tasks, new Comparator<TASTask>() {
      @Override
      public int compare(TASTask task1, TASTask task2) {
        int comparison;
        if (task1.isOpen() && !task2.isOpen()) {
          // open tasks come before closed tasks
          comparison = -1;
        } else if (!task1.isOpen() && task2.isOpen()) {
          // closed tasks come after open tasks
          comparison = 1;
        } else if (!task1.isOpen() && !task2.isOpen()) {
          // if the tasks are closed, sort them by date closed, most recent first
          comparison = compareDates(task2.closedDate, task1.closedDate);
        } else {
          // get task prioritisation
          int task1Prioritisation = getTaskPrioritisation(task1, currentDate);
          int task2Prioritisation = getTaskPrioritisation(task2, currentDate);
          // if the priority is not the same, select the task with the higher priority
          if (task1Prioritisation != task2Prioritisation) {
            // Subtraction is safe here because the values are small, from 2 to 140.
            comparison = task2Prioritisation - task1Prioritisation;
          } else {
            // otherwise select the task with the earliest deadline
            comparison = compareDates(task1.deadline, task2.deadline);
          }
        }
        return comparison;
      }

    });
  }

  /**
   * returns a task prioritisation value - larger means higher priority
   * 
   * @param task task
   * @param currentTime current time in milliseconds
   * @return a task prioritisation value
   */
  private static int getTaskPrioritisation(TASTask task, long currentTime) {
    if (task == null) {
      throw new IllegalArgumentException();
    }

    int taskPrioritisationImpact = getTaskPrioritisationImpact(task);
    int taskPrioritisationUrgency = getTaskPrioritisationUrgency(task, currentTime);
    // The impact weight is 2, 5, 9 or 14 and urgency is 1 to 10. For example, high impact that is
    // overdue gives 14*10=140, and no impact more than 48h away gives 2*1=2.
    int taskPrioritisation = taskPrioritisationImpact * taskPrioritisationUrgency;

    return taskPrioritisation;
  }

  /**
   * get the impact of the task
   * 
   * @param task task
   * @return impact weight, larger for a higher impact
   */
  private static int getTaskPrioritisationImpact(TASTask task) {
    int taskPrioritisationImpact =
        task.impactId != TASTask.IMPACT_NONE_INDEX ? (task.impactId == TASTask.IMPACT_LOW_INDEX ? 5 : task.impactId == TASTask.IMPACT_MEDIUM_INDEX ? 9 : 14) : 2;
    return taskPrioritisationImpact;
  }

  /**
   * get the urgency of the task
   * 
   * @param task task
   * @param currentTime time in millis - current time
   * @return urgency, where a higher number means that the task is more urgent
   */
  private static int getTaskPrioritisationUrgency(TASTask task, long currentTime) {
    // hours between the task deadline and the current time
    long deadlineMillis = task.deadline.getTime() - currentTime;
    double deadlineHours = (double) deadlineMillis / (double) ONE_HOUR_MILLIS;
    // the closer the deadline, the higher the urgency
    int urgency;
    // Each bound is exclusive. For example, exactly 24h ahead gives urgency 3.
    if (deadlineHours > 48d) {
      urgency = 1;
    } else if (deadlineHours > 24d) {
      urgency = 2;
    } else if (deadlineHours > 12d) {
      urgency = 3;
    } else if (deadlineHours > 8d) {
      urgency = 4;
    } else if (deadlineHours > 6d) {
      urgency = 5;
    } else if (deadlineHours > 4d) {
      urgency = 6;
    } else if (deadlineHours > 2d) {
      urgency = 7;
    } else if (deadlineHours > 1d) {
      urgency = 8;
    } else if (deadlineHours > 0d) {
      urgency = 9;
    } else {
      urgency = 10;
    }
    return urgency;
  }

  public static int compareDates(Date date1, Date date2) {
    // A null date counts as 0 ms, the epoch, so it sorts before any later date.
    long date1millis = 0;
    long date2millis = 0;
    
    if (date1 != null) {
      date1millis = date1.getTime();
    }
    if (date2 != null) {
      date2millis = date2.getTime();
    }
    
    int rv;
    if (date1millis == date2millis) {
      rv = 0;
    } else {
      // The sign of the difference is used rather than a cast to int, which could overflow for
      // differences of about 24 days or more.
      rv = ((date1millis - date2millis) < 0L ? -1 : 1);
    }
    return rv;
  }

}
