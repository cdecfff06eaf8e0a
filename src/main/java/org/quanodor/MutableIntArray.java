/*
 * Declares the writable int array type. Its factories build instances through
 * Arrays.newMutableArray, either from another numeric array's int view or by wrapping an int array
 * with no flags set. replaceAllInt rewrites every element through setInt, and the remaining
 * methods narrow return types to mutable ones.
 */
package org.quanodor;

import java.util.Objects;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nonnull;

/**
 * A mutable int array.
 */
public interface MutableIntArray
    extends IntArray, MutableArray<Integer> {

    // Static factories

    static MutableIntArray copyOf(final @Nonnull Array<? extends Number> array) {
        // Passes the source's int view with its own offset, length and flags; the last argument is
        // whether the source has direct int access.
        return Arrays.newMutableArray(
            UnsafeArray.intReadAccess(array),
            array.offset(),
            array.length(),
            array.characteristics(),
            UnsafeArray.hasDirectAccess(array, int.class));
    }

    static MutableIntArray valueOf(
        final @Nonnull int... array) {

        return valueOf(
            array,
            0,
            array.length);
    }

    static MutableIntArray valueOf(
        final @Nonnull int[] array,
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

    // IntArray covariant overrides

    int setInt(final int index, final int value);

    default void replaceAllInt(final @Nonnull IntUnaryOperator operator) {
        // A null operator throws NullPointerException even when the array is empty.
        Objects.requireNonNull(operator);

        final int toIndex = this.length();
        // The length is read once, and elements are replaced in index order, each read with getInt
        // and written with setInt.
        for (int i = 0; i < toIndex; ++i) setInt(i, operator.applyAsInt(getInt(i)));
    }

    int[] array();

    MutableIntArray offset(final int offset);

    MutableIntArray length(final int length);

    MutableIntArray subArray(final int fromIndex, final int toIndex);

    // END IntArray covariant overrides
}
