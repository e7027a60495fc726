package nz.co.meldavia.android.util;

final public class JSAIntegerUtil {
	
	private JSAIntegerUtil() {}
	
	/**
	 * True for the whole number types byte, short, int and long, primitive or boxed.
	 */
	public static boolean isInteger(Class<?> type) {
		// Class objects are compared by identity. char, BigInteger and other number classes are
		// not counted.
		return (type == byte.class) || (type == Byte.class)
				|| (type == short.class) || (type == Short.class)
				|| (type == int.class) || (type == Integer.class)
				|| (type == long.class) || (type == Long.class);
	}
	
	/**
	 * True for float and double, primitive or boxed.
	 */
	public static boolean isFloatingPoint(Class<?> type) {
		return (type == float.class) || (type == Float.class)
				|| (type == double.class) || (type == Double.class);
	}
	
}
