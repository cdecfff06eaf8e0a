package org.quanodor;

import java.util.Objects;
import java.util.function.LongUnaryOperator;

import javax.annotation.Nonnull;

public interface MutableLongArray extends LongArray, MutableArray<Long> {

	/**
	 * Creates a mutable array containing a copy of the values from the given
	 * array.
	 *
	 * @param array to copy
	 * @return a new mutable long array
	 * @throws NullPointerException if the array is null
	 */
	static MutableLongArray copyOf(@Nonnull Array<? extends Number> array) {
		// The copy flag comes from hasDirectAccess, so a copy is requested exactly when the source
		// reports direct long access.
		return Arrays.newMutableArray(
				UnsafeArray.longReadAccess(array),
				array.offset(),
				array.length(),
				array.characteristics(),
				UnsafeArray.hasDirectAccess(array, long.class));
	}

	/**
	 * Creates a mutable array of the elements from the given array.
	 *
	 * @param array of the elements
	 * @return a new mutable long array
	 * @throws NullPointerException if the array is null
	 */
	static MutableLongArray valueOf(@Nonnull long... array) {
		return valueOf(array, 0, array.length);
	}

	/**
	 * Creates a mutable array of the elements from the given range in the
	 * given array.
	 *
	 * @param array  of the elements
	 * @param offset of the first element
	 * @param length of the array
	 * @return a new mutable long array
	 */
	static MutableLongArray valueOf(@Nonnull long[] array,
									final int offset,
									final int length) {
		// No characteristics are claimed and no copy is requested for the given array.
		return Arrays.newMutableArray(array, offset, length, 0, false);
	}

	/**
	 * Sets the element at the given index in this array and returns the old value.
	 *
	 * @param index of the element to change
	 * @param value to set
	 * @return the old primitive value at the index
	 */
	long setLong(int index, long value);

	/**
	 * Replaces each element of this array with the result of applying the
	 * given unary operator.
	 *
	 * @param operator to apply to each element
	 * @throws NullPointerException if the operator is null
	 */
	default void replaceAllLong(@Nonnull LongUnaryOperator operator) {
		// The check runs before the loop, so a null operator fails even on an empty array.
		Objects.requireNonNull(operator);
		// The length is read once, and the indices are relative to this array's start, visited in
		// ascending order.
		for(int i = 0, toIndex = length(); i < toIndex; i++)
			setLong(i, operator.applyAsLong(getLong(i)));
	}

	long[] array();

	MutableLongArray offset(int offset);

	MutableLongArray length(int length);

	MutableLongArray subArray(int fromIndex, int toIndex);
}
