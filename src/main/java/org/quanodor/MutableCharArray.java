/*
 * Declares a char array whose elements can be overwritten in place. Instances are made by handing
 * a backing array, offset, length, characteristics and a direct-access flag to
 * Arrays.newMutableArray. The narrowing methods are redeclared to return this mutable type, and
 * replaceAllChar rewrites every element through setChar.
 */
package org.quanodor;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.quanodor.function.CharUnaryOperator;

public interface MutableCharArray extends CharArray, MutableArray<Character> {
    public static MutableCharArray copyOf(@Nonnull Array<Character> array) {
        return Arrays.newMutableArray(
                UnsafeArray.charReadAccess(array),
                array.offset(),
                array.length(),
                array.characteristics(),
                UnsafeArray.hasDirectAccess(array, char.class));
    }

    public static MutableCharArray valueOf(@Nonnull char... array) {
        return valueOf(array, 0, array.length);
    }

    /**
     * Unlike copyOf, this requests no characteristics (0) and passes false for the last flag.
     */
    public static MutableCharArray valueOf(@Nonnull char[] array, int offset, int length) {
        return Arrays.newMutableArray(
                array,
                offset,
                length,
                0,
                false);
    }

    public char[] array();

    @Override
    public MutableCharArray offset(int offset);

    @Override
    public MutableCharArray length(int length);

    @Override
    public MutableCharArray subArray(int fromIndex, int toIndex);

    char setChar(int index, char value);

    default void replaceAllChar(@Nonnull CharUnaryOperator operator) {
        Objects.requireNonNull(operator);
        // With MutableCharArrayImpl, each result goes through its setChar, so the SORTED check
        // runs after every element.
        final int toIndex = length();
        for (int i = 0; i < toIndex; ++i) {
            setChar(i, operator.applyAsChar(getChar(i)));
        }
    }
}
