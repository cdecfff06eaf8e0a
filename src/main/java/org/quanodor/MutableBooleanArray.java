/*
 * Defines a mutable boolean array: it adds primitive writes, direct access to the boolean[] and
 * mutable views on top of BooleanArray. copyOf passes on the source's offset, length and
 * characteristics plus a flag for direct boolean access, while valueOf passes 0 characteristics
 * and false.
 */
package org.quanodor;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.quanodor.function.BooleanUnaryOperator;

public interface MutableBooleanArray extends BooleanArray, MutableArray<Boolean> {
    public static MutableBooleanArray copyOf(@Nonnull Array<Boolean> array) {
        return Arrays.newMutableArray(
                UnsafeArray.booleanReadAccess(array), array.offset(), array.length(), array.characteristics(),
                UnsafeArray.hasDirectAccess(array, boolean.class));
    }

    public static MutableBooleanArray valueOf(@Nonnull boolean... array) {
        return valueOf(array, 0, array.length);
    }

    public static MutableBooleanArray valueOf(@Nonnull boolean[] array, int offset, int length) {
        return Arrays.newMutableArray(array, offset, length, 0, false);
    }

    boolean setBoolean(int index, boolean value);

    default void replaceAllBoolean(@Nonnull BooleanUnaryOperator operator) {
        Objects.requireNonNull(operator);
        // length() is read once before the loop, and each element is read and then written in
        // index order.
        for (int i = 0, length = length(); i < length; i++) {
            setBoolean(i, operator.applyAsBoolean(getBoolean(i)));
        }
    }

    boolean[] array();

    MutableBooleanArray offset(int offset);

    MutableBooleanArray length(int length);

    MutableBooleanArray subArray(int fromIndex, int toIndex);
}
