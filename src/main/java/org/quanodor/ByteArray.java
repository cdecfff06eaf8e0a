package org.quanodor;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import org.quanodor.function.ByteConsumer;

/**
 * An array of {@code byte} value.
 *
 *
 */
@Immutable
public interface ByteArray extends Array<Byte> {

	/**
	 * Wraps a zero-length array; there is nothing to share, so no copy is needed.
	 */
	ByteArray EMPTY = ByteArray.unsafeValueOf();

	/**
	 * Returns a {@code byte} array containing all of the elements of specified {@code Array<Number>} at offset 0 and
	 * length {@code array.length()}.
	 * <br>
	 * This method is equivalent to:
	 * <pre>{@code
	 * ByteArray.copyOf((byte[]) array.toArray());
	 * }</pre> but may work faster if the specified {@code array} has an accessible primitive {@code byte[]} array or
	 * is a primitive type specific implementation of {@code Array<Number>}. Even if the {@code array} does not
	 * fulfill these requirements, this method is faster than {@code toArray()} and then use {@code copyOf(byte[]
	 * array, int offset, int length)} method.
	 *
	 * @param array
	 * 		the array from which the array is to be stored
	 * @return a new immutable array
	 * @throws NullPointerException
	 * 		if the specified {@code array} is null or if its any non-static method throws NullPointerException
	 */
	static ByteArray copyOf(@Nonnull final Array<? extends Number> array) {
		// Accepts any numeric Array, read through byteReadAccess. A copy is requested only when
		// the source is MUTABLE and UnsafeArray reports direct byte access; otherwise the read
		// access is used as given.
		return Arrays.newArray(
				UnsafeArray.byteReadAccess(array),
				array.offset(), array.length(), array.characteristics(), array.hasCharacteristics(MUTABLE) && UnsafeArray.hasDirectAccess(array, byte.class));
	}

	static ByteArray copyOf(@Nonnull final byte... array) {
		// Covers the whole varargs array, from offset 0 for its full length.
		return copyOf(array, 0, array.length);
	}

	static ByteArray copyOf(final @Nonnull byte[] array, final int offset, final int length) {
		// Always copies, because the caller keeps the array. Characteristics start at 0.
		return Arrays.newArray(array, offset, length, 0, true);
	}

	static ByteArray unsafeValueOf(final @Nonnull byte... array) {
		return unsafeValueOf(array, 0, array.length);
	}

	/**
	 * Creates array to wrap the specified {@code byte[]} array starting at {@code offset} of specified length. This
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
	static ByteArray unsafeValueOf(final @Nonnull byte[] array, final int offset, final int length) {
		// No copy is made: later writes to the caller's array show through.
		return Arrays.newArray(array, offset, length, 0, false);
	}

	/**
	 * Returns a byte value of an element at specified index.
	 *
	 * @param i
	 * 		index of the element to return
	 * @return the primitive element at the specified index
	 * @throws IndexOutOfBoundsException
	 *        if {@code i < 0 || i >= this.length()}
	 */
	byte getByte(int i);

	/**
	 * Returns {@code true} if this array contains the specified {@code value}, otherwise {@code false}. More
	 * formally, returns {@code true} if and only if this list contains at least one element {@code e} such that
	 * {@code e == value}.
	 *
	 * @param value
	 * 		value whose presence in this array is to be tested
	 * @return {@code true} if this array contains the specified element
	 */
	boolean containsByte(byte value);

	int indexOfByte(byte value);

	int lastIndexOfByte(byte value);

	void forEachByte(@Nonnull ByteConsumer action);

	/**
	 * Narrows Array.toArray() to byte[].
	 */
	byte[] toArray();

	byte[] toArray(@Nonnull byte[] array);

	/**
	 * These overrides return ByteArray, so chained range calls keep unboxed access.
	 */
	ByteArray offset(int offset);

	ByteArray length(int length);

	ByteArray subArray(int fromIndex, int toIndex);

	ArrayIterator.OfByte iterator();

	ArrayIterator.OfByte iterator(int offset);

}
