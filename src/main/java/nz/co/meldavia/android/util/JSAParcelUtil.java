/*
 * Static helpers that write values to an Android Parcel and read them back in matched pairs. A
 * Parcel is read in sequence, so each readX must be called at the same position as its writeX.
 * Nullable values are encoded with sentinels: -1 for time in milliseconds, and a -1 length prefix
 * for arrays and maps, which read back as null.
 */
package nz.co.meldavia.android.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JSAParcelUtil {

	public static void writeBoolean(@NonNull Parcel parcel, boolean value) {
		// Stored as one byte; any nonzero byte reads back as true.
		parcel.writeByte((byte) (value ? 1 : 0));
	}

	public static boolean readBoolean(@NonNull Parcel parcel) {
		return parcel.readByte() != 0;
	}
	
	public static void writeCalendar(@NonNull Parcel parcel, @Nullable Calendar value) {
		// -1 marks null, so a Calendar set to exactly -1 ms, one millisecond before the epoch,
		// reads back as null.
		parcel.writeLong(value != null ? value.getTimeInMillis() : -1);
	}
	
	@Nullable
	public static Calendar readCalendar(@NonNull Parcel parcel) {
		Calendar result;
		long timeMillis;
		
		timeMillis = parcel.readLong();
		if (timeMillis == -1) {
			result = null;
		} else {
			
			// getInstance uses the reading side's default time zone, so only the instant survives,
			// not the writer's zone.
			result = Calendar.getInstance();
			result.setTimeInMillis(timeMillis);
		}
		
		return result;
	}
	
	public static void writeDate(@NonNull Parcel parcel, @Nullable Date value) {
		parcel.writeLong(value != null ? value.getTime() : -1);
	}
	
	@Nullable
	public static Date readDate(@NonNull Parcel parcel) {
		Date result;
		long timeMillis;
		
		timeMillis = parcel.readLong();
		if (timeMillis  == -1) {
			result = null;
		} else {
			result = new Date(timeMillis);
		}
		
		return result;
	}

	public static void writeCharSequence(@NonNull Parcel parcel, @Nullable CharSequence value, int flags) {
		TextUtils.writeToParcel(value, parcel, flags);
	}
	
	/**
	 * Pairs with writeCharSequence, reading the form that TextUtils.writeToParcel wrote.
	 */
	public static CharSequence readCharSequence(@NonNull Parcel parcel) {
		return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
	}
	
	public static void writeCharSequenceArray(@NonNull Parcel parcel, @Nullable CharSequence[] value, int flags) {
		if (value != null) {
			// A length prefix is followed by the elements; an empty array writes 0 and reads back
			// as an empty array, not null.
			parcel.writeInt(value.length);
			for (CharSequence charSequence : value) {
				writeCharSequence(parcel, charSequence, flags);
			}
		} else {
			parcel.writeInt(-1);
		}
	}

	public static CharSequence[] readCharSequenceArray(@NonNull Parcel parcel) {
		CharSequence[] result;
		int length;
		
		length = parcel.readInt();
		
		// Any negative length reads as null, while the map readers treat only exactly -1 as null.
		if (length < 0) {
			result = null;
		} else {
			result = new CharSequence[length];
			for (int i = 0; i < length; i++) {
				result[i] = readCharSequence(parcel);
			}
		}
		
		return result;
	}
	
	public static void writeStringStringMap(@NonNull Parcel parcel, @Nullable Map<String, String> map, int flags) {
		// The size is written first so the reader knows how many key and value string pairs
		// follow.
		parcel.writeInt(map != null ? map.size() : -1);
		
		if (map != null) {
			Set<Map.Entry<String, String>> set;
			
			set = map.entrySet();
			for (Map.Entry<String, String> e : set) {
				parcel.writeString(e.getKey());
				parcel.writeString(e.getValue());
			}
		}
	}
	
	@Nullable
	public static HashMap<String, String> readStringStringMap(@NonNull Parcel parcel) {
		HashMap<String, String> result;
		String key;
		String value;
		int length;
		
		length = parcel.readInt();
		
		if (length == -1) {
			result = null;
		} else {
			// Always rebuilt as a HashMap, so the type and iteration order of the written map are
			// not kept.
			result = new HashMap<String, String>();
			for (int i = 0; i < length; i++) {
				key = parcel.readString();
				value = parcel.readString();
				result.put(key, value);
			}
		}
		
		return result;
	}

	public static <T extends Parcelable> void writeStringParcelableMap(@NonNull Parcel parcel, @Nullable Map<String, T> map, int flags) {
		parcel.writeInt(map != null ? map.size() : -1);
		
		if (map != null) {
			Set<Map.Entry<String, T>> set;
			
			set = map.entrySet();
			for (Map.Entry<String, T> e : set) {
				parcel.writeString(e.getKey());
				// writeParcelable records the value's class, which is why the reader needs a
				// ClassLoader able to load it.
				parcel.writeParcelable(e.getValue(), flags);
			}
		}
	}

	@Nullable
	public static <T> HashMap<String, T> readStringParcelableMap(@NonNull Parcel parcel, @NonNull ClassLoader loader) {
		HashMap<String, T> result;
		String key;
		T value;
		int length;
		
		length = parcel.readInt();
		
		if (length == -1) {
			result = null;
		} else {
			result = new HashMap<String, T>();
			for (int i = 0; i < length; i++) {
				key = parcel.readString();
				// The result is assigned to T without a check, so a caller asking for the wrong
				// type fails later, where the value is used.
				value = parcel.readParcelable(loader);
				result.put(key, value);
			}
		}
		
		return result;
	}
	
}
