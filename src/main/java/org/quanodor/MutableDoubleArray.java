/*
 * Declares a double array whose elements can be overwritten in place. Instances are made by
 * handing a backing array, offset, length, characteristics and a direct-access flag to
 * Arrays.newMutableArray. The narrowing methods are redeclared to return this mutable type, and
 * replaceAllDouble rewrites every element through setDouble, using the standard
 * DoubleUnaryOperator.
 */
package org.quanodor;

import java.util.Objects;
import java.util.function.DoubleUnaryOperator;

import javax.annotation.Nonnull;

public interface MutableDoubleArray extends DoubleArray, MutableArray<Double> {
    public static MutableDoubleArray copyOf(@Nonnull Array<? extends Number> array) {
        return Arrays.newMutableArray(
                UnsafeArray.doubleReadAccess(array),
                array.offset(),
                array.length(),
                array.characteristics(),
                UnsafeArray.hasDirectAccess(array, double.class));
    }

    public static MutableDoubleArray valueOf(@Nonnull double... array) {
        return valueOf(array, 0, array.length);
    }

    /**
     * Unlike copyOf, which forwards the source's characteristics and direct-access flag, this
     * requests no characteristics (0) and passes false for the last flag.
     */
    public static MutableDoubleArray valueOf(@Nonnull double[] array, int offset, int length) {
        return Arrays.newMutableArray(
                array,
                offset,
                length,
                0,
                false);
    }

    public double[] array();

    @Override
    public MutableDoubleArray offset(int offset);

    @Override
    public MutableDoubleArray length(int length);

    @Override
    public MutableDoubleArray subArray(int fromIndex, int toIndex);

    double setDouble(int index, double value);

    default void replaceAllDouble(@Nonnull DoubleUnaryOperator operator) {
        Objects.requireNonNull(operator);
        // The length is read once, and indices 0 to length - 1 are rewritten in order.
        final int toIndex = length();
        for (int i = 0; i < toIndex; ++i) {
            setDouble(i, operator.applyAsDouble(getDouble(i)));
        }
    }
}
