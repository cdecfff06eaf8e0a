package org.quanodor;

import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Growable object array. Capacity is separate from logical length.
 */
public interface DynamicObjectArray<E> extends MutableObjectArray<E>, DynamicArray<E> {
    /* Static factory method */

    /**
     * Constructs an empty {@code DynamicObjectArray} with an initial capacity of ten.
     *
     * @param <E>   element type
     * @return  a newly allocated empty {@code DynamicObjectArray}
     */
    static <E> DynamicObjectArray<E> newInstance() {
        return newInstance((Class<E>) Object.class, 10);
    }

    /**
     * Constructs an empty {@code DynamicObjectArray} with an initial capacity of ten.
     *
     * @param type  the type of elements in this {@code DynamicObjectArray}
     * @param <E>   element type
     * @return  a newly allocated empty {@code DynamicObjectArray}
     */
    static <E> DynamicObjectArray<E> newInstance(@Nonnull Class<E> type) {
        return newInstance(type, 10);
    }

    /**
     * Constructs an empty {@code DynamicObjectArray} with the specified initial capacity.
     *
     * @param size  the initial capacity of the array
     * @param <E>   element type
     * @return  a newly allocated empty {@code DynamicObjectArray}
     * @throws IllegalArgumentException if the specified initial capacity is negative
     */
    static <E> DynamicObjectArray<E> newInstance(int size) {
        return newInstance((Class<E>) Object.class, size);
    }

    /**
     * Constructs an empty {@code DynamicObjectArray} with the specified initial capacity.
     *
     * @param type  the type of elements in this {@code DynamicObjectArray}
     * @param size  the initial capacity of the array
     * @param <E>   element type
     * @return  a newly allocated empty {@code DynamicObjectArray}
     * @throws IllegalArgumentException if the specified initial capacity is negative
     */
    static <E> DynamicObjectArray<E> newInstance(@Nonnull Class<E> type, int size) {
        Objects.requireNonNull(type);
        if (size < 0) {
            throw new IllegalArgumentException("Illegal capacity: " + size);
        } else {
            return valueOf((E[]) java.lang.reflect.Array.newInstance(type, size),0,0);
        }
    }

    /**
     * Constructs a {@code DynamicObjectArray} from the specified {@code Array}.
     *
     * @param array The {@code Array} to copy elements from.
     * @param <E>   the object type of the array.
     * @return The {@code DynamicObjectArray}.
     */
    static <E> DynamicObjectArray<E> copyOf(@Nonnull Array<E> array) {
        return Arrays.newDynamicArray(UnsafeArray.readAccess(array), array.offset(), array.length(), array.characteristics(), array.getComparator(), UnsafeArray.hasDirectAccess(array, Object.class));
    }

    /**
     * Constructs a {@code DynamicObjectArray} from the specified array.
     *
     * @param array The backing array for this {@code DynamicObjectArray}.
     * @param <E> the class type of the specified elements.
     * @return The {@code DynamicObjectArray}.
     */
    @SafeVarargs
    static <E> DynamicObjectArray<E> valueOf(@Nonnull E... array) {
        return valueOf(array, 0, array.length);
    }

    /**
     * Constructs a {@code DynamicObjectArray} from the specified array.
     *
     * @param array  the backing array for this {@code DynamicObjectArray}.
     * @param offset The offset in the specified array.
     * @param length The length of the {@code DynamicObjectArray}.
     * @param <E>   the class type of the specified elements.
     * @return The {@code DynamicObjectArray}.
     */
    static <E> DynamicObjectArray<E> valueOf(@Nonnull E[] array, int offset, int length) {
        return Arrays.newDynamicArray(array, offset, length, 0, null, false);
    }

    /**
     * Controls if reserved elements within the backing array are cleared
     * whenever the logical length of the array is reduced (default is to ignore them).
     *
     * @param flag  Whether or not to clear reserved elements.
     */
    @Override
    void setClearReservedElements(boolean flag);

    /**
     * Removes the duplicate elements and sort the {@code DynamicObjectArray} according
     * to the order induced by the specified {@link Comparator}.
     *
     * @param comparator Determines the ordering of the array.
     */
    void distinct(Comparator<? super E> comparator);

    /* Array transformation */

    DynamicObjectArray<E> offset(int offset);

    DynamicObjectArray<E> length(int length);

    DynamicObjectArray<E> subArray(int fromIndex, int toIndex);
}
