package org.quanodor;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import org.quanodor.function.BooleanConsumer;

/**
 * An array of {@code boolean} value.
 *
 *
 */
@Immutable
public interface BooleanArray extends Array<Boolean> {

	/**
	 * Wraps a zero-length array without a copy; it has no elements, so sharing it exposes nothing.
	 */
	BooleanArray EMPTY = BooleanArray.unsafeValueOf();

	/**
	 * Returns a {@code boolean} array containing all of the elements of specified {@code Array<Boolean>} at offset 0 and
	 * length {@code array.length()}.
	 * <br>
	 * This method is equivalent to:
	 * <pre>{@code
	 * BooleanArray.copyOf((boolean[]) array.toArray());
	 * }</pre> but may work faster if the specified {@code array} has an accessible primitive {@code boolean[]} array or
	 * is a primitive type specific implementation of {@code Array<Boolean>}. Even if the {@code array} does not
	 * fulfill these requirements, this method is faster than {@code toArray()} and then use {@code copyOf(boolean[]
	 * array, int offset, int length)} method.
	 *
	 * @param array
	 * 		the array from which the array is to be stored
	 * @return a new immutable array
	 * @throws NullPointerException
	 * 		if the specified {@code array} is null or if its any non-static method throws NullPointerException
	 */
	static BooleanArray copyOf(@Nonnull final Array<Boolean> array) {
		// Keeps the source's offset, length and characteristics. The last flag is true only for a
		// MUTABLE source. An immutable source cannot change under the result, so only a mutable
		// one needs an independent copy.
		return Arrays.newArray(
				UnsafeArray.booleanReadAccess(array),
				array.offset(), array.length(), array.characteristics(), array.hasCharacteristics(MUTABLE));
	}

	static BooleanArray copyOf(@Nonnull final boolean... array) {
		// Takes the whole varargs array, from offset 0 for its full length.
		return copyOf(array, 0, array.length);
	}

	static BooleanArray copyOf(final @Nonnull boolean[] array, final int offset, final int length) {
		// Always copies, because the caller still holds the array. Characteristics start at 0.
		return Arrays.newArray(array, offset, length, 0, true);
	}

	static BooleanArray unsafeValueOf(final @Nonnull boolean... array) {
		return unsafeValueOf(array, 0, array.length);
	}

	/**
	 * Creates array to wrap the specified {@code boolean[]} array starting at {@code offset} of specified length. This
	 * method does not create a copy of specified array but wraps it.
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
	static BooleanArray unsafeValueOf(final @Nonnull boolean[] array, final int offset, final int length) {
		// No copy is made: later writes to the caller's array show through this wrapper.
		return Arrays.newArray(array, offset, length, 0, false);
	}

	/**
	 * Returns a boolean value of an element at specified index.
	 *
	 * @param i
	 * 		index of the element to return
	 * @return the primitive element at the specified index
	 * @throws IndexOutOfBoundsException
	 *        if {@code i < 0 || i >= this.length()}
	 */
	boolean getBoolean(int i);

	/**
	 * Returns {@code true} if this array contains the specified {@code value}, otherwise {@code false}. More
	 * formally, returns {@code true} if and only if this list contains at least one element {@code e} such that
	 * {@code e == value}.
	 *
	 * @param value
	 * 		value whose presence in this array is to be tested
	 * @return {@code true} if this array contains the specified element
	 */
	boolean containsBoolean(boolean value);

	int indexOfBoolean(boolean value);

	int lastIndexOfBoolean(boolean value);

	void forEachBoolean(@Nonnull BooleanConsumer action);

	/**
	 * Narrows Array.toArray() to the primitive array type.
	 */
	boolean[] toArray();

	boolean[] toArray(@Nonnull boolean[] array);

	/**
	 * These overrides return BooleanArray, so chained range calls keep unboxed access.
	 */
	BooleanArray offset(int offset);

	BooleanArray length(int length);

	BooleanArray subArray(int fromIndex, int toIndex);

	ArrayIterator.OfBoolean iterator();

	ArrayIterator.OfBoolean iterator(int offset);

}
