package nz.co.meldavia.android.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSAMapUtil {

	/**
	 * maps each key to a value, used by mapKeys. the returned value may be null and is stored as
	 * is
	 */
	public static interface MapValueFunction<S, T> {
		public T getValue(S key);
	}
	
	/**
	 * derives a key from a value, used by mapValues
	 */
	public static interface MapKeyFunction<S, T> {
		public S getKey(T value);
	}
	
	/**
	 * return the map "typed" as a HashMap.  if the map is not an instance or
	 * a sub class of HashMap, a new HashMap holding a copy of the map's
	 * entries is returned
	 */
	public static <S, T> HashMap<S, T> toHashMap(Map<S, T> map) {
		HashMap<S, T> result = null;

		if (map == null) {
			result = null;
		} else if (map instanceof HashMap) {
			// the same instance is returned, not a copy, so later changes to the result also
			// change the caller's map
			result = (HashMap<S, T>)map;
		} else {
			// any other Map type is copied, so changes to the result do not reach the original map
			result = new HashMap<S, T>(map);
		}
		
		return result;
	}
	
	/**
	 * function will loop through the key objects and run the function's
	 * getValue method on each one.  the corresponding keys and initial return
	 * values for the functions will be used to build the HashMap to return
	 */
	public static <S, T> HashMap<S, T> mapKeys(Collection<? extends S> keys, MapValueFunction<S, T> function) {
		HashMap<S, T> result;
		S key;
		
		if (keys == null) {
			throw new IllegalArgumentException("keys cannot be null");
		} else if (function == null) {
			throw new IllegalArgumentException("function cannot be null");
		}
		
		result = new HashMap<S, T>();
		// keys that are equal are put twice and the later function result wins, so the map can be
		// smaller than the collection
		for (Iterator<? extends S> it = keys.iterator(); it.hasNext(); ) {
			key = it.next();
			result.put(key, function.getValue(key));
		}
		
		return result;
		
	}
	
	/**
	 * function will loop through the value objects and run the function's
	 * getKey method on each one.  the corresponding values and initial return
	 * keys for the functions will be used to build the HashMap to return
	 */
	public static <S, T> HashMap<S, T> mapValues(Collection<? extends T> values, MapKeyFunction<S, T> function) {
		HashMap<S, T> result;
		T value;

		if (values == null) {
			throw new IllegalArgumentException("values cannot be null");
		} else if (function == null) {
			throw new IllegalArgumentException("function cannot be null");
		}
		
		result = new HashMap<S, T>();
		for (Iterator<? extends T> it = values.iterator(); it.hasNext(); ) {
			value = it.next();
			// when two values produce the same key, the later value replaces the earlier one in
			// the result
			result.put(function.getKey(value), value);
		}
		
		return result;
	}
	
	/**
	 * implementation of a fixed length Map based off of LinkedHashMap
	 * LinkedHashMap provides the ability to add an order to its items based on
	 *    either insertion order or access order
	 * this class inserts the values in insertion order and once the max capacity
	 *    is reached, an inserted item removes the oldest (i.e. least recently
	 *    added) item in the map
	 */
	public static class FixedLengthMap<K, V> extends LinkedHashMap<K, V> {
		
		/**
		 * kept fixed so serialized instances of this map stay readable
		 */
		private static final long serialVersionUID = 5483099022617807900L;

		/**
		 * checked after every insert; a value of zero or less means every put is removed right
		 * away and the map stays empty
		 */
		protected int mMaxCapacity;

		/**
		 * create a new fixed length map that inserts items in the order they are
		 * added
		 */
		public FixedLengthMap(int maxCap) {
			// initial capacity = 0, load factor default is 0.75
			super(0, 0.75F, false);
			mMaxCapacity = maxCap;
		}
		
		/**
		 * create a new fixed length map that inserts items in the order they are
		 * added and will copy the items from the pre-existing map into this -
		 * will not try to account for the items already in the pre-existing map
		 * nor will it insert "oldest" items in any certain order
		 */
		public FixedLengthMap(int maxCap, Map<K, V> preExist) {
			// initial capacity = 0, load factor default is 0.75
			// throw exception if provided map is null
			super(0, 0.75F, false);
			
			if (preExist == null) {
				throw new IllegalArgumentException();
			}
			
			mMaxCapacity = maxCap;
			// putAll runs after mMaxCapacity is set, so eviction already applies. if preExist
			// holds more than maxCap entries, only the last maxCap in its iteration order are kept
			putAll(preExist);
		}
		
		/**
		 * create a new fixed length map that inserts items in either the order
		 * they are added (accessOrder == false) or accessed (accessOrder == true)
		 */
		public FixedLengthMap(int maxCap, boolean accessOrder) {
			super(0, 0.75F, accessOrder);
			mMaxCapacity = maxCap;
		}
		
		/**
		 * create a new fixed length map that inserts items in either the order
		 * they are added (accessOrder == false) or accessed (accessOrder == true)
		 * and will copy the items from the pre-existing map into this -
		 * will not try to account for the items already in the pre-existing map
		 * nor will it insert "oldest" items in any certain order
		 */
		public FixedLengthMap(int maxCap, boolean accessOrder, Map<K, V> preExist) {
			// throw exception if provided map is null
			super(0, 0.75F, accessOrder);
			
			if (preExist == null) {
				throw new IllegalArgumentException();
			}
			
			mMaxCapacity = maxCap;
			// putAll must come after mMaxCapacity is set; before that it is zero and each copied
			// entry would be evicted at once
			putAll(preExist);
		}
		
		/**
		 * override for LinkedHashMap's removeEldestEntry method - will return
		 * true if the map size is over the max capacity
		 */
		@Override 
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// LinkedHashMap calls this after each insert, so the map is allowed one extra entry
			// before the oldest is removed. e.g. with max 3 and a 4th put, size is 4 > 3 and the
			// eldest entry goes
			return size() > mMaxCapacity;
		}
	}
	
	/**
	 * lets keys be hashed and compared by caller rules instead of their own hashCode and equals.
	 * both methods must agree: keys that are equal must give the same hash
	 */
	public static interface ProxyHashFunction<K> {
		
		int hashCode(K key);
		boolean equals(K key1, K key2);
	}
	
	/**
	 * wraps a key so the HashMap uses the proxy function for hashing and equality
	 */
	final static class ProxyHashItem<K> {
		
		final K mKey;
		private final ProxyHashFunction<K> mFunction;
		
		public ProxyHashItem(ProxyHashFunction<K> function, K key) {
			mFunction = function;
			mKey = key;
		}
		
		@Override
		public int hashCode() {
			return mFunction.hashCode(mKey);
		}
		
		@Override 
		public boolean equals(Object obj) {
			ProxyHashItem<K> item;
			boolean ok;
			
			if (obj == null) {
				ok = false;
			} else {
				// the cast assumes obj is a ProxyHashItem; any other type throws
				// ClassCastException instead of returning false
				item = (ProxyHashItem<K>) obj;
				ok = mFunction.equals(mKey, item.mKey);
			}
			
			return ok;
		}
	}
	
	/**
	 * a map that looks keys up through a ProxyHashFunction. each call wraps the key in a new
	 * ProxyHashItem, so the function runs on every lookup and put
	 */
	public static class ProxyHashMap<K, V> {
		
		private final HashMap<ProxyHashItem<K>, V> mBackingMap;
		private final ProxyHashFunction<K> mFunction;
		
		public ProxyHashMap(ProxyHashFunction<K> function) {
			if (function == null) {
				throw new IllegalArgumentException();
			}
			
			mBackingMap = new HashMap<ProxyHashItem<K>, V>();
			mFunction = function;
		}
		
		public boolean containsKey(K key) {
			return mBackingMap.containsKey(new ProxyHashItem<K>(mFunction, key));
		}
		
		public V get(K key) {
			return mBackingMap.get(new ProxyHashItem<K>(mFunction, key));
		}
		
		public V put(K key, V value) {
			return mBackingMap.put(new ProxyHashItem<K>(mFunction, key), value);
		}
		
		public Collection<K> keyCollection() {
			// returns the original keys taken from the wrappers; changes to the result do not
			// change this map
			return JSAArrayUtil.map(mBackingMap.keySet(), new JSAArrayUtil.MapFunction<ProxyHashItem<K>, K>() {
				public K map(ProxyHashItem<K> item) {
					return item.mKey;
				}
			});
		}
	}
}
