package org.quanodor;

import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * An object representing a range of elements of another array. Changes to the underlying array will affect this array,
 * changes to this array will cause appropriate changes of the underlying array.
 * <br>
 * This version of array provide full access to the elements in any order. It means, that that array may be not modified
 * or a method call may throw an exception {@link UnsupportedOperationException} if attempt of modification violates
 * array characteristics as {@link #DYNAMIC}, {@link #MUTABLE}.
 * <br>
 * An array of a primitive data type also must implement primitive type specific array interface to provide faster and
 * automatically boxing-unboxing free access to the elements. The primitive type specific array interfaces are:
 * <ul>
 * <li> {@link DynamicBooleanArray}
 * <li> {@link DynamicByteArray}
 * <li> {@link DynamicCharArray}
 * <li> {@link DynamicIntArray}
 * <li> {@link DynamicLongArray}
 * <li> {@link DynamicDoubleArray}
 * </ul>
 *
 * @param <E>
 * 		the type of elements in this {@code Array}
 * @see Array
 * @see MutableArray
 * @see DynamicArray
 * @see DynamicBooleanArray
 * @see DynamicByteArray
 * @see DynamicCharArray
 * @see DynamicIntArray
 * @see DynamicLongArray
 * @see DynamicDoubleArray
 */
public interface DynamicArray<E> extends MutableArray<E> {

	void setClearReservedElements(boolean clearReserved);

	/**
	 * Appends the specified element to the end of this array.
	 *
	 * @param e
	 * 		the element to the end of this array
	 * @throws RuntimeException
	 * 		may if an argument is a primitive types array, and reports failure during conversion to the underlying array
	 * 		type
	 */
	void add(E e);

	/**
	 * Inserts the specified element at the specified position in this array. Shifts the element currently at that
	 * position (if any) and any subsequent elements to the right (adds one to their indices).
	 *
	 * @param index
	 * 		index at which the specified element is to be inserted
	 * @param e
	 * 		element to be inserted
	 * @throws IndexOutOfBoundsException
	 * 		if {@code index < 0 || index > this.length}
	 * @throws RuntimeException
	 * 		if an argument is a primitive types array, and reports failure during conversion to the underlying array type
	 */
	void add(int index, E e);

	/**
	 * Appends all of the elements in the specified array to the end of this array, in the order that they are returned
	 * by the specified {@code Array}'s Iterator. If specified array is non array iterator it is transformed to array and
	 * then passes the specified method to receive proper version.
	 *
	 * @param a
	 * 		array containing elements to be added to this array
	 * @throws RuntimeException
	 * 		if the underlying array and the array have the same interface and it is a supertype or a superinterface type
	 * 		of the array, and reports failure during assignment
	 */
	void addAll(@Nonnull Array<? extends E> a);

	/**
	 * Inserts all of the elements in the specified array into this array, starting at the specified position. Shifts the
	 * element currently at that position (if any) and any subsequent elements to the right (increases their indices).
	 * The new elements will appear in the array in the order that they are returned by the specified {@code Array}'s
	 * iterator.
	 *
	 * @param index
	 * 		index at which to insert the first element from the specified array
	 * @param a
	 * 		array containing elements to be added to this array
	 * @throws IndexOutOfBoundsException
	 * 		if {@code this.offset + index < 0 || index > this.length}
	 * @throws RuntimeException
	 * 		if the underlying array and the array have the same interface and it is a supertype or a superinterface type
	 * 		of the array, and reports failure during assignment
	 */
	void addAll(int index, @Nonnull Array<? extends E> a);

	/**
	 * Replaces the elements of this array with the elements of the specified array.
	 *
	 * @param a
	 * 		array containing elements to be set in this array
	 * @throws ArrayException.ArraySizeException
	 * 		if {@code a.length() != this.length()}
	 * @throws RuntimeException
	 * 		if the underlying array and the array have the same interface and it is a supertype or a superinterface type
	 * 		of the array, and reports failure during assignment
	 */
	@Override
	void setAll(@Nonnull Array<? extends E> a);

	/**
	 * Removes an element at the specified position in this array. Shifts any subsequent elements to the left (subtracts
	 * one from their indices).
	 *
	 * @param i
	 * 		the index of the element to be removed
	 * @return the element previously at the specified position
	 * @throws IndexOutOfBoundsException
	 * 		if {@code i < 0 || i >= this.length()}
	 */
	E remove(int i);

	/**
	 * Removes the {@code value} from this array if it is present. If this array does not contain the {@code value}, it
	 * is unchanged. More formally, removes the element with the lowest index {@code this.offset() + i} such that
	 * {@code value == get(i)} (if such an element exists). Returns {@code true} if this array contained the specified
	 * element (or equivalently, if this array changed as a result of the call).
	 *
	 * @param value
	 * 		value whose presence in this array is to be removed
	 * @return {@code true} if a {@code value} has been found and removed
	 */
	boolean remove(Object value);

	/**
	 * Removes from this array all of its elements that are contained in the specified array.
	 *
	 * @param a
	 * 		array containing elements to be removed from this array
	 * @return {@code true} if this array changed as a result of the call
	 */
	boolean removeAll(@Nonnull Array<?> a);

	/**
	 * Retains only the elements in this array that are contained in the specified array. In other words, removes from
	 * this array all of its elements that are not contained in the specified array.
	 *
	 * @param a
	 * 		array containing elements to be retained in this array
	 * @return {@code true} if this array changed as a result of the call
	 */
	boolean retainAll(@Nonnull Array<?> a);

	/**
	 * Removes all of the elements from this array. The array will be empty after this call returns.
	 */
	void clear();

	/**
	 * Trims the capacity of this array to be the array's current size. An application can use this operation to minimize
	 * the storage of an array instance.
	 */
	void compact();

	/**
	 * Removes all of the elements of this array that satisfy the specified predicate. Iteration continues until all
	 * elements have been processed.
	 * <br>
	 * The specified filter is not executed atomically accordingly to latest state of array. For thread safe filtering
	 * see {@link MutableArray#executeAsAtomic(Object, ArrayAction)}.
	 *
	 * @param filter
	 * 		a predicate to filter all elements
	 * @return {@code true} if this array changed as a result of the call
	 * @throws NullPointerException
	 *         if the specified filter is null
	 * @see #distinct()
	 */
	default boolean removeIf(@Nonnull Predicate<? super E> filter) {
		// Checked up front, so a null filter fails even on an empty array, where the loop would
		// never call it.
		Objects.requireNonNull(filter);

		boolean removed = false;

		// Removing through the iterator keeps its position in step with the left shift described
		// for remove(int), so no element is skipped or tested twice.
		final ArrayIterator<E> each = iterator();
		while(each.hasNext()) {
			// Each element is tested once, in order. If the filter throws, removals already made
			// stay in place.
			if(filter.test(each.next())) {
				each.remove();
				// Reports any change. The result stays false for an empty array or when nothing
				// matches.
				removed = true;
			}
		}

		// Returns true as soon as one element was removed, even if later ones matched nothing.
		return removed;
	}

	/**
	 * Removes all duplicate elements from this array such that each element within this array is distinct.
	 * <br>
	 * The filter is not executed atomically accordingly to latest state of array. For thread safe filtering see
	 * {@link MutableArray#executeAsAtomic(Object, ArrayAction)}.
	 *
	 * @see #removeIf(Predicate)
	 */
	void distinct();

	/**
	 * These overrides return DynamicArray, so chained range calls keep add and remove access.
	 */
	DynamicArray<E> offset(int offset);

	DynamicArray<E> length(int length);

	DynamicArray<E> subArray(int fromIndex, int toIndex);
}
