package nz.co.meldavia.android.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nz.co.meldavia.android.tuple.JSATuple;

@SuppressWarnings("unused")
public final class JSADeviceUtil {

	private static final String DEFAULT_SHARED_PREFERENCE_KEY_INSTALL = "_uniqueInstallId";
	private static final String DEFAULT_SHARED_PREFERENCE_KEY_DEVICE = "_uniqueDeviceId";

	public static String getInstallId(Context context) {
		return getInstallId(context, DEFAULT_SHARED_PREFERENCE_KEY_INSTALL);
	}

	public static String getInstallId(Context context, String sharedPreferenceKey) {
		// All hardware sources are off, so this always uses the random id stored under the given
		// key and changes only when app data is cleared.
		return getDeviceId(context, false, false, false, sharedPreferenceKey);
	}

	public static String getDeviceId(Context context) {
		// The telephony id is requested only when READ_PHONE_STATE is granted, so a missing
		// permission drops that source instead of failing the call.
		return getDeviceId(context, true, true, context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED, DEFAULT_SHARED_PREFERENCE_KEY_DEVICE);
	}

	/**
	 * Builds an id from the android id, the serial number and the telephony device id.
	 * If none of them is available, a random id is stored under the shared preference key and reused.
	 *
	 * @param context context
	 * @param useAndroidId should we use the android id
	 * @param useSerial should we use the serial number
	 * @param useDeviceId should we use the telephony id (requires READ_PHONE_STATE)
	 * @param sharedPreferenceKey shared preference key to get ID from or write new ID to
	 * @return ID string
	 */
	public static String getDeviceId(Context context, boolean useAndroidId, boolean useSerial, boolean useDeviceId, String sharedPreferenceKey) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		// Rejects a call that could never produce an id: no source is requested and there is no
		// preference key to fall back on.
		if (!useAndroidId && !useSerial && !useDeviceId && sharedPreferenceKey == null) {
			throw new IllegalArgumentException();
		}

		String androidIdKey = null;
		if (useAndroidId) {
			androidIdKey = android.provider.Settings.Secure.getString(context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}

		// Serial number
		String serialKey = null;
		if (useSerial) {
			serialKey = getDeviceSerial();
		}

		// Telephony Identifier
		String deviceIdKey = null;
		if (useDeviceId) {
			deviceIdKey = getTelephonyDeviceId(context);
		}

		String uid;

		// The stored random UUID is used only when every requested source returned null; one
		// non-null source is enough to derive the id instead.
		if (androidIdKey == null && serialKey == null && deviceIdKey == null) {
			// With no preference key there is nowhere to persist a random id, so a result that
			// could change on every call is refused.
			if (sharedPreferenceKey == null) {
				throw new IllegalStateException("null ids with no shared preference key: " + useAndroidId + " " + useSerial + " " + useDeviceId);
			}
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			uid = preferences.getString(sharedPreferenceKey, null);
			if (uid == null) {
				SharedPreferences.Editor editor = preferences.edit();
				uid = UUID.randomUUID()
						.toString();
				editor.putString(sharedPreferenceKey, uid);
				// commit writes synchronously, so the new id is on disk before it is returned and
				// a later call reads back the same value.
				editor.commit();
			}
		} else {

			// Each available id is reduced to its 32-bit String hash widened to long, so a missing
			// id contributes 0 and the same inputs always give the same UUID.
			long androidId = androidIdKey != null ? androidIdKey.hashCode() : 0;

			long serial = serialKey != null ? serialKey.hashCode() : 0;

			long deviceId = deviceIdKey != null ? deviceIdKey.hashCode() : 0;

			// The most significant 64 bits come from the android id hash and the least significant
			// from the serial hash in the upper 32 bits ORed with the telephony hash. The telephony
			// hash is masked to its low 32 bits, so a negative hash cannot hide the serial hash.
			uid = new UUID(androidId, serial << 32 | (deviceId & 0xFFFFFFFFL)).toString();
		}

		return uid;
	}

	private static String getDeviceSerial() {
		String serial = null;
		try {
			// SERIAL is read by reflection so any failure to look it up yields null and the serial
			// source is treated as unavailable.
			Field field = Build.class.getField("SERIAL");
			serial = (String) field.get(null);
		} catch (Exception e) {
			// SERIAL not available
		}
		return serial;
	}

	/**
	 * Returns the telephony device id.
	 * @param context context
	 * @return The device id
	 */
	private static String getTelephonyDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Throws NullPointerException if the telephony service is not returned, since tm is used
		// without a check.
		return tm.getDeviceId();
	}

	/**
	 * @return true if is large screen
	 */
	public static boolean isLarge(Context context) {
		// The size bits are compared with >= so larger size classes also count, making isLarge
		// true for xlarge screens as well.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * @return true if is xlarge screen
	 */
	@SuppressLint("InlinedApi")
	public static boolean isXlarge(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * @return true if at or above froyo
	 */
	public static boolean isFroyo() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
	}

	/**
	 * @return true if at or above gingerbread
	 */
	public static boolean isGingerbread() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * @return true if at or above gingerbread mr1
	 */
	public static boolean isGingerbreadMr1() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/**
	 * @return true if at or above honeycomb
	 */
	public static boolean isHoneycomb() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * @return true if at or above honeycomb mr1
	 */
	public static boolean isHoneycombMr1() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * @return true if at or above honeycomb mr2
	 */
	public static boolean isHoneycombMr2() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	/**
	 * @return true if at or above ice cream sandwich
	 */
	public static boolean isIceCreamSandwich() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * @return true if at or above jelly bean
	 */
	public static boolean isJellyBean() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * @return true if at or above jelly bean mr2
	 */
	@SuppressLint("InlinedApi")
	public static boolean isJellyBeanMr2() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * @return true if at or above kitkat
	 */
	@SuppressLint("InlinedApi")
	public static boolean isKitKat() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
	}

	public static boolean isOrientationLandscape(Context context) {
		return getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isOrientationPortrait(Context context) {
		return getOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean isOrientationSquare(Context context) {
		return getOrientation(context) == Configuration.ORIENTATION_SQUARE;
	}

	@SuppressWarnings("deprecation")
	public static int getOrientation(Context context) {
		// Orientation is derived from the default display's width and height rather than read from
		// the configuration.
		JSATuple<Integer, Integer> defaultDisplay = JSADimensionUtil.getDefaultDisplayDimensions(context);
		int width = defaultDisplay.getA();
		int height = defaultDisplay.getB();
		// Equal dimensions are reported as square before the landscape or portrait comparison.
		if (width == height) {
			return Configuration.ORIENTATION_SQUARE;
		}
		return (width > height) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
	}

	public static void writeDeviceInfoLogToFile(Context context, File versionOutputFile) throws IOException {
		String deviceLog = getDeviceInfoLog(context);
		JSAFileUtil.writeFile(versionOutputFile, deviceLog);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({"InlinedApi", "NewApi"})
	public static String getDeviceInfoLog(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		//Use tuple in case we want to print null values
		List<JSATuple<String, Object>> retList = new ArrayList<JSATuple<String, Object>>();

		//Get the build.version values
		retList.add(new JSATuple<String, Object>("Build.VERSION.RELEASE", Build.VERSION.RELEASE));
		retList.add(new JSATuple<String, Object>("Build.VERSION.CODENAME", Build.VERSION.CODENAME));
		retList.add(new JSATuple<String, Object>("Build.VERSION.SDK_INT", Build.VERSION.SDK_INT));

		// A null entry marks a section break and is written as an empty line.
		retList.add(null);

		//Get the build values
		retList.add(new JSATuple<String, Object>("Build.DEVICE", Build.DEVICE));
		retList.add(new JSATuple<String, Object>("Build.MODEL", Build.MODEL));
		retList.add(new JSATuple<String, Object>("Build.PRODUCT", Build.PRODUCT));
		retList.add(new JSATuple<String, Object>("Build.BRAND", Build.BRAND));
		retList.add(new JSATuple<String, Object>("Build.DISPLAY", Build.DISPLAY));
		retList.add(new JSATuple<String, Object>("Build.CPU_ABI", Build.CPU_ABI));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			retList.add(new JSATuple<String, Object>("Build.CPU_ABI2", Build.CPU_ABI2));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			retList.add(new JSATuple<String, Object>("Build.HARDWARE", Build.HARDWARE));
		}
		retList.add(new JSATuple<String, Object>("Build.ID", Build.ID));
		retList.add(new JSATuple<String, Object>("Build.MANUFACTURER", Build.MANUFACTURER));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			retList.add(new JSATuple<String, Object>("Build.SERIAL", Build.SERIAL));
		}
		retList.add(new JSATuple<String, Object>("Build.USER", Build.USER));
		retList.add(new JSATuple<String, Object>("Build.HOST", Build.HOST));

		retList.add(null);

		// Calls getDeviceId, so the log may create and persist a stored id as a side effect.
		retList.add(new JSATuple<String, Object>("deviceId", getDeviceId(context)));

		retList.add(null);

		StringBuilder ret = new StringBuilder();
		for (JSATuple<String, Object> tuple : retList) {
			if (tuple == null) {
				ret.append("\n");
			} else {
				// Null values are printed as the text "null" so the key still appears in the log.
				String value = tuple.getB() != null ? tuple.getB().toString() : "null";
				// Keys are right-aligned in a 20-character column; longer keys are printed in full
				// and push the value right.
				ret.append(String.format("%20s: %s",
						tuple.getA(),
						value)).append("\n");
			}
		}
		return ret.toString();
	}

	/**
	 * Check if a camera exists
	 * @param context context
	 * @return If a back or front facing camera exists
	 */
	public static boolean hasCamera(Context context) {
		return hasBackFacingCamera(context) || hasFrontFacingCamera(context);
	}

	/**
	 * Check if a back facing camera exists
	 * @param context context
	 * @return If a back facing camera exists
	 */
	public static boolean hasBackFacingCamera(Context context){
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Check if a front facing camera exists
	 * @param context context
	 * @return If a front facing camera exists
	 */
	@SuppressLint("InlinedApi")
	public static boolean hasFrontFacingCamera(Context context){
		// The front camera feature is checked only from Gingerbread on and reported as absent on
		// earlier releases.
		return (isGingerbread() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
	}

	public static String getSystemProperty(String property) throws IOException {
		Process process = Runtime.getRuntime().exec(new String[] { "/system/bin/getprop", property });
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Only the first line of getprop output is read; an empty line or end of stream is
		// returned as null.
		String ret;
		try {
			ret = br.readLine();
		} finally {
			br.close();
			process.destroy();
		}
		if (TextUtils.isEmpty(ret)) {
			ret = null;
		}
		return ret;
	}

	public static final int DEFAULT_SYSTEMBAR_HEIGHT_LANDSCAPE = 48;
}
