/*
 * Declares a read-only int sequence, its static factories and primitive stream support. The
 * factories go through Arrays.newArray: copyOf over int arrays passes true as the last argument,
 * and copyOf from another Array passes the source's MUTABLE-and-direct-access test. unsafeValueOf
 * passes false. The default spliterator and stream methods hand this array to Arrays.
 */
package org.quanodor;

import java.util.Spliterator;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public interface IntArray extends Array<Integer> {

	/**
	 * Built by unsafeValueOf with no arguments: a zero-length int array at offset 0.
	 */
	public static final IntArray EMPTY = unsafeValueOf();

	public static IntArray copyOf(@Nonnull Array<? extends Number> array) {
		// The last argument to newArray is true only when the source has MUTABLE and direct int
		// access. The source's characteristics carry over.
		return Arrays.newArray(UnsafeArray.intReadAccess(array), array.offset(), array.length(), array.characteristics(),
				array.hasCharacteristics(MUTABLE) && UnsafeArray.hasDirectAccess(array, int.class));
	}

	public static IntArray copyOf(@Nonnull int... array) {
		return copyOf(array, 0, array.length);
	}

	public static IntArray copyOf(@Nonnull int[] array, int offset, int length) {
		return Arrays.newArray(array, offset, length, 0, true);
	}

	public static IntArray unsafeValueOf(@Nonnull int... array) {
		return unsafeValueOf(array, 0, array.length);
	}

	public static IntArray unsafeValueOf(@Nonnull int[] array, int offset, int length) {
		// Differs from copyOf(int[], int, int) only in passing false as the last argument.
		return Arrays.newArray(array, offset, length, 0, false);
	}

    public abstract int getInt(int index);

    public abstract boolean containsInt(int value);

    public abstract int indexOfInt(int value);

    public abstract int lastIndexOfInt(int value);

    public abstract void forEachInt(@Nonnull IntConsumer consumer);

    public abstract int[] toArray();

    public abstract int[] toArray(@Nonnull int[] array);

    public abstract IntArray offset(int offset);

    public abstract IntArray length(int length);

    public abstract IntArray subArray(int fromIndex, int toIndex);

    public abstract ArrayIterator.OfInt iterator();

    public abstract ArrayIterator.OfInt iterator(int index);

    public default Spliterator.OfInt spliterator() {
        // Returns a primitive int spliterator from Arrays, so traversal needs no Integer boxing.
        return Arrays.spliterator(this);
    }

    public default IntStream intStream() {
        return Arrays.intStream(this);
    }

    public default IntStream intParallelStream() {
        // Parallel counterpart of intStream, built by Arrays.intParallelStream.
        return Arrays.intParallelStream(this);
    }
}
