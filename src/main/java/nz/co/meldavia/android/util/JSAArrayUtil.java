package nz.co.meldavia.android.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Array and list helpers: conversion, filtering, mapping, searching and joining.
 */
final public class JSAArrayUtil {
	
	/**
	 * Decides whether an item is kept by {@link JSAArrayUtil#filter}.
	 */
	public interface FilterFunction<T> {
		boolean filter(T item);
	}
	
	/**
	 * Turns one item into another for {@link JSAArrayUtil#map}.
	 */
	public interface MapFunction<I, O> {
		O map(I item);
	}
	
	/**
	 * Picks the item sought by {@link JSAArrayUtil#find} and {@link JSAArrayUtil#indexOf}.
	 */
	public interface FindFunction<T> {
		boolean matches(T item);
	}
	
	private JSAArrayUtil() {}
	
	/**
	 * A new modifiable list holding the array's items, or null for a null array.
	 */
	public static <T> ArrayList<T> toArrayList(T[] array) {
		// Copied, so changes to the list leave the array untouched.
		return (array != null) ? new ArrayList<T>(Arrays.asList(array)) : null;
	}
	
	/**
	 * A new array of the given component type holding the list's items.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(List<? extends T> list, Class<T> cls) {
		// cls must be the items' class or a supertype, else ArrayStoreException. The exact size
		// lets toArray fill this array rather than make another.
		return list.toArray((T[]) Array.newInstance(cls, list.size()));
	}
	
	/**
	 * The items for which the function returns true, in order.
	 */
	public static <T> ArrayList<T> filter(T[] array, FilterFunction<? super T> function) {
		// Arrays.asList wraps the array without copying it.
		return filter(Arrays.asList(array), function);
	}
	
	public static <T> ArrayList<T> filter(Collection<? extends T> items, FilterFunction<? super T> function) {
		ArrayList<T> result = new ArrayList<T>();
		
		for (T item : items) {
			if (function.filter(item)) {
				result.add(item);
			}
		}
		
		return result;
	}
	
	/**
	 * The function's result for each item, in order.
	 */
	public static <I, O> ArrayList<O> map(Collection<? extends I> items, MapFunction<? super I, ? extends O> function) {
		// Sized up front to the item count.
		ArrayList<O> result = new ArrayList<O>(items.size());
		
		for (I item : items) {
			result.add(function.map(item));
		}
		
		return result;
	}
	
	/**
	 * The first item the function matches, or null.
	 */
	public static <T> T find(List<? extends T> items, FindFunction<? super T> function) {
		// Also null when the matched item is itself null.
		int index = indexOf(items, function);
		
		return (index != -1) ? items.get(index) : null;
	}
	
	/**
	 * The index of the first item the function matches, or -1.
	 */
	public static <T> int indexOf(List<? extends T> items, FindFunction<? super T> function) {
		for (int i = 0; i < items.size(); i++) {
			if (function.matches(items.get(i))) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * True if the array holds an item equal to item (null matches null).
	 */
	public static boolean contains(Object[] array, Object item) {
		for (Object o : array) {
			if (JSAObjectUtil.equals(o, item)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A new list of the items from start (inclusive) to end (exclusive).
	 */
	public static <T> List<T> subList(List<T> items, int start, int end) {
		// Copied, so the result does not change with the source. An out-of-range start or end
		// throws.
		return new ArrayList<T>(items.subList(start, end));
	}
	
	/**
	 * A new list of at most the first maxSize items.
	 */
	public static <T> List<T> trim(List<T> items, int maxSize) {
		// maxSize must not be negative. A maxSize larger than the list keeps the whole list.
		return subList(items, 0, Math.min(items.size(), maxSize));
	}
	
	/**
	 * The items' string forms with the separator between them, e.g. {"a", "b"} and ", " give
	 * "a, b". A null item is written as "null".
	 */
	public static String join(Object[] array, String separator) {
		return join(Arrays.asList(array), separator);
	}
	
	public static String join(Collection<?> items, String separator) {
		StringBuilder builder = new StringBuilder();
		// Skips the separator before the first item, so no items give "".
		boolean first = true;
		
		for (Object item : items) {
			if (!first) {
				builder.append(separator);
			}
			builder.append(item);
			first = false;
		}
		
		return builder.toString();
	}
	
}
