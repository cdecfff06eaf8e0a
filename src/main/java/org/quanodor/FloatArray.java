/*
 * Declares a read-only float sequence and its static factories, each built through
 * Arrays.newArray. The copyOf variants over float arrays pass true as newArray's last argument.
 * copyOf(Array) passes the source's MUTABLE-and-direct-access test instead, and the unsafeValueOf
 * variants pass false. EMPTY is created through unsafeValueOf with no arguments.
 */
package org.quanodor;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import org.quanodor.function.FloatConsumer;

@Immutable
public interface FloatArray extends Array<Float> {

	/**
	 * A zero-length float array at offset 0.
	 */
	public static final FloatArray EMPTY = unsafeValueOf();

	public static FloatArray copyOf(@Nonnull Array<? extends Number> array) {
		// The last argument to newArray is true only when the source has MUTABLE and direct float
		// access. The source's characteristics carry over.
		return Arrays.newArray(UnsafeArray.floatReadAccess(array), array.offset(), array.length(), array.characteristics(),
				array.hasCharacteristics(MUTABLE) && UnsafeArray.hasDirectAccess(array, float.class));
	}

	public static FloatArray copyOf(@Nonnull float... array) {
		// The varargs form covers the whole array from offset 0.
		return copyOf(array, 0, array.length);
	}

	public static FloatArray copyOf(@Nonnull float[] array, int offset, int length) {
		return Arrays.newArray(array, offset, length, 0, true);
	}

	public static FloatArray unsafeValueOf(@Nonnull float... array) {
		return unsafeValueOf(array, 0, array.length);
	}

	public static FloatArray unsafeValueOf(@Nonnull float[] array, int offset, int length) {
		// Same call as copyOf(float[], int, int) except for false as the last argument; both start
		// from zero characteristics.
		return Arrays.newArray(array, offset, length, 0, false);
	}

    public abstract float getFloat(int index);

    public abstract boolean containsFloat(float value);

    public abstract int indexOfFloat(float value);

    public abstract int lastIndexOfFloat(float value);

    public abstract void forEachFloat(@Nonnull FloatConsumer consumer);

    public abstract float[] toArray();

    public abstract float[] toArray(@Nonnull float[] array);

    /**
     * Views narrow their return type to FloatArray, so chained calls stay float-typed.
     */
    public abstract FloatArray offset(int offset);

    public abstract FloatArray length(int length);

    public abstract FloatArray subArray(int fromIndex, int toIndex);

    public abstract ArrayIterator.OfFloat iterator();

    public abstract ArrayIterator.OfFloat iterator(int index);
}
