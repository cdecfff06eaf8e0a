package org.quanodor;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.quanodor.function.BytePredicate;

/**
 * {@code DynamicByteArray} represents a resizable array of byte values. These
 * arrays can grow or shrink on demand. Views starting and ending at
 * particular indices of the original array can be created with
 * {@link #offset}, {@link #length} or {@link #subArray}.
 * 
 * <p>Arrays passed to {@link #valueOf} are used directly as the backing array
 * (no copy is made), so any modification made to the {@code DynamicByteArray}
 * will be reflected in the provided array as long as it is not reallocated.
 */

public interface DynamicByteArray extends MutableByteArray, DynamicArray<Byte> {
	
	/**
	 * Starts empty, with room for 10 elements.
	 */
	static DynamicByteArray newInstance() {
		
		return newInstance(10);
	}

	/**
	 * The array starts with length 0 and initialCapacity only sizes the backing array, so 0 is
	 * allowed. Negative values throw.
	 */
	static DynamicByteArray newInstance(int initialCapacity) {
		
		if (initialCapacity < 0) throw new IllegalArgumentException("Illegal capacity: " + initialCapacity);
		
		return valueOf(new byte[initialCapacity], 0, 0);
	}
	
	/**
	 * Reads the source's byte data directly. Whether it is then copied follows
	 * UnsafeArray.hasDirectAccess for byte.class.
	 */
	static DynamicByteArray copyOf(@Nonnull Array<? extends Number> array) {
		
		return Arrays.newDynamicArray(UnsafeArray.byteReadAccess(array), array.offset(), array.length(),
			array.characteristics(), UnsafeArray.hasDirectAccess(array, byte.class));
	}
	
	/**
	 * Returns a list view of the specified array.
	 * 
	 * @param   array
	 *          The host array.
	 * @return  A list view of the specified array.
	 */
	
	static DynamicByteArray valueOf(@Nonnull byte... array) {
		
		return valueOf(array, 0, array.length);
	}

	/**
	 * Characteristics start at 0, and the given array is not copied.
	 */
	static DynamicByteArray valueOf(@Nonnull byte[] array, int offset, int length) {
		
		return Arrays.newDynamicArray(array, offset, length, 0, false);
	}
	
    /**
     * Appends the specified element to the end of this array.
     *
     * @param value element to be appended to this array
     */
    
    void addByte(byte value);
    
    /**
     * Inserts the specified element at the specified position in this array.
     * Shifts the element currently at that position (if any) and any
     * subsequent elements to the right (adds one to their indices).
     *
     * @param index index at which the specified element is to be inserted
     * @param value element to be inserted
     */
    
    void addByte(int index, byte value);

    /**
     * Removes the element at the specified position in this array.  Shifts
     * any subsequent elements to the left (subtracts one from their indices).
     * Returns the element that was removed from the array.
     *
     * @param  index the index of the element to be removed
     * @return the element previously at the specified position
     */
    
    byte byteRemove(int index);
    
    /**
     * Removes the first occurrence of the specified element from this array,
     * if it is present.  If this array does not contain the element, it is
     * unchanged.
     *
     * @param value element to be removed from this array, if present
     * @return <tt>true</tt> if this array contained the specified element
     */
    
    boolean removeByte(byte value);
    
    /**
     * Removes all of the elements of this array that satisfy the given
     * predicate.
     *
     * @param filter predicate which returns {@code true} for elements to be
     *        removed
     * @return {@code true} if any elements were removed
     */
    
    default boolean removeIfByte(@Nonnull BytePredicate filter) {
        
        // Throws for a null filter even when the array is empty.
        Objects.requireNonNull(filter);
        
        boolean removed = false;
        
        ArrayIterator.OfByte each = iterator();
        
        while (each.hasNext()) {
            
            if (filter.test(each.nextByte())) {
                
                // Removal goes through the iterator so its cursor stays on the next unvisited
                // element. Each removal shifts the remaining elements.
                each.remove();
                
                removed = true;
            }
        }
        
        return removed;
    }

    DynamicByteArray offset(int offset);

    DynamicByteArray length(int length);

    DynamicByteArray subArray(int fromIndex, int toIndex);
}
