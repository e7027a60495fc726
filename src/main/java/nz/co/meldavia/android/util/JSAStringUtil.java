package nz.co.meldavia.android.util;

final public class JSAStringUtil {
	
	private JSAStringUtil() {}
	
	/**
	 * The text repeated count times, e.g. ("-", 3) gives "---".
	 */
	public static String repeat(String text, int count) {
		StringBuilder builder = new StringBuilder();
		
		// A count of zero or less gives an empty string.
		for (int i = 0; i < count; i++) {
			builder.append(text);
		}
		
		return builder.toString();
	}
	
	/**
	 * Reads a value of a simple type back from its toString() form: String, the whole number and
	 * floating point types and boolean, primitive or boxed. A null string gives null.
	 * 
	 * @throws IllegalArgumentException for any other type
	 * @throws NumberFormatException if the text is not a number of the type
	 */
	public static Object decodeString(String value, Class<?> type) {
		// Null gives null for any type, even a primitive or an unsupported one.
		if (value == null) {
			return null;
		} else if (type == String.class) {
			return value;
		} else if ((type == int.class) || (type == Integer.class)) {
			return Integer.valueOf(value);
		} else if ((type == long.class) || (type == Long.class)) {
			return Long.valueOf(value);
		} else if ((type == short.class) || (type == Short.class)) {
			return Short.valueOf(value);
		} else if ((type == byte.class) || (type == Byte.class)) {
			return Byte.valueOf(value);
		} else if ((type == double.class) || (type == Double.class)) {
			return Double.valueOf(value);
		} else if ((type == float.class) || (type == Float.class)) {
			return Float.valueOf(value);
		} else if ((type == boolean.class) || (type == Boolean.class)) {
			// Boolean.valueOf never throws: anything but "true", in any letter case, gives false.
			return Boolean.valueOf(value);
		}
		
		throw new IllegalArgumentException("cannot decode " + type + " from a string");
	}
	
}
