package org.quanodor;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.quanodor.function.CharPredicate;

public interface DynamicCharArray extends MutableCharArray, DynamicArray<Character> {
    /**
     * Constructs an empty {@code DynamicCharArray}
     *
     * @return the new {@code DynamicCharArray}
     */
    static DynamicCharArray newInstance() {
        // The default initial capacity is 10.
        return newInstance(10);
    }

    /**
     * Constructs an empty {@code DynamicCharArray} with the specified initial capacity.
     *
     * @param initialCapacity the initial capacity of the DynamicCharArray
     * @return the new {@code DynamicCharArray}
     * @throws IllegalArgumentException if the specified initial capacity
     *         is negative
     */
    static DynamicCharArray newInstance(int initialCapacity) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal capacity: " + initialCapacity);
        // The new array has length 0 over a fresh buffer of initialCapacity, so the first
        // initialCapacity additions need no growth.
        return valueOf(new char[initialCapacity], 0, 0);
    }

    /**
     * Returns a new {@code DynamicCharArray} containing the elements of the
     * specified {@code Array}.
     *
     * @param array the {@code Array} whose elements are to be copied into the returned {@code Array}
     * @return a {@code DynamicCharArray} containing the elements of the specified {@code Array}
     */
    static DynamicCharArray copyOf(@Nonnull Array<Character> array) {
        // Offset and length come from the source, because the buffer it exposes may extend beyond
        // the source's own range.
        return Arrays.newDynamicArray(UnsafeArray.charReadAccess(array), array.offset(), array.length(),
                array.characteristics(), UnsafeArray.hasDirectAccess(array, char.class));
    }

    /**
     * Returns a {@code DynamicCharArray} containing all of the specified elements in order.
     * The {@code DynamicCharArray} is backed by the specified char array.
     *
     * @param array the array by which the returned array will be backed
     * @return a {@code DynamicCharArray} view of the specified array
     */
    static DynamicCharArray valueOf(@Nonnull char... array) {
        // The whole varargs array becomes the initial content, with no copy made.
        return valueOf(array, 0, array.length);
    }

    /**
     * Returns a {@code DynamicCharArray} containing {@code length} elements starting
     * from {@code offset} in the specified char array. The {@code DynamicCharArray}
     * is backed by the specified char array.
     *
     * @param array the array by which the returned array will be backed
     * @param offset element at which this {@code DynamicCharArray} begins (inclusive)
     * @param length number of elements in this {@code DynamicCharArray view}
     * @return a {@code DynamicCharArray} view of the specified array
     */
    static DynamicCharArray valueOf(@Nonnull char[] array, int offset, int length) {
        // Characteristics start at 0, so no bits are claimed for arbitrary caller-supplied
        // content.
        return Arrays.newDynamicArray(array, offset, length, 0, false);
    }

    /**
     * Appends the specified element to the end of this array.
     *
     * @param value element to be appended to this array
     */
    void addChar(char value);

    /**
     * Inserts the specified element at the specified position in this array.
     *
     * @param index index at which the specified element is to be inserted
     * @param value element to be inserted
     * @throws IndexOutOfBoundsException {@inheritDoc}
     */
    void addChar(int index, char value);

    /**
     * Removes the element at the specified position in this array.
     *
     * @param index the index of the element to be removed
     * @return the element that was removed from the array
     * @throws IndexOutOfBoundsException {@inheritDoc}
     */
    char charRemove(int index);

    /**
     * Removes the first occurrence of the specified element from this array, if present.
     *
     * @param value element to be removed from this array
     * @return true if this array changed as a result of this call
     */
    boolean removeChar(char value);

    /**
     * Removes all of the elements of this array that satisfy the given
     * predicate.  Errors or runtime exceptions thrown during iteration or by
     * the predicate are relayed to the caller.
     *
     * @implSpec
     * The default implementation traverses all elements of the array using
     * its {@link #iterator()}.  Each matching element is removed using
     * {@link ArrayIterator#remove()}.  If the array's iterator does not
     * support removal then an {@code UnsupportedOperationException} will be
     * thrown on the first matching element.
     *
     * @param filter a predicate which returns {@code true} for elements to be
     *        removed
     * @return {@code true} if any elements were removed
     * @throws NullPointerException if the specified filter is null
     * @throws UnsupportedOperationException if elements cannot be removed
     *         from this array.  Implementations may throw this exception if a
     *         matching element cannot be removed or if, in general, removal is
     *         not supported.
     */
    default boolean removeIfChar(@Nonnull CharPredicate filter) {
        // A null filter fails before iteration, even when the array is empty.
        Objects.requireNonNull(filter);
        boolean removed = false;
        final ArrayIterator.OfChar each = iterator();
        while (each.hasNext()) {
            if (filter.test(each.nextChar())) {
                // Removing through the iterator keeps its modification check in step; removing
                // through the array itself here would make the next call throw
                // ConcurrentModificationException.
                each.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Returns a view of the portion of this array between the specified
     * {@code offset}, inclusive.  The returned array is backed by this
     * array, so its elements change accordingly.
     *
     * <p>This method eliminates the need for explicit range operations of
     * the sort that commonly exist for arrays.
     *
     * <p>The semantics of the array returned by this method become undefined if
     * the backing array (i.e., this array) is <i>structurally modified</i> in
     * any way other than via the returned array.  (Structural modifications are
     * those that change the size of the backing array, or otherwise perturb it
     * in such a fashion that iterations in progress may yield incorrect
     * results.)
     *
     * @param offset index to start array (inclusive)
     * @return a view of the specified range within this array
     * @throws IndexOutOfBoundsException for an illegal endpoint index value
     *         (offset &lt; 0)
     */
    DynamicCharArray offset(int offset);

    /**
     * Returns a view of the portion of this array between the specified
     * {@code length}.  The returned array is backed by this
     * array, so its elements change accordingly.
     *
     * <p>This method eliminates the need for explicit range operations of
     * the sort that commonly exist for arrays.
     *
     * <p>The semantics of the array returned by this method become undefined if
     * the backing array (i.e., this array) is <i>structurally modified</i> in
     * any way other than via the returned array.  (Structural modifications are
     * those that change the size of the backing array, or otherwise perturb it
     * in such a fashion that iterations in progress may yield incorrect
     * results.)
     *
     * @param length number of elements in returned array
     * @return a view of the specified range within this array
     */
    DynamicCharArray length(int length);

    /**
     * Returns a view of the portion of this array between the specified
     * {@code fromIndex}, inclusive, and {@code toIndex}, exclusive.  The returned
     * array is backed by this array, so its elements change accordingly.
     *
     * <p>This method eliminates the need for explicit range operations of
     * the sort that commonly exist for arrays.
     *
     * @param fromIndex low endpoint (inclusive) of the subArray
     * @param toIndex high endpoint (exclusive) of the subArray
     * @return a view of the specified range within this array
     * @throws IndexOutOfBoundsException for an illegal endpoint index value
     *         (fromIndex &lt; 0 or toIndex &gt; length or
     *         fromIndex &gt; toIndex)
     */
    DynamicCharArray subArray(int fromIndex, int toIndex);
}
