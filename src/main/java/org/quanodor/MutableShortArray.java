package org.quanodor;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.quanodor.function.ShortUnaryOperator;

/**
 * An indexed collection of {@code short} values which can change their values and organisation.
 *
 * <p><b>Features:</b><br>
 * Mutable arrays can:
 * <ul>
 *     <li>Change the value of their elements.</li>
 *     <li>Change the order of their elements.</li>
 *     <li>Create sub-lists.</li>
 * </ul>
 *
 * @see ShortArray
 * @see MutableArray
 *
 * @see Array
 * @see Arrays
 */
public interface MutableShortArray extends ShortArray, MutableArray<Short> {

    /**
     * Returns a new {@code MutableShortArray} containing the elements as a mutable copy of the
     * given {@code Array}, starting from the {@link Array#offset()}
     * of the original array to have the same length as the original array.
     * This method can be used as a bridge from a collection-based API to an array.
     *
     * @param array The {@code Array} from which to copy elements.
     *
     * @return Returns a new {@code MutableShortArray} containing the elements as a mutable copy of the
     *         given {@code Array}.
     *         Will not be the same reference as the given {@code Array}.
     *
     * @throws NullPointerException If {@code array} is null.
     *
     * @see #valueOf(short...)
     * @see #valueOf(short[], int, int)
     */
    static MutableShortArray copyOf(@Nonnull Array<? extends Number> array) {
        // The short values come from UnsafeArray.shortReadAccess, even though the source may be
        // any Array of Number. Its offset, length and characteristics are passed on unchanged.
        // This lets the copy start from what the source already records about its order. The last
        // argument is whatever UnsafeArray.hasDirectAccess reports for the source with
        // short.class. A null array fails with NullPointerException on the first call made on it.
        return Arrays.newMutableArray(UnsafeArray.shortReadAccess(array),
                array.offset(), array.length(), array.characteristics(),
                UnsafeArray.hasDirectAccess(array, short.class));
    }

    /**
     * Returns a new {@code MutableShortArray} containing elements from the given {@code short} array.
     * Each element of the given array will be included in the new {@code MutableShortArray} at the
     * same index as they appeared in the given array.
     *
     * <p>The returned {@code MutableShortArray} will not be the same reference as the array provided.
     *
     * @param array The {@code short} array which will be the source of any elements in the new
     *              {@code MutableShortArray}; not null.
     *
     * @return A {@code MutableShortArray} containing all the elements of the given array.
     *
     * @throws NullPointerException If {@code array} is {@code null}.
     *
     * @see #copyOf(Array)
     * @see #valueOf(short[], int, int)
     */
    static MutableShortArray valueOf(@Nonnull short... array) {
        // The whole array is covered, index for index. A call with no arguments gives an empty
        // array of length 0. A null array fails with NullPointerException when its length is read.
        return valueOf(array, 0, array.length);
    }

    /**
     * Returns a new {@code MutableShortArray} containing elements from the given {@code short} array.
     * Each element of the given array will be included in the new {@code MutableShortArray} at the
     * same index as they appeared in the given array.
     *
     * <p>The returned {@code MutableShortArray} will not be the same reference as the array provided.
     *
     * @param array  The {@code short} array which will be the source of any elements in the
     *               new {@code MutableShortArray}; not null.
     * @param offset The offset index (inclusive) of the first element in the given array to include in the
     *               new {@code MutableShortArray}.
     * @param length The length of the new {@code MutableShortArray}.
     *
     * @return A {@code MutableShortArray} of the given range of the given array.
     *
     * @throws NullPointerException If {@code array} is {@code null}.
     * @throws IllegalArgumentException If {@code offset} or {@code length} is negative.
     * @throws IndexOutOfBoundsException If {@code offset} or {@code offset + length} are outside the bounds
     *         of the array.
     *
     * @see #copyOf(Array)
     * @see #valueOf(short...)
     */
    static MutableShortArray valueOf(@Nonnull short[] array, int offset, int length) {
        // Raw input carries no recorded order, so characteristics start at 0. Range checks on
        // offset and length are left to Arrays.newMutableArray.
        return Arrays.newMutableArray(array, offset, length, 0, false);
    }


    /**
     * Replaces the {@code short} element of this array at the specified position with the specified
     * {@code short} value.
     *
     * @param index The index of the element to replace.
     * @param value The element to be stored at the specified position.
     *
     * @return The previous value of the element at the specified position.
     *
     * @throws IllegalArgumentException If {@code index} is negative.
     * @throws IndexOutOfBoundsException If {@code index} is outside the bounds of the array.
     */
    short setShort(int index, short value);

    /**
     * Replaces each element of this array with the result of applying the operator to that element.
     *
     * @param operator The operator to apply to each element.
     *
     * @throws NullPointerException If the specified operator is null.
     */
    default void replaceAllShort(@Nonnull ShortUnaryOperator operator) {
        // The check runs before the loop, so a null operator fails even on an empty array.
        Objects.requireNonNull(operator);

        // The length is read once. Indices run from 0 to length - 1 relative to this array, so a
        // sub-array changes only its own range.
        int toIndex = length();

        for (int i = 0; i < toIndex; i++) {
            // Each result is stored through setShort, so every write follows setShort's range
            // check and bookkeeping. If the operator throws partway, the elements before i keep
            // their new values and the rest stay unchanged.
            setShort(i, operator.applyAsShort(getShort(i)));
        }
    }

    /**
     * Returns the array backing this array.
     *
     * @return The backing {@code short[]} of this array.
     */
    short[] array();

    /**
     * Returns a new {@code MutableShortArray} which is a subset of this {@code MutableShortArray},
     * starting with the element with an index of at least {@code offset}.
     *
     * <p>See {@link MutableArray#offset(int)} for more information.
     *
     * @param offset The starting index.
     *
     * @return A new {@code MutableShortArray} containing elements starting with the index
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
    MutableShortArray offset(int offset);

    /**
     * Returns a new {@code MutableShortArray} which is a subset of this {@code MutableShortArray},
     * with the last {@code length()} of elements truncated.
     *
     * <p>See {@link MutableArray#length(int)} for more information.
     *
     * @param length The length the new array will have.
     *
     * @return A new {@code MutableShortArray} with the last {@code length()} of elements truncated.
     *
     * @throws IllegalArgumentException If {@code length} is negative.
     * @throws IndexOutOfBoundsException If {@code length} is outside the bounds of the array.
     *
     * @see #offset(int)
     * @see #subArray(int, int)
     *
     * @see Array#length(int)
     */
    MutableShortArray length(int length);

    /**
     * Returns a new {@code MutableShortArray} which is a subset of this {@code MutableShortArray},
     * containing the elements in the specified range from {@code fromIndex}, inclusive to {@code toIndex},
     * exclusive.
     *
     * <p>See {@link MutableArray#subArray(int, int)} for more information.
     *
     * @param fromIndex The low endpoint (inclusive) of the sub-array.
     * @param toIndex   The high endpoint (exclusive) of the sub-array.
     *
     * @return A new {@code MutableShortArray} containing elements in the specified range from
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
    MutableShortArray subArray(int fromIndex, int toIndex);
}
