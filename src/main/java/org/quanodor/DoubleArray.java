package org.quanodor;

import java.util.Spliterator;
import java.util.function.DoubleConsumer;
import java.util.stream.DoubleStream;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * An array of {@code double} value.
 *
 *
 */
@Immutable
public interface DoubleArray extends Array<Double> {

	/**
	 * Wraps a zero-length array; there is nothing to share, so no copy is needed.
	 */
	DoubleArray EMPTY = DoubleArray.unsafeValueOf();

	/**
	 * Returns a {@code double} array containing all of the elements of specified {@code Array<Number>} at offset 0 and
	 * length {@code array.length()}.
	 * <br>
	 * This method is equivalent to:
	 * <pre>{@code
	 * DoubleArray.copyOf((double[]) array.toArray());
	 * }</pre> but may work faster if the specified {@code array} has an accessible primitive {@code double[]} array or
	 * is a primitive type specific implementation of {@code Array<Number>}. Even if the {@code array} does not
	 * fulfill these requirements, this method is faster than {@code toArray()} and then use {@code copyOf(double[]
	 * array, int offset, int length)} method.
	 *
	 * @param array
	 * 		the array from which the array is to be stored
	 * @return a new immutable array
	 * @throws NullPointerException
	 * 		if the specified {@code array} is null or if its any non-static method throws NullPointerException
	 */
	static DoubleArray copyOf(@Nonnull final Array<? extends Number> array) {
		// Accepts any numeric Array, read through doubleReadAccess. A copy is requested only when
		// the source is MUTABLE and UnsafeArray reports direct double access; otherwise the read
		// access is used as given.
		return Arrays.newArray(
				UnsafeArray.doubleReadAccess(array),
				array.offset(), array.length(), array.characteristics(), array.hasCharacteristics(MUTABLE) && UnsafeArray.hasDirectAccess(array, double.class));
	}

	static DoubleArray copyOf(@Nonnull final double... array) {
		// Covers the whole varargs array, from offset 0 for its full length.
		return copyOf(array, 0, array.length);
	}

	static DoubleArray copyOf(final @Nonnull double[] array, final int offset, final int length) {
		// Always copies, because the caller keeps the array. Characteristics start at 0.
		return Arrays.newArray(array, offset, length, 0, true);
	}

	static DoubleArray unsafeValueOf(final @Nonnull double... array) {
		return unsafeValueOf(array, 0, array.length);
	}

	/**
	 * Creates array to wrap the specified {@code double[]} array starting at {@code offset} of specified length. This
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
	static DoubleArray unsafeValueOf(final @Nonnull double[] array, final int offset, final int length) {
		// No copy is made: later writes to the caller's array show through.
		return Arrays.newArray(array, offset, length, 0, false);
	}

	/**
	 * Returns a double value of an element at specified index.
	 *
	 * @param i
	 * 		index of the element to return
	 * @return the primitive element at the specified index
	 * @throws IndexOutOfBoundsException
	 *        if {@code i < 0 || i >= this.length()}
	 */
	double getDouble(int i);

	/**
	 * Returns {@code true} if this array contains the specified {@code value}, otherwise {@code false}. More
	 * formally, returns {@code true} if and only if this list contains at least one element {@code e} such that
	 * {@code e == value}.
	 *
	 * @param value
	 * 		value whose presence in this array is to be tested
	 * @return {@code true} if this array contains the specified element
	 */
	boolean containsDouble(double value);

	int indexOfDouble(double value);

	int lastIndexOfDouble(double value);

	void forEachDouble(@Nonnull DoubleConsumer action);

	/**
	 * Narrows Array.toArray() to double[].
	 */
	double[] toArray();

	double[] toArray(@Nonnull double[] array);

	/**
	 * These overrides return DoubleArray, so chained range calls keep unboxed access.
	 */
	DoubleArray offset(int offset);

	DoubleArray length(int length);

	DoubleArray subArray(int fromIndex, int toIndex);

	ArrayIterator.OfDouble iterator();

	ArrayIterator.OfDouble iterator(int offset);

	default Spliterator.OfDouble spliterator() {
		// Primitive spliterator from the same Arrays helper, as IntArray and LongArray give.
		return Arrays.spliterator(this);
	}

	default DoubleStream doubleStream() {
		// Unboxed counterpart of stream(), which boxes each element; it covers the same range.
		return Arrays.doubleStream(this);
	}

	default DoubleStream doubleParallelStream() {
		// Unboxed counterpart of parallelStream(), covering the same range.
		return Arrays.doubleParallelStream(this);
	}

}
