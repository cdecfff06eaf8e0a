package org.quanodor;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.quanodor.function.BooleanPredicate;

/**
 * Boolean-specific dynamic array: unboxed mutable access plus adding and removing elements.
 */
public interface DynamicBooleanArray extends MutableBooleanArray, DynamicArray<Boolean> {

	static DynamicBooleanArray newInstance() {
		// Default capacity 10 with length 0.
		return newInstance(10);
	}

	static DynamicBooleanArray newInstance(int initialCapacity) {
		// Negative capacities are rejected before any allocation. Zero is allowed and gives empty
		// storage.
		if(initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal capacity: " + initialCapacity);
		}

		// Wraps a fresh array at length 0, so the capacity equals initialCapacity. No copy is
		// needed because nobody else holds the array.
		return valueOf(new boolean[initialCapacity], 0, 0);
	}

	/**
	 * Returns a {@code boolean} array containing all of the elements of specified {@code Array<Boolean>} at offset 0 and
	 * length {@code array.length()}. The new array has characteristics DYNAMIC, MUTABLE.
	 * <br>
	 * This method is equivalent to:
	 * <pre>{@code
	 * DynamicBooleanArray.valueOf((boolean[]) array.toArray());
	 * }</pre> but may work faster if the specified {@code array} has an accessible primitive {@code boolean[]} array or
	 * is a primitive type specific implementation of {@code Array<Boolean>}. Even if the {@code array} does not
	 * fulfill these requirements, this method is faster than {@code toArray()} and then use {@code valueOf(boolean[]
	 * array, int offset, int length)} method.
	 *
	 * @param array
	 * 		the array from which the array is to be stored
	 * @return a new dynamic array
	 * @throws NullPointerException
	 * 		if the specified {@code array} is null or if its any non-static method throws NullPointerException
	 */
	static DynamicBooleanArray copyOf(@Nonnull final Array<Boolean> array) {
		// Unlike BooleanArray.copyOf, the last argument ignores MUTABLE and depends only on
		// UnsafeArray reporting direct boolean access.
		return Arrays.newDynamicArray(
				UnsafeArray.booleanReadAccess(array),
				array.offset(), array.length(), array.characteristics(), UnsafeArray.hasDirectAccess(array, boolean.class));
	}

	static DynamicBooleanArray valueOf(final @Nonnull boolean... array) {
		return valueOf(array, 0, array.length);
	}

	/**
	 * Creates a dynamic array to wrap the specified {@code boolean[]} array starting at {@code offset} of specified
	 * length. The new array has characteristics DYNAMIC, MUTABLE. This method does not create a copy of specified array
	 * but wraps it.
	 *
	 * @param array
	 * 		to be wrapped
	 * @param offset
	 * 		a start of the array
	 * @param length
	 * 		a length of the array
	 * @return new wrapped array
	 * @throws NullPointerException
	 * 		if the specified {@code array} is null
	 */
	static DynamicBooleanArray valueOf(final @Nonnull boolean[] array, final int offset, final int length) {
		// No copy is made: the caller's array becomes the storage, so writes on either side are
		// visible to the other. Characteristics start at 0 here.
		return Arrays.newDynamicArray(array, offset, length, 0, false);
	}

	void addBoolean(boolean value);

	void addBoolean(int index, boolean value);

	/**
	 * Removes by index and returns the primitive value; removeBoolean removes by value instead.
	 */
	boolean booleanRemove(int i);

	boolean removeBoolean(boolean value);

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
	default boolean removeIfBoolean(@Nonnull final BooleanPredicate filter) {
		// Checked up front, so a null filter fails even on an empty array.
		Objects.requireNonNull(filter);

		boolean removed = false;

		// Uses the primitive iterator so each element is tested without boxing. Removal goes
		// through the iterator to stay in step with shifting elements.
		final ArrayIterator.OfBoolean each = iterator();
		while(each.hasNext()) {
			if(filter.test(each.nextBoolean())) {
				each.remove();
				removed = true;
			}
		}

		return removed;
	}

	DynamicBooleanArray offset(int offset);

	DynamicBooleanArray length(int length);

	DynamicBooleanArray subArray(int fromIndex, int toIndex);

}
