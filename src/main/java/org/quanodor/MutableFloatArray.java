/*
 * Declares the writable float array type. Its factories build instances through
 * Arrays.newMutableArray, either from another numeric array's float view or by wrapping a float
 * array with no flags set. replaceAllFloat rewrites every element through setFloat, and the
 * remaining methods narrow return types to mutable ones.
 */
package org.quanodor;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.quanodor.function.FloatUnaryOperator;

/**
 * A mutable float array.
 */
public interface MutableFloatArray
    extends FloatArray, MutableArray<Float> {

    // Static factories

    static MutableFloatArray copyOf(final @Nonnull Array<? extends Number> array) {
        // Passes the source's float view with its own offset, length and flags; the last argument
        // is whether the source has direct float access.
        return Arrays.newMutableArray(
            UnsafeArray.floatReadAccess(array),
            array.offset(),
            array.length(),
            array.characteristics(),
            UnsafeArray.hasDirectAccess(array, float.class));
    }

    static MutableFloatArray valueOf(
        final @Nonnull float... array) {

        return valueOf(
            array,
            0,
            array.length);
    }

    static MutableFloatArray valueOf(
        final @Nonnull float[] array,
        final int offset,
        final int length) {

        // Wrapped arrays start with no characteristics, even if the values happen to be sorted.
        return Arrays.newMutableArray(
            array,
            offset,
            length,
            0,
            false);
    }

    // END Static factories

    // FloatArray covariant overrides

    float setFloat(final int index, final float value);

    default void replaceAllFloat(final @Nonnull FloatUnaryOperator operator) {
        // A null operator throws NullPointerException even when the array is empty.
        Objects.requireNonNull(operator);

        final int toIndex = this.length();
        // The length is read once, and elements are replaced in index order, each read with
        // getFloat and written with setFloat.
        for (int i = 0; i < toIndex; ++i) setFloat(i, operator.applyAsFloat(getFloat(i)));
    }

    float[] array();

    MutableFloatArray offset(final int offset);

    MutableFloatArray length(final int length);

    MutableFloatArray subArray(final int fromIndex, final int toIndex);

    // END FloatArray covariant overrides
}
