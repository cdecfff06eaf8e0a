package org.quanodor;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import org.quanodor.function.CharConsumer;

/**
 * An array of {@code char} value.
 *
 *
 */
@Immutable
public interface CharArray extends Array<Character> {

	/**
	 * Wraps a zero-length array; there is nothing to share, so no copy is needed.
	 */
	CharArray EMPTY = CharArray.unsafeValueOf();

	/**
	 * Returns a {@code char} array containing all of the elements of specified {@code Array<Character>} at offset 0
	 * and length {@code array.length()}.
	 * <br>
	 * This method is equivalent to:
	 * <pre>{@code
	 * CharArray.copyOf((char[]) array.toArray());
	 * }</pre> but may work faster if the specified {@code array} has an accessible primitive {@code char[]} array or
	 * is a primitive type specific implementation of {@code Array<Character>}. Even if the {@code array} does not
	 * fulfill these requirements, this method is faster than {@code toArray()} and then use {@code copyOf(char[]
	 * array, int offset, int length)} method.
	 *
	 * @param array
	 * 		the array from which the array is to be stored
	 * @return a new immutable array
	 * @throws NullPointerException
	 * 		if the specified {@code array} is null or if its any non-static method throws NullPointerException
	 */
	static CharArray copyOf(@Nonnull final Array<Character> array) {
		// Only Array<Character> is accepted. A copy is requested only when the source is MUTABLE
		// and UnsafeArray reports direct char access; otherwise the value from charReadAccess is
		// used as given.
		return Arrays.newArray(
				UnsafeArray.charReadAccess(array),
				array.offset(), array.length(), array.characteristics(), array.hasCharacteristics(MUTABLE) && UnsafeArray.hasDirectAccess(array, char.class));
	}

	static CharArray copyOf(@Nonnull final char... array) {
		// Covers the whole varargs array, from offset 0 for its full length.
		return copyOf(array, 0, array.length);
	}

	static CharArray copyOf(final @Nonnull char[] array, final int offset, final int length) {
		// Always copies, because the caller keeps the array. Characteristics start at 0.
		return Arrays.newArray(array, offset, length, 0, true);
	}

	static CharArray unsafeValueOf(final @Nonnull char... array) {
		return unsafeValueOf(array, 0, array.length);
	}

	/**
	 * Creates array to wrap the specified {@code char[]} array starting at {@code offset} of specified length. This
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
	static CharArray unsafeValueOf(final @Nonnull char[] array, final int offset, final int length) {
		// No copy is made: later writes to the caller's array show through.
		return Arrays.newArray(array, offset, length, 0, false);
	}

	/**
	 * Returns a char value of an element at specified index.
	 *
	 * @param i
	 * 		index of the element to return
	 * @return the primitive element at the specified index
	 * @throws IndexOutOfBoundsException
	 *        if {@code i < 0 || i >= this.length()}
	 */
	char getChar(int i);

	/**
	 * Returns {@code true} if this array contains the specified {@code value}, otherwise {@code false}. More
	 * formally, returns {@code true} if and only if this list contains at least one element {@code e} such that
	 * {@code e == value}.
	 *
	 * @param value
	 * 		value whose presence in this array is to be tested
	 * @return {@code true} if this array contains the specified element
	 */
	boolean containsChar(char value);

	int indexOfChar(char value);

	int lastIndexOfChar(char value);

	void forEachChar(@Nonnull CharConsumer action);

	/**
	 * Narrows Array.toArray() to char[].
	 */
	char[] toArray();

	char[] toArray(@Nonnull char[] array);

	/**
	 * These overrides return CharArray, so chained range calls keep unboxed access.
	 */
	CharArray offset(int offset);

	CharArray length(int length);

	CharArray subArray(int fromIndex, int toIndex);

	ArrayIterator.OfChar iterator();

	ArrayIterator.OfChar iterator(int offset);

}
