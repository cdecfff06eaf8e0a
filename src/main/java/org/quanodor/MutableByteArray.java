/*
 * Declares a byte array whose elements can be overwritten in place. Instances are made by handing
 * a backing array, offset, length, characteristics and a direct-access flag to
 * Arrays.newMutableArray. The narrowing methods are redeclared to return this mutable type, and
 * replaceAllByte rewrites every element through setByte.
 */
package org.quanodor;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.quanodor.function.ByteUnaryOperator;

public interface MutableByteArray extends ByteArray, MutableArray<Byte> {
    public static MutableByteArray copyOf(@Nonnull Array<? extends Number> array) {
        return Arrays.newMutableArray(
                UnsafeArray.byteReadAccess(array),
                array.offset(),
                array.length(),
                array.characteristics(),
                UnsafeArray.hasDirectAccess(array, byte.class));
    }

    public static MutableByteArray valueOf(@Nonnull byte... array) {
        return valueOf(array, 0, array.length);
    }

    /**
     * Unlike copyOf, this requests no characteristics (0) and passes false for the last flag.
     */
    public static MutableByteArray valueOf(@Nonnull byte[] array, int offset, int length) {
        return Arrays.newMutableArray(
                array,
                offset,
                length,
                0,
                false);
    }

    public byte[] array();

    @Override
    public MutableByteArray offset(int offset);

    @Override
    public MutableByteArray length(int length);

    @Override
    public MutableByteArray subArray(int fromIndex, int toIndex);

    byte setByte(int index, byte value);

    default void replaceAllByte(@Nonnull ByteUnaryOperator operator) {
        Objects.requireNonNull(operator);
        // With MutableByteArrayImpl, each result goes through its setByte, so the SORTED check
        // runs after every element.
        final int toIndex = length();
        for (int i = 0; i < toIndex; ++i) {
            setByte(i, operator.applyAsByte(getByte(i)));
        }
    }
}
