package org.quanodor;

import java.util.Objects;
import java.util.function.DoublePredicate;

import javax.annotation.Nonnull;

/**
 * {@code DynamicDoubleArray} provides a dynamic, growable list of values.
 *
 * @see     DynamicArray
 */
public interface DynamicDoubleArray extends MutableDoubleArray, DynamicArray<Double> {

    /**
     * Create a new dynamic {@code DynamicDoubleArray} instance with an initial capacity of 10.
     *
     * @return a new dynamic {@code DynamicDoubleArray} instance
     */
    static DynamicDoubleArray newInstance() {
        // Starts with length 0 and ten reserved slots.
        return newInstance(10);
    }

    /**
     * Create a new dynamic {@code DynamicDoubleArray} instance with an initial capacity.
     *
     * @param initialCapacity the initial capacity of this {@code DynamicDoubleArray} instance
     * @return a new dynamic {@code DynamicDoubleArray} instance
     * @throws IllegalArgumentException if the specified initial capacity is negative
     */
    static DynamicDoubleArray newInstance(int initialCapacity) {
        // Zero is allowed and gives an empty array with no reserved slots.
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal capacity: " + initialCapacity);
        else
            return DynamicDoubleArray.valueOf(new double[initialCapacity], 0, 0);
    }

    /**
     * Create a new array based on another array.
     *
     * @param array the old array
     * @return a new array with a copy of elements and characteristics of the old array
     */
    static DynamicDoubleArray copyOf(@Nonnull Array<? extends Number> array) {
        // Characteristics are carried over. The last argument is true exactly when the source
        // exposes a double[] directly.
        return Arrays.newDynamicArray(UnsafeArray.doubleReadAccess(array), array.offset(), array.length(), array.characteristics(),
                UnsafeArray.hasDirectAccess(array, double.class)
        );
    }

    /**
     * Create a new array with values of elements in a double-precision floating-point array.
     * The new array will be dynamic, i.e. it is growable.
     *
     * @param array the array of elements to be unboxed
     * @return a new dynamic array consisting of all elements of the double-precision floating-point array
     */
    static DynamicDoubleArray valueOf(@Nonnull double... array) {
        return valueOf(array, 0, array.length);
    }

    /**
     * Create a new array with values of elements in a sub-range of a double-precision floating-point array.
     * The new array will be dynamic, i.e. it is growable.
     *
     * @param array the array of elements to be unboxed
     * @param offset the offset within this {@code array}
     * @param length the length of the array
     * @return a new dynamic array consisting of elements of the double-precision floating-point array
     */
    static DynamicDoubleArray valueOf(@Nonnull double[] array, int offset, int length) {
        // No characteristics are assumed for caller-supplied values.
        return Arrays.newDynamicArray(array, offset, length, 0, false);
    }

    /**
     * Appends the specified element to the end of this array.
     *
     * @param value the element to be appended to this array
     */
    void addDouble(double value);

    /**
     * Inserts the specified element to the specified position in this array.
     *
     * @param index the position at which the element is to be inserted
     * @param value the element to be inserted into this array
     */
    void addDouble(int index, double value);

    /**
     * Removes the element at the specified index in this array.
     *
     * @param index the index of the element to be removed
     * @return the element previously at the specified position
     *
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    double doubleRemove(int index);

    /**
     * Removes the first occurrence of the specified element from the array, if it is present.
     * If the array does not contain the element, it is unchanged.
     *
     * @param value the element to be removed from this array, if present
     * @return {@code true} if the array contained the specified element
     */
    boolean removeDouble(double value);

    /**
     * Removes all elements of this array that satisfy the given predicate.
     *
     * @param filter a predicate which returns {@code true} for elements to be removed
     * @return {@code true} if any elements were removed
     *
     * @throws NullPointerException if the specified filter is null
     */
    default boolean removeIfDouble(@Nonnull DoublePredicate filter) {
        // Checked before iterating, so a null filter fails even on an empty array.
        Objects.requireNonNull(filter);
        boolean removed = false;
        for (ArrayIterator.OfDouble each = iterator(); each.hasNext(); ) {
            if (filter.test(each.nextDouble())) {
                // Removal goes through the iterator, not the array, so the loop keeps its position
                // after the elements shift.
                each.remove();
                removed = true;
            }
        }
        return removed;
    }

    @Override
    DynamicDoubleArray offset(int offset);

    @Override
    DynamicDoubleArray length(int length);

    @Override
    DynamicDoubleArray subArray(int fromIndex, int toIndex);

}
