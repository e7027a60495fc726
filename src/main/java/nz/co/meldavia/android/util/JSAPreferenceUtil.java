/*
 * Dumps, exports and edits SharedPreferences. buildPreferencesString renders every stored entry as
 * one text line per key in sorted key order. emailPreferences sends that text through an
 * ACTION_SEND chooser, and writePreferencesToFile writes it to disk through JSAFileUtil.
 * writePreferences bulk-writes the supported value types in a single commit. The Remove and Write
 * runnables and threads each perform a one-key edit with commit, so the write can run away from
 * the caller's thread.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class JSAPreferenceUtil {

	/**
	 * Reads the app's default SharedPreferences and sets no recipient.
	 */
	public static boolean emailPreferences(Context context) {
		SharedPreferences preferences;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return emailPreferences(context, preferences, null);
	}
	
	public static boolean emailPreferences(Context context, String toEmail) {
		SharedPreferences preferences;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return emailPreferences(context, preferences, toEmail);
	}
	
	/**
	 * Returns true once the chooser activity has been started, not when mail is sent; any
	 * exception, including one from a null context or null preferences, is logged and gives false.
	 */
	public static boolean emailPreferences(Context context, SharedPreferences preferences, String toEmail) {
		Intent intent;
		Intent chooser;
		String subject;
		boolean success;
		
		try {
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			subject = context.getPackageName() + " preferences";
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			
			if (toEmail != null) {
				// EXTRA_EMAIL takes an array of addresses, so the single address is wrapped.
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
			}
			
			intent.putExtra(Intent.EXTRA_TEXT, buildPreferencesString(preferences));
			
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity, such
			// as an Application or Service context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			chooser = Intent.createChooser(intent, "send email");
			// The flag is set on the chooser too, because the chooser is the intent that is
			// actually started.
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooser);
			success = true;
		} catch (Exception e) {
			JSALogUtil.e("error emailing databases", e, JSAPreferenceUtil.class);
			success = false;
		}

		return success;
	}
	
	/**
	 * Only FileNotFoundException becomes false; the IllegalArgumentException for null arguments
	 * and any other runtime exception still propagate.
	 */
	public static boolean writePreferencesToFileNoException(SharedPreferences preferences, File destination) {
		boolean success;
		
		try {
			writePreferencesToFile(preferences, destination);
			success = true;
		} catch (FileNotFoundException e) {
			success = false;
		}
		
		return success;
	}
	
	public static void writePreferencesToFile(SharedPreferences preferences, File destination) throws FileNotFoundException {
		if (preferences == null || destination == null) {
			throw new IllegalArgumentException();
		}
		
		JSAFileUtil.writeFile(destination, buildPreferencesString(preferences));
	}
	
	/**
	 * Each line passes the parts key, [SimpleClassName], ":" and value to JSAArrayUtil.join with a
	 * space separator; for example, key volume holding Integer 5 gives the parts volume,
	 * [Integer], :, 5, while a null value contributes only the key and the colon.
	 */
	private static String buildPreferencesString(SharedPreferences preferences) {
		StringBuilder builder;
		Map<String, ?> allPreferenceValues;
		List<String> keys;
		Object value;
		List<String> list;
		
		if (preferences == null) {
			throw new IllegalArgumentException();
		}
		
		allPreferenceValues = preferences.getAll();
		keys = new ArrayList<String>(allPreferenceValues.keySet());
		builder = new StringBuilder();
		
		// Sorting makes the output independent of the map's iteration order, so two dumps of the
		// same values compare line by line.
		Collections.sort(keys);
		for (String key : keys) {
			value = allPreferenceValues.get(key);
			
			list = new ArrayList<String>();
			list.add(key);
			if (value != null) {
				list.add("[" + value.getClass().getSimpleName() + "]");
			}
			list.add(":");
			if (value != null) {
				list.add(value.toString());	
			}
			
			builder.append(JSAArrayUtil.join(list, " ") + "\n");
		}
		
		return builder.toString();
	}

	/**
	 * With overwrite false, keys already present keep their stored values and only missing keys
	 * are added. All puts share one editor and one synchronous commit, so they are saved together
	 * or not at all.
	 */
	public static void writePreferences(SharedPreferences preferences, Map<String, Object> preferenceValues, boolean overwrite) {
		SharedPreferences.Editor editor;
		Object value;
		
		editor = preferences.edit();
		
		// values of types other than Boolean, Float, Integer, Long and String, including null, are
		// skipped
		for (String key : preferenceValues.keySet()) {
			value = preferenceValues.get(key);
			
			if (overwrite || !preferences.contains(key)) {
				if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean)value);
				} else if (value instanceof Float) {
					editor.putFloat(key, (Float)value);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer)value);
				} else if (value instanceof Long) {
					editor.putLong(key, (Long)value);
				} else if (value instanceof String) {
					editor.putString(key, (String)value);
				}
			}
		}
		
		editor.commit();
	}
	
	public static Collection<String> getPreferenceKeys(Context context) {
		return getPreferenceKeys(PreferenceManager.getDefaultSharedPreferences(context));
	}
	
	/**
	 * Reads getAll on every call, so the result reflects the values stored at the time of the
	 * call.
	 */
	public static Collection<String> getPreferenceKeys(SharedPreferences preferences) {
		return preferences.getAll().keySet();
	}
	
	/**
	 * commit blocks until the change is saved, so running this on a background thread keeps the
	 * disk write off the caller's thread.
	 */
	public static class RemoveSharedPreferenceRunnable implements Runnable {

		private final SharedPreferences mPrefs;
		private final String mKey;
		
		public RemoveSharedPreferenceRunnable(SharedPreferences prefs, String key) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}
			
			mPrefs = prefs;
			mKey = key;
		}
		
		@Override
		public void run() {
			SharedPreferences.Editor editor;
			
			editor = mPrefs.edit();
			editor.remove(mKey);
			editor.commit();
		}
		
	}
	
	/**
	 * Callers must call start() to get a new thread; calling run() directly performs the commit on
	 * the calling thread.
	 */
	public static class RemoveSharedPreferenceThread extends Thread {
		
		private final RemoveSharedPreferenceRunnable mRunnable;
		
		public RemoveSharedPreferenceThread(SharedPreferences prefs, String key) {
			mRunnable = new RemoveSharedPreferenceRunnable(prefs, key);
		}
		
		@Override
		public void run() {
			mRunnable.run();
		}
	}
	
	/**
	 * Each constructor sets exactly one value field. run picks the first non-null field in the
	 * order Boolean, Float, Integer, Long, and otherwise uses the String, so a null String
	 * argument reaches putString with null.
	 */
	public static class WriteSharedPreferenceRunable implements Runnable {
		
		private final SharedPreferences mPrefs;
		private final String mKey;
		/**
		 * Boxed types, so null means "not the chosen type" for the dispatch in run.
		 */
		private Boolean mBooleanValue;
		private Float mFloatValue;
		private Integer mIntValue;
		private Long mLongValue;
		private String mStringValue;
		
		public WriteSharedPreferenceRunable(SharedPreferences prefs, String key, boolean value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}
			
			mPrefs = prefs;
			mKey = key;
			
			mBooleanValue = value;
		}
		
		public WriteSharedPreferenceRunable(SharedPreferences prefs, String key, float value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}
			
			mPrefs = prefs;
			mKey = key;
			
			mFloatValue = value;
		}
		
		public WriteSharedPreferenceRunable(SharedPreferences prefs, String key, int value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}
			
			mPrefs = prefs;
			mKey = key;
			
			mIntValue = value;
		}
		
		public WriteSharedPreferenceRunable(SharedPreferences prefs, String key, long value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}
			
			mPrefs = prefs;
			mKey = key;
			
			mLongValue = value;
		}
		
		public WriteSharedPreferenceRunable(SharedPreferences prefs, String key, String value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}
			
			mPrefs = prefs;
			mKey = key;
			
			mStringValue = value;
		}
		
		@Override
		public void run() {
			SharedPreferences.Editor editor;
			
			editor = mPrefs.edit();
			
			if (mBooleanValue != null) {
				editor.putBoolean(mKey, mBooleanValue);
			} else if (mFloatValue != null) {
				editor.putFloat(mKey, mFloatValue);
			} else if (mIntValue != null) {
				editor.putInt(mKey, mIntValue);
			} else if (mLongValue != null) {
				editor.putLong(mKey, mLongValue);
			} else {
				editor.putString(mKey, mStringValue);
			}
			
			editor.commit();
		}
		
	}
	
	/**
	 * Each constructor delegates to the matching WriteSharedPreferenceRunable constructor, so
	 * argument checks happen when the thread is created, not when it starts.
	 */
	public static class WriteSharedPreferenceThread extends Thread {
		
		private final WriteSharedPreferenceRunable mRunnable;
		
		public WriteSharedPreferenceThread(SharedPreferences prefs, String key, boolean value) {
			mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
		}
		
		public WriteSharedPreferenceThread(SharedPreferences prefs, String key, float value) {
			mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
		}
		
		public WriteSharedPreferenceThread(SharedPreferences prefs, String key, int value) {
			mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
		}
		
		public WriteSharedPreferenceThread(SharedPreferences prefs, String key, long value) {
			mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
		}
		
		public WriteSharedPreferenceThread(SharedPreferences prefs, String key, String value) {
			mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
		}
		
		@Override
		public void run() {
			mRunnable.run();
		}
	}

}
