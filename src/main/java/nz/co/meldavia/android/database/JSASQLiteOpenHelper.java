/*
 * Gives subclasses a SQLiteOpenHelper whose setup is described by a JSASQLiteOpenHelperUtil.Config
 * object. Every constructor ends in the Config constructor: the deprecated forms build an
 * ImportFromAssetsConfig, and the plain four-argument form builds a DefaultConfig. That
 * constructor passes SQLiteOpenHelper a DatabaseContextWrapper built from the config, together
 * with the config's name, cursor factory and version. The nested final config classes only forward
 * their arguments to the matching util implementations, so subclasses can name them directly.
 */
package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

/**
 * Based SQLiteOpenHelper implementation for boilerplate database code.
 */
public abstract class JSASQLiteOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * @deprecated use full consturctor with {@link nz.co.meldavia.android.database.JSASQLiteOpenHelper.ImportFromAssetsConfig}
	 */
	@Deprecated
	public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String assetFileName) {
		// The database is always initialised from the asset.
		this(new ImportFromAssetsConfig(context, name, factory, version, true, assetFileName));
	}
	
	/**
	 * @deprecated use full constructor with {@link nz.co.meldavia.android.database.JSASQLiteOpenHelper.ImportFromAssetsConfig}
	 */
	@Deprecated
	public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean initialiseDatabase) {
		// Reuses the database name as the asset file name, so database "app.db" is paired with
		// asset "app.db".
		this(new ImportFromAssetsConfig(context, name, factory, version, initialiseDatabase, name));
	}
	
	/**
	 * @deprecated use full constructor with {@link nz.co.meldavia.android.database.JSASQLiteOpenHelper.ImportFromAssetsConfig}
	 */
	@Deprecated
	public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean initialiseDatabase, String assetFileName) {
		this(new ImportFromAssetsConfig(context, name, factory, version, initialiseDatabase, assetFileName));
	}
	
	public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		// No asset import is configured here; the Context, name, factory and version go into a
		// DefaultConfig.
		this(new DefaultConfig(context, name, factory, version));
	}
	
	public JSASQLiteOpenHelper(JSASQLiteOpenHelperUtil.Config config) {
		// SQLiteOpenHelper gets the config-built wrapper instead of the caller's Context, and
		// name, factory and version all come from that same config, so they cannot disagree with
		// it.
		super(new JSASQLiteOpenHelperUtil.DatabaseContextWrapper(config), config.getName(), config.getCursorFactory(), config.getVersion());
	}
	
	/**
	 * The overloads without a factory or initialise flag leave those values to the util
	 * implementation.
	 */
	protected final static class ImportFromAssetsConfig extends JSASQLiteOpenHelperUtil.ImportFromAssetsConfigImpl {
		
		public ImportFromAssetsConfig(Context context, String name, int version, String assetFileName) {
			super(context, name, version, assetFileName);
		}
		
		public ImportFromAssetsConfig(Context context, String name, int version, boolean initialise, String assetFileName) {
			super(context, name, version, initialise, assetFileName);
		}
		
		public ImportFromAssetsConfig(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean initialise, String assetFileName) {
			super(context, name, factory, version, initialise, assetFileName);
		}
	}
	
	/**
	 * Unlike the other configs this takes no database name; the database is given as a path string
	 * or File, with an optional cursor factory.
	 */
	protected final static class ExternalStorageConfig extends JSASQLiteOpenHelperUtil.ExternalStorageConfigImpl {
		
		public ExternalStorageConfig(Context context, int version, String databaseFilePath) {
			super(context, version, databaseFilePath);
		}
		
		public ExternalStorageConfig(Context context, SQLiteDatabase.CursorFactory factory, int version,
									   String databaseFilePath) {
			super(context, factory, version, databaseFilePath);
		}
		
		public ExternalStorageConfig(Context context, int version, File databaseFile) {
			super(context, version, databaseFile);
		}
		
		public ExternalStorageConfig(Context context, SQLiteDatabase.CursorFactory factory, int version,
									 File databaseFile) {
			super(context, factory, version, databaseFile);
		}
	}
	
	/**
	 * Used by the four-argument helper constructor; it takes no asset or path arguments.
	 */
	protected final static class DefaultConfig extends JSASQLiteOpenHelperUtil.DefaultConfigImpl {
		
		public DefaultConfig(Context context, String name, int version) {
			super(context, name, version);
		}
		
		public DefaultConfig(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
	}
}
