/*
 * Task record stored by the typed database layer through its annotated fields, with int codes for
 * status, impact and alert. Helpers turn those codes into display strings, icon drawables and
 * deadline alarms. They read resources and preferences through the TASApplication instance, so
 * they need the application to be running. Identity rests on the database id alone: equals and
 * hashCode ignore every other field.
 */
package com.sytelix.android.tas.eo.model;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.free.R;
import com.sytelix.android.tas.util.TASCategoryUtil;
import com.sytelix.android.tas.util.TASTimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

public class TASTask implements Serializable {
	private static final long serialVersionUID = -5756210818834699034L;
	/**
	 * Column name used by the update job's query for non-expired tasks and by TASDbTask's index.
	 */
	public static final String COLUMN_EXPIRED = "expired";
	
	
	@JSATypedDbBase.DatabaseColumn(isPrimaryKeyAutoIncremented = true)
	public Integer id;
	
	@JSATypedDbBase.DatabaseColumn
	public String taskName;
	
	@JSATypedDbBase.DatabaseColumn
	public Date closedDate;

	@JSATypedDbBase.DatabaseColumn
	public Date deadline;

    @JSATypedDbBase.DatabaseColumn
    public String notes;

    @JSATypedDbBase.DatabaseColumn(defaultValueMethodName = "getDefaultColumnValueNow")
	public Date creationDate;

	@JSATypedDbBase.DatabaseColumn
	public Double customPinAngle;
	
	@JSATypedDbBase.DatabaseColumn
	public String iconResourceName;
	
	/**
	 * Position saved when tasks are reprioritised; the list sort orders tasks that are not new by
	 * it.
	 */
	@JSATypedDbBase.DatabaseColumn
	public int lastListIndex;

	@JSATypedDbBase.DatabaseColumn
	public int categoryId = -1;

	@JSATypedDbBase.DatabaseColumn
	public int statusId = -1;

	@JSATypedDbBase.DatabaseColumn
	public int alertId = -1;

	/**
	 * The default -1 matches no impact constant, so getImpactString returns null and
	 * getIconResource falls through to the name lookup.
	 */
	@JSATypedDbBase.DatabaseColumn
	public int impactId = -1;

	/**
	 * Set by the update job once a closed task leaves the visible set; stored non-null with a
	 * false default.
	 */
	@JSATypedDbBase.DatabaseColumn(defaultValue="false", isNonNull=true)
	public boolean expired;
	
	
	/*
	 * status
	 */
	public static final int STATUS_CLOSED_INDEX = 0;
	public static final int STATUS_OPEN_INDEX = 1;
	
	
	/*
	 * impact
	 */
	public static final int IMPACT_NONE_INDEX = 0;
	public static final int IMPACT_LOW_INDEX = 1;
	public static final int IMPACT_MEDIUM_INDEX = 2;
	public static final int IMPACT_HIGH_INDEX = 3;
	
	
	/*
	 * alert
	 */
	public static final int ALERT_INDEX_OFF = 0;
	public static final int ALERT_INDEX_8_1 = 1;
	public static final int ALERT_INDEX_24_8_1 = 2;

	
	/**
	 * Only STATUS_OPEN_INDEX counts as open; the default -1 or any other status is treated as not
	 * open.
	 */
	public boolean isOpen() {
		return statusId == STATUS_OPEN_INDEX;			
	}


	/*
	 * gets the category description
	 */
	public String getCategoryString() {
		return TASCategoryUtil.getCategoryString(categoryId);
	}

	
	/*
	 * impact
	 */
	public String getImpactString() {
		return getImpactStringForIndex(impactId);
	}
	
	/**
	 * The user can override each label in the default shared preferences; otherwise the bundled
	 * string is used, and an unknown index returns null.
	 */
	public static String getImpactStringForIndex(int impactIndex) {
		//translate preferences into read strings
		if(impactIndex == IMPACT_NONE_INDEX) {
			return PreferenceManager.getDefaultSharedPreferences(TASApplication.getInstance().getApplicationContext()).getString("pref_impact_none", TASApplication.getInstance().getApplicationContext().getString(R.string.none));
		} else if(impactIndex == IMPACT_LOW_INDEX) {
			return PreferenceManager.getDefaultSharedPreferences(TASApplication.getInstance().getApplicationContext()).getString("pref_impact_low", TASApplication.getInstance().getApplicationContext().getString(R.string.low));
		} else if(impactIndex == IMPACT_MEDIUM_INDEX) {
			return PreferenceManager.getDefaultSharedPreferences(TASApplication.getInstance().getApplicationContext()).getString("pref_impact_medium", TASApplication.getInstance().getApplicationContext().getString(R.string.medium));
		} else if(impactIndex == IMPACT_HIGH_INDEX) {
			return PreferenceManager.getDefaultSharedPreferences(TASApplication.getInstance().getApplicationContext()).getString("pref_impact_high", TASApplication.getInstance().getApplicationContext().getString(R.string.high));
		} else {
			return null;
		}
	}
	
	/**
	 * With no icon name, returns 0 when descriptiveName is false, and an impact-based icon when it
	 * is true.
	 */
	public int getIconResource(boolean descriptiveName) {
		int defaultIconResource = R.drawable.ic_task_no_impact;
		Context context = TASApplication.getInstance().getApplicationContext();
		
		//return the inferred resource
		if((iconResourceName == null) && !descriptiveName) {
			return 0;
		} else if((iconResourceName == null) && (impactId == IMPACT_NONE_INDEX)) {
			return defaultIconResource;
		} else if(((iconResourceName != null) || impactId != IMPACT_NONE_INDEX) && (iconResourceName == null) && (impactId == IMPACT_LOW_INDEX)) {
			return R.drawable.ic_task_low_impact;
		} else if(((iconResourceName != null) || impactId != IMPACT_NONE_INDEX) && (iconResourceName == null) && (impactId == IMPACT_MEDIUM_INDEX)) {
			return R.drawable.ic_task_medium_impact;
		} else if(((iconResourceName != null) || impactId != IMPACT_NONE_INDEX) && (iconResourceName == null) && (impactId == IMPACT_HIGH_INDEX)) {
			return R.drawable.ic_task_high_impact;
		}

		//return the generic resource when everything else fails
		int iconResourceId = JSAResourceUtil.getDrawableResourceId(context, iconResourceName);
		if(iconResourceId == 0) {
			iconResourceId = defaultIconResource;
		}
		return iconResourceId;
	}
	
	
	/*
	 * alerts
	 */
	public String getAlertString() {
		return getAlertStringForIndex(alertId);
	}
	
	/**
	 * An unknown alert id, including the default -1, yields null.
	 */
	public static String getAlertStringForIndex(int alertIdValue) {
		//translate preferences into read strings
		if(alertIdValue == ALERT_INDEX_OFF) {
			return TASApplication.getInstance().getApplicationContext().getString(R.string.off);
		} else if(alertIdValue == ALERT_INDEX_8_1) {
			return TASApplication.getInstance().getApplicationContext().getString(R.string._8_1_hour_mark);
		} else if(alertIdValue == ALERT_INDEX_24_8_1) {
			return TASApplication.getInstance().getApplicationContext().getString(R.string._24_8_1_hour_marks);
		} else {
			return null;
		}
	}
	
	
	/*
	 * status
	 */
	public String getStatusString() {
		return getStatusStringForIndex(statusId);
	}
	
	/**
	 * Unlike impact labels, status labels come only from resources, never from preferences.
	 */
	public static String getStatusStringForIndex(int statusIdValue) {
		//translate preferences into read strings
		if(statusIdValue == STATUS_OPEN_INDEX) {
			return TASApplication.getInstance().getApplicationContext().getString(R.string.open);
		} else if(statusIdValue == STATUS_CLOSED_INDEX) {
			return TASApplication.getInstance().getApplicationContext().getString(R.string.closed);
		} else {
			return null;
		}
	}
	
	

	
	
	/*
	 * object methods 
	 */
	@Override
	public boolean equals(Object object) {
		boolean isEqual = false;
		if(object instanceof TASTask) {
			TASTask other = (TASTask) object;
			// Equality uses only id, so two objects loaded separately for the same row are equal.
			isEqual = JSAObjectUtil.equals(id, other.id);
		}
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// A null id hashes to 0, consistent with equals comparing ids only.
		return id == null ? 0 : id.hashCode();
	}
	
	
	/**
	 * builds a list of alarms for the task based on the alert settings
	 */
	public List<TASTaskAlarm> getTaskAlarms() {
		// Alarms are listed nearest to the deadline first, and only those still in the future are
		// kept, so the list can be shorter or empty.
		List<TASTaskAlarm> taskAlarms = new ArrayList<>();
		
		//calculate dates for the task alarms
		Calendar cal = Calendar.getInstance();
		cal.setTime(deadline);
		// Zeroes only the seconds field; e.g. a 17:00:30 deadline is treated as 17:00:00 for the
		// alarms below.
		cal.set(Calendar.SECOND, 0);
		Date now = new Date();
		switch(alertId) {
		case ALERT_INDEX_24_8_1:
			// The offsets build on the same calendar: minus 1, then 7, then 16 hours gives alarms
			// 1, 8 and 24 hours before; e.g. a 17:00 deadline gives 16:00, 09:00 and 17:00 the
			// previous day.
			cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - 1);
			if(cal.getTime().after(now)) { taskAlarms.add(new TASTaskAlarm(this.id, cal.getTime())); }
			
			cal.set(Calendar.HOUR,  cal.get(Calendar.HOUR) - 7);
			if(cal.getTime().after(now)) { taskAlarms.add(new TASTaskAlarm(this.id, cal.getTime())); }
			
			cal.set(Calendar.HOUR,  cal.get(Calendar.HOUR) - (8 * 2));
			if(cal.getTime().after(now)) { taskAlarms.add(new TASTaskAlarm(this.id, cal.getTime())); }
			break;
		case ALERT_INDEX_8_1:
			// Same first two steps as above, giving alarms 1 and 8 hours before the deadline.
			cal.set(Calendar.HOUR,  cal.get(Calendar.HOUR) - 1);
			if(cal.getTime().after(now)) { taskAlarms.add(new TASTaskAlarm(this.id, cal.getTime())); }
			
			cal.set(Calendar.HOUR,  cal.get(Calendar.HOUR) - 7);
			if(cal.getTime().after(now)) { taskAlarms.add(new TASTaskAlarm(this.id, cal.getTime())); }
			break;
		}
		
		// ALERT_INDEX_OFF and unknown alert ids match no case and return an empty list.
		return taskAlarms;
	}

	/**
	 * Describes the time from now until the deadline
	 */
	public String getDeadlineInHoursOrMinutes() {
		// Delegates to TASTimeUtil, measuring from the current time to deadline.
		return TASTimeUtil.getTimeDescriptionCurrentToGiven(TASApplication.getInstance().getApplicationContext(), deadline);
	}


	public static String getImpactPreferenceStringForIndex(int impactIndex) {
		//map the impact index to its preference key
		if(impactIndex == IMPACT_NONE_INDEX) {
			return "pref_impact_none";
		} else if(impactIndex == IMPACT_LOW_INDEX) {
			return "pref_impact_low";
		} else if(impactIndex == IMPACT_MEDIUM_INDEX) {
			return "pref_impact_medium";
		} else if(impactIndex == IMPACT_HIGH_INDEX) {
			return "pref_impact_high";
		} else {
			return null;
		}
	}
	
	
	/**
	 * returns the task name (or class name), the impact and the last list index
	 */
	@Override
	public String toString() {
		String taskNameValue = taskName != null ? taskName : getClass().getSimpleName();
		// Calls getImpactString, so it reads shared preferences and prints null for an unknown
		// impact; e.g. a task named Call with impact label L and index 2 prints "Call (L) [2]".
		return taskNameValue + " (" + getImpactString() + ") [" + lastListIndex + "]";
	}
}
