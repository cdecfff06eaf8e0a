package org.quanodor;

import java.util.Objects;
import java.util.function.LongPredicate;

import javax.annotation.Nonnull;

/**
 * A <i>dynamic long array</i> is a resizable, mutable range of long primitive values. Thus, 
 * elements can be added or removed from this array at arbitrary positions.
 * <p>
 * A dynamic array offers the same functionality as the {@link DynamicObjectArray} variant but with
 * methods for primitive values. 
 * 
 * @see DynamicObjectArray
 * @see Arrays
 */
public interface DynamicLongArray extends MutableLongArray, DynamicArray<Long> {

    /**
     * Returns a new empty dynamic array with default initial capacity.
     *
     * @return the new dynamic array
     */
	public static DynamicLongArray newInstance() {
		// Default initial capacity of 10.
		return newInstance(10);
	}
	
    /**
     * Returns a new empty dynamic array with specified initial capacity.
     *
     * @param initialCapacity  the initial capacity
     * @return the new dynamic array
     * @throws IllegalArgumentException if the initial capacity is negative
     */
	public static DynamicLongArray newInstance(int initialCapacity) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal capacity: " + initialCapacity);
        // The backing array is sized to the capacity, but the length starts at 0.
        return valueOf(new long[initialCapacity], 0, 0);
	}
    
    /**
     * Returns a new dynamic array containing the elements of the specified existing 
     * array.
     * 
     * @param source  the array to copy the elements from
     * @return the new dynamic array
     */
    static DynamicLongArray copyOf(@Nonnull Array<? extends Number> source) {
		// Keeps the source's characteristics and says whether its long storage can be accessed
		// directly.
		return Arrays.newDynamicArray(
				UnsafeArray.longReadAccess(source), source.offset(), source.length(), source.characteristics(), 
				UnsafeArray.hasDirectAccess(source, long.class));
    }
    
    /**
     * Returns a new dynamic array containing the elements of the specified 
     * input array.
     * 
     * @param source  the array to copy the elements from
     * @return the new dynamic array
     */
    static DynamicLongArray valueOf(@Nonnull long... source) {
		return valueOf(source, 0, source.length);
    }
    
    /**
     * Returns a new dynamic array backed by the specified range of the 
     * input array.
     * 
     * @param source  the array holding the elements
     * @param offset  the index of the first element
     * @param length  the number of elements
     * @return the new dynamic array
     */
    static DynamicLongArray valueOf(@Nonnull long[] source, int offset, int length) {
		// Starts with no characteristics and no direct-access flag.
		return Arrays.newDynamicArray(source, offset, length, 0, false);
    }

	/*-[ Add & Remove Operations ]-----------------------------------------------------------------*/

    void addLong(long value);
    
    void addLong(int index, long value);
    
    long longRemove(int index);

    boolean removeLong(long value);

    /**
     * Removes all of the elements of this array that satisfy the given
     * predicate.  Errors or runtime exceptions thrown during iteration or by
     * the predicate are relayed to the caller.
     *
     * @implSpec
     * The default implementation traverses all elements of the array using
     * its {@link #iterator}.  Each matching elements is removed using
     * {@link ArrayIterator#remove()}.
     *
     * @param filter a predicate which returns {@code true} for elements to be removed
     * @return {@code true} if any elements were removed
     * @throws NullPointerException if the specified filter is null
     */
    default boolean removeIfLong(@Nonnull LongPredicate filter) {
        // Checked before iterating, so a null filter throws even on an empty array.
        Objects.requireNonNull(filter);
        boolean removed = false;
        ArrayIterator.OfLong each = iterator();
        while (each.hasNext()) {
            if (filter.test(each.nextLong())) {
            	// Removing through the iterator keeps length and change tracking consistent while
            	// iterating.
            	each.remove();
                removed = true;
            }
        }
        // Returns false when no element matched, including on an empty array.
        return removed;
    }
    
	/*-[ Location operations ]---------------------------------------------------------------------*/

	@Override
	public DynamicLongArray offset(int fromIndex);
	
	@Override
	public DynamicLongArray length(int newLength);
	
	@Override
	public DynamicLongArray subArray(int fromIndex, int toIndex);
}
