package nz.co.meldavia.android.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final public class JSAObjectUtil {
	
	private JSAObjectUtil() {}
	
	/**
	 * Null-safe equality: two nulls are equal, a null never equals a non-null.
	 */
	public static boolean equals(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
	
	/**
	 * Calls the object's clone method; null if it has none or the call fails.
	 */
	public static Object cloneNoException(Cloneable object) {
		try {
			// clone is protected in Object, so it is found by reflection and must be made
			// accessible first.
			Method method = getDeclaredOrInheritedMethod(object.getClass(), "clone");
			method.setAccessible(true);
			return method.invoke(object);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The method with exactly these parameter types, declared by the class or the nearest
	 * superclass declaring it, whatever its access; null if none does.
	 */
	public static Method getDeclaredOrInheritedMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
		// Walks up to Object. The first class declaring the method wins, so an override hides the
		// superclass version.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, parameterTypes);
			} catch (NoSuchMethodException e) {
				// try the superclass
			}
		}
		
		return null;
	}
	
	/**
	 * Every field declared by the class, then by each superclass in turn, whatever its access.
	 */
	public static List<Field> getDeclaredAndInheritedFields(Class<?> cls) {
		List<Field> fields = new ArrayList<Field>();
		
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			// A field hidden by a subclass appears once for each declaring class, subclass first.
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		
		return fields;
	}
	
}
