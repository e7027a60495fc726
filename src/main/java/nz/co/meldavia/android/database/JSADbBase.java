package nz.co.meldavia.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAArrayUtil.MapFunction;
import nz.co.meldavia.android.util.JSAFilterUtil.NonNullFilterFunction;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

/**
 * Database abstraction class allowing implementing classes to implement database models represented in the POJO model.
 * Classes can be parameterised with two additional models, allowing additional parameters to be specified for querying and updating.
 * 
 * Core method that should be implemented (minimum):
 * {@link JSADbBase#createTable(SQLiteDatabase)}: Creates the database table. Note that this will likely required an xxxColumn which are the column names
 * {@link JSADbBase#getTableName()}: The final string representing the table name. This should be a single long lived string
 * {@link JSADbBase#getContentValuesForInsert(Object, SQLiteDatabase, UpdateParams)}: Get values to insert into the database
 * {@link JSADbBase#getContentValuesForUpdate(Object, SQLiteDatabase, UpdateParams)}: Get values to update the database with
 * {@link JSADbBase#getUniqueColumnName()}: Return the column that we can use as the unique identifier in the table
 * {@link JSADbBase#getUniqueId(Object)} (Object)}: Given an item, return the unique id (used to check if it already exists)
 * {@link JSADbBase#loadItemFromCursor(Cursor, SQLiteDatabase, boolean, QueryParams)}: Load an item from the cursor
 * {@link JSADbBase#upgradeTable(SQLiteDatabase, int, int)}: Upgrade the table from an old version to a new version
 * 
 * Properties:
 * {@link JSADbBase#DEFAULT_CHUNK_OPERATION_TIME}: The default time to spend inserting data (1000 milliseconds)
 * {@link JSADbBase#DEFAULT_CHUNK_SLEEP_TIME}: The default time between inserting chunks (500 milliseconds)
 * {@link JSADbBase#MIN_CHUNK_OPERATION_TIME}: The minimum chunk operation time that this class allows (100 milliseconds). This can be set lower but will automatically be set to this value
 * {@link JSADbBase#MIN_CHUNK_SIZE}: The minimum chunk size that will be used (1)
 * {@link JSADbBase#MIN_CHUNK_SLEEP_TIME}: Minimum value the chunk sleep time can be set to (100 milliseconds). This can be set lower but will automatically be set to this value
 * 
 * Constants:
 * {@link JSADbBase#PROCESS_INSERT}: Insert item(s) process id
 * {@link JSADbBase#PROCESS_UPDATE}: Update item(s) process id
 * {@link JSADbBase#PROCESS_INSERT_OR_UPDATE}: Insert or update item(s) process id
 * 
 * Methods that can be implemented if required (or as required):
 * {@link JSADbBase#upgradeTable(SQLiteDatabase, int, int)}: Will upgrade the table from an old version to a new version 
 * {@link JSADbBase#getUniqueColumnNames()}: Allows multiple columns that can be used as the unique columns (only one is used)
 * {@link JSADbBase#getUniqueIds(Object)} (Object)}: Allows multiple unique ids to be returned.
 * Will default to all columns returned by {@link JSADbBase#getUniqueColumnNames()}
 * {@link JSADbBase#loadItemFromCursor(Cursor, SQLiteDatabase, boolean, QueryParams)}.
 * This will simply move the cursor to the provided position and call {@code loadItemFromCursor}
 * 
 * Methods that must be for use with returned cursor: Due to the complexity of joins and the amount of parameters required to run them effectively, joins are left up to other abstraction methods.
 * Users should be aware that when loading with a cursor, the columns used might need to be prefaced with the appropriate table name (ensure that the table name DOES NOT end with a _).
 * If the table name is name AND if the table name is used as a prefix, the it is (name_)
 * 
 */
public abstract class JSADbBase<T, Q extends JSADbBase.QueryParams, U extends JSADbBase.UpdateParams> {
	
	/** The default time to spend inserting data (1000 milliseconds) */
	protected static final long DEFAULT_CHUNK_OPERATION_TIME = 1000;
	/** The default time between inserting chunks (500 milliseconds) */
	protected static final long DEFAULT_CHUNK_SLEEP_TIME = 500;
	/** The minimum chunk operation time that this class allows (100 milliseconds). This can be set lower but will automatically be set to this value */
	protected static final long MIN_CHUNK_OPERATION_TIME = 100;
	/** The minimum chunk size that will be used (1) */
	protected static final int MIN_CHUNK_SIZE = 1;
	/** Minimum value the chunk sleep time can be set to (100 milliseconds). This can be set lower but will automatically be set to this value */
	protected static final long MIN_CHUNK_SLEEP_TIME = 100;
	
	/** Insert item(s) process id */
	protected static final int PROCESS_INSERT = 0;
	/** Insert or update item(s) process id */
	protected static final int PROCESS_INSERT_OR_UPDATE = 1;
	/** Update item(s) process id */
	protected static final int PROCESS_UPDATE = 3;
	/** Insert or ignore item(s) process id (where ignore when the record already exists) */
	protected static final int PROCESS_INSERT_OR_IGNORE = 2;
	
	// general database definitions for sqlite
	protected static final String SQLITE_AUTOINCREMENT = "AUTOINCREMENT";
	protected static final String SQLITE_NOT_NULL = "NOT NULL";
	protected static final String SQLITE_PRIMARY_KEY = "PRIMARY KEY";
	protected static final String SQLITE_UNIQUE = "UNIQUE";
	// data type definitions for sqlite
	protected static final String SQLITE_BLOB = "BLOB";
	protected static final String SQLITE_INTEGER = "INTEGER";
	protected static final String SQLITE_REAL = "REAL";
	protected static final String SQLITE_TEXT = "TEXT";
	
	/**
	 * Class that can be used to parameterise updates
	 */
	@SuppressWarnings("WeakerAccess")
	public static class UpdateParams {}
	
	/**
	 * Base class to keep all simple. Returns a BaseDbBase with parameters as required throughout class
	 */
	@SuppressWarnings("unused")
	public abstract static class SimpleDbBase<T> extends JSADbBase<T, QueryParams, UpdateParams> {
		
		/** Creates an instance of JSADbBase with no logging of timings */
		public SimpleDbBase() {
			super();
		}
		
		/**
		 * Constructor that sets if automatic logging of timings should be called or not
		 *
		 * @param logTimings
		 *            Set to true to log timing messages, false to dissable timing message logging
		 */
		public SimpleDbBase(boolean logTimings) {
			super(logTimings);
		}
	}
	
	/**
	 * Class that can be used to parameterise query parameters
	 */
	@SuppressWarnings("WeakerAccess")
	public static class QueryParams {}
	
	/** Whether or not we log timings of operations */
	protected final boolean mLogTimings;
	
	/**
	 * Creates an instance of JSADbBase with no logging of timings
	 */
	public JSADbBase() {
		this(false);
	}
	
	/**
	 * Constructor that sets if automatic logging of timings should be called or not
	 * 
	 * @param logTimings
	 *            Set to true to log timing messages, false to dissable timing message logging
	 */
	public JSADbBase(boolean logTimings) {
		super();
		// Fixed at construction, this controls every timing log in the batch, chunk and
		// cursor-loading methods.
		mLogTimings = logTimings;
	}
	
	/**
	 * Create the table that this object represents. This should call the required xxxColumn methods where required
	 * 
	 * @param db
	 *            The database to create the table in.
	 * @throws Exception
	 *             Throws any exceptions that may be encountered
	 */
	public abstract void createTable(SQLiteDatabase db) throws Exception;
	
	/**
	 * Get content values for database insertion.
	 * 
	 * @param item
	 *            The item to get values from
	 * @param db
	 *            The database the values might be inserted to
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return The content values to be used by the database
	 */
	protected abstract ContentValues getContentValuesForInsert(T item, SQLiteDatabase db, U updateParams);
	
	/**
	 * Get content values for database updating. This does not use the same method as {@link JSADbBase#getContentValuesForInsert(Object, SQLiteDatabase, UpdateParams)} as it allows additional
	 * columns to be modified after creating the object (e.g. consider a count field which should be incremented each time an item is modified)
	 * 
	 * @param item
	 *            The item to get values from
	 * @param db
	 *            The database the values might be updated on
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return The content values to be used by the database
	 */
	protected abstract ContentValues getContentValuesForUpdate(T item, SQLiteDatabase db, U updateParams);
	
	/**
	 * Get the table name that this object represents. This should be a long lived String object which is always the same given any device or same execution ie. we should be able to use == to
	 * compare instances. New String(this string) equals this string would be false
	 * 
	 * @return The table name
	 */
	public abstract String getTableName();
	
	/**
	 * Get the field in the table that we use to distinguish a single row. This must be the same as the name of one of the columns in the table
	 * 
	 * @return The unique column name
	 */
	protected abstract String getUniqueColumnName();
	
	/**
	 * Get an array of all columns that we can use to distinguish a single row. This must all be one of the columns in the table. Default implementation simply returns all columns returned by
	 * {@link JSADbBase#getUniqueColumnName()}
	 * 
	 * @return All the columns that we can use to identify a single row
	 */
	protected String[] getUniqueColumnNames() {
		// Callers index element 0 of this array as the primary unique column, for the insert
		// null-column hack. An override must therefore keep at least one entry, with the main
		// column first.
		return new String[] { getUniqueColumnName() };
	}
	
	/**
	 * Get the unique id for the object
	 * 
	 * @param item
	 *            The object to get the unique identifier for
	 * @return The unique identifier for the object
	 */
	protected abstract String getUniqueId(T item);
	
	/**
	 * Get the unique ids of all columns that might be used to determine a unique field in the table. Default implementation simply returns all columns returned by
	 * {@link JSADbBase#getUniqueId(Object)}
	 * 
	 * @param item
	 *            The item to get all the unique ids from
	 * @return The unique identifier for the object
	 */
	protected String[] getUniqueIds(T item) {
		// The order must match getUniqueColumnNames, because the two arrays are paired index by
		// index when building where clauses.
		return new String[] { getUniqueId(item) };
	}
	
	/**
	 * Load an item from a cursor at the current position. This is the primary method that should be used to access data
	 * 
	 * @param cursor
	 *            The cursor that contains an item that can be loaded
	 * @param db
	 *            The database that the cursor is attached to
	 * @param recursive
	 *            Whether or not sub items should be get recursively (true or reasonable implementation), or not (false or sub items can only be fetched specifically)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The item at the current cursor position
	 */
	public abstract T loadItemFromCursor(Cursor cursor, SQLiteDatabase db, boolean recursive, Q queryParams);
	
	/**
	 * Upgrade the existing table from an old version to a new version
	 * 
	 * @param db
	 *            The database to create the table in.
	 * @param oldVersion
	 *            The old version that is currently in the database
	 * @param newVersion
	 *            The new version that is currently in the database
	 * @throws Exception
	 *             Throws any exceptions that may be encountered
	 */
	public abstract void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception;
	
	/**
	 * Insert all values from items into the database. Will insert items in one transaction, and not return until all items have been inserted. Will log timing messages if enabled. This will by
	 * default call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}. This will fail all inserts if any one fails
	 * 
	 * @param items
	 *            The items to insert
	 * @param db
	 *            Database to insert items into
	 * @return True if successful, false if unsuccessful (at least one failed and the assumption is that the transaction is rolledback)
	 */
	public boolean insertItems(List<? extends T> items, SQLiteDatabase db) {
		return insertItems(items, db, null);
	}
	
	/**
	 * Insert all values from items into the database. Will insert items in one transaction, and not return until all items have been inserted. Will log timing messages if enabled. This will by
	 * default call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}. This will fail all inserts if any one fails
	 * 
	 * @param items
	 *            The items to insert
	 * @param db
	 *            Database to insert items into
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false if unsuccessful (at least one failed and the assumption is that the transaction is rolledback)
	 */
	public boolean insertItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
		return processItems(PROCESS_INSERT, items, db, updateParams);
	}
	
	/**
	 * Insert items into database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @return True if successful, false otherwise
	 */
	public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase db) {
		return insertChunkedItems(items, db, null);
	}
	
	/**
	 * Insert items into database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false otherwise
	 */
	public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
		return insertChunkedItems(items, db, DEFAULT_CHUNK_OPERATION_TIME, DEFAULT_CHUNK_SLEEP_TIME, updateParams);
	}
	
	/**
	 * Insert items into database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @param chunkOperationTime
	 *            The amount of time to spend inserting items at once. After this time, the current chunk will be completed and the operation will sleep
	 * @param chunkSleepTime
	 *            The amount of time to sleep between chunks
	 * @return True if successful, false otherwise
	 */
	public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime) {
		return insertChunkedItems(items, db, chunkOperationTime, chunkSleepTime, null);
	}
	
	/**
	 * Insert items into database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @param chunkOperationTime
	 *            The amount of time to spend inserting items at once. After this time, the current chunk will be completed and the operation will sleep
	 * @param chunkSleepTime
	 *            The amount of time to sleep between chunks
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false otherwise
	 */
	public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime, U updateParams) {
		return processChunkedItems(PROCESS_INSERT, items, db, chunkOperationTime, chunkSleepTime, updateParams);
	}
	
	/**
	 * Update all values in items into the database. Will update items in one transaction, and not return until all items have been updated. Will log timing messages if enabled. This will by default
	 * call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param items
	 *            The items to update
	 * @param db
	 *            Database to update items in
	 * @return True if successful, false if unsuccessful (at least one failed and the assumption is that the transaction is rolledback)
	 */
	public boolean updateItems(List<? extends T> items, SQLiteDatabase db) {
		return updateItems(items, db, null);
	}
	
	/**
	 * Update all values in items into the database. Will update items in one transaction, and not return until all items have been updated. Will log timing messages if enabled. This will by default
	 * call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param items
	 *            The items to update
	 * @param db
	 *            Database to update items in
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false if unsuccessful (at least one failed and the assumption is that the transaction is rolledback)
	 */
	public boolean updateItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
		return processItems(PROCESS_UPDATE, items, db, updateParams);
	}
	
	/**
	 * Update items in database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @return True if successful, false otherwise
	 */
	public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase db) {
		return updateChunkedItems(items, db, null);
	}
	
	/**
	 * Update items in database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false otherwise
	 */
	public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
		return updateChunkedItems(items, db, DEFAULT_CHUNK_OPERATION_TIME, DEFAULT_CHUNK_SLEEP_TIME, updateParams);
	}
	
	/**
	 * Update items in database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @param chunkOperationTime
	 *            The amount of time to spend updating items at once. After this time, the current chunk will be completed and the operation will sleep
	 * @param chunkSleepTime
	 *            The amount of time to sleep between chunks
	 * @return True if successful, false otherwise
	 */
	public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime) {
		return updateChunkedItems(items, db, chunkOperationTime, chunkSleepTime, null);
	}
	
	/**
	 * Update items in database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @param chunkOperationTime
	 *            The amount of time to spend updating items at once. After this time, the current chunk will be completed and the operation will sleep
	 * @param chunkSleepTime
	 *            The amount of time to sleep between chunks
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false otherwise
	 */
	public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime, U updateParams) {
		return processChunkedItems(PROCESS_UPDATE, items, db, chunkOperationTime, chunkSleepTime, updateParams);
	}
	
	/**
	 * For each value in items, if it does not exist, insert it into the database, if it does exist, update it in the database. Will perform all actions in one transaction, and not return until all
	 * items have been inserted or updated. Will log timing messages if enabled. This will by default call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param items
	 *            The items to insert or update in the database
	 * @param db
	 *            Database to perform operations on
	 * @return True if successful, false if unsuccessful (at least one failed and the assumption is that the transaction is rolledback)
	 */
	public boolean insertOrUpdateItems(List<? extends T> items, SQLiteDatabase db) {
		return insertOrUpdateItems(items, db, null);
	}
	
	/**
	 * For each value in items, if it does not exist, insert it into the database, if it does exist, update it in the database. Will perform all actions in one transaction, and not return until all
	 * items have been inserted or updated. Will log timing messages if enabled. This will by default call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param items
	 *            The items to insert or update in the database
	 * @param db
	 *            Database to perform operations on
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false if unsuccessful (at least one failed and the assumption is that the transaction is rolledback)
	 */
	public boolean insertOrUpdateItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
		return processItems(PROCESS_INSERT_OR_UPDATE, items, db, updateParams);
	}
	
	/**
	 * Insert or update items into database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @return True if successful, false otherwise
	 */
	public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db) {
		return insertOrUpdateChunkedItems(items, db, null);
	}
	
	/**
	 * Insert or update items into database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false otherwise
	 */
	public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
		return insertOrUpdateChunkedItems(items, db, DEFAULT_CHUNK_OPERATION_TIME, DEFAULT_CHUNK_SLEEP_TIME, updateParams);
	}
	
	/**
	 * Insert or update items into database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @param chunkOperationTime
	 *            The amount of time to spend updating items at once. After this time, the current chunk will be completed and the operation will sleep
	 * @param chunkSleepTime
	 *            The amount of time to sleep between chunks
	 * @return True if successful, false otherwise
	 */
	public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime) {
		return insertOrUpdateChunkedItems(items, db, chunkOperationTime, chunkSleepTime, null);
	}
	
	/**
	 * Insert or update items into database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert or update in chunks
	 * @param db
	 *            The database to operate the items on
	 * @param chunkOperationTime
	 *            The amount of time to spend updating items at once. After this time, the current chunk will be completed and the operation will sleep
	 * @param chunkSleepTime
	 *            The amount of time to sleep between chunks
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false otherwise
	 */
	public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime, U updateParams) {
		return processChunkedItems(PROCESS_INSERT_OR_UPDATE, items, db, chunkOperationTime, chunkSleepTime, updateParams);
	}
	
	/**
	 * For each value in items, if it does not exist, insert it into the database. Will perform all actions in one transaction, and not return until all items have been inserted or updated. Will log
	 * timing messages if enabled. This will by default call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param items
	 *            The items to insert or update in the database
	 * @param db
	 *            Database to perform operations on
	 * @return True if successful, false if unsuccessful (at least one failed and the assumption is that the transaction is rolledback)
	 */
	public boolean insertOrIgnoreItems(List<? extends T> items, SQLiteDatabase db) {
		return insertOrIgnoreItems(items, db, null);
	}
	
	/**
	 * For each value in items, if it does not exist, insert it into the database. Will perform all actions in one transaction, and not return until all items have been inserted or updated. Will log
	 * timing messages if enabled. This will by default call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param items
	 *            The items to insert or update in the database
	 * @param db
	 *            Database to perform operations on
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false if unsuccessful (at least one failed and the assumption is that the transaction is rolledback)
	 */
	public boolean insertOrIgnoreItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
		return processItems(PROCESS_INSERT_OR_IGNORE, items, db, updateParams);
	}
	
	/**
	 * Insert or update items into database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @return True if successful, false otherwise
	 */
	public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase db) {
		return insertOrIgnoreChunkedItems(items, db, null);
	}
	
	/**
	 * Insert or update items into database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false otherwise
	 */
	public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
		return insertOrIgnoreChunkedItems(items, db, DEFAULT_CHUNK_OPERATION_TIME, DEFAULT_CHUNK_SLEEP_TIME, updateParams);
	}
	
	/**
	 * Insert or update items into database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert in chunks
	 * @param db
	 *            The database to operate the items on
	 * @param chunkOperationTime
	 *            The amount of time to spend updating items at once. After this time, the current chunk will be completed and the operation will sleep
	 * @param chunkSleepTime
	 *            The amount of time to sleep between chunks
	 * @return True if successful, false otherwise
	 */
	public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime) {
		return insertOrIgnoreChunkedItems(items, db, chunkOperationTime, chunkSleepTime, null);
	}
	
	/**
	 * Insert or update items into database in chunks. Each chunk is performed in one transaction. Automatically sleep between chunks. This will attempt to take a bit less time than the
	 * {@code chunkOperationTime} so that the sleep time is not excessively long. This can be used to allow a table to update but not block all operations on the table. Note that if it is
	 * important that all items must be operated on, ensure that the sleep time does not have other operations waiting on the db for too long
	 * 
	 * @param items
	 *            The items to insert or update in chunks
	 * @param db
	 *            The database to operate the items on
	 * @param chunkOperationTime
	 *            The amount of time to spend updating items at once. After this time, the current chunk will be completed and the operation will sleep
	 * @param chunkSleepTime
	 *            The amount of time to sleep between chunks
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false otherwise
	 */
	public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime, U updateParams) {
		return processChunkedItems(PROCESS_INSERT_OR_IGNORE, items, db, chunkOperationTime, chunkSleepTime, updateParams);
	}
	
	/**
	 * Process items in one transaction
	 * 
	 * @param process
	 *            Process ID to perform on items
	 * @param items
	 *            The items to process
	 * @param db
	 *            Database to insert items into
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false if unsuccessful (at least one failed and the assumption is that the transaction is rolledback)
	 */
	protected boolean processItems(int process, List<? extends T> items, SQLiteDatabase db, U updateParams) {
		boolean success = true;
		
		// A null or closed database, or a null list, is a failure. An empty list, below, counts as
		// success.
		if ((db == null) || (db.isOpen() == false) || (items == null)) {
			return false;
		}
		if (items.size() == 0) {
			return true;
		}
		
		// resetTime must run before the first logTime so the logged durations are measured from
		// the start of this batch.
		if (mLogTimings) {
			JSALogUtil.resetTime(JSADbBase.class);
		}
		if (mLogTimings) {
			JSALogUtil.logTime(JSADbBase.class, "processing " + items.size() + " item(s)");
		}
		// Every item runs inside this one transaction. The throw below on any item's failure skips
		// setTransactionSuccessful, so endTransaction rolls back all items, including those that
		// succeeded earlier.
		db.beginTransaction();
		try {
			
			for (T item : items) {
				boolean tempSuccess = false;
				
				// The process ids must stay distinct, because this switch alone decides which
				// per-item operation runs. An id matching no case leaves tempSuccess false and
				// fails the whole batch.
				switch (process) {
					case PROCESS_INSERT:
						tempSuccess = insertItem(item, db, updateParams);
						break;
					case PROCESS_INSERT_OR_UPDATE:
						tempSuccess = insertOrUpdateItem(item, db, updateParams);
						break;
					case PROCESS_INSERT_OR_IGNORE:
						tempSuccess = insertOrIgnoreItem(item, db, updateParams);
						break;
					case PROCESS_UPDATE:
						tempSuccess = updateItem(item, db, updateParams);
						break;
				}
				
				if (tempSuccess == false) {
					// The exception's only job is to jump to the catch, which marks the batch
					// failed and leaves the transaction unmarked. The message names the item by
					// its joined unique ids, for example "(42,abc)".
					throw new Exception("error processing item: (" + JSAArrayUtil.join(getUniqueIds(item), ",") + ")");
				}
			}
			
			if (mLogTimings) {
				JSALogUtil.logTime(JSADbBase.class, "complete");
			}
			// Marked successful only after every item has passed. endTransaction in the finally
			// block then commits if this line was reached, and rolls back otherwise.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			success = false;
			JSALogUtil.e("error processing items", e, JSADbBase.class, getClass());
		} finally {
			// endTransaction must run on every path. Leaving it out would keep the transaction
			// open on this connection after a failure.
			db.endTransaction();
		}
		
		return success;
	}
	
	/**
	 * Process items in one transaction per chunk, where each chunk processes chunks of items during one transaction. Operation is complete when all items have been processed. Chunks will be
	 * calculated automatically based on the {@code chunkOperationTime}. Chunks will sleep for the {@code chunkSleepTime} between each chunk
	 * 
	 * @param process
	 *            Process ID to perform on items
	 * @param items
	 *            The items to process
	 * @param db
	 *            Database to insert items into
	 * @param chunkOperationTime
	 *            The amount of time to process items in each chunk
	 * @param chunkSleepTime
	 *            The amount of time to chunk sleep for between each chunk
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false if unsuccessful (at least one failed and the assumption is that the transaction is rolledback)
	 */
	protected boolean processChunkedItems(int process, List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime, U updateParams) {
		int startPosition = 0;
		int currentSize = 0;
		
		if ((db == null) || (db.isOpen() == false) || (items == null)) {
			return false;
		}
		// ensure that the operation time and chunk sleep time are large enough
		chunkOperationTime = Math.max(MIN_CHUNK_OPERATION_TIME, chunkOperationTime);
		// The sleep time is clamped the same way, so other users of the database get at least 100
		// ms between chunk transactions.
		chunkSleepTime = Math.max(MIN_CHUNK_SLEEP_TIME, chunkSleepTime);
		
		// The clamping above runs even for an empty list, but an empty list returns true without
		// starting any transaction.
		if (items.size() == 0) {
			return true;
		}
		
		// process items in chunks
		while (startPosition < items.size()) {
			// process items
			currentSize = processChunkedItems(process, items, db, startPosition, chunkOperationTime, updateParams);
			// On a failed chunk the method returns immediately. Items in earlier chunks remain
			// committed, so a false result can mean the work was partly applied.
			if (currentSize == -1) {
				// error
				return false;
			} else {
				startPosition += currentSize;
			}
			
			// sleep
			try {
				// The sleep also runs after the final chunk, so the call always takes at least one
				// sleep period longer than the work itself.
				Thread.sleep(chunkSleepTime);
			} catch (InterruptedException e) {
				// The interrupt is swallowed and the thread's interrupt flag is not restored.
				// Processing simply continues with the next chunk.
				;
			}
		}
		
		return true;
	}
	
	/**
	 * Process items in one transaction for the provided chunk
	 * 
	 * @param process
	 *            Process ID to perform on items
	 * @param items
	 *            The items to process
	 * @param db
	 *            Database to insert or update items into
	 * @param startPosition
	 *            The start position for the chunk
	 * @param maxTime
	 *            The maximum amount of time that items should be processed for
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return The number of items processed (-1 if error occurred)
	 */
	protected int processChunkedItems(int process, List<? extends T> items, SQLiteDatabase db, int startPosition, long maxTime, U updateParams) {
		long startTime = 0;
		
		if ((db == null) || (db.isOpen() == false) || (items == null)) {
			return -1;
		}
		if (items.size() == 0) {
			return 0;
		}
		// A start at or past the end is treated as an error rather than an empty chunk. The outer
		// loop's condition (startPosition < size) keeps it from ever calling with such a value.
		if ((startPosition < 0) || (startPosition >= items.size())) {
			return -1;
		}
		// Zero is accepted here. With maxTime 0 the time check fails at once and the chunk returns
		// 0 items, which is why the outer method clamps its times before calling.
		if (maxTime < 0) {
			return -1;
		}
		
		if (mLogTimings) {
			JSALogUtil.resetTime(JSADbBase.class);
		}
		if (mLogTimings) {
			JSALogUtil.logTime(JSADbBase.class, "processing chunked items for " + JSATimeUtil.humanReadableDuration(maxTime, true));
		}
		startTime = System.currentTimeMillis();
		// The start time is taken just before the transaction begins, so time spent opening the
		// transaction counts toward maxTime.
		db.beginTransaction();
		try {
			
			int position = startPosition;
			// Elapsed time is checked before each item, not after. Because chunkOperationTime is
			// clamped to at least 100 ms, the first check always passes, so every chunk processes
			// at least one item and the outer loop always advances. A single slow item can still
			// push a chunk past maxTime, since the running item is finished first.
			while ((position < items.size()) && ((System.currentTimeMillis() - startTime) < maxTime)) {
				boolean tempSuccess = false;
				
				switch (process) {
					case PROCESS_INSERT:
						tempSuccess = insertItem(items.get(position), db, updateParams);
						break;
					case PROCESS_INSERT_OR_UPDATE:
						tempSuccess = insertOrUpdateItem(items.get(position), db, updateParams);
						break;
					case PROCESS_INSERT_OR_IGNORE:
						tempSuccess = insertOrIgnoreItem(items.get(position), db, updateParams);
						break;
					case PROCESS_UPDATE:
						tempSuccess = updateItem(items.get(position), db, updateParams);
						break;
				}
				
				if (tempSuccess == false) {
					// As in processItems, throwing makes the catch skip setTransactionSuccessful,
					// so this chunk's items roll back while earlier chunks stay committed.
					throw new Exception("error processing chunked item: (" + JSAArrayUtil.join(getUniqueIds(items.get(position)), ",") + ")");
				}
				
				// continue
				position++;
			}
			
			if (mLogTimings) {
				JSALogUtil.logTime(JSADbBase.class, "complete");
			}
			db.setTransactionSuccessful();
			// Returns how many items this chunk covered. The caller adds it to startPosition, so
			// this count must equal the number of items actually committed in this transaction.
			return (position - startPosition);
		} catch (Exception e) {
			JSALogUtil.e("error processing chunked items", e, JSADbBase.class, getClass());
			// -1 is the only error signal. The caller stops on it, while chunks committed before
			// this one stay in the database, because each chunk is its own transaction.
			return -1;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Insert or update a single item. This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param item
	 *            The item to insert or update into the database
	 * @param db
	 *            Database to insert the item into
	 * @return True if successful, false otherwise
	 */
	public boolean insertOrUpdateItem(T item, SQLiteDatabase db) {
		return insertOrUpdateItem(item, db, null);
	}
	
	/**
	 * Insert or update a single item. This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param item
	 *            The item to insert or update into the database
	 * @param db
	 *            Database to insert the item into
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false otherwise
	 */
	public boolean insertOrUpdateItem(T item, SQLiteDatabase db, U updateParams) {
		if (item == null) {
			return false;
		}
		
		// The existence check and the write are two separate statements. In the batch methods they
		// share the caller's transaction; when called alone they do not.
		if (exists(item, db)) {
			return updateItem(item, db, updateParams);
		} else {
			return insertItem(item, db, updateParams);
		}
	}
	
	/**
	 * Insert a single item, or do nothing if it does exist. This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param item
	 *            The item to insert
	 * @param db
	 *            Database to insert the item into
	 * @return True if inserted or does exist, false otherwise
	 */
	public boolean insertOrIgnoreItem(T item, SQLiteDatabase db) {
		return insertOrIgnoreItem(item, db, null);
	}
	
	/**
	 * Insert a single item, or do nothing if it does exist. This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param item
	 *            The item to insert
	 * @param db
	 *            Database to insert the item into
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if inserted or does exist, false otherwise
	 */
	public boolean insertOrIgnoreItem(T item, SQLiteDatabase db, U updateParams) {
		if (item == null) {
			return false;
		}
		
		// An item that already exists counts as success without any write, so it never fails a
		// batch.
		if (exists(item, db)) {
			return true;
		} else {
			return insertItem(item, db, updateParams);
		}
	}
	
	/**
	 * Add an item to the database. This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param item
	 *            The item to insert
	 * @param db
	 *            Database to insert the item into
	 * @return True if successful, false otherwise
	 */
	public boolean insertItem(T item, SQLiteDatabase db) {
		return insertItem(item, db, null);
	}
	
	/**
	 * Add an item to the database. This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param item
	 *            The item to insert
	 * @param db
	 *            Database to insert the item into
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false otherwise
	 */
	public boolean insertItem(T item, SQLiteDatabase db, U updateParams) {
		// Success is any row id other than -1, the platform's failure value for insert.
		return insertItemReturningRowId(item, db, updateParams) != -1;
	}
	
	/**
	 * Add an item to the database, returning the rowId (or -1 if there was an error). This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param item
	 *            The item to insert
	 * @param db
	 *            Database to insert the item into
	 * @return The rowId of the inserted item (IF the rowId is available) (-1 if unsuccessful)
	 */
	public long insertItemReturningRowId(T item, SQLiteDatabase db) {
		return insertItemReturningRowId(item, db, null);
	}
	
	/**
	 * Add an item to the database, returning the rowId (or -1 if there was an error). This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param item
	 *            The item to insert
	 * @param db
	 *            Database to insert the item into
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return The rowId of the inserted item (IF the rowId is available) (-1 if unsuccessful)
	 */
	public long insertItemReturningRowId(T item, SQLiteDatabase db, U updateParams) {
		if ((db == null) || (db.isOpen() == false)) {
			return -1;
		}
		
		if (item == null) {
			return -1;
		}
		
		ContentValues cv = getContentValuesForInsert(item, db, updateParams);
		// The first unique column is passed as SQLiteDatabase's null-column hack, which lets an
		// insert with empty values still produce a row. The platform returns -1 when the insert
		// fails, and that value is passed straight through.
		return db.insert(getTableName(), getUniqueColumnNames()[0], cv);
	}
	
	/**
	 * Update the values in the database to match those provided in item. This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param item
	 *            The values to update in the database
	 * @param db
	 *            Database to update the item in
	 * @return True if successful, false otherwise
	 */
	public boolean updateItem(T item, SQLiteDatabase db) {
		return updateItem(item, db, (U) null);
	}
	
	/**
	 * Update the values in the database to match those provided in item. This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param item
	 *            The values to update in the database
	 * @param db
	 *            Database to update the item in
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false otherwise
	 */
	public boolean updateItem(T item, SQLiteDatabase db, U updateParams) {
		if ((db == null) || (db.isOpen() == false)) {
			return false;
		}
		
		if (item == null) {
			return false;
		}
		
		ContentValues cv = getContentValuesForUpdate(item, db, updateParams);
		String[] uniqueIds = getUniqueIds(item);
		// Null ids are stripped so the argument array lines up with the placeholders that
		// buildWhereClauseForEqualColumns emits only for non-null ids. The unfiltered uniqueIds is
		// still what builds the clause itself.
		String[] ids = JSAArrayUtil.toArray(JSAArrayUtil.filter(uniqueIds, new NonNullFilterFunction()), String.class);
		// Success means exactly one row changed. Zero rows (item not present) and more than one
		// row (the unique columns did not identify a single row) both return false, and inside
		// processItems either case rolls back the whole batch.
		if (db.update(getTableName(), cv, buildWhereClauseForEqualColumns(getUniqueColumnNames(), uniqueIds), ids) == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Update the values in the provided column names to match those provided in item. This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param item
	 *            The values to update in the database
	 * @param db
	 *            Database to update the item in
	 * @param columnNames
	 *            The column names to update in the database
	 * @return True if successful, false otherwise
	 */
	public boolean updateItem(T item, SQLiteDatabase db, String[] columnNames) {
		return updateItem(item, db, columnNames, null);
	}
	
	/**
	 * Update the values in the provided column names to match those provided in item. This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param item
	 *            The values to update in the database
	 * @param db
	 *            Database to update the item in
	 * @param columnNames
	 *            The column names to update in the database
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return True if successful, false otherwise
	 */
	public boolean updateItem(T item, SQLiteDatabase db, String[] columnNames, U updateParams) {
		if ((db == null) || (db.isOpen() == false)) {
			return false;
		}
		
		if (item == null) {
			return false;
		}
		
		ContentValues cv = getContentValuesForUpdate(item, db, columnNames, updateParams);
		String[] uniqueIds = getUniqueIds(item);
		String[] ids = JSAArrayUtil.toArray(JSAArrayUtil.filter(uniqueIds, new NonNullFilterFunction()), String.class);
		// The same single-row rule as the full update applies here. Only the columns kept by the
		// column-filtered getContentValuesForUpdate are written.
		if (db.update(getTableName(), cv, buildWhereClauseForEqualColumns(getUniqueColumnNames(), uniqueIds), ids) == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Update the values row in the column names to match those provided in item. This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param value
	 *            The value of the row to update in the database
	 * @param contentValues
	 *            The values to update in the database
	 * @param db
	 *            Database to update the item in
	 * @return True if successful, false otherwise
	 */
	public boolean updateRow(String value, ContentValues contentValues, SQLiteDatabase db) {
		if ((db == null) || (db.isOpen() == false) || (value == null) || (contentValues == null)) {
			return false;
		}
		
		// Exactly one updated row counts as success, the same rule as updateItem. Zero or several
		// matches return false, although the rows are still written when several match.
		if (db.update(getTableName(), contentValues, getUniqueColumnName() + " =? ", new String[] { value }) != 1) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Update the values of the rows where the unique column name has one of the values in value to match those provided in item. This will by default not call {@link SQLiteDatabase#beginTransaction()}
	 * with the provided {@code db}
	 * 
	 * @param values
	 *            The value of the rows to update in the database
	 * @param contentValues
	 *            The values to update in the database
	 * @param db
	 *            Database to update the item in
	 * @return 0 if the parameters were invalid, otherwise the number of rows updated
	 */
	public int updateSelectedRows(List<String> values, ContentValues contentValues, SQLiteDatabase db) {
		int count = 0;
		
		// An empty values list returns 0 without a query, which avoids building an empty "IN ()"
		// clause.
		if ((db == null) || (db.isOpen() == false) || (values == null) || (values.size() == 0) || (contentValues == null)) {
			return count;
		}
		
		// One "?" is generated per value so every value is bound, not pasted into the SQL. For
		// example, values {"a","b","c"} produce "col IN (?,?,?)" with three arguments.
		List<String> paramaters = JSAArrayUtil.map(values, new MapFunction<String, String>() {
			@Override
			public String map(String item) {
				return "?";
			}
		});
		String[] args = JSAArrayUtil.toArray(values, String.class);
		String whereClause = JSAArrayUtil.join(paramaters, ",");
		whereClause = getUniqueColumnName() + " IN (" + whereClause + ")";
		
		count = db.update(getTableName(), contentValues, whereClause, args);
		
		return count;
	}
	
	/**
	 * Update the values of the rows with the column value matching values. This will by default not call {@link SQLiteDatabase#beginTransaction()} with the provided {@code db}
	 * 
	 * @param columnName
	 *            The column name used to determine which rows to update
	 * @param value
	 *            The value matched in the column name
	 * @param contentValues
	 *            The values to update in the database
	 * @param db
	 *            Database to update the item in
	 * @return 0 if the parameters were invalid, otherwise the number of rows updated
	 */
	public int updateSelectedRows(String columnName, String value, ContentValues contentValues, SQLiteDatabase db) {
		int count = 0;
		
		if ((db == null) || (db.isOpen() == false) || (columnName == null) || (contentValues == null)) {
			return count;
		}
		
		// A null value is passed straight through as the bound argument for "=?"; unlike the
		// null-aware helpers, it is not turned into IS NULL here.
		count = db.update(getTableName(), contentValues, columnName + " =? ", new String[] { value });
		
		return count;
	}
	
	/**
	 * Get an item from the table based on the unique identifier. This is a convenience method that simply calls {@link JSADbBase#getSelectedItems(String, String, SQLiteDatabase, boolean)}
	 * 
	 * @param id
	 *            The unique identifier to load from
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the item should be get recursively (true), or not (false)
	 * @return The item from the database
	 */
	public T getItem(String id, SQLiteDatabase db, boolean recursive) {
		return getItem(id, db, recursive, null);
	}
	
	/**
	 * Get an item from the table based on the unique identifier. This is a convenience method that simply calls {@link JSADbBase#getSelectedItems(String, String, SQLiteDatabase, boolean)}
	 * 
	 * @param id
	 *            The unique identifier to load from
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the item should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The item from the database
	 */
	public T getItem(String id, SQLiteDatabase db, boolean recursive, Q queryParams) {
		List<T> items = null;
		
		if ((id == null) || (db == null) || (db.isOpen() == false)) {
			return null;
		}
		
		items = getSelectedItems(getUniqueColumnName(), id, db, recursive, queryParams);
		if ((items == null) || (items.size() == 0)) {
			return null;
		}
		
		return items.get(0);
	}
	
	/**
	 * Get an item from the table based on the unique identifier. This is a convenience method that simply calls {@link JSADbBase#getSelectedItems(String, String, SQLiteDatabase, boolean)}
	 * 
	 * @param item
	 *            The item to get based on all unique ids
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the item should be loaded recursively (true), or not (false)
	 * @return The item from the database
	 */
	public T getItem(T item, SQLiteDatabase db, boolean recursive) {
		return getItem(item, db, recursive, null);
	}
	
	/**
	 * Get an item from the table based on the unique identifier. This is a convenience method that simply calls {@link JSADbBase#getSelectedItems(String, String, SQLiteDatabase, boolean)}
	 * 
	 * @param item
	 *            The item to get based on all unique ids
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the item should be loaded recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The item from the database
	 */
	public T getItem(T item, SQLiteDatabase db, boolean recursive, Q queryParams) {
		List<T> items = null;
		
		if ((item == null) || (db == null) || (db.isOpen() == false)) {
			return null;
		}
		
		items = getSelectedItems(getUniqueColumnNames(), getUniqueIds(item), db, recursive, queryParams);
		if ((items == null) || (items.size() == 0)) {
			return null;
		}
		
		return items.get(0);
	}
	
	/**
	 * Get a cursor for the item from the table based on the unique identifier. This is a convenience method that simply calls {@link JSADbBase#getSelectedItemsCursor(String, String, SQLiteDatabase, boolean)}.
	 * This returns an open and valid cursor that must be closed (even if there is a zero count)
	 * 
	 * @param item
	 *            The unique identifier to load from
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the item should be get recursively (true), or not (false) - this should not affect processing with the returned cursor
	 * @return The open cursor of an item from the database
	 */
	public Cursor getItemCursor(String item, SQLiteDatabase db, boolean recursive) {
		return getItemCursor(item, db, recursive, null);
	}
	
	/**
	 * Get a cursor for the item from the table based on the unique identifier. This is a convenience method that simply calls {@link JSADbBase#getSelectedItemsCursor(String, String, SQLiteDatabase, boolean)}.
	 * This returns an open and valid cursor that must be closed (even if there is a zero count)
	 * 
	 * @param item
	 *            The unique identifier to load from
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the item should be get recursively (true), or not (false) - this should not affect processing with the returned cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The open cursor of an item from the database
	 */
	public Cursor getItemCursor(String item, SQLiteDatabase db, boolean recursive, Q queryParams) {
		// Single-id cursor requests include the _id row id column by default.
		return getItemCursor(item, db, true, recursive, queryParams);
	}
	
	/**
	 * Get a cursor for the item from the table based on the unique identifier. This is a convenience method that simply calls {@link JSADbBase#getSelectedItemsCursor(String, String, SQLiteDatabase, boolean)}.
	 * This returns an open and valid cursor that must be closed (even if there is a zero count)
	 * 
	 * @param item
	 *            The unique identifier to load from
	 * @param db
	 *            The database to load data from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not the item should be get recursively (true), or not (false) - this should not affect processing with the returned cursor
	 * @return The open cursor of an item from the database
	 */
	public Cursor getItemCursor(String item, SQLiteDatabase db, boolean includeRowId, boolean recursive) {
		return getItemCursor(item, db, includeRowId, recursive, null);
	}
	
	/**
	 * Get a cursor for the item from the table based on the unique identifier. This is a convenience method that simply calls {@link JSADbBase#getSelectedItemsCursor(String, String, SQLiteDatabase, boolean)}.
	 * This returns an open and valid cursor that must be closed (even if there is a zero count)
	 * 
	 * @param item
	 *            The unique identifier to load from
	 * @param db
	 *            The database to load data from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not the item should be get recursively (true), or not (false) - this should not affect processing with the returned cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The open cursor of an item from the database
	 */
	public Cursor getItemCursor(String item, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams) {
		Cursor cursor = null;
		
		if ((item == null) || (db == null) || (db.isOpen() == false)) {
			return null;
		}
		
		cursor = getSelectedItemsCursor(getUniqueColumnName(), item, db, includeRowId, recursive, queryParams);
		// The returned cursor is left on its first row when there is one, so the caller can read
		// it without moving first. The caller still owns the cursor and must close it.
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
		}
		
		return cursor;
	}
	
	/**
	 * Get a cursor for item from the table based on all unique identifiers. This is a convenience method that simply calls {@link JSADbBase#getSelectedItemsCursor(String[], String[], SQLiteDatabase, boolean)}.
	 * This returns an open and valid cursor that must be closed (even if there is a zero count)
	 * 
	 * @param item
	 *            The unique item to load from
	 * @param db
	 *            The database to load data from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not the item should be get recursively (true), or not (false) - this should not affect processing with the returned cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The open cursor of an item from the database
	 */
	public Cursor getItemCursor(T item, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams) {
		Cursor cursor = null;
		
		if ((item == null) || (db == null) || (db.isOpen() == false)) {
			return null;
		}
		
		cursor = getSelectedItemsCursor(getUniqueColumnNames(), getUniqueIds(item), db, includeRowId, recursive, queryParams);
		// As in the single-id overload, the cursor is positioned on the first row when one exists,
		// and the caller must close it.
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
		}
		
		return cursor;
	}
	
	/**
	 * Get items from the database based on an array of unique identifiers. This is a convenience method that simply calls {@link JSADbBase#getItems(List, SQLiteDatabase, boolean)} converting the
	 * array into a list
	 * 
	 * @param values
	 *            The unique identifier values to load
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @return The items from the database for the values provided
	 */
	public List<T> getItems(String[] values, SQLiteDatabase db, boolean recursive) {
		return getItems(values, db, recursive, null);
	}
	
	/**
	 * Get items from the database based on an array of unique identifiers. This is a convenience method that simply calls {@link JSADbBase#getItems(List, SQLiteDatabase, boolean)} converting the
	 * array into a list
	 * 
	 * @param values
	 *            The unique identifier values to load
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The items from the database for the values provided
	 */
	public List<T> getItems(String[] values, SQLiteDatabase db, boolean recursive, Q queryParams) {
		return getItems(JSAArrayUtil.toArrayList(values), db, recursive, queryParams);
	}
	
	/**
	 * Get items from the database based on a list of unique identifiers. This is a convenience method that simply calls {@link JSADbBase#loadItemsFromCursor(Cursor, SQLiteDatabase, boolean)}
	 * 
	 * @param values
	 *            The unique identifier values to load
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @return The items from the database for the values provided
	 */
	public List<T> getItems(List<String> values, SQLiteDatabase db, boolean recursive) {
		return getItems(values, db, recursive, null);
	}
	
	/**
	 * Get items from the database based on a list of unique identifiers. This is a convenience method that simply calls {@link JSADbBase#loadItemsFromCursor(Cursor, SQLiteDatabase, boolean)}
	 * 
	 * @param values
	 *            The unique identifier values to load
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The items from the database for the values provided
	 */
	public List<T> getItems(List<String> values, SQLiteDatabase db, boolean recursive, Q queryParams) {
		Cursor cursor = null;
		try {
			
			// This check sits inside the try, so the finally still runs on an early return. It
			// sees a null cursor and does nothing.
			if ((values == null) || (db == null) || (db.isOpen() == false)) {
				return null;
			}
			
			// The row id column is left out here, because loadItemFromCursor reads only the
			// table's own columns. The finally block closes the cursor even though
			// loadItemsFromCursor is asked not to.
			cursor = getItemsCursor(values, db, false, recursive, queryParams);
			return loadItemsFromCursor(cursor, db, recursive, queryParams);
		} finally {
			if ((cursor != null) && (cursor.isClosed() == false)) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Get a cursor for items from the database based on an array of unique identifiers. This is a convenience method that simply calls {@link JSADbBase#getItemsCursor(String[], SQLiteDatabase, boolean)}
	 * converting the array into a list
	 * 
	 * @param values
	 *            The unique identifier values to load
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false). This should not affect the processing for the returned cursor
	 * @return The open cursor of items from the database for the values provided
	 */
	public Cursor getItemsCursor(String[] values, SQLiteDatabase db, boolean recursive) {
		return getItemsCursor(values, db, recursive, null);
	}
	
	/**
	 * Get a cursor for items from the database based on an array of unique identifiers. This is a convenience method that simply calls {@link JSADbBase#getItemsCursor(String[], SQLiteDatabase, boolean)}
	 * converting the array into a list
	 * 
	 * @param values
	 *            The unique identifier values to load
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false). This should not affect the processing for the returned cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The open cursor of items from the database for the values provided
	 */
	public Cursor getItemsCursor(String[] values, SQLiteDatabase db, boolean recursive, Q queryParams) {
		return getItemsCursor(values, db, true, recursive, queryParams);
	}
	
	/**
	 * Get a cursor for items from the database based on an array of unique identifiers. This is a convenience method that simply calls {@link JSADbBase#getItemsCursor(List, SQLiteDatabase, boolean)}
	 * converting the array into a list. The cursor must be closed as it is returned (ie, even if it's empty)
	 * 
	 * @param values
	 *            The unique identifier values to load
	 * @param db
	 *            The database to load data from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false). This should not affect the processing for the returned cursor
	 * @return The open cursor of items from the database for the values provided
	 */
	public Cursor getItemsCursor(String[] values, SQLiteDatabase db, boolean includeRowId, boolean recursive) {
		return getItemsCursor(values, db, includeRowId, recursive, null);
	}
	
	/**
	 * Get a cursor for items from the database based on an array of unique identifiers. This is a convenience method that simply calls {@link JSADbBase#getItemsCursor(List, SQLiteDatabase, boolean)}
	 * converting the array into a list. The cursor must be closed as it is returned (ie, even if it's empty)
	 * 
	 * @param values
	 *            The unique identifier values to load
	 * @param db
	 *            The database to load data from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false). This should not affect the processing for the returned cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The open cursor of items from the database for the values provided
	 */
	public Cursor getItemsCursor(String[] values, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams) {
		return getItemsCursor(JSAArrayUtil.toArrayList(values), db, includeRowId, recursive, queryParams);
	}
	
	/**
	 * Get a cursor for items from the database based on an array of unique identifiers. This is a convenience method that simply calls {@link JSADbBase#getItemsCursor(List, SQLiteDatabase, boolean)}
	 * . The cursor must be closed as it is returned (ie, even if it's empty)
	 * 
	 * @param values
	 *            The unique identifier values to load
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false). This should not affect the processing for the returned cursor
	 * @return The open cursor of items from the database for the values provided
	 */
	public Cursor getItemsCursor(List<String> values, SQLiteDatabase db, boolean recursive) {
		return getItemsCursor(values, db, recursive, null);
	}
	
	/**
	 * Get a cursor for items from the database based on an array of unique identifiers. This is a convenience method that simply calls {@link JSADbBase#getItemsCursor(List, SQLiteDatabase, boolean)}
	 * . The cursor must be closed as it is returned (ie, even if it's empty)
	 * 
	 * @param values
	 *            The unique identifier values to load
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false). This should not affect the processing for the returned cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The open cursor of items from the database for the values provided
	 */
	public Cursor getItemsCursor(List<String> values, SQLiteDatabase db, boolean recursive, Q queryParams) {
		return getItemsCursor(values, db, true, recursive, queryParams);
	}
	
	/**
	 * Get a cursor for items from the database based on an array of unique identifiers. This is a convenience method that simply calls {@link JSADbBase#getItemsCursor(List, SQLiteDatabase, boolean)}
	 * . The cursor must be closed as it is returned (ie, even if it's empty)
	 * 
	 * @param values
	 *            The unique identifier values to load
	 * @param db
	 *            The database to load data from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false). This should not affect the processing for the returned cursor
	 * @return The open cursor of items from the database for the values provided
	 */
	public Cursor getItemsCursor(List<String> values, SQLiteDatabase db, boolean includeRowId, boolean recursive) {
		return getItemsCursor(values, db, includeRowId, recursive, null);
	}
	
	/**
	 * Get a cursor for items from the database based on an array of unique identifiers. This is a convenience method that simply calls {@link JSADbBase#getItemsCursor(List, SQLiteDatabase, boolean)}
	 * . The cursor must be closed as it is returned (ie, even if it's empty)
	 * 
	 * @param values
	 *            The unique identifier values to load
	 * @param db
	 *            The database to load data from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false). This should not affect the processing for the returned cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The open cursor of items from the database for the values provided
	 */
	public Cursor getItemsCursor(List<String> values, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams) {
		Cursor cursor = null;
		
		if ((db == null) || (db.isOpen() == false)) {
			return null;
		}
		
		List<String> parameters = JSAArrayUtil.map(values, new MapFunction<String, String>() {
			@Override
			public String map(String item) {
				return "?";
			}
		});
		String[] args = JSAArrayUtil.toArray(values, String.class);
		String whereClause = JSAArrayUtil.join(parameters, ",");
		
		String fields = "*";
		if (includeRowId) {
			// The row id is exposed as "_id" because Android's cursor adapters look for a column
			// with that name.
			fields += ", _ROWID_ as _id";
		}
		// The table and column names are concatenated into the SQL, and only the values are bound.
		// Each value in the list adds one placeholder, and SQLite caps the number of host
		// parameters per statement.
		cursor = db.rawQuery("SELECT " + fields + " FROM " + getTableName() + " WHERE " + getUniqueColumnName() + " IN (" + whereClause + ")", args);
		
		return cursor;
	}
	
	/**
	 * Get all items in the table
	 * 
	 * @param db
	 *            The database to get items from
	 * @param recursive
	 *            Whether or not items should be gotten recursively (true) or not (false)
	 * @return The list of all items in the database
	 */
	public List<T> getAllItems(SQLiteDatabase db, boolean recursive) {
		return getAllItems(db, recursive, null);
	}
	
	/**
	 * Get all items in the table
	 * 
	 * @param db
	 *            The database to get items from
	 * @param recursive
	 *            Whether or not items should be gotten recursively (true) or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The list of all items in the database
	 */
	public List<T> getAllItems(SQLiteDatabase db, boolean recursive, Q queryParams) {
		Cursor cursor = null;
		try {
			
			if ((db == null) || (db.isOpen() == false)) {
				return null;
			}
			
			cursor = getAllItemsCursor(db, false, recursive, queryParams);
			// Loaded with the row id left out, and the cursor is closed in the finally block
			// whatever happens.
			return loadItemsFromCursor(cursor, db, recursive, queryParams);
		} finally {
			if ((cursor != null) && (cursor.isClosed() == false)) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Get the number of items in the table. Returns -1 if there was an error
	 * 
	 * @param db
	 *            The database to get items from
	 * @return The number of items in the database, -1 if there was an error
	 */
	public int getAllItemsCount(SQLiteDatabase db, boolean recursive) {
		return getAllItemsCount(db, recursive, null);
	}
	
	/**
	 * Get the number of items in the table. Returns -1 if there was an error
	 * 
	 * @param db
	 *            The database to get items from
	 * @param recursive
	 *            Whether or not items should be gotten recursively (true) or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The number of items in the database, -1 if there was an error
	 */
	public int getAllItemsCount(SQLiteDatabase db, boolean recursive, Q queryParams) {
		int count = -1;
		
		if ((db == null) || (db.isOpen() == false)) {
			return count;
		}
		
		// COUNT(*) is read as a long and narrowed to int. The query counts every row in the table.
		count = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + getTableName(), null);
		
		return count;
	}
	
	/**
	 * Get a cursor containing all items in the table. The cursor will be open and must be closed. This should not influence the loading of the cursor items from the database.
	 * 
	 * @param db
	 *            The database to get items from
	 * @param recursive
	 *            Whether or not items should be gotten recursively (true) or not (false)
	 * @return The cursor of all items in the database
	 */
	public Cursor getAllItemsCursor(SQLiteDatabase db, boolean recursive) {
		return getAllItemsCursor(db, recursive, null);
	}
	
	/**
	 * Get a cursor containing all items in the table. The cursor will be open and must be closed. This should not influence the loading of the cursor items from the database.
	 * 
	 * @param db
	 *            The database to get items from
	 * @param recursive
	 *            Whether or not items should be gotten recursively (true) or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The cursor of all items in the database
	 */
	public Cursor getAllItemsCursor(SQLiteDatabase db, boolean recursive, Q queryParams) {
		return getAllItemsCursor(db, true, recursive, queryParams);
	}
	
	/**
	 * Get a cursor containing all items in the table. The cursor will be open and must be closed. This should not influence the loading of the cursor items from the database.
	 * 
	 * @param db
	 *            The database to get items from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not items should be gotten recursively (true) or not (false)
	 * @return The cursor of all items in the database
	 */
	public Cursor getAllItemsCursor(SQLiteDatabase db, boolean includeRowId, boolean recursive) {
		return getAllItemsCursor(db, includeRowId, recursive, null);
	}
	
	/**
	 * Get a cursor containing all items in the table. The cursor will be open and must be closed. This should not influence the loading of the cursor items from the database.
	 * 
	 * @param db
	 *            The database to get items from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not items should be gotten recursively (true) or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The cursor of all items in the database
	 */
	public Cursor getAllItemsCursor(SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams) {
		if ((db == null) || (db.isOpen() == false)) {
			return null;
		}
		
		String fields = "*";
		if (includeRowId) {
			fields += ", _ROWID_ as _id";
		}
		
		// Has no ORDER BY, so the row order is whatever SQLite returns, and the same order is
		// assumed by getAllItemsItem's positions.
		return db.rawQuery("SELECT " + fields + " FROM " + getTableName(), null);
	}
	
	/**
	 * Get the item from all items in the table
	 * 
	 * @param db
	 *            The database to get items from
	 * @param position
	 *            The position in the table of all items (as if from {@link JSADbBase#getAllItemsCursor(SQLiteDatabase, boolean, boolean)}
	 * @return The item from the database at the specified position
	 */
	public T getAllItemsItem(SQLiteDatabase db, int position, boolean recursive) {
		return getAllItemsItem(db, position, recursive, null);
	}
	
	/**
	 * Get the item from all items in the table
	 * 
	 * @param db
	 *            The database to get items from
	 * @param position
	 *            The position in the table of all items (as if from {@link JSADbBase#getAllItemsCursor(SQLiteDatabase, boolean, boolean)}
	 * @param recursive
	 *            Whether or not items should be gotten recursively (true) or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The item from the database at the specified position
	 */
	public T getAllItemsItem(SQLiteDatabase db, int position, boolean recursive, Q queryParams) {
		Cursor cursor = null;
		try {
			
			if ((db == null) || (db.isOpen() == false)) {
				return null;
			}
			
			cursor = getAllItemsCursor(db, false, recursive, queryParams);
			
			// The cursor is rebuilt from a full-table query each call, so a position refers to the
			// table's unordered SELECT order at that moment. A position past the end gives null.
			if (cursor.moveToPosition(position) == true) {
				return loadItemFromCursor(cursor, db, recursive, queryParams);
			} else {
				return null;
			}
		} finally {
			if ((cursor != null) && (cursor.isClosed() == false)) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Get the item from the table based on value at a column. This is a convenience method for {@link JSADbBase#getSelectedItem(String[], String[], SQLiteDatabase, boolean)} that simply places the
	 * {@code columnName} and {@code value} parameters in an array
	 * 
	 * @param columnName
	 *            The column name to get the item from
	 * @param value
	 *            The value of the column that the first result should be returned for
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @return The new OSItem from the database
	 */
	public T getSelectedItem(String columnName, String value, SQLiteDatabase db, boolean recursive) {
		return getSelectedItem(columnName, value, db, recursive, null);
	}
	
	/**
	 * Get the item from the table based on value at a column. This is a convenience method for {@link JSADbBase#getSelectedItem(String[], String[], SQLiteDatabase, boolean)} that simply places the
	 * {@code columnName} and {@code value} parameters in an array
	 * 
	 * @param columnName
	 *            The column name to get the item from
	 * @param value
	 *            The value of the column that the first result should be returned for
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The new OSItem from the database
	 */
	public T getSelectedItem(String columnName, String value, SQLiteDatabase db, boolean recursive, Q queryParams) {
		return getSelectedItem(new String[] { columnName }, new String[] { value }, db, recursive, queryParams);
	}
	
	/**
	 * Get the item from the table based on value at a column. This is a convenience method for {@link JSADbBase#getSelectedItems(String[], String[], SQLiteDatabase, boolean)}
	 * 
	 * @param columnNames
	 *            The column names to get the item from
	 * @param values
	 *            The values of the column that the first result should be returned for (This will search for equality using the <code>=</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @return The new item from the database
	 */
	public T getSelectedItem(String[] columnNames, String[] values, SQLiteDatabase db, boolean recursive) {
		return getSelectedItem(columnNames, values, db, recursive, null);
	}
	
	/**
	 * Get the item from the table based on value at a column. This is a convenience method for {@link JSADbBase#getSelectedItems(String[], String[], SQLiteDatabase, boolean)}
	 * 
	 * @param columnNames
	 *            The column names to get the item from
	 * @param values
	 *            The values of the column that the first result should be returned for (This will search for equality using the <code>=</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The new item from the database
	 */
	public T getSelectedItem(String[] columnNames, String[] values, SQLiteDatabase db, boolean recursive, Q queryParams) {
		Cursor cursor = null;
		try {
			
			if ((db == null) || (db.isOpen() == false) || (columnNames == null) || (columnNames.length == 0) || (values == null) || (values.length != columnNames.length)) {
				return null;
			}
			
			// Asking for LIMIT 1 means only the first matching row is read and loaded, even when
			// several match.
			cursor = getSelectedItemsCursor(columnNames, values, db, false, recursive, queryParams, 1);
			List<T> items = loadItemsFromCursor(cursor, db, recursive, queryParams);
			
			// loadItemsFromCursor never returns null, so this size check is enough to detect "no
			// match".
			if (items.size() == 0) {
				return null;
			}
			
			return items.get(0);
		} finally {
			if ((cursor != null) && (cursor.isClosed() == false)) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Get all items from the database where a column has a particular value. This is a convenience method that simply calls
	 * {@link JSADbBase#getSelectedItems(String, String, SQLiteDatabase, boolean)}
	 * 
	 * @param columnName
	 *            The column name to get items from
	 * @param value
	 *            The value of the column that results should be returned for (This will search for equality using the <code>=</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @return The items from the database that match the columnName and value conditions
	 */
	public List<T> getSelectedItems(String columnName, String value, SQLiteDatabase db, boolean recursive) {
		return getSelectedItems(columnName, value, db, recursive, null);
	}
	
	/**
	 * Get all items from the database where a column has a particular value. This is a convenience method that simply calls
	 * {@link JSADbBase#getSelectedItems(String, String, SQLiteDatabase, boolean)}
	 * 
	 * @param columnName
	 *            The column name to get items from
	 * @param value
	 *            The value of the column that results should be returned for (This will search for equality using the <code>=</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The items from the database that match the columnName and value conditions
	 */
	public List<T> getSelectedItems(String columnName, String value, SQLiteDatabase db, boolean recursive, Q queryParams) {
		return getSelectedItems(columnName, value, db, recursive, queryParams, -1);
	}
	
	/**
	 * Get all items from the database where a column has a particular value. This is a convenience method that simply calls
	 * {@link JSADbBase#getSelectedItems(String, String, SQLiteDatabase, boolean)}
	 * 
	 * @param columnName
	 *            The column name to get items from
	 * @param value
	 *            The value of the column that results should be returned for (This will search for equality using the <code>=</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @param limit
	 *            The number of results to limit the database search for
	 * @return The items from the database that match the columnName and value conditions
	 */
	public List<T> getSelectedItems(String columnName, String value, SQLiteDatabase db, boolean recursive, Q queryParams, int limit) {
		return getSelectedItems(new String[] { columnName }, new String[] { value }, db, recursive, queryParams, limit);
	}
	
	/**
	 * Get all items from the database where the columns have the particular values. The search is optimised for an AND between the multiple conditions - OR conditions can be used
	 * 
	 * @param columnNames
	 *            The column name to get items from
	 * @param values
	 *            The values of the column that results should be returned for (This will search for equality using the <code>=</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @return The items from the database that match the columnName and value conditions
	 */
	public List<T> getSelectedItems(String[] columnNames, String[] values, SQLiteDatabase db, boolean recursive) {
		return getSelectedItems(columnNames, values, db, recursive, null);
	}
	
	/**
	 * Get all items from the database where the columns have the particular values. The search is optimised for an AND between the multiple conditions - OR conditions can be used
	 * 
	 * @param columnNames
	 *            The column name to get items from
	 * @param values
	 *            The values of the column that results should be returned for (This will search for equality using the <code>=</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The items from the database that match the columnName and value conditions
	 */
	public List<T> getSelectedItems(String[] columnNames, String[] values, SQLiteDatabase db, boolean recursive, Q queryParams) {
		return getSelectedItems(columnNames, values, db, recursive, queryParams, -1);
	}
	
	/**
	 * Get all items from the database where the columns have the particular values. The search is optimised for an AND between the multiple conditions - OR conditions can be used
	 * 
	 * @param columnNames
	 *            The column name to get items from
	 * @param values
	 *            The values of the column that results should be returned for (This will search for equality using the <code>=</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @param limit
	 *            The number of results to limit the database search for
	 * @return The items from the database that match the columnName and value conditions
	 */
	public List<T> getSelectedItems(String[] columnNames, String[] values, SQLiteDatabase db, boolean recursive, Q queryParams, int limit) {
		Cursor cursor = null;
		try {
			
			// Invalid arguments return null rather than an empty list. Callers must handle both
			// null (bad input) and empty (no matches).
			if ((db == null) || (db.isOpen() == false) || (columnNames == null) || (columnNames.length == 0) || (values == null) || (values.length != columnNames.length)) {
				return null;
			}
			
			cursor = getSelectedItemsCursor(columnNames, values, db, false, recursive, queryParams, limit);
			return loadItemsFromCursor(cursor, db, recursive, queryParams);
		} finally {
			if ((cursor != null) && (cursor.isClosed() == false)) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Get all items from the database where the where clause matches the provided values
	 * 
	 * @param whereClause
	 *            The column name to get items from
	 * @param values
	 *            The values of the column that results should be returned for (This should search for equality as dictated by the whereClause)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @return The items from the database that match the whereClause with the given values
	 */
	public List<T> getSelectedItems(String whereClause, String[] values, SQLiteDatabase db, boolean recursive) {
		// This overload passes includeRowId true, but the list loader builds its cursor without
		// the row id either way.
		return getSelectedItems(whereClause, values, db, true, recursive, null);
	}
	
	/**
	 * Get all items from the database where the where clause matches the provided values
	 * 
	 * @param whereClause
	 *            The column name to get items from
	 * @param values
	 *            The values of the column that results should be returned for (This should search for equality as dictated by the whereClause)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The items from the database that match the whereClause with the given values
	 */
	public List<T> getSelectedItems(String whereClause, String[] values, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams) {
		return getSelectedItems(whereClause, values, db, includeRowId, recursive, queryParams, -1);
	}
	
	/**
	 * Get all items from the database where the where clause matches the provided values
	 * 
	 * @param whereClause
	 *            The column name to get items from
	 * @param values
	 *            The values of the column that results should be returned for (This should search for equality as dictated by the whereClause)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @param limit
	 *            The number of results to limit the database search for
	 * @return The items from the database that match the whereClause with the given values
	 */
	public List<T> getSelectedItems(String whereClause, String[] values, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams, int limit) {
		Cursor cursor = null;
		try {
			
			if ((db == null) || (db.isOpen() == false) || (whereClause == null) || (values == null)) {
				return null;
			}
			
			cursor = getSelectedItemsCursor(whereClause, values, db, false, recursive, queryParams, limit);
			return loadItemsFromCursor(cursor, db, recursive, queryParams);
		} finally {
			if ((cursor != null) && (cursor.isClosed() == false)) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Get all items from a column where IN(x) has a particular values. The values contained in the cursor could be no rows in the table through to all rows in the table depending on the provided
	 * {@code values} list. The contained cursor will be for the length of the {@code values} list (where there is no constraint on the maximum length). The constraint is however, determined by the
	 * SQLite implementation for a the maximum number of parameters a compiled statement can be provided with (default of 999)
	 * 
	 * @param columnName
	 *            The column name to get items from
	 * @param values
	 *            The values of the column that results should be returned for (This will search for equality using the <code>IN</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @return The items from the database that match the columnName and value conditions
	 */
	public List<T> getSelectedItemsIn(String columnName, List<String> values, SQLiteDatabase db, boolean recursive) {
		return getSelectedItemsIn(columnName, values, db, true, recursive, null);
	}
	
	/**
	 * Get all items from a column where IN(x) has a particular values. The values contained in the cursor could be no rows in the table through to all rows in the table depending on the provided
	 * {@code values} list. The contained cursor will be for the length of the {@code values} list (where there is no constraint on the maximum length). The constraint is however, determined by the
	 * SQLite implementation for a the maximum number of parameters a compiled statement can be provided with (default of 999)
	 * 
	 * @param columnName
	 *            The column name to get items from
	 * @param values
	 *            The values of the column that results should be returned for (This will search for equality using the <code>IN</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The items from the database that match the columnName and value conditions
	 */
	public List<T> getSelectedItemsIn(String columnName, List<String> values, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams) {
		return getSelectedItemsIn(columnName, values, db, includeRowId, recursive, queryParams, -1);
	}
	
	/**
	 * Get all items from a column where IN(x) has a particular values. The values contained in the cursor could be no rows in the table through to all rows in the table depending on the provided
	 * {@code values} list. The contained cursor will be for the length of the {@code values} list (where there is no constraint on the maximum length). The constraint is however, determined by the
	 * SQLite implementation for a the maximum number of parameters a compiled statement can be provided with (default of 999)
	 * 
	 * @param columnName
	 *            The column name to get items from
	 * @param values
	 *            The values of the column that results should be returned for (This will search for equality using the <code>IN</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @param limit
	 *            The number of results to limit the database search for
	 * @return The items from the database that match the columnName and value conditions
	 */
	public List<T> getSelectedItemsIn(String columnName, List<String> values, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams, int limit) {
		Cursor cursor = null;
		try {
			
			if ((db == null) || (db.isOpen() == false) || (columnName == null) || (values == null)) {
				return null;
			}
			
			cursor = getSelectedItemsCursorIn(columnName, values, db, false, recursive, queryParams, limit);
			// Same ownership as the other list loaders: the cursor is closed in the finally block,
			// and bad arguments return null.
			return loadItemsFromCursor(cursor, db, recursive, queryParams);
		} finally {
			if ((cursor != null) && (cursor.isClosed() == false)) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Get the number of items from the database where a column has a particular value. This is a convenience method that simply calls {@link JSADbBase#getSelectedItemsCount(String, String, SQLiteDatabase, boolean)}
	 * 
	 * @param columnName
	 *            The column name to get items from
	 * @param value
	 *            The value of the column that results should be returned for
	 * @param db
	 *            The database to load data from
	 * @return The number of items from the database that match the columnName and value conditions
	 */
	public int getSelectedItemsCount(String columnName, String value, SQLiteDatabase db) {
		return getSelectedItemsCount(columnName, value, db, false);
	}
	
	/**
	 * Get the number of items from the database where a column has a particular value. This is a convenience method that simply calls {@link JSADbBase#getSelectedItemsCount(String, String, SQLiteDatabase, boolean)}
	 * 
	 * @param columnName
	 *            The column name to get items from
	 * @param value
	 *            The value of the column that results should be returned for
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @return The number of items from the database that match the columnName and value conditions
	 */
	public int getSelectedItemsCount(String columnName, String value, SQLiteDatabase db, boolean recursive) {
		return getSelectedItemsCount(columnName, value, db, recursive, null);
	}
	
	/**
	 * Get the number of items from the database where a column has a particular value. Returns -1 if the parameters are invalid
	 * 
	 * @param columnName
	 *            The column name to get items from
	 * @param value
	 *            The value of the column that results should be returned for
	 * @param db
	 *            The database to load data from
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The number of items from the database that match the columnName and value conditions
	 */
	public int getSelectedItemsCount(String columnName, String value, SQLiteDatabase db, boolean recursive, Q queryParams) {
		int count = 0;
		
		if ((db == null) || (db.isOpen() == false) || (columnName == null)) {
			return -1;
		}
		
		// As elsewhere, a null value yields "IS NULL" and no bound argument. For example, a null
		// value counts the rows where the column is null.
		String[] args = JSAArrayUtil.toArray(JSAArrayUtil.filter(new String[] { value }, new NonNullFilterFunction()), String.class);
		String whereClause = buildWhereClauseForEqualColumns(new String[] { columnName }, new String[] { value });
		count = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + getTableName() + " WHERE " + whereClause, args);
		
		return count;
	}
	
	/**
	 * Get a cursor for all items in the table where the column and value match provided parameters. This will not close the cursor that is created in the database.
	 * {@code JSADbBase.getItemFromCursor(JSAQueryParams, Cursor, SQLiteDatabase, boolean)}
	 * 
	 * @param columnName
	 *            The type of value to search for in the database
	 * @param value
	 *            The value used as the search string (this will use the equals (=) symbol in the SQLite where clause)
	 * @param db
	 *            The database to get items from
	 * @param recursive
	 *            Whether or not items should be get recursively (true) or not (false). This should not affect the processing for the contained cursor
	 * @return The cursor of all items matching the columnName = value criteria from the database
	 */
	public Cursor getSelectedItemsCursor(String columnName, String value, SQLiteDatabase db, boolean recursive) {
		return getSelectedItemsCursor(columnName, value, db, recursive, null);
	}
	
	/**
	 * Get a cursor for all items in the table where the column and value match provided parameters. This will not close the cursor that is created in the database.
	 * {@code JSADbBase.getItemFromCursor(JSAQueryParams, Cursor, SQLiteDatabase, boolean)}
	 * 
	 * @param columnName
	 *            The type of value to search for in the database
	 * @param value
	 *            The value used as the search string (this will use the equals (=) symbol in the SQLite where clause)
	 * @param db
	 *            The database to get items from
	 * @param recursive
	 *            Whether or not items should be get recursively (true) or not (false). This should not affect the processing for the contained cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The cursor of all items matching the columnName = value criteria from the database
	 */
	public Cursor getSelectedItemsCursor(String columnName, String value, SQLiteDatabase db, boolean recursive, Q queryParams) {
		return getSelectedItemsCursor(columnName, value, db, true, recursive, queryParams);
	}
	
	/**
	 * Get a cursor for all items in the table where the column and value match provided parameters. This will not close the cursor that is created in the database.
	 * {@code JSADbBase.getItemFromCursor(JSAQueryParams, Cursor, SQLiteDatabase, boolean)}
	 * 
	 * @param columnName
	 *            The type of value to search for in the database
	 * @param value
	 *            The value used as the search string (this will use the equals (=) symbol in the SQLite where clause)
	 * @param db
	 *            The database to get items from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not items should be get recursively (true) or not (false). This should not affect the processing for the contained cursor
	 * @return The cursor of all items matching the columnName = value criteria from the database
	 */
	public Cursor getSelectedItemsCursor(String columnName, String value, SQLiteDatabase db, boolean includeRowId, boolean recursive) {
		return getSelectedItemsCursor(columnName, value, db, includeRowId, recursive, null);
	}
	
	/**
	 * Get a cursor for all items in the table where the column and value match provided parameters. This will not close the cursor that is created in the database.
	 * {@code JSADbBase.getItemFromCursor(JSAQueryParams, Cursor, SQLiteDatabase, boolean)}
	 * 
	 * @param columnName
	 *            The type of value to search for in the database
	 * @param value
	 *            The value used as the search string (this will use the equals (=) symbol in the SQLite where clause)
	 * @param db
	 *            The database to get items from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not items should be get recursively (true) or not (false). This should not affect the processing for the contained cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The cursor of all items matching the columnName = value criteria from the database
	 */
	public Cursor getSelectedItemsCursor(String columnName, String value, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams) {
		return getSelectedItemsCursor(new String[] { columnName }, new String[] { value }, db, includeRowId, recursive, queryParams);
	}
	
	/**
	 * Get a cursor for all items in the table where the columns and values match provided parameters. This will not close the cursor that is created in the database.
	 * {@code JSADbBase.getItemFromCursor(JSAQueryParams, Cursor, SQLiteDatabase, boolean)}
	 * 
	 * @param columnNames
	 *            The type of values to search for in the database
	 * @param values
	 *            The values used as the search string (this will use the equals (=) symbol in the SQLite where clause)
	 * @param db
	 *            The database to get items from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not items should be get recursively (true) or not (false). This should not affect the processing for the contained cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The cursor of all items matching the columnNames = value criteria from the database
	 */
	public Cursor getSelectedItemsCursor(String[] columnNames, String[] values, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams) {
		return getSelectedItemsCursor(columnNames, values, db, includeRowId, recursive, queryParams, -1);
	}
	
	/**
	 * Get a cursor for all items in the table where the columns and values match provided parameters. This will not close the cursor that is created in the database.
	 * {@code JSADbBase.getItemFromCursor(JSAQueryParams, Cursor, SQLiteDatabase, boolean)}
	 * 
	 * @param columnNames
	 *            The type of values to search for in the database
	 * @param values
	 *            The values used as the search string (this will use the equals (=) symbol in the SQLite where clause)
	 * @param db
	 *            The database to get items from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not items should be get recursively (true) or not (false). This should not affect the processing for the contained cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @param limit
	 *            The number of results to limit the database search for
	 * @return The cursor of all items matching the columnNames = value criteria from the database
	 */
	public Cursor getSelectedItemsCursor(String[] columnNames, String[] values, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams, int limit) {
		if ((db == null) || (db.isOpen() == false) || (columnNames == null) || (columnNames.length == 0) || (values == null) || (values.length != columnNames.length)) {
			return null;
		}
		
		// -1 means no limit, and any value from 0 up is emitted as a LIMIT clause. For example,
		// limit 1 gives "... WHERE a = ?  LIMIT 1", while 0 gives a query that returns no rows.
		if (limit < -1) {
			throw new IllegalArgumentException("limit must either be a positive integer or -1");
		}
		
		String fields = "*";
		if (includeRowId) {
			fields += ", _ROWID_ as _id";
		}
		// Nulls are filtered from the bound arguments to line up with the IS NULL terms that
		// buildWhereClauseForEqualColumns produces for those positions.
		String[] args = JSAArrayUtil.toArray(JSAArrayUtil.filter(values, new NonNullFilterFunction()), String.class);
		String whereClause = buildWhereClauseForEqualColumns(columnNames, values);
		// With no limit, an empty string is used, so the statement ends in a harmless trailing
		// space.
		String limitClause = (limit != -1 ? "LIMIT " + limit : "");
		
		return db.rawQuery("SELECT " + fields + " FROM " + getTableName() + " WHERE " + whereClause + " " + limitClause, args);
	}
	
	/**
	 * Get a cursor for all items in the table where the where clause matches the provided string. This will not close the cursor that is created in the database.
	 * {@code JSADbBase.getItemFromCursor(JSAQueryParams, Cursor, SQLiteDatabase, boolean)}
	 * 
	 * @param whereClause
	 *            The type of values to search for in the database
	 * @param values
	 *            The values used as the search string
	 * @param db
	 *            The database to get items from
	 * @param recursive
	 *            Whether or not items should be get recursively (true) or not (false). This should not affect the processing for the contained cursor
	 * @return The cursor of all items matching the columnNames = value criteria from the database
	 */
	public Cursor getSelectedItemsCursor(String whereClause, String[] values, SQLiteDatabase db, boolean recursive) {
		return getSelectedItemsCursor(whereClause, values, db, true, recursive, null);
	}
	
	/**
	 * Get a cursor for all items in the table where the where clause matches the provided string. This will not close the cursor that is created in the database.
	 * {@code JSADbBase.getItemFromCursor(JSAQueryParams, Cursor, SQLiteDatabase, boolean)}
	 * 
	 * @param whereClause
	 *            The type of values to search for in the database
	 * @param values
	 *            The values used as the search string
	 * @param db
	 *            The database to get items from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not items should be get recursively (true) or not (false). This should not affect the processing for the contained cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The cursor of all items matching the columnNames = value criteria from the database
	 */
	public Cursor getSelectedItemsCursor(String whereClause, String[] values, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams) {
		return getSelectedItemsCursor(whereClause, values, db, includeRowId, recursive, queryParams, -1);
	}
	
	/**
	 * Get a cursor for all items in the table where the where clause matches the provided string. This will not close the cursor that is created in the database.
	 * {@code JSADbBase.getItemFromCursor(JSAQueryParams, Cursor, SQLiteDatabase, boolean)}
	 * 
	 * @param whereClause
	 *            The type of values to search for in the database
	 * @param values
	 *            The values used as the search string
	 * @param db
	 *            The database to get items from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not items should be get recursively (true) or not (false). This should not affect the processing for the contained cursor
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @param limit
	 *            The number of results to limit the database search for
	 * @return The cursor of all items matching the columnNames = value criteria from the database
	 */
	public Cursor getSelectedItemsCursor(String whereClause, String[] values, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams, int limit) {
		if ((db == null) || (db.isOpen() == false) || (whereClause == null)) {
			return null;
		}
		
		if (limit < -1) {
			throw new IllegalArgumentException("limit must either be a positive integer or -1");
		}
		
		String fields = "*";
		if (includeRowId) {
			fields += ", _ROWID_ as _id";
		}
		String limitClause = (limit != -1 ? "LIMIT " + limit : "");
		
		// The caller's whereClause is used verbatim, and values are bound to its placeholders in
		// order. The number of "?" in the clause must match values.length.
		return db.rawQuery("SELECT " + fields + " FROM " + getTableName() + " WHERE " + whereClause + " " + limitClause, values);
	}
	
	/**
	 * Get all items from a column where IN(x) has a particular values. The values contained in the cursor could be no rows in the table through to all rows in the table depending on the provided
	 * {@code values} list. The contained cursor will be for the length of the {@code values} list (where there is no constraint on the maximum length). The constraint is however, determined by the
	 * SQLite implementation for a the maximum number of parameters a compiled statement can be provided with (default of 999)
	 * 
	 * @param columnName
	 *            The column name to get items from
	 * @param values
	 *            The values of the column that results should be returned for (This will search for equality using the <code>IN</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The items from the database that match the columnName and value conditions
	 */
	public Cursor getSelectedItemsCursorIn(String columnName, List<String> values, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams) {
		return getSelectedItemsCursorIn(columnName, values, db, includeRowId, recursive, queryParams, -1);
	}
	
	/**
	 * Get all items from a column where IN(x) has a particular values. The values contained in the cursor could be no rows in the table through to all rows in the table depending on the provided
	 * {@code values} list. The contained cursor will be for the length of the {@code values} list (where there is no constraint on the maximum length). The constraint is however, determined by the
	 * SQLite implementation for a the maximum number of parameters a compiled statement can be provided with (default of 999)
	 * 
	 * @param columnName
	 *            The column name to get items from
	 * @param values
	 *            The values of the column that results should be returned for (This will search for equality using the <code>IN</code> operator in SQL)
	 * @param db
	 *            The database to load data from
	 * @param includeRowId
	 *            Whether or not the cursor will include the row id as the _id column
	 * @param recursive
	 *            Whether or not the items should be get recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @param limit
	 *            The number of results to limit the database search for
	 * @return The items from the database that match the columnName and value conditions
	 */
	public Cursor getSelectedItemsCursorIn(String columnName, List<String> values, SQLiteDatabase db, boolean includeRowId, boolean recursive, Q queryParams, int limit) {
		Cursor cursor = null;
		
		if ((db == null) || (db.isOpen() == false)) {
			return null;
		}
		
		if (limit < -1) {
			throw new IllegalArgumentException("limit must either be a positive integer or -1");
		}
		
		List<String> parameters = JSAArrayUtil.map(values, new MapFunction<String, String>() {
			@Override
			public String map(String item) {
				return "?";
			}
		});
		String[] args = JSAArrayUtil.toArray(values, String.class);
		String whereClause = JSAArrayUtil.join(parameters, ",");
		
		String fields = "*";
		if (includeRowId) {
			fields += ", _ROWID_ as _id";
		}
		String limitClause = (limit != -1 ? "LIMIT " + limit : "");
		// Each value gets one placeholder. The limit, when given, comes after the IN list, for
		// example "WHERE id IN (?,?) LIMIT 5".
		cursor = db.rawQuery("SELECT " + fields + " FROM " + getTableName() + " WHERE " + columnName + " IN (" + whereClause + ") " + limitClause, args);
		
		return cursor;
	}
	
	/**
	 * Load a list of all items in the cursor. When this method completes, it does not reset the cursor position.
	 * 
	 * @param cursor
	 *            The cursor to load items from
	 * @param db
	 *            The database that the cursor is attached to
	 * @param recursive
	 *            Whether or not sub items should be loaded recursively (true), or not (false)
	 * @return The list of all items loaded in the cursor
	 */
	public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean recursive) {
		return loadItemsFromCursor(cursor, db, recursive, null);
	}
	
	/**
	 * Load a list of all items in the cursor. When this method completes, it does not reset the cursor position (ie the cursor is after the last element when the cursor contains rows)
	 * 
	 * @param cursor
	 *            The cursor to load items from
	 * @param db
	 *            The database that the cursor is attached to
	 * @param recursive
	 *            Whether or not sub items should be loaded recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The list of all items loaded in the cursor
	 */
	public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean recursive, Q queryParams) {
		return loadItemsFromCursor(cursor, db, recursive, false, queryParams);
	}
	
	/**
	 * Load a list of all items in the cursor. When this method completes, it does not reset the cursor position.
	 * 
	 * @param cursor
	 *            The cursor to load items from
	 * @param db
	 *            The database that the cursor is attached to
	 * @param recursive
	 *            Whether or not sub items should be loaded recursively (true), or not (false)
	 * @param closeCursorAfterOperation
	 *            Whether or not the cursor should be closed when finished
	 * @return The list of all items loaded in the cursor
	 */
	public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean recursive, boolean closeCursorAfterOperation) {
		return loadItemsFromCursor(cursor, db, recursive, closeCursorAfterOperation, null);
	}
	
	/**
	 * Load a list of all items in the cursor. When this method completes, it does not reset the cursor position (ie the cursor is after the last element when the cursor contains rows)
	 * 
	 * @param cursor
	 *            The cursor to load items from
	 * @param db
	 *            The database that the cursor is attached to
	 * @param recursive
	 *            Whether or not sub items should be loaded recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @param closeCursorAfterOperation
	 *            Whether or not the cursor should be closed when finished
	 * @return The list of all items loaded in the cursor
	 */
	public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean recursive, boolean closeCursorAfterOperation, Q queryParams) {
		try {
			List<T> items = null;
			
			// A null or empty cursor gives a new empty list, never null. Loading starts at the
			// first row whatever the cursor's current position was.
			if ((cursor == null) || (cursor.getCount() == 0)) {
				return new ArrayList<T>();
			}
			
			if (mLogTimings) {
				JSALogUtil.resetTime(JSADbBase.class);
			}
			if (mLogTimings) {
				JSALogUtil.logTime(JSADbBase.class, "load " + cursor.getCount() + " item(s) from cursor");
			}
			items = new ArrayList<T>();
			cursor.moveToFirst();
			// Rows are loaded in cursor order, so the list order matches the query order. The
			// cursor ends after the last row.
			while (cursor.isAfterLast() == false) {
				items.add(loadItemFromCursor(cursor, db, recursive, queryParams));
				cursor.moveToNext();
			}
			if (mLogTimings) {
				JSALogUtil.logTime(JSADbBase.class, "complete");
			}
			
			return items;
		} finally {
			// The cursor is closed only when the caller asked for it. Otherwise ownership stays
			// with the caller, who must close it.
			if ((closeCursorAfterOperation == true) && (cursor != null)) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Load the item in the cursor that is at the provided position. The cursor is moved to the provided position. If the cursor does not contain the provided position {@code null} will be
	 * returned
	 * 
	 * @param cursor
	 *            The cursor to load item from
	 * @param position
	 *            The position of the item that should be loaded.
	 * @param db
	 *            The database that the cursor is attached to
	 * @param recursive
	 *            Whether or not sub items should be loaded recursively (true), or not (false)
	 * @return The item loaded from the cursor
	 */
	public T loadItemFromCursor(Cursor cursor, SQLiteDatabase db, int position, boolean recursive) {
		return loadItemFromCursor(cursor, db, position, recursive, null);
	}
	
	/**
	 * Load the item in the cursor that is at the provided position. The cursor is moved to the provided position. If the cursor does not contain the provided position {@code null} will be
	 * returned
	 * 
	 * @param cursor
	 *            The cursor to load item from
	 * @param position
	 *            The position of the item that should be loaded.
	 * @param db
	 *            The database that the cursor is attached to
	 * @param recursive
	 *            Whether or not sub items should be loaded recursively (true), or not (false)
	 * @param queryParams
	 *            Query parameters that can be used to further determine the results of the query
	 * @return The item loaded from the cursor
	 */
	public T loadItemFromCursor(Cursor cursor, SQLiteDatabase db, int position, boolean recursive, Q queryParams) {
		// An out-of-range position returns null before moving the cursor, so the cursor's position
		// is unchanged in that case.
		if ((cursor == null) || (position < 0) || (position >= cursor.getCount())) {
			return null;
		}
		
		if (cursor.moveToPosition(position) == true) {
			return loadItemFromCursor(cursor, db, recursive, queryParams);
		} else {
			return null;
		}
	}
	
	/**
	 * This will delete any item matching the unique identifier
	 * 
	 * @param item
	 *            The item to be deleted
	 * @param db
	 *            The database to remove items from
	 * @return The number of rows affected
	 */
	public int deleteRow(String item, SQLiteDatabase db) {
		int count = 0;
		
		if ((item == null) || (db == null) || (db.isOpen() == false)) {
			return count;
		}
		
		// A null id has already returned 0 above, so the delete always binds a concrete value
		// against the unique column.
		count = deleteSelectedRows(getUniqueColumnName(), item, db);
		
		return count;
	}
	
	/**
	 * This will delete any item matching one of the provided unique identifiers
	 * 
	 * @param items
	 *            The items to be deleted
	 * @param db
	 *            The database to remove items from
	 * @return The number of rows affected
	 */
	public int deleteRows(String[] items, SQLiteDatabase db) {
		return deleteRows(JSAArrayUtil.toArrayList(items), db);
	}
	
	/**
	 * This will delete any item matching one of the provided unique identifiers
	 * 
	 * @param items
	 *            The items to be deleted
	 * @param db
	 *            The database to remove items from
	 * @return The number of rows affected
	 */
	public int deleteRows(List<String> items, SQLiteDatabase db) {
		int count = 0;
		
		// An empty list returns 0 with no statement run, which avoids an empty "IN ()" clause.
		if ((items == null) || (items.size() == 0) || (db == null) || (db.isOpen() == false)) {
			return count;
		}
		
		List<String> parameters = JSAArrayUtil.map(items, new MapFunction<String, String>() {
			@Override
			public String map(String item) {
				return "?";
			}
		});
		String whereClause = getUniqueColumnName() + " IN (" + JSAArrayUtil.join(parameters, ",") + ")";
		
		count = db.delete(getTableName(), whereClause, JSAArrayUtil.toArray(items, String.class));
		
		return count;
	}
	
	/**
	 * This will delete all items in the database table where the column name has the provided value. This will not delete the table, just all entries with the provided value
	 * 
	 * @param columnName
	 *            The type of value to search for in the database
	 * @param value
	 *            The column used as the search string (this will use the equals (=) symbol in the SQLite where clause)
	 * @param db
	 *            The database to remove items from
	 * @return The number of rows affected
	 */
	public int deleteSelectedRows(String columnName, String value, SQLiteDatabase db) {
		int count = 0;
		
		// A null column is a programming error and throws. A null value, however, is allowed and
		// deletes the rows where the column IS NULL.
		if (columnName == null) {
			throw new IllegalArgumentException();
		}
		
		if ((db == null) || (db.isOpen() == false)) {
			return count;
		}
		
		String[] values = JSAArrayUtil.toArray(JSAArrayUtil.filter(new String[] { value }, new NonNullFilterFunction()), String.class);
		String whereClause = buildWhereClauseForEqualColumns(new String[] { columnName }, new String[] { value });
		count = db.delete(getTableName(), whereClause, values);
		
		return count;
	}
	
	/**
	 * This will delete all rows in the table where the provided {@code columnName} is contained in the provided list
	 * 
	 * @param columnName
	 *            The column name to search for
	 * @param values
	 *            The values to search if in the column name
	 * @param db
	 *            The database to remove items from
	 * @return The number of rows affected
	 */
	public int deleteSelectedRowsIn(String columnName, List<String> values, SQLiteDatabase db) {
		int count = 0;
		
		// Here a null list throws, while an empty list just returns 0. This differs from
		// deleteRows, which returns 0 for both.
		if ((columnName == null) || (values == null)) {
			throw new IllegalArgumentException();
		}
		
		if ((values.size() == 0) || (db == null) || (db.isOpen() == false)) {
			return count;
		}
		
		List<String> parameters = JSAArrayUtil.map(values, new MapFunction<String, String>() {
			@Override
			public String map(String item) {
				return "?";
			}
		});
		String[] args = JSAArrayUtil.toArray(values, String.class);
		String whereClause = JSAArrayUtil.join(parameters, ",");
		whereClause = columnName + " IN (" + whereClause + ")";
		count = db.delete(getTableName(), whereClause, args);
		
		return count;
	}
	
	/**
	 * This will delete all items in the database table
	 * 
	 * @param db
	 *            The database to remove items from
	 * @return The number of rows affected
	 */
	public int deleteAllRows(SQLiteDatabase db) {
		int count = 0;
		
		if ((db == null) || (db.isOpen() == false)) {
			return count;
		}
		
		// The clause "1" is always true, so every row is deleted. The return is the number of rows
		// removed.
		count = db.delete(getTableName(), "1", new String[] {});
		
		return count;
	}
	
	/**
	 * dekete all items that match the provided item in the database
	 * 
	 * @param item
	 *            The item to delete
	 * @param db
	 *            The database to remove the item from
	 * @return The number of rows affected
	 */
	public int deleteItem(T item, SQLiteDatabase db) {
		int count = 0;
		if ((item == null) || (db == null) || (db.isOpen() == false)) {
			return count;
		}
		
		String[] uniqueIds = getUniqueIds(item);
		String[] values = JSAArrayUtil.toArray(JSAArrayUtil.filter(uniqueIds, new NonNullFilterFunction()), String.class);
		// Deletes every row matching all unique ids, using IS NULL for null ids. It can remove
		// more than one row, and the count says how many.
		count = db.delete(getTableName(), buildWhereClauseForEqualColumns(getUniqueColumnNames(), uniqueIds), values);
		
		return count;
	}
	
	/**
	 * Check if an item exists in the database. Does so by comparing all the unique columns in the provided item
	 * 
	 * @param item
	 *            The item that you want to check if it exists in the database
	 * @param db
	 *            The database to check
	 * @return True if the item exists, false otherwise
	 */
	public boolean exists(T item, SQLiteDatabase db) {
		boolean exists = false;
		Cursor cursor = null;
		try {
			if ((db == null) || (db.isOpen() == false) || (item == null)) {
				return false;
			}
			
			String[] uniqueIds = getUniqueIds(item);
			String[] ids = JSAArrayUtil.toArray(JSAArrayUtil.filter(uniqueIds, new NonNullFilterFunction()), String.class);
			// Existence is judged on all unique columns together, with null ids matched by IS
			// NULL. This can differ from exists(String), which checks only the single unique
			// column.
			cursor = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE " + buildWhereClauseForEqualColumns(getUniqueColumnNames(), uniqueIds), ids);
			
			// Any matching row means the item exists. More than one match is not distinguished
			// from exactly one.
			if (cursor.getCount() != 0) {
				exists = true;
			}
			
			return exists;
		} finally {
			if ((cursor != null) && (cursor.isClosed() == false)) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Check if an item exists in the database. Does so by comparing the unique column with the provide value
	 * 
	 * @param value
	 *            The value your want to check if it exists in the database
	 * @param db
	 *            The database to check
	 * @return True if the item exists, false otherwise
	 */
	public boolean exists(String value, SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			if ((db == null) || (db.isOpen() == false) || (value == null)) {
				return false;
			}
			
			String[] values = new String[] { value };
			// Only getUniqueColumnName is compared here. With several unique columns, a value can
			// report as existing even when other columns differ.
			cursor = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE " + getUniqueColumnName() + " =? ", values);
			
			if (cursor.getCount() == 0) {
				return false;
			} else {
				return true;
			}
		} finally {
			if ((cursor != null) && (cursor.isClosed() == false)) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Return a list of all results in a cursor, translating each row to a String,String map. A map is used for simplicity and style. The String,String (key,value) represents columns,values for that
	 * row. Processing should be done in the order of the list
	 * 
	 * @param cursor
	 *            The cursor to load values from
	 * @return The list of all values that each item in the cursor contains
	 */
	public static List<Map<String, String>> getCursorValues(Cursor cursor) {
		if (cursor == null) {
			throw new IllegalArgumentException();
		}
		
		List<Map<String, String>> vals = new ArrayList<Map<String, String>>();
		String[] columns = cursor.getColumnNames();
		
		// Reading starts at the first row whatever the cursor's position, and ends with the cursor
		// after the last row. Every value is read as a string, and a null column gives a null map
		// value.
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			Map<String, String> rowVals = new HashMap<String, String>();
			
			for (String column : columns) {
				rowVals.put(column, cursor.getString(cursor.getColumnIndex(column)));
			}
			vals.add(rowVals);
			
			cursor.moveToNext();
		}
		
		return vals;
	}
	
	/**
	 * Get content values for database updating.
	 * 
	 * @param item
	 *            The item to get values from
	 * @param db
	 *            The database we will update the content values on
	 * @param columnNames
	 *            The columns that we would like to get updated values for
	 * @return The content values to be used by the database
	 */
	protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase db, String[] columnNames) {
		return getContentValuesForUpdate(item, db, columnNames, null);
	}
	
	/**
	 * Get content values for database updating.
	 * 
	 * @param item
	 *            The item to get values from
	 * @param db
	 *            The database we will update the content values on
	 * @param columnNames
	 *            The columns that we would like to get updated values for
	 * @param updateParams
	 *            The update params (if any) to apply to the operation
	 * @return The content values to be used by the database
	 */
	protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase db, String[] columnNames, U updateParams) {
		ContentValues fullCV = getContentValuesForUpdate(item, db, updateParams);
		// valueSet is a live view of fullCV. The keys are copied into a separate list first so
		// that removing entries below does not change the set while it is being walked.
		Set<Map.Entry<String, Object>> entries = fullCV.valueSet();
		
		List<String> keys = JSAArrayUtil.map(entries, new MapFunction<Map.Entry<String, Object>, String>() {
			@Override
			public String map(Map.Entry<String, Object> item) {
				return item.getKey();
			}
		});
		
		// Drops every key not named in columnNames, so the returned values hold at most the
		// requested columns. A requested column that the full update values do not contain is
		// simply absent; it is not added.
		for (String key : keys) {
			// A key survives only if it appears exactly in columnNames. For example, full values
			// {name, count, updated} with columnNames {"count"} leave only {count}.
			if (JSAArrayUtil.contains(columnNames, key) == false) {
				fullCV.remove(key);
			}
		}
		
		return fullCV;
	}
	
	/**
	 * Builds an AND-joined equality clause in which a null value becomes "IS NULL" and gets no
	 * placeholder. Callers must therefore pass bind arguments with the nulls filtered out, so the
	 * count of "?" matches the count of arguments. For example, columns {a, b} with values {"5",
	 * null} give "a = ?  AND b IS NULL " and need the single argument {"5"}. Mismatched array
	 * lengths or a null array throw IllegalArgumentException.
	 */
	private String buildWhereClauseForEqualColumns(String[] columnNames, String[] whereArgs) {
		if ((columnNames == null) || (whereArgs == null) || (columnNames.length != whereArgs.length)) {
			throw new IllegalArgumentException();
		}
		
		List<String> where = new ArrayList<String>();
		for (int i = 0; i < columnNames.length; i++) {
			// A null value cannot be bound to "= ?", because in SQL "col = NULL" never matches.
			// The IS NULL form is what lets a row whose unique column is null still be found.
			if (whereArgs[i] != null) {
				where.add(columnNames[i] + " = ? ");
			} else {
				where.add(columnNames[i] + " IS NULL ");
			}
		}
		
		return JSAArrayUtil.join(where, " AND ");
	}
	
	/**
	 * Build the sql command to create the current table
	 * 
	 * @param columns
	 *            The column name, type tuple where column name is the first object and type is the second. For example, "(column1_name) (column1_type) , (column2_name) (column2_type)"
	 *            Constraints, such as NOT NULL should be added to the type field on a column by column basis
	 * @return The sql string to create the current table version
	 */
	protected String buildCreateTableSQL(List<JSATuple<String, String>> columns) {
		return buildCreateTableSQL(columns, false);
	}
	
	/**
	 * Build the sql command to create the current table
	 * 
	 * @param columns
	 *            The column name, type tuple where column name is the first object and type is the second. For example, "(column1_name) (column1_type) , (column2_name) (column2_type)"
	 *            Constraints, such as NOT NULL should be added to the type field on a column by column basis
	 * @param ifNotExists
	 *            Whether or not to include "IF NOT EXISTS" as a creation parameter (this should only be used where multiple tables with the same name might be created as only the first will be
	 *            created)
	 * @return The sql string to create the current table version
	 */
	protected String buildCreateTableSQL(List<JSATuple<String, String>> columns, boolean ifNotExists) {
		if (columns == null) {
			throw new IllegalArgumentException();
		}
		
		StringBuilder createString = new StringBuilder();
		
		// For example, columns [(id, INTEGER PRIMARY KEY), (name, TEXT)] give "CREATE TABLE t ( id
		// INTEGER PRIMARY KEY , name TEXT);".
		String sub = "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "");
		createString.append(sub + getTableName() + " ( ");
		
		for (int i = 0; i < columns.size(); i++) {
			JSATuple<String, String> column = columns.get(i);
			createString.append(column.getA() + " " + column.getB());
			// The separator goes between columns only, so the last column is followed directly by
			// ");". An empty list yields "t ( );", which SQLite rejects.
			if (i != (columns.size() - 1)) {
				createString.append(" , ");
			}
		}
		
		createString.append(");");
		
		return createString.toString();
	}
	
	/**
	 * Build the sql command to create the current table
	 * 
	 * @param columns
	 *            The column name, type tuple where column name is the first object and type is the second. For example, "(column1_name) (column1_type) , (column2_name) (column2_type)"
	 *            Constraints, such as NOT NULL should be added to the type field on a column by column basis
	 * @param primaryKeyColumnNames
	 *            The column names where the table primary key is multiple columns. This will be added via "PRIMARY KEY col1, col2, ..."
	 * @return The sql string to create the current table version
	 */
	protected String buildCreateTableSQL(List<JSATuple<String, String>> columns, String[] primaryKeyColumnNames) {
		return buildCreateTableSQL(columns, JSAArrayUtil.toArrayList(primaryKeyColumnNames), false);
	}
	
	/**
	 * Build the sql command to create the current table
	 * 
	 * @param columns
	 *            The column name, type tuple where column name is the first object and type is the second. For example, "(column1_name) (column1_type) , (column2_name) (column2_type)"
	 *            Constraints, such as NOT NULL should be added to the type field on a column by column basis
	 * @param primaryKeyColumnNames
	 *            The column names where the table primary key is multiple columns. This will be added via "PRIMARY KEY col1, col2, ..."
	 * @return The sql string to create the current table version
	 */
	protected String buildCreateTableSQL(List<JSATuple<String, String>> columns, List<String> primaryKeyColumnNames) {
		return buildCreateTableSQL(columns, primaryKeyColumnNames, false);
	}
	
	/**
	 * Build the sql command to create the current table
	 * 
	 * @param columns
	 *            The column name, type tuple where column name is the first object and type is the second. For example, "(column1_name) (column1_type) , (column2_name) (column2_type)"
	 *            Constraints, such as NOT NULL should be added to the type field on a column by column basis
	 * @param primaryKeyColumnNames
	 *            The column names where the table primary key is multiple columns. This will be added via "PRIMARY KEY col1, col2, ..."
	 * @param ifNotExists
	 *            Whether or not to include "IF NOT EXISTS" as a creation parameter (this should only be used where multiple tables with the same name might be created as only the first will be
	 *            created)
	 * @return The sql string to create the current table version
	 */
	protected String buildCreateTableSQL(List<JSATuple<String, String>> columns, List<String> primaryKeyColumnNames, boolean ifNotExists) {
		if (columns == null) {
			throw new IllegalArgumentException();
		}
		
		StringBuilder createString = new StringBuilder();
		
		String sub = "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "");
		createString.append(sub + getTableName() + " ( ");
		
		for (int i = 0; i < columns.size(); i++) {
			JSATuple<String, String> column = columns.get(i);
			createString.append(column.getA() + " " + column.getB());
			if (i != (columns.size() - 1)) {
				createString.append(" , ");
			}
		}
		
		// The table-level key clause is appended after the last column. For example, keys {a, b}
		// add ", PRIMARY KEY (a, b));". A null key list is passed to join unchecked.
		createString.append(", PRIMARY KEY (" + JSAArrayUtil.join(primaryKeyColumnNames, ", ") + "));");
		
		return createString.toString();
	}
	
	/**
	 * Get a list of all column names in the table
	 * 
	 * @param db
	 *            The database to create the table in.
	 * @return All column names in the table
	 * @throws IllegalArgumentException
	 *             Throws an illegal argument exception if the parameters are null or invalid
	 */
	public List<String> getColumnNames(SQLiteDatabase db) {
		if ((db == null) || (db.isOpen() == false)) {
			throw new IllegalArgumentException();
		}
		
		// A SELECT * cursor exposes the table's column names even when it has no rows, so no row
		// is read. The row id alias is left out so it does not show up as a column.
		Cursor cursor = getAllItemsCursor(db, false, false);
		try {
			// The cursor is closed in the finally block even on this success path, because only
			// the names are needed.
			return JSAArrayUtil.toArrayList(cursor.getColumnNames());
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Check if the specified column name exists as a column in the current table
	 * 
	 * @param db
	 *            The database to check column names in
	 * @param columnName
	 *            The column name to search for
	 * @return True if the column exists in the current table, false otherwise
	 * @throws IllegalArgumentException
	 *             Throws an illegal argument exception if the parameters are null or invalid
	 */
	public boolean isExistingColumn(SQLiteDatabase db, String columnName) {
		boolean exists = false;
		
		if ((db == null) || (db.isOpen() == false)) {
			throw new IllegalArgumentException();
		}
		
		Cursor cursor = getAllItemsCursor(db, false, false);
		try {
			// getColumnIndex returns -1 for a name the cursor does not have. Any other index means
			// the column exists.
			if (cursor.getColumnIndex(columnName) != -1) {
				return true;
			}
		} finally {
			cursor.close();
		}
		
		return exists;
	}
	
	/**
	 * Check if the specified column name exists as a column in the specified table
	 * 
	 * @param db
	 *            The database to check column names in
	 * @param tableName
	 *            The table name that we are checking
	 * @param columnName
	 *            The column name to search for
	 * @return True if the column exists in the specified table, false otherwise
	 * @throws IllegalArgumentException
	 *             Throws an illegal argument exception if the parameters are null or invalid
	 */
	public static boolean isExistingColumn(SQLiteDatabase db, String tableName, String columnName) {
		if ((db == null) || (db.isOpen() == false)) {
			throw new IllegalArgumentException();
		}
		
		// The table name is concatenated, not bound, because SQL cannot bind identifiers.
		Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
		try {
			if (cursor.getColumnIndex(columnName) != -1) {
				return true;
			} else {
				return false;
			}
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Check if the specified table name into a table in the provided sqlite database
	 * 
	 * @param db
	 *            The database to check table names in
	 * @param name
	 *            The table name to check
	 * @return Whether or not the table name provided corresponds to an existing table in the provided database
	 * @throws IllegalArgumentException
	 *             Throws an illegal argument exception if the parameters are null or invalid
	 */
	public static boolean isExistingTable(SQLiteDatabase db, String name) {
		boolean exists = true;
		Cursor cursor = null;
		
		if ((db == null) || (db.isOpen() == false) || (name == null)) {
			throw new IllegalArgumentException();
		}
		
		// Tables are looked up in SQLite's catalog by exact name, so views and indexes with that
		// name do not count.
		cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { name });
		try {
			if (cursor.getCount() == 0) {
				exists = false;
			}
		} finally {
			cursor.close();
		}
		
		return exists;
	}
	
	/**
	 * Get the names of all tables in the provided sqlite database
	 * 
	 * @param db
	 *            The database to check table names in
	 * @return The list of existing table names in the database
	 * @throws IllegalArgumentException
	 *             Throws an illegal argument exception if the parameters are null or invalid
	 */
	public static List<String> getExistingTableNames(SQLiteDatabase db) {
		List<String> names = new ArrayList<String>();
		Cursor cursor = null;
		
		if ((db == null) || (db.isOpen() == false)) {
			throw new IllegalArgumentException();
		}
		
		cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", new String[] {});
		try {
			
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				// The name is read by column name, not index, so the query's column list can
				// change without breaking this.
				names.add(cursor.getString(cursor.getColumnIndex("name")));
				cursor.moveToNext();
			}
			
			return names;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Drop the table name from the specified database. If the table does not exist, an exception will be thrown
	 * 
	 * @param db
	 *            The database to drop the table from
	 * @param tableName
	 *            The table name to drop
	 */
	public static void dropTable(SQLiteDatabase db, String tableName) {
		dropTable(db, tableName, false);
	}
	
	/**
	 * Drop the table name from the specified database.
	 * 
	 * @param db
	 *            The database to drop the table from
	 * @param tableName
	 *            The table name to drop
	 * @param ifExists
	 *            Whether or not the drop statement should drop the table if the table exists. If false, an exception will be thrown if the table does not exist
	 */
	public static void dropTable(SQLiteDatabase db, String tableName, boolean ifExists) {
		// The name is wrapped in single quotes, which SQLite accepts as an identifier in this
		// position. Without "IF EXISTS", a missing table makes execSQL throw.
		db.execSQL("DROP TABLE" + (ifExists ? " IF EXISTS" : "") + " '" + tableName + "'");
	}
	
	/**
	 * Prints entire table to stdout
	 * 
	 * @param db
	 *            The database that should be printed
	 */
	public void printDatabase(SQLiteDatabase db) {
		// 20-character columns with a 2-character gap are the defaults used throughout the
		// printing overloads.
		printTable(db, 20, 2);
	}
	
	/**
	 * Prints entire table to stdout
	 * 
	 * @param db
	 *            The database that should be printed
	 */
	@Deprecated
	public void printDatabase(SQLiteDatabase db, int columnWidth, int columnGap) {
		printTable(db, System.out, columnWidth, columnGap);
	}
	
	/**
	 * Prints entire table to provided stream
	 * 
	 * @param db
	 *            The database that should be printed
	 */
	@Deprecated
	public void printDatabase(SQLiteDatabase db, PrintStream stream, int columnWidth, int columnGap) {
		printTable(db, stream, columnWidth, columnGap);
	}
	
	/**
	 * Prints entire table to stdout
	 * 
	 * @param db
	 *            The database that the table exists in
	 */
	public void printTable(SQLiteDatabase db) {
		printTable(db, 20, 2);
	}
	
	/**
	 * Prints entire table to stdout
	 * 
	 * @param db
	 *            The database that the table exists in
	 * @param columnWidth
	 *            The column width of each column to print (in characters)
	 * @param columnGap
	 *            The column gap to gap between each column (in characters)
	 */
	public void printTable(SQLiteDatabase db, int columnWidth, int columnGap) {
		printTable(db, System.out, columnWidth, columnGap);
	}
	
	/**
	 * Prints entire table to provided stream
	 * 
	 * @param db
	 *            The database that the table exists in
	 * @param columnWidth
	 *            The column width of each column to print (in characters)
	 * @param columnGap
	 *            The column gap to gap between each column (in characters)
	 */
	public void printTable(SQLiteDatabase db, PrintStream stream, int columnWidth, int columnGap) {
		
		// The minimum width of 6 leaves room for the three-character "..." marker plus at least
		// three characters of content.
		if ((db == null) || (stream == null) || (columnWidth < 6) || (columnGap < 0)) {
			throw new IllegalArgumentException();
		}
		
		// The row id alias is left out, so the printout shows only the table's own columns.
		Cursor cursor = getAllItemsCursor(db, false);
		try {
			printTable(getTableName(), cursor, stream, columnWidth, columnGap);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Prints entire table to stdout
	 * 
	 * @param db
	 *            The database that the table exists in
	 * @param tableName
	 *            The table name to get data from in the specified database
	 */
	public static void printTable(SQLiteDatabase db, String tableName) {
		printTable(db, tableName, 20, 2);
	}
	
	/**
	 * Prints entire table to stdout
	 * 
	 * @param db
	 *            The database that the table exists in
	 * @param tableName
	 *            The table name to get data from in the specified database
	 * @param columnWidth
	 *            The column width of each column to print (in characters)
	 * @param columnGap
	 *            The column gap to gap between each column (in characters)
	 */
	public static void printTable(SQLiteDatabase db, String tableName, int columnWidth, int columnGap) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
		try {
			printTable(tableName, cursor, columnWidth, columnGap);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Prints entire table to stdout
	 * 
	 * @param tableName
	 *            The table name that we are printing values for
	 * @param cursor
	 *            The cursor that contains the data
	 */
	public static void printTable(String tableName, Cursor cursor) {
		printTable(tableName, cursor, 20, 2);
	}
	
	/**
	 * Prints entire table to stdout
	 * 
	 * @param tableName
	 *            The table name that we are printing values for
	 * @param cursor
	 *            The cursor that contains the data
	 * @param columnWidth
	 *            The column width of each column to print (in characters)
	 * @param columnGap
	 *            The column gap to gap between each column (in characters)
	 */
	public static void printTable(String tableName, Cursor cursor, int columnWidth, int columnGap) {
		printTable(tableName, cursor, System.out, columnWidth, columnGap);
	}
	
	/**
	 * Prints entire table to the provided stream
	 * 
	 * @param tableName
	 *            The table name that we are printing values for
	 * @param cursor
	 *            The cursor that contains the data
	 * @param stream
	 *            The stream to print table to
	 * @param columnWidth
	 *            The column width of each column to print (in characters)
	 * @param columnGap
	 *            The column gap to gap between each column (in characters)
	 */
	public static void printTable(String tableName, Cursor cursor, PrintStream stream, int columnWidth, int columnGap) {
		if ((tableName == null) || (cursor == null) || (stream == null) || (columnWidth < 6) || (columnGap < 0)) {
			throw new IllegalArgumentException();
		}
		
		// For example, width 20 and gap 2 give "%-20s" followed by two spaces, so every cell takes
		// 22 characters.
		String format = "%-" + columnWidth + "s" + JSAStringUtil.repeat(" ", columnGap);
		
		String columnString = ((cursor.getColumnCount() != 1) ? cursor.getColumnCount() + " columns" : cursor.getColumnCount() + " column");
		String dataString = ((cursor.getCount() != 1) ? cursor.getCount() + " rows" : cursor.getCount() + " row");
		stream.println(tableName + "(" + columnString + ", " + dataString + ")");
		
		String[] columns = cursor.getColumnNames();
		for (String s : columns) {
			if (s.length() > columnWidth) {
				// Long column names keep their tail, because names often differ only at the end.
				// With width 20, a name of 25 characters prints as "..." followed by its last 17
				// characters.
				s = "..." + s.substring(s.length() - (columnWidth - 3), s.length());
			}
			stream.printf(format, s);
		}
		stream.println();
		
		// The rule spans every column and gap except the trailing gap. For example, 3 columns at
		// width 20 with gap 2 give 3 × 22 − 2 = 64 dashes. The max with 0 covers a cursor with no
		// columns.
		stream.println(JSAStringUtil.repeat("-", Math.max(0, ((columns.length * (columnWidth + columnGap)) - columnGap))));
		
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String data = null;
				try {
					// getString throws SQLiteException for blob columns, so the fallback reads the
					// bytes and decodes them with the platform's default charset.
					data = cursor.getString(i);
				} catch (SQLiteException e) {
					data = new String(cursor.getBlob(i));
				}
				if (data == null) {
					data = "[null]";
				}
				
				if (data.length() > columnWidth) {
					// Long values keep their head with "..." appended. With width 20, the output
					// is the first 17 characters plus "...".
					data = data.substring(0, columnWidth - 3) + "...";
				}
				stream.printf(format, data);
			}
			stream.println();
			
			cursor.moveToNext();
		}
	}
	
	/**
	 * Build SQL string to create table index on the main table for this object
	 * 
	 * @param columns
	 *            The columns that this create table index for
	 * @return The string that can be passed to execSQL in order to create an index in the database on the current table
	 */
	protected String buildCreateIndexSQL(String... columns) {
		return buildCreateIndexSQL(false, false, columns);
	}
	
	/**
	 * Build SQL string to create table index on the main table for this object
	 * 
	 * @param isUnique
	 *            Whether or not the sql statement should make the index unique in terms of the provided columns
	 * @param ifNotExists
	 *            Whether or not to include "IF NOT EXISTS" so that an existing index is left in place
	 * @param columns
	 *            The columns that this create table index for
	 * @return The string that can be passed to execSQL in order to create an index in the database on the current table
	 */
	protected String buildCreateIndexSQL(boolean isUnique, boolean ifNotExists, String... columns) {
		if ((columns == null) || (columns.length == 0)) {
			throw new IllegalArgumentException();
		}
		
		return buildCreateIndexSQL(getTableName(), isUnique, ifNotExists, columns);
	}
	
	/**
	 * Build SQL string to create table index for the specified table
	 * 
	 * @param tableName
	 *            The table name that we create the index on
	 * @param isUnique
	 *            Whether or not the sql statement should make the index unique in terms of the provided columns
	 * @param ifNotExists
	 *            Whether or not to include "IF NOT EXISTS" so that an existing index is left in place
	 * @param columns
	 *            The columns that this create table index for
	 * @return The string that can be passed to execSQL in order to create an index in the database on the current table
	 */
	public static String buildCreateIndexSQL(String tableName, boolean isUnique, boolean ifNotExists, String... columns) {
		if ((tableName == null) || (columns == null) || (columns.length == 0)) {
			throw new IllegalArgumentException();
		}
		
		// The index name is the table name and the column names, for example table t with
		// {"a","b"} gives "t_a_b_idx", so indexes on the same columns in two tables differ.
		String indexName = getCreateIndexName(tableName, columns);
		return buildCreateIndexSQL(tableName, indexName, isUnique, ifNotExists, columns);
	}
	
	/**
	 * Build SQL string to create table index for the specified table
	 * 
	 * @param tableName
	 *            The table name that we create the index on
	 * @param indexName
	 *            The index table name that we create
	 * @param isUnique
	 *            Whether or not the sql statement should make the index unique in terms of the provided columns
	 * @param ifNotExists
	 *            Whether or not to include "IF NOT EXISTS" so that an existing index is left in place
	 * @param columns
	 *            The columns that this create table index for
	 * @return The string that can be passed to execSQL in order to create an index in the database on the current table
	 */
	public static String buildCreateIndexSQL(String tableName, String indexName, boolean isUnique, boolean ifNotExists, String... columns) {
		if ((tableName == null) || (indexName == null) || (columns == null) || (columns.length == 0)) {
			throw new IllegalArgumentException();
		}
		
		String unique = (isUnique ? "UNIQUE " : "");
		String exists = (ifNotExists ? "IF NOT EXISTS " : "");
		// For example, table t with isUnique and ifNotExists and columns {a, b} gives "CREATE
		// UNIQUE INDEX IF NOT EXISTS t_a_b_idx ON t (a, b);".
		return "CREATE " + unique + "INDEX " + exists + indexName + " ON " + tableName + " (" + JSAArrayUtil.join(columns, ", ") + ");";
	}
	
	/**
	 * Get the name that the current class uses as the index for the specified columns
	 * 
	 * @param tableName
	 *            The table name that the index is on
	 * @param columns
	 *            The columns that this create index indexes for
	 * @return The name of the index this class uses for the specified columns
	 */
	public static String getCreateIndexName(String tableName, String... columns) {
		// Must match the name built in buildDropIndexSQL, so an index created from a table and
		// columns can later be dropped from the same table and columns.
		return tableName + "_" + JSAArrayUtil.join(columns, "_") + "_idx";
	}
	
	/**
	 * Build SQL string to drop table index on the main table for this object
	 * 
	 * @param tableName
	 *            The table name that the index is on
	 * @param columns
	 *            The columns that this create index indexes for
	 * @return The string that can be passed to execSQL in order to drop the index from the database
	 */
	public static String buildDropIndexSQL(String tableName, String... columns) {
		return buildDropIndexSQL(tableName, false, columns);
	}
	
	/**
	 * Build SQL string to drop table index on the main table for this object
	 * 
	 * @param tableName
	 *            The table name that the index is on
	 * @param ifExists
	 *            Whether or not the drop statement should include "IF EXISTS"
	 * @param columns
	 *            The columns that this create index indexes for
	 * @return The string that can be passed to execSQL in order to drop the index from the database
	 */
	public static String buildDropIndexSQL(String tableName, boolean ifExists, String... columns) {
		if ((columns == null) || (columns.length == 0)) {
			throw new IllegalArgumentException();
		}
		
		// This repeats getCreateIndexName's rule of the table name and columns joined by "_" plus
		// "_idx". Changing one without the other would leave indexes that cannot be dropped this way.
		String indexName = tableName + "_" + JSAArrayUtil.join(columns, "_") + "_idx";
		String sql = "DROP INDEX ";
		// Without "IF EXISTS", a single space is added, giving two spaces before the name, which
		// SQLite ignores.
		sql += (ifExists ? "IF EXISTS " : " ");
		sql += indexName;
		return sql;
	}
	
	/**
	 * Empties the tables in the database
	 * 
	 * @param db
	 *            The database that is to be cleared of contents.
	 */
	public static void emptyTables(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null);
		
		try {
			// Every entry of type 'table' in the catalog is visited. Each delete uses a null where
			// clause, which removes all rows but keeps the table.
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				// get the table name
				String tableName = cursor.getString(cursor.getColumnIndex("name"));
				// run delete command
				db.delete(tableName, null, null);
				
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
	}
}
