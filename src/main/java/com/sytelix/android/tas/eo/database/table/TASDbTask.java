/*
 * Table accessor for TASTask rows that adds an index on the expired column. The index is built
 * both when the table is first created and when an older database is upgraded past schema version
 * 9.
 */
package com.sytelix.android.tas.eo.database.table;

import android.database.sqlite.SQLiteDatabase;

import com.sytelix.android.tas.eo.TASDbHelper;
import com.sytelix.android.tas.eo.model.TASTask;

import java.util.Date;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.database.JSATypedDbHelper;

public class TASDbTask extends JSATypedDbBase<TASTask> {
	
	public TASDbTask(JSATypedDbHelper helper, int currentVersion) {
		super(helper, TASTask.class, currentVersion);
	}
	
	
	/**
	 * Sets the creation date to now
	 */
	@SuppressWarnings("UnusedDeclaration")
	public Date getDefaultColumnValueNow(TASTask taskObject) {
		// Named by TASTask.creationDate's defaultValueMethodName, so new rows default to the
		// current time.
		return new Date();
	}
	
	
	@Override
	public void createTable(SQLiteDatabase db) {
		super.createTable(db);
		createExpiredIndex(db);
	}


	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.upgradeTable(db, oldVersion, newVersion);
		// Only an upgrade that crosses version 9 adds the index, so each database gets it once by
		// this path.
		if((oldVersion < TASDbHelper.SCHEMA_VERSION_9) && (newVersion >= TASDbHelper.SCHEMA_VERSION_9)) {
			createExpiredIndex(db);
		}
	}
	
	
	private void createExpiredIndex(SQLiteDatabase db) {
		String indexSQL = buildCreateIndexSQL(TASTask.COLUMN_EXPIRED);
		db.execSQL(indexSQL);
	}
}
