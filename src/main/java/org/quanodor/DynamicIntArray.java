/*
 * Declares growable int arrays with primitive add and remove methods plus static factories.
 * newInstance reserves capacity with length zero, valueOf wraps an existing int[] range without
 * copying and with no characteristics, and copyOf takes the source's range and characteristics.
 */
package org.quanodor;

import java.util.Objects;
import java.util.function.IntPredicate;

import javax.annotation.Nonnull;

public interface DynamicIntArray extends MutableIntArray, DynamicArray<Integer>
{

    public static DynamicIntArray newInstance()
    {
        return newInstance(10);
    }

    public static DynamicIntArray newInstance(int initialCapacity)
    {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal capacity: " + initialCapacity);
        }
        return valueOf(new int[initialCapacity], 0, 0);
    }

    public static DynamicIntArray copyOf(@Nonnull Array<? extends Number> array)
    {
        // The copy flag is true exactly when the source gives direct access to int storage.
        return Arrays.newDynamicArray(
            UnsafeArray.intReadAccess(array), array.offset(), array.length(),
                array.characteristics(), UnsafeArray.hasDirectAccess(array, int.class));
    }

    public static DynamicIntArray valueOf(@Nonnull int... array)
    {
        return valueOf(array, 0, array.length);
    }

    public static DynamicIntArray valueOf(@Nonnull int[] array, int offset, int length)
    {
        return Arrays.newDynamicArray(array, offset, length, 0, false);
    }

    void addInt(int value);

    void addInt(int index, int value);

    int intRemove(int index);

    boolean removeInt(int value);

    /**
     * Removes through the iterator, so positions stay consistent while scanning; returns true if
     * any element matched.
     */
    default boolean removeIfInt(@Nonnull IntPredicate filter)
    {
        Objects.requireNonNull(filter);
        boolean removed = false;
        ArrayIterator.OfInt each = iterator();
        while (each.hasNext()) {
            if (filter.test(each.nextInt())) {
                each.remove();
                removed = true;
            }
        }
        return removed;
    }

    @Override
    DynamicIntArray offset(int offset);

    @Override
    DynamicIntArray length(int length);

    @Override
    DynamicIntArray subArray(int fromIndex, int toIndex);

}
