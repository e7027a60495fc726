package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Configs telling a {@link nz.co.meldavia.android.database.JSASQLiteOpenHelper} which database
 * file to open, and the context wrapper that makes the helper open it.
 */
final public class JSASQLiteOpenHelperUtil {
	
	private JSASQLiteOpenHelperUtil() {}
	
	/**
	 * What an open helper is built from.
	 */
	public interface Config {
		
		Context getContext();
		
		String getName();
		
		SQLiteDatabase.CursorFactory getCursorFactory();
		
		int getVersion();
		
		/**
		 * The file the database is opened from, ready to be opened.
		 */
		File getDatabaseFile();
	}
	
	/**
	 * A context that opens databases from its config's file instead of the app's database folder.
	 */
	public static class DatabaseContextWrapper extends ContextWrapper {
		
		private final Config mConfig;
		
		public DatabaseContextWrapper(Config config) {
			// Everything but where databases live is handled by the wrapped context.
			super(config.getContext());
			mConfig = config;
		}
		
		@Override
		public File getDatabasePath(String name) {
			// The name is ignored, so every database this context opens is the config's one file.
			return mConfig.getDatabaseFile();
		}
		
		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
			// The mode is ignored. Opening the file directly puts the database at the config's
			// path instead of the app's database folder.
			return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
		}
		
		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
			// Same as above, keeping the error handler. This form takes the path as a string.
			return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
		}
	}
	
	/**
	 * A database of the given name in the app's own database folder.
	 */
	public static class DefaultConfigImpl implements Config {
		
		private final Context mContext;
		private final String mName;
		private final SQLiteDatabase.CursorFactory mFactory;
		private final int mVersion;
		
		public DefaultConfigImpl(Context context, String name, int version) {
			this(context, name, null, version);
		}
		
		public DefaultConfigImpl(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			mContext = context;
			mName = name;
			mFactory = factory;
			mVersion = version;
		}
		
		@Override
		public Context getContext() {
			return mContext;
		}
		
		@Override
		public String getName() {
			return mName;
		}
		
		@Override
		public SQLiteDatabase.CursorFactory getCursorFactory() {
			return mFactory;
		}
		
		@Override
		public int getVersion() {
			return mVersion;
		}
		
		@Override
		public File getDatabaseFile() {
			// Asks the real context, so the file sits in the app's database folder under the name.
			return mContext.getDatabasePath(mName);
		}
	}
	
	/**
	 * A database in the app's database folder that, when initialise is set and the file does not
	 * exist yet, starts as a copy of an asset file.
	 */
	public static class ImportFromAssetsConfigImpl extends DefaultConfigImpl {
		
		private final boolean mInitialise;
		private final String mAssetFileName;
		
		public ImportFromAssetsConfigImpl(Context context, String name, int version, String assetFileName) {
			this(context, name, null, version, true, assetFileName);
		}
		
		public ImportFromAssetsConfigImpl(Context context, String name, int version, boolean initialise, String assetFileName) {
			this(context, name, null, version, initialise, assetFileName);
		}
		
		public ImportFromAssetsConfigImpl(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean initialise, String assetFileName) {
			super(context, name, factory, version);
			mInitialise = initialise;
			mAssetFileName = assetFileName;
		}
		
		/**
		 * A failed copy is deleted and rethrown, so the next open tries again.
		 */
		@Override
		public synchronized File getDatabaseFile() {
			File file = super.getDatabaseFile();
			
			// Only a missing file is seeded. An existing database is never overwritten by the
			// asset.
			if (mInitialise && !file.exists()) {
				try {
					// The whole asset is read into memory before the file is created, so a failed
					// read leaves no file behind.
					byte[] data = JSAFileUtil.readFileStream(getContext().getAssets().open(mAssetFileName)).toByteArray();
					OutputStream out = new FileOutputStream(file);
					
					try {
						out.write(data);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					// A partly written file would pass the exists check next time and never be
					// copied again, so it is removed first.
					file.delete();
					throw new IllegalStateException("unable to import database from asset " + mAssetFileName, e);
				}
			}
			
			return file;
		}
	}
	
	/**
	 * A database at a path of its own, e.g. on external storage; missing parent folders are
	 * created.
	 */
	public static class ExternalStorageConfigImpl extends DefaultConfigImpl {
		
		private final File mDatabaseFile;
		
		public ExternalStorageConfigImpl(Context context, int version, String databaseFilePath) {
			this(context, null, version, new File(databaseFilePath));
		}
		
		public ExternalStorageConfigImpl(Context context, SQLiteDatabase.CursorFactory factory, int version, String databaseFilePath) {
			this(context, factory, version, new File(databaseFilePath));
		}
		
		public ExternalStorageConfigImpl(Context context, int version, File databaseFile) {
			this(context, null, version, databaseFile);
		}
		
		public ExternalStorageConfigImpl(Context context, SQLiteDatabase.CursorFactory factory, int version, File databaseFile) {
			// The absolute path is passed as the name, so getName gives the full path.
			super(context, databaseFile.getAbsolutePath(), factory, version);
			mDatabaseFile = databaseFile;
		}
		
		@Override
		public File getDatabaseFile() {
			// Missing parent folders are made on every call. Creating the file itself is left to
			// SQLite.
			mDatabaseFile.getAbsoluteFile().getParentFile().mkdirs();
			return mDatabaseFile;
		}
	}
	
}
