package org.quanodor;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * An indexed collection of elements of object type {@code E} which can change their values and organisation.
 *
 * <p><b>Features:</b><br>
 * Mutable arrays can:
 * <ul>
 *     <li>Change the value of their elements.</li>
 *     <li>Change the order of their elements.</li>
 *     <li>Create sub-lists.</li>
 * </ul>
 *
 * @param <E> The element type.
 *
 * @see ObjectArray
 * @see MutableArray
 *
 * @see Array
 * @see Arrays
 */
public interface MutableObjectArray<E> extends ObjectArray<E>, MutableArray<E> {

    /**
     * Sorts the elements of this array according to the order induced by the specified {@link Comparator}. All
     * elements in this array must be mutually comparable by the given comparator.
     *
     * <p>The order of equal elements is preserved.
     *
     * @param comparator A Comparator to determine the order of the array. A null value indicates that the
     *                   elements' natural ordering should be used.
     *
     * @throws ClassCastException If the array contains elements that are not mutually comparable using the
     *                            specified comparator.
     */
    void sort(Comparator<? super E> comparator);

    /**
     * Sorts the elements of this array according to the order induced by the specified {@link Comparator}, potentially
     * in parallel. All elements in this array must be mutually comparable by the given comparator.
     *
     * <p>The order of equal elements is preserved.
     *
     * @param comparator A Comparator to determine the order of the array. A null value indicates that the
     *                   elements' natural ordering should be used.
     *
     * @throws ClassCastException If the array contains elements that are not mutually comparable using the
     *                            specified comparator.
     *
     * @see java.util.Arrays#parallelSort(Object[], Comparator)
     */
    void parallelSort(Comparator<? super E> comparator);

    /**
     * Returns the array backing this array.
     *
     * @return The backing {@code Object[]} of this array.
     */
    Object[] array();

    /**
     * Returns a new {@code MutableObjectArray} which is a subset of this {@code MutableObjectArray},
     * starting with the element with an index of at least {@code offset}.
     *
     * <p>See {@link MutableArray#offset(int)} for more information.
     *
     * @param offset The starting index.
     *
     * @return A new {@code MutableObjectArray} containing elements starting with the index
     *         {@code offset}.
     *
     * @throws IllegalArgumentException If {@code offset} is negative.
     * @throws IndexOutOfBoundsException If {@code offset} is outside the bounds of the array.
     *
     * @see #length(int)
     * @see #subArray(int, int)
     *
     * @see Array#offset(int)
     */
    MutableObjectArray<E> offset(int offset);

    /**
     * Returns a new {@code MutableObjectArray} which is a subset of this {@code MutableObjectArray},
     * with the last {@code length()} of elements truncated.
     *
     * <p>See {@link MutableArray#length(int)} for more information.
     *
     * @param length The length the new array will have.
     *
     * @return A new {@code MutableObjectArray} with the last {@code length()} of elements truncated.
     *
     * @throws IllegalArgumentException If {@code length} is negative.
     * @throws IndexOutOfBoundsException If {@code length} is outside the bounds of the array.
     *
     * @see #offset(int)
     * @see #subArray(int, int)
     *
     * @see Array#length(int)
     */
    MutableObjectArray<E> length(int length);

    /**
     * Returns a new {@code MutableObjectArray} which is a subset of this {@code MutableObjectArray},
     * containing the elements in the specified range from {@code fromIndex}, inclusive to {@code toIndex},
     * exclusive.
     *
     * <p>See {@link MutableArray#subArray(int, int)} for more information.
     *
     * @param fromIndex The low endpoint (inclusive) of the sub-array.
     * @param toIndex   The high endpoint (exclusive) of the sub-array.
     *
     * @return A new {@code MutableObjectArray} containing elements in the specified range from
     *         {@code fromIndex}, inclusive to {@code toIndex}, exclusive.
     *
     * @throws IllegalArgumentException If {@code fromIndex} or {@code toIndex} is negative or if
     *                                  {@code fromIndex > toIndex}.
     * @throws IndexOutOfBoundsException If {@code fromIndex} or {@code toIndex} are outside the bounds of the array.
     *
     * @see #length(int)
     * @see #offset(int)
     *
     * @see Array#subArray(int, int)
     */
    MutableObjectArray<E> subArray(int fromIndex, int toIndex);

    /**
     * Returns a new {@code MutableObjectArray} containing the elements as a mutable copy of the
     * given {@code Array}, starting from the {@link Array#offset()}
     * of the original array to have the same length as the original array.
     * This method can be used as a bridge from a collection-based API to an array.
     *
     * @param array The {@code Array} from which to copy elements.
     * @param <E>   The type (or supertype) of the element of the elements in the given {@code Array}.
     *
     * @return Returns a new {@code MutableObjectArray} containing the elements as a mutable copy of the
     *         given {@code Array}.
     *         Will not be the same reference as the given {@code Array}.
     *
     * @throws NullPointerException If {@code array} is null.
     *
     * @see #valueOf(E...)
     * @see #valueOf(E[], int, int)
     */
    static <E> MutableObjectArray<E> copyOf(@Nonnull Array<E> array) {
        // The source's offset, length, characteristics and comparator are all passed on. The copy
        // can then start from what the source already records about its order instead of working
        // it out again. The Object[] comes from UnsafeArray.readAccess.
        // The last argument is whatever UnsafeArray.hasDirectAccess reports for the source
        // with Object.class. A null array fails with NullPointerException on the first call made
        // on it.
        return Arrays.newMutableArray(UnsafeArray.readAccess(array), array.offset(),
                array.length(), array.characteristics(), array.getComparator(), UnsafeArray.hasDirectAccess(array, Object.class));
    }

    /**
     * Returns a new {@code MutableObjectArray} containing elements from the given array.
     * Each element of the given array will be included in the new {@code MutableObjectArray} at the
     * same index as they appeared in the given array.
     *
     * <p>The returned {@code MutableObjectArray} will not be the same reference as the array provided.
     *
     * @param array The array which will be the source of any elements in the new {@code MutableObjectArray}; not null.
     * @param <E>   The type of element the {@code MutableObjectArray} can contain.
     *
     * @return A {@code MutableObjectArray} containing all the elements of the given array.
     *
     * @throws NullPointerException If {@code array} is {@code null}.
     *
     * @see #copyOf(Array)
     * @see #valueOf(E[], int, int)
     */
    @SafeVarargs
    static <E> MutableObjectArray<E> valueOf(@Nonnull E... array) {
        // The whole array is covered, index for index. A call with no arguments gives an empty
        // array of length 0. An explicit null array fails with NullPointerException when its
        // length is read, before anything is created.
        return valueOf(array, 0, array.length);
    }

    /**
     * Returns a new {@code MutableObjectArray} containing elements from the given array within the given
     * range.
     * Each element of the given array will be included in the new {@code MutableObjectArray} at the
     * same index as they appeared in the given array.
     *
     * <p>The returned {@code MutableObjectArray} will not be the same reference as the array provided.
     *
     * @param array  The array which will be the source of any elements in the new {@code MutableObjectArray}; not null.
     * @param offset The offset index (inclusive) of the first element to include in the new {@code MutableObjectArray}.
     * @param length The length of the new {@code MutableObjectArray}.
     * @param <E>    The type of element the {@code MutableObjectArray} can contain.
     *
     * @return A {@code MutableObjectArray} of the given range of the given array.
     *
     * @throws NullPointerException If {@code array} is {@code null}.
     * @throws IllegalArgumentException If {@code offset} or {@code length} is negative.
     * @throws IndexOutOfBoundsException If {@code offset} or {@code offset + length} are outside the bounds
     *         of the array.
     *
     * @see #copyOf(Array)
     * @see #valueOf(E...)
     */
    static <E> MutableObjectArray<E> valueOf(@Nonnull E[] array, int offset, int length) {
        // Raw input carries no recorded order, so characteristics start at 0 and no comparator is
        // set. Any sorting has to be asked for later. Range checks on offset and length are left
        // to Arrays.newMutableArray.
        return Arrays.newMutableArray(array, offset, length, 0, null, false);
    }
}
