package nz.co.meldavia.android.util;

import java.util.Map;

/**
 * Ready-made functions for {@link JSAArrayUtil}.
 */
final public class JSAFilterUtil {
	
	private JSAFilterUtil() {}
	
	/**
	 * Keeps every item that is not null.
	 */
	public static class NonNullFilterFunction implements JSAArrayUtil.FilterFunction<Object> {
		
		@Override
		public boolean filter(Object item) {
			return item != null;
		}
	}
	
	/**
	 * Matches a map whose entry for the key equals the value (null matches null).
	 */
	public static class MapItemIndexOfFunction implements JSAArrayUtil.FindFunction<Map<String, ?>> {
		
		private final String mKey;
		private final Object mValue;
		
		public MapItemIndexOfFunction(String key, Object value) {
			mKey = key;
			mValue = value;
		}
		
		@Override
		public boolean matches(Map<String, ?> item) {
			// The item is read without a null check, so the list must hold no null maps. A missing
			// key matches a null value.
			return JSAObjectUtil.equals(item.get(mKey), mValue);
		}
	}
	
}
