package org.quanodor;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.quanodor.function.FloatPredicate;

public interface DynamicFloatArray extends MutableFloatArray, DynamicArray<Float> {
	/**
	 * Creates a new dynamic array of floats with an initial capacity of ten.
	 * 
	 * @return a new dynamic float array.
	 */
	static DynamicFloatArray newInstance() {
		// Ten is the default starting capacity.
		return newInstance(10);
	}
	
	/**
	 * Creates a new dynamic array of floats with an initial capacity specified by the caller.
	 * 
	 * @param initialCapacity initial capacity of the array.
	 * @return a new dynamic float array.
	 * @throws IllegalArgumentException if the specified capacity is negative
	 */
	static DynamicFloatArray newInstance(int initialCapacity) {
		if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal capacity: " + initialCapacity);
		// The length is 0; the new array only reserves capacity.
		return valueOf(new float[initialCapacity], 0, 0);
	}
	
	/**
	 * Creates a dynamic array of floats copied from a specified array which may not be a primitive array.
	 * <p>
	 * The returned dynamic array is backed by a copy of data from the specified {@code a} array and a modification 
	 * of the elements of the returned array modifies only its copy and not the data in the {@code a} array.
	 * 
	 * @param a the array to copy.
	 * @return a dynamic array containing the elements of the specified array.
	 * @throws NullPointerException if the specified array is {@code null}.
	 */
	static DynamicFloatArray copyOf(@Nonnull Array<? extends Number> a) {
		return Arrays.newDynamicArray(
				UnsafeArray.floatReadAccess(a), a.offset(), a.length(), a.characteristics(), UnsafeArray.hasDirectAccess(a, float.class));
	}
	
	/**
	 * Returns a dynamic array of floats containing the passed floats.
	 * <p>
	 * The returned dynamic array is backed by the specified {@code floats} array and a modification of the elements 
	 * of the returned array modifies the corresponding element of the specified array.
	 * 
	 * @param floats the floats to be contained in the dynamic array.
	 * @return a dynamic array containing the specified floats.
	 * @throws NullPointerException if the specified array is {@code null}.
	 */
	static DynamicFloatArray valueOf(@Nonnull float... floats) {
		return valueOf(floats, 0, floats.length);
	}
	
	/**
	 * Returns a dynamic array of floats backed by the specified array, starting at element {@code offset} for a length 
	 * of {@code length} elements.
	 * <p>
	 * The returned dynamic array is backed by the specified {@code floats} array and a modification 
	 * of the elements of the returned array modifies the corresponding element of the specified array.
	 * 
	 * @param floats the array to be backing the returned dynamic array.
	 * @param offset the index of the first element in the specified array to back the returned array.
	 * @param length the length of the array.
	 * @return a sub-array view over the specified array.
	 * @throws IndexOutOfBoundsException if {@code offset} or {@code offset + length} are out of bounds of the 
	 * specified array.
	 * @throws NullPointerException if the specified array is {@code null}.
	 */
	static DynamicFloatArray valueOf(@Nonnull float[] floats, int offset, int length) {
		// No characteristics are set; the array uses the caller's storage directly.
		return Arrays.newDynamicArray(floats, offset, length, 0, false);
	}

	void addFloat(float e);

	void addFloat(int index, float e);

	float floatRemove(int index);

    boolean removeFloat(float e);
	
    /**
     * Removal goes through the iterator, so the cursor stays in step as elements move left.
     * Returns true if at least one element was removed.
     */
    default boolean removeIfFloat(@Nonnull FloatPredicate filter) {
        Objects.requireNonNull(filter);
        boolean removed = false;
        ArrayIterator.OfFloat each = iterator();
        while (each.hasNext()) {
            if (filter.test(each.nextFloat())) {
                each.remove();
                removed = true;
            }
        }
        return removed;
	}
	
	@Override
	DynamicFloatArray offset(int offset);
	
	@Override
    DynamicFloatArray length(int length);
    
	@Override
    DynamicFloatArray subArray(int fromIndex, int toIndex);
}
