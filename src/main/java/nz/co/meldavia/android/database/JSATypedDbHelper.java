package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

/**
 * extension to legacy SQLiteOpenHelper API which provides a table map for easy database retrieval.
 */
public abstract class JSATypedDbHelper extends JSASQLiteOpenHelper {
	
	protected final Map<Class<?>, JSATypedDbBase<?>> mTableMap;

	/**
	 * @deprecated use full constructor with {@link nz.co.meldavia.android.database.JSASQLiteOpenHelper.ImportFromAssetsConfig}
	 */
	@Deprecated
	public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
							String assetFileName) {
		this(new ImportFromAssetsConfig(context, name, version, true, assetFileName));
	}

	/**
	 * @deprecated use full constructor with {@link nz.co.meldavia.android.database.JSASQLiteOpenHelper.ImportFromAssetsConfig}
	 */
	@Deprecated
	public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
							boolean initialiseDatabase) {
		this(new ImportFromAssetsConfig(context, name, factory, version, initialiseDatabase, name));
	}

	/**
	 * @deprecated use full constructor with {@link nz.co.meldavia.android.database.JSASQLiteOpenHelper.ImportFromAssetsConfig}
	 */
	@Deprecated
	public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
							boolean initialiseDatabase, String assetFileName) {
		this(new ImportFromAssetsConfig(context, name, factory, version, initialiseDatabase, assetFileName));
	}
	
	public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		this(new DefaultConfig(context, name, factory, version));
	}
	
	public JSATypedDbHelper(JSASQLiteOpenHelperUtil.Config config) {
		super(config);
		// The map is built in the constructor, so getTableMap runs before any subclass fields are
		// set and must not rely on them.
		mTableMap = getTableMap(config.getContext(), config.getVersion());
		// An invalid map fails the constructor here, so later lookups and onCreate can assume
		// non-null keys and tables.
		if (!isTableMapValid(mTableMap)) {
			throw new IllegalArgumentException("table map must be non null and have matching class pairs");
		}
	}
	
	/**
	 * get a list of db helpers which hold external tables for the current helper
	 * NOTE: only override this method if you need to reference external tables. if you override and not using
	 * the returned list, then please return null. if you override and use the returned list, then pleas make
	 * sure all db helpers which are in your table map are also in the list
	 * 
	 * @return
	 */
	protected List<JSATypedDbHelper> getExternalDbHelpers() {
		return null;
	}
	
	/**
	 * <p/>
	 * tries to get a table from this db helper. if not found, and an override for {@link #getExternalDbHelpers()} has been given,
	 * then will search all external db helpers for the desired table class
	 * 
	 * @param cls
	 * @return
	 */
	public <T> JSATypedDbBase<T> getTable(Class<T> cls) {
		JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> tuple = getHelperTableTuple(cls);
		
		return (tuple != null) ? tuple.getB() : null;
	}
	
	/**
	 * <p/>
	 * tries to get a db helper whose map contains the give typed db class. if not found, and an override for
	 * {@link #getExternalDbHelpers()} has been given, then will search all external db helpers
	 * 
	 * @param cls
	 * @return
	 */
	public <T> JSATypedDbHelper getHelper(Class<T> cls) {
		JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> tuple = getHelperTableTuple(cls);
		
		return (tuple != null) ? tuple.getA() : null;
	}
	
	protected <T> JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> getHelperTableTuple(Class<T> cls) {
		JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> tuple = null;
		
		// Tables held by this helper win over any external helper that maps the same class.
		JSATypedDbBase<T> table = getTableInternal(this, cls);
		
		if (table != null) {
			tuple = new JSATuple<JSATypedDbHelper, JSATypedDbBase<T>>(this, table);
		} else {
			List<JSATypedDbHelper> externalDbHelpers = getExternalDbHelpers();
			
			// Helpers are searched in list order and the first match wins, so a class mapped by
			// two external helpers resolves to the earlier one.
			if (externalDbHelpers != null && externalDbHelpers.size() != 0) {
				
				for (final JSATypedDbHelper helper : externalDbHelpers) {
					table = getTableInternal(helper, cls);
					if (table != null) {
						tuple = new JSATuple<JSATypedDbHelper, JSATypedDbBase<T>>(helper, table);
						break;
					}
				}
			}
		}
		
		return tuple;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> JSATypedDbBase<T> getTableInternal(final JSATypedDbHelper helper, Class<T> cls) {
		for (final Class<?> mapClass : helper.mTableMap.keySet()) {
			JSATypedDbBase<?> table = helper.mTableMap.get(mapClass);
			// A table matches either by its map key or by its own concrete class, so callers can
			// ask for the row type or the table type.
			if (mapClass.equals(cls) || table.getClass().equals(cls)) {
				return (JSATypedDbBase<T>) table;
			}
		}
		
		return null;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All tables are created in one transaction, so a failing createTable leaves none of them
		// created.
		db.beginTransaction();
		try {
			// Tables are created in the map's iteration order; a plain HashMap gives no fixed
			// order, so tables must not depend on each other being created first.
			for (final Class<?> cls : mTableMap.keySet()) {
				mTableMap.get(cls).createTable(db);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// One transaction covers every table, so an exception from any upgradeTable rolls back all
		// of them.
		db.beginTransaction();
		try {
			for (final Class<?> cls : mTableMap.keySet()) {
				mTableMap.get(cls).upgradeTable(db, oldVersion, newVersion);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	protected abstract Map<Class<?>, JSATypedDbBase<?>> getTableMap(Context context, int version);
	
	// check if the class mappings point to correct objects
	protected static boolean isTableMapValid(Map<Class<?>, JSATypedDbBase<?>> tableMap) {
		if (tableMap != null) {
			for (final Class<?> mapKey : tableMap.keySet()) {
				// Null keys and null tables are both rejected, and each key must equal the class
				// the table was built for.
				if (mapKey == null) {
					return false;
				}
				JSATypedDbBase<?> dbBase = tableMap.get(mapKey);
				if (dbBase == null) {
					return false;
				}
				
				if (!mapKey.equals(dbBase.mCls)) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * remove all the tables in the map and then call {@link #onCreate(SQLiteDatabase)} with a writable database
	 * to recreate the tables from the map ({@link #onUpgrade(SQLiteDatabase, int, int)} is not called)
	 * 
	 * @return
	 */
	public boolean recreateTables() {
		final SQLiteDatabase db = getWritableDatabase();
		
		db.beginTransaction();
		
		try {
			for (final Class<?> cls : mTableMap.keySet()) {
				JSATypedDbBase<?> table = mTableMap.get(cls);
				// Dropping and recreating share one transaction, so a failure restores the old
				// tables instead of leaving them half dropped.
				JSADbBase.dropTable(db, table.getTableName(), false);
			}
			
			// onCreate starts a nested transaction here; SQLite commits it only if this outer
			// transaction is also marked successful.
			onCreate(db);
			
			db.setTransactionSuccessful();
			
			return true;
		} catch (Exception e) {
			JSALogUtil.e("error resetting database tables", e, JSATypedDbHelper.class);
		} finally {
			db.endTransaction();
		}
		
		return false;
	}
}
