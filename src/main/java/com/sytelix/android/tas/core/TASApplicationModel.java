/*
 * Keeps the task lists, counts, priorities and user choices that background jobs produce and the
 * views display. Task state lives in volatile fields, while the user's choices live in the default
 * shared preferences. Each setter first stores its value and then queues an event named after the
 * property, so a listener can read the getter when the event arrives, though a later call may
 * already have replaced that value. Events are never merged or skipped: each setter call posts its
 * own event, even when the value has not changed.
 */
package com.sytelix.android.tas.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.util.TASCategoryUtil;
import com.sytelix.android.tas.util.TASRadarUtil;

import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * Application state shared by the jobs and the home screen. Each setter stores its value and
 * dispatches a property change event on the main thread, since jobs call the setters from
 * background threads and the listeners are views. The user's filter, range and last
 * prioritisation time persist in the shared preferences; the new-task defaults and sound muting
 * are read from the settings screen's preferences.
 */
public class TASApplicationModel {
	
	/**
	 * These keys are also the property names of the events their setters dispatch, so listeners
	 * must compare against the same strings.
	 */
	private static final String USER_CATEGORY_FILTER_INDEX = "user_category_filter_index";
	private static final String USER_RADAR_SCALE_INDEX = "user_radar_scale_index";
	private static final String USER_LAST_PRIORITISATION_TIME = "user_last_prioritisation_time";
	
	private final Context mContext;
	private final SharedPreferences mPreferences;
	/**
	 * This handler is bound to the main looper, which lets dispatchEvent be called from any thread
	 * and still reach the listeners on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final JSACompositeEventListener<JSAPropertyChangeEvent> mListeners = new JSACompositeEventListener<JSAPropertyChangeEvent>();
	
	/**
	 * These fields are volatile so that a job thread's write is seen by the main thread without
	 * locking. Each collection or map is replaced whole by its setter and is never changed in
	 * place here.
	 */
	private volatile boolean mUpdatingTasks;
	private volatile int mVisibleTaskCount;
	private volatile int mVisibleDeadlineExceededTaskCount;
	private volatile List<TASTask> mListTasks;
	private volatile List<TASTask> mRadarTasks;
	private volatile int mRadarTaskCount;
	private volatile int mRadarDeadlineExceededTaskCount;
	private volatile Map<TASTask, Integer> mCurrentTaskPriorities;
	
	public TASApplicationModel(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		return mListeners.registerListener(listener);
	}
	
	public boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		return mListeners.unregisterListener(listener);
	}
	
	/**
	 * The event captures the value at call time, but listeners run later on the main thread.
	 * Events posted from one thread arrive in the order they were posted.
	 */
	private void dispatchEvent(String propertyName, Object value) {
		final JSAPropertyChangeEvent event = new JSAPropertyChangeEvent(propertyName, value);
		
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mListeners.onEvent(event);
			}
		});
	}
	
	// tasks
	
	public boolean isUpdatingTasks() {
		return mUpdatingTasks;
	}
	
	public void setUpdatingTasks(boolean updatingTasks) {
		mUpdatingTasks = updatingTasks;
		dispatchEvent("updating_tasks", updatingTasks);
	}
	
	public int getVisibleTaskCount() {
		return mVisibleTaskCount;
	}
	
	public void setVisibleTaskCount(int visibleTaskCount) {
		mVisibleTaskCount = visibleTaskCount;
		dispatchEvent("visible_task_count", visibleTaskCount);
	}
	
	public void setVisibleDeadlineExceededTaskCount(int visibleDeadlineExceededTaskCount) {
		mVisibleDeadlineExceededTaskCount = visibleDeadlineExceededTaskCount;
		dispatchEvent("visible_deadline_exceeded_task_count", visibleDeadlineExceededTaskCount);
	}
	
	public List<TASTask> getListTasks() {
		return mListTasks;
	}
	
	public void setListTasks(List<TASTask> listTasks) {
		mListTasks = listTasks;
		dispatchEvent("list_tasks", listTasks);
	}
	
	public List<TASTask> getRadarTasks() {
		return mRadarTasks;
	}
	
	public void setRadarTasks(List<TASTask> radarTasks) {
		mRadarTasks = radarTasks;
		dispatchEvent("radar_tasks", radarTasks);
	}
	
	public int getRadarTaskCount() {
		return mRadarTaskCount;
	}
	
	public void setRadarTaskCount(int radarTaskCount) {
		mRadarTaskCount = radarTaskCount;
		dispatchEvent("radar_task_count", radarTaskCount);
	}
	
	public int getRadarTaskDeadlineExceededCount() {
		return mRadarDeadlineExceededTaskCount;
	}
	
	public void setRadarDeadlineExceededTaskCount(int radarDeadlineExceededTaskCount) {
		mRadarDeadlineExceededTaskCount = radarDeadlineExceededTaskCount;
		dispatchEvent("radar_deadline_exceeded_task_count", radarDeadlineExceededTaskCount);
	}
	
	/**
	 * This stores nothing and dispatches a null value, so listeners learn that a shown task
	 * changed without any list being replaced.
	 */
	public void notifyVisibleTaskUpdated() {
		dispatchEvent("visible_task_updated", null);
	}
	
	// priorities
	
	/**
	 * Gives the task's current rank, or -1 for a task with no rank.
	 */
	public int getCurrentTaskPriority(TASTask task) {
		// The volatile field is read once into a local, so a concurrent setCurrentTaskPriorities
		// cannot swap the map between the null check and the lookup. A null map, as before the
		// first setCurrentTaskPriorities call, gives -1.
		Map<TASTask, Integer> priorities = mCurrentTaskPriorities;
		Integer priority = (priorities != null) ? priorities.get(task) : null;
		
		return (priority != null) ? priority : -1;
	}
	
	public void setCurrentTaskPriorities(Map<TASTask, Integer> currentTaskPriorities) {
		mCurrentTaskPriorities = currentTaskPriorities;
		dispatchEvent("task_priorities", currentTaskPriorities);
	}
	
	// user state, kept across starts
	
	public int getUserFilterCategoryId() {
		// A user who never chose a filter gets CATEGORY_ID_ALL.
		return mPreferences.getInt(USER_CATEGORY_FILTER_INDEX, TASCategoryUtil.CATEGORY_ID_ALL);
	}
	
	public void setUserFilterCategoryId(int categoryId) {
		// commit writes synchronously before the event is queued, so the stored value is already
		// there when listeners read it, but the calling thread waits for the write.
		mPreferences.edit().putInt(USER_CATEGORY_FILTER_INDEX, categoryId).commit();
		dispatchEvent(USER_CATEGORY_FILTER_INDEX, categoryId);
	}
	
	public int getUserRadarRangeId() {
		return mPreferences.getInt(USER_RADAR_SCALE_INDEX, TASRadarUtil.RADAR_RANGE_ID_HOURS);
	}
	
	public void setUserRadarRangeId(int radarRangeId) {
		mPreferences.edit().putInt(USER_RADAR_SCALE_INDEX, radarRangeId).commit();
		dispatchEvent(USER_RADAR_SCALE_INDEX, radarRangeId);
	}
	
	public long getUserLastPrioritisationTime() {
		// A value of 0 means no prioritisation has been recorded.
		return mPreferences.getLong(USER_LAST_PRIORITISATION_TIME, 0L);
	}
	
	public void setUserLastPrioritisationTime(long lastPrioritisationTime) {
		mPreferences.edit().putLong(USER_LAST_PRIORITISATION_TIME, lastPrioritisationTime).commit();
		dispatchEvent(USER_LAST_PRIORITISATION_TIME, lastPrioritisationTime);
	}
	
	// settings screen preferences
	
	public int getUserNewTaskDefaultAlertIndex() {
		// The settings screen stores these values as strings, so they are parsed here; a stored
		// value that is not a number throws NumberFormatException.
		return Integer.parseInt(mPreferences.getString("pref_default_alert", String.valueOf(TASTask.ALERT_INDEX_8_1)));
	}
	
	public int getUserNewTaskDefaultCategoryIndex() {
		return Integer.parseInt(mPreferences.getString("pref_default_category", "0"));
	}
	
	public boolean isSoundMuted() {
		return mPreferences.getBoolean("pref_mute_sounds", false);
	}
	
	// device
	
	public boolean isScreenOn() {
		return ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}
}
