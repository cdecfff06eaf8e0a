package org.quanodor;

import java.util.AbstractList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Bridges between {@link Array} and {@link java.util.List}: a read-only list view of an array, and
 * arrays that wrap a list without copying it.
 */
public final class ArrayBridge {

	private ArrayBridge() {
	}

	/**
	 * Returns a read-only {@code List} view of the specified array.
	 */
	public static <E> List<E> asList(@Nonnull Array<E> array) {
		return new AbstractList<E>() {
			@Override
			public E get(int index) {
				return array.get(index);
			}

			@Override
			public int size() {
				return array.length();
			}
		};
	}

	/**
	 * Returns an immutable array over the whole specified list, without copying it.
	 */
	public static <E> ObjectArray<E> asArray(@Nonnull List<E> list) {
		return new ListArrayImpl<E>(list, 0, list.size(), 0, null);
	}

	/**
	 * Returns a mutable array over the whole specified list; writes through it change the list.
	 */
	public static <E> MutableObjectArray<E> asMutableArray(@Nonnull List<E> list) {
		return new MutableListArrayImpl<E>(list, 0, list.size(), 0, null);
	}

	/**
	 * Returns a dynamic array over the whole specified list; writes, adds and removes through it
	 * change the list.
	 */
	public static <E> DynamicObjectArray<E> asDynamicArray(@Nonnull List<E> list) {
		return new DynamicListArrayImpl<E>(list, 0, list.size(), 0, null);
	}

}
