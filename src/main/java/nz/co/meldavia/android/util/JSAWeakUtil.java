package nz.co.meldavia.android.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for lists of weak references.
 */
final public class JSAWeakUtil {
	
	private JSAWeakUtil() {}
	
	/**
	 * True if a reference in the list still holds an object equal to item.
	 */
	public static <T> boolean contains(List<WeakReference<T>> references, T item) {
		for (WeakReference<T> reference : references) {
			// A reference can be cleared at any moment. The referent is read once into a local so
			// it cannot vanish between the check and its use.
			T referent = reference.get();
			
			if ((referent != null) && referent.equals(item)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Removes every reference holding an object equal to item; returns true if any was removed.
	 */
	public static <T> boolean remove(List<WeakReference<T>> references, T item) {
		boolean removed = false;
		
		for (Iterator<WeakReference<T>> it = references.iterator(); it.hasNext();) {
			T referent = it.next().get();
			
			// Cleared references are left in the list; only matches are removed.
			if ((referent != null) && referent.equals(item)) {
				it.remove();
				removed = true;
			}
		}
		
		return removed;
	}
	
	/**
	 * A new list of the objects still held, in order; cleared references are skipped.
	 */
	public static <T> ArrayList<T> strip(List<WeakReference<T>> references) {
		// The given list is not changed.
		ArrayList<T> items = new ArrayList<T>();
		
		for (WeakReference<T> reference : references) {
			T referent = reference.get();
			
			if (referent != null) {
				items.add(referent);
			}
		}
		
		return items;
	}
	
}
