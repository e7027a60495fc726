package nz.co.meldavia.android.util;

final public class JSABooleanUtil {
	
	private JSABooleanUtil() {}
	
	/**
	 * True for boolean and Boolean.
	 */
	public static boolean isBoolean(Class<?> type) {
		// Reflection reports primitive types as boolean.class, distinct from Boolean.class.
		return (type == boolean.class) || (type == Boolean.class);
	}
	
}
