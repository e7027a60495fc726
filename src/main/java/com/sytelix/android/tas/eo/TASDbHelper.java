/*
 * Opens the app's database with the app-name string as its name and the current schema version,
 * maps each model class to its table object, and seeds a new database with tasks read from the
 * "setup_tasks" XML array. getTableMap supplies the class-to-table map, and onCreate later reaches
 * the task table through getTable(TASTask.class). onCreate lets the superclass run first, then
 * inserts the seeded rows through the same db handle it was given. Seeded deadlines are stored as
 * offsets from now, which createDefaultTaskDate turns into dates aligned to the hour.
 */
package com.sytelix.android.tas.eo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.table.TASDbTask;
import com.sytelix.android.tas.eo.database.table.TASDbTaskAlarm;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.eo.model.TASTaskAlarm;
import com.sytelix.android.tas.free.R;
import com.sytelix.android.tas.util.TASCategoryUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.database.JSATypedDbHelper;
import nz.co.meldavia.android.util.JSAResourceUtil;

public class TASDbHelper extends JSATypedDbHelper {
	
	public static final int SCHEMA_VERSION_9 = 9;
    /**
     * Passed to the superclass constructor and, through getTableMap, to every table object, so
     * raising it changes the version seen by all of them together.
     */
    public static final int CURRENT_SCHEMA_VERSION = SCHEMA_VERSION_9;
	
	public TASDbHelper(Context context) {
		super(context, context.getString(R.string.app_name), null, CURRENT_SCHEMA_VERSION);		
	}
	
	@Override
    protected Map<Class<?>, JSATypedDbBase<?>> getTableMap(Context context, int currentSchemaVersion) {
		
		// Each model class maps to exactly one table object, and both get the schema version the
		// superclass passes in.
		Map<Class<?>, JSATypedDbBase<?>> tableMap = new HashMap<Class<?>, JSATypedDbBase<?>>();
        
        tableMap.put(TASTask.class, new TASDbTask(this, currentSchemaVersion));
        tableMap.put(TASTaskAlarm.class, new TASDbTaskAlarm(this, currentSchemaVersion));
        
        return tableMap;
	}
	
	@Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);        
        
        List<TASTask> defaultTasks = new ArrayList<TASTask>();
        
        // onCreate receives only the database, so resources come from the application singleton
        // instead of a passed context.
        Context context = TASApplication.getInstance();
        
    	// Each map is one seed entry whose keys are read below: name, category, icon, text,
    	// deadline and impact.
    	List<Map<String, String>> maps = JSAResourceUtil.parseStringMapArray(context.getResources(), R.xml.arrays, "setup_tasks");
    	
    	for(Map<String, String> map : maps) {
    		TASTask task = new TASTask();
        	
        	task.taskName = map.get("name");
        	task.categoryId = TASCategoryUtil.getCategoryId(map.get("category"));
        	task.iconResourceName = map.get("icon");
        	task.notes = map.get("text");
        	// The deadline value is an offset in milliseconds from now; a missing or non-numeric
        	// value makes Long.parseLong throw NumberFormatException and stops the seeding.
        	task.deadline = createDefaultTaskDate(Long.parseLong(map.get("deadline")));        	
        	task.impactId = TASCategoryUtil.getImpactId(map.get("impact"));
        	// Seeded tasks start open and with no alert, unlike the closed status used in
        	// _createClosedIndexedTasks.
        	task.statusId = TASTask.STATUS_OPEN_INDEX;
        	task.alertId = TASTask.ALERT_INDEX_OFF;
        	
        	defaultTasks.add(task);
        }
        
        // All seeded tasks go in one insertItems call on the db handed to onCreate.
        getTable(TASTask.class).insertItems(defaultTasks, db);
    }
	
	@SuppressWarnings("unused")
	private void _createClosedIndexedTasks(SQLiteDatabase db) {
		Context context = TASApplication.getInstance();
        
    	List<Map<String, String>> maps = JSAResourceUtil.parseStringMapArray(context.getResources(), R.xml.arrays, "setup_tasks");
    	
    	List<TASTask> tasks = new ArrayList<TASTask>();
    	
    	// Inserts 1000 closed copies of the first setup entry. It throws if the setup array
    	// is empty.
    	for(int i = 0; i < 1000; ++i) {    	
	    	Map<String, String> map = maps.get(0);
	    	
	    	TASTask task = new TASTask();
	    	
	    	task.taskName = map.get("name");
	    	task.categoryId = TASCategoryUtil.getCategoryId(map.get("category"));
	    	task.iconResourceName = map.get("icon");
	    	task.notes = map.get("text");
	    	task.deadline = createDefaultTaskDate(Long.parseLong(map.get("deadline")));    	
	    	task.impactId = TASCategoryUtil.getImpactId(map.get("impact"));
	    	task.statusId = TASTask.STATUS_CLOSED_INDEX;
	    	task.alertId = TASTask.ALERT_INDEX_OFF;
	    	
	    	tasks.add(task);
    	}
    	
    	getTable(TASTask.class).insertItems(tasks, db);
	}	
	
	// offset from now in milliseconds, snapped to a whole hour
	private static Date createDefaultTaskDate(long offset) {
		// Starts from the current time in the default time zone.
		Calendar calendar = Calendar.getInstance();		
		// The offset is cast to int seconds, so offsets beyond about 68 years overflow.
		calendar.add(Calendar.SECOND, (int)(offset / 1000));
		
		// Rounds to the hour by the minutes past it. For example, 14:07 plus an offset of 3600000
		// ms gives 15:07, and 7 is not above 10, so the result is 15:00:00. Had the time been
		// 15:25, an hour is added and the result is 16:00:00. Milliseconds are never cleared, so
		// the returned date can still carry a sub-second part.
		calendar.add(Calendar.HOUR, (calendar.get(Calendar.MINUTE) > 10) ? 1 : 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		
		return calendar.getTime();
	}	
}
