/*
 * Growable short array contract: static factories build instances over a new, wrapped or source
 * array through Arrays.newDynamicArray, and the interface adds primitive insert and remove
 * operations plus views typed as DynamicShortArray. removeIfShort is the only default method and
 * works through the iterator.
 */
package org.quanodor;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.quanodor.function.ShortPredicate;

public interface DynamicShortArray extends MutableShortArray, DynamicArray<Short> {
    
    public static DynamicShortArray newInstance() {
        // An empty array with room for 10 elements.
        return newInstance(10);
    }
    
    public static DynamicShortArray newInstance(int initialCapacity) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal capacity: " + initialCapacity);
        // Wraps a zeroed array of the given capacity with length 0.
        return valueOf(new short[initialCapacity], 0, 0);
    }
    
    public static DynamicShortArray copyOf(@Nonnull Array<? extends Number> array) {
        // Reads the source's short storage with its offset, length and characteristics; the last
        // argument is whether the source offers direct short storage.
        return Arrays.newDynamicArray(
                UnsafeArray.shortReadAccess(array), array.offset(),
                array.length(), array.characteristics(),
                UnsafeArray.hasDirectAccess(array, short.class));
    }
    
    public static DynamicShortArray valueOf(@Nonnull short... array) {
        return valueOf(array, 0, array.length);
    }
    
    public static DynamicShortArray valueOf(@Nonnull short[] array, int offset, int length) {
        // Characteristics start at 0.
        return Arrays.newDynamicArray(array, offset, length, 0, false);
    }
    
    void addShort(short value);
    
    void addShort(int index, short value);
    
    short shortRemove(int index);
    
    boolean removeShort(short value);
    
    default boolean removeIfShort(@Nonnull ShortPredicate filter) {
        Objects.requireNonNull(filter);
        boolean removed = false;
        // Removal goes through the iterator, which keeps its cursor valid after each removal.
        ArrayIterator.OfShort each = this.iterator();
        while (each.hasNext()) {
            if (filter.test(each.nextShort())) {
                each.remove();
                removed = true;
            }
        }
        return removed;
    }
    
    DynamicShortArray offset(int offset);
    
    DynamicShortArray length(int length);
    
    DynamicShortArray subArray(int fromIndex, int toIndex);
    
}
