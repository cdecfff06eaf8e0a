/*
 * Growable boolean array that keeps its values in a backing boolean[] and uses a window of length
 * elements starting at offset, growing the backing array by half again when an insert needs room.
 * Views made by offset, length and subArray are SubDynamicBooleanArrayImpl instances that share
 * the parent's backing array. Each length change and reallocation is passed up the parent chain,
 * and rootLength reports the top ancestor's used length, so an insert or removal inside a view
 * shifts everything that follows it. Each view copies its parent's modCount when created and
 * compares it before most operations. SORTED and DISTINCT are adjusted after inserts and removals,
 * and serialization goes through a proxy that writes only the used elements.
 */
package org.quanodor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.quanodor.function.BooleanConsumer;

/**
 * Resizable-array implementation of the {@link DynamicBooleanArray} interface.
 * 
 * @see         MutableBooleanArrayImpl
 */

class DynamicBooleanArrayImpl extends MutableBooleanArrayImpl implements DynamicBooleanArray {
    
    /**
     * When true, a shrinking updateLength writes false into each released slot instead of only
     * lowering length. Only the root instance stores this flag; views forward reads and writes of
     * it to their parent.
     */
    private boolean clearReservedElements = false;
    
    /**
     * The number of times this array has been <i>structurally modified</i>,
     * that is, its length has changed. Iterators and sub arrays compare this
     * value to detect concurrent modification.
     */
    protected transient int modCount = 0;

    /**
     * Constructs a {@code DynamicBooleanArrayImpl} containing the elements
     * from the specified array.
     *
     * @param  array        the source array
     * @param  offset
     *         The offset to the initial array element to be included in a view,
     *         if 0 start from the first element in the array.
     * @param  length
     *         The view length.
     * @param  characteristics
     *         The characteristics of the elements of the view, if 0 no
     *         characteristics are guaranteed.
     * @param  copy
     *         Whether the source array is copied.
     */
    
    DynamicBooleanArrayImpl(@Nonnull boolean[] array, int offset, int length, int characteristics, boolean copy) {

        // The copy flag is handed to the superclass unchanged. The serialization proxy and the sub
        // array constructor both pass false, so they adopt the given array rather than duplicating
        // it.
        super(array, offset, length, characteristics, copy);
    }
    
    private void rangeCheckForAdd(int index) {
        
        // An insertion index is checked against the view's logical length, not against the backing
        // array's capacity.
        Arrays.rangeCheckForAdd(length, index);
    }
    
    /**
     * Checks for comodification. Does nothing here; sub arrays override it to
     * throw a {@link ConcurrentModificationException} when the parent was
     * structurally modified.
     * 
     * @see modCount
     */
    
    protected void checkForComodification() {
    }
    
    protected void updateLength(int difference) {
        
        // Incremented on every call, including a difference of zero from compact, so iterators and
        // views notice reallocations as well as length changes.
        modCount++;
        
        if (clearReservedElements && difference < 0) {
            
            // clears the slots released at the end while shrinking
            int newLength = length + difference;
            
            // Example: length 5, difference -2 gives newLength 3; the loop writes false to
            // elements[4] and then elements[3], leaving length at 3.
            while (length != newLength) {
                
                elements[--length] = false;
            }
        }
        else {
            
            // Growth, and shrinking without clearing, only move the logical end; the slots beyond
            // it keep their old values.
            length += difference;
        }
    }
    
    protected void setArray(boolean[] array) {

        // Views override this so that a reallocation triggered through any view also replaces the
        // array reference in every ancestor.
        elements = array;
    }
    
    protected int rootLength() {
        
        // For a root this is the used part of the backing array. Shift operations copy up to this
        // bound so that elements after a view's window move together with it.
        return length;
    }
    
    /**
     * NONNULL, MUTABLE and DYNAMIC are always added to the requested characteristics.
     */
    @Override
    protected int filterCharacteristics(int characteristics) {
        
        return characteristics | NONNULL | MUTABLE | DYNAMIC;
    }
    
    @Override
    public void setClearReservedElements(boolean flag) {
        
        // With assertions enabled this rejects subclasses, which must forward the flag to the root
        // instead of storing their own copy.
        assert getClass() == DynamicBooleanArrayImpl.class;
        
        clearReservedElements = flag;
    }
    
    protected boolean clearReservedElements() {
        
        return clearReservedElements;
    }
    
    private void ensureCapacity(int capacity) {
        
        // The reserved capacity is the full backing array length, which may exceed the used
        // length.
        int reservedCapacity = elements.length;
        
        if (capacity > reservedCapacity) {
            
            // Grows by half the current capacity. Example: capacity 10 and a need for 11 gives 10
            // + 5 = 15.
            int newCapacity = reservedCapacity + (reservedCapacity >> 1);
            
            // Written as a subtraction so the comparison still works if the grown size overflowed
            // to a negative value. It also covers a capacity of 0, where half again is still 0 and
            // the requested size is used instead.
            if (newCapacity - capacity < 0)
                
                newCapacity = capacity;
            
            // Sizes beyond Arrays.MAX_ARRAY_SIZE are handed to Arrays.hugeCapacity, which decides
            // the final size from the requested capacity.
            if (newCapacity - Arrays.MAX_ARRAY_SIZE > 0)
                
                newCapacity = Arrays.hugeCapacity(capacity);
            
            // Reallocation goes through setArray so that views propagate the new array to their
            // parents; existing values are kept by the copy.
            setArray(java.util.Arrays.copyOf(elements, newCapacity));
        }
    }
    
    @Override
    public void add(Boolean object) {

        if (Tripwire.ENABLED) Tripwire.trip(getClass());

        addBoolean(object);
    }

    @Override
    public void addBoolean(boolean value) {
        
        // The capacity needed is measured from rootLength, so in a view the parent's full used
        // region counts.
        ensureCapacity(rootLength() + 1);
        
        // A root appends directly at the end of its window without shifting anything. Views
        // override this method to insert at their own length through the indexed path instead.
        final int elementIndex = offset + length;
        
        elements[elementIndex] = value;
        
        // updateLength runs before updateCharacteristics, so the SORTED check sees the new length.
        updateLength(1);
        
        // The new element is passed to updateCharacteristics only when SORTED is set.
        if (hasCharacteristics(SORTED)) updateCharacteristics(elementIndex, value);
    }

    @Override
    public void add(int index, Boolean object) {

        if (Tripwire.ENABLED) Tripwire.trip(getClass());

        addBoolean(index, object);
    }

    @Override
    public void addBoolean(int index, boolean value) {

        rangeCheckForAdd(index);
        
        // Read before ensureCapacity; a reallocation does not change the root's used length.
        final int rootLength = rootLength();
        
        final int elementIndex = offset + index;
        
        ensureCapacity(rootLength + 1);
        
        int len;
        
        // Moves every element from the insertion point up to the root's used end one slot right.
        // Example: rootLength 5, elementIndex 2 gives len 3, so elements[2..4] move to [3..5].
        if (rootLength != elementIndex && (len = rootLength - elementIndex) > 0) {

            System.arraycopy(elements, elementIndex, elements, elementIndex + 1, len);
        }
        
        elements[elementIndex] = value;
        
        updateLength(1);
        
        if (hasCharacteristics(SORTED)) updateCharacteristics(elementIndex, value);
    }
    
    @Override
    public void addAll(@Nonnull Array<? extends Boolean> array) {
        
        int arrayLength = array.length();

        if (arrayLength > 0) {

            // Values are read straight from the source's storage, beginning at the source's own
            // offset rather than at 0.
            boolean[] data = UnsafeArray.booleanReadAccess(array);
            
            // Capacity is reserved for the whole batch up front, so at most one reallocation
            // happens.
            ensureCapacity(rootLength() + arrayLength);
            
            final int elementIndex = offset + length;
            
            System.arraycopy(data, array.offset(), elements, elementIndex, arrayLength);
            
            updateLength(arrayLength);
            
            // The source's characteristics are merged in before the SORTED check, so that check
            // reflects both arrays.
            retainCharacteristics(array.characteristics());

            // The element index passed is the start of the appended block, so the characteristics
            // update can examine the new values together with the one before them.
            if (hasCharacteristics(SORTED)) updateCharacteristics(elementIndex, array);
        }
    }

    @Override
    public void addAll(int index, @Nonnull Array<? extends Boolean> array) {
        
        rangeCheckForAdd(index);
        
        int arrayLength = array.length();

        if (arrayLength > 0) {

            boolean[] data = UnsafeArray.booleanReadAccess(array);
            
            final int rootLength = rootLength();
            
            ensureCapacity(rootLength + arrayLength);
            
            final int elementIndex = offset + index;
            
            int len;
            
            // Opens a gap of arrayLength slots by moving the tail of the root right. Example:
            // rootLength 6, elementIndex 2, arrayLength 3 moves elements[2..5] to [5..8].
            if (rootLength != elementIndex && (len = rootLength - elementIndex) > 0) {

                System.arraycopy(elements, elementIndex, elements, elementIndex + arrayLength, len);
            }

            // The source block fills the gap only after the tail has moved, because the tail copy
            // would otherwise overwrite it.
            System.arraycopy(data, array.offset(), elements, elementIndex, arrayLength);
            
            updateLength(arrayLength);
            
            retainCharacteristics(array.characteristics());

            if (hasCharacteristics(SORTED)) updateCharacteristics(elementIndex, array);
        }
    }
    
    @Override
    public void setAll(@Nonnull Array<? extends Boolean> array) {

        // A positive difference means the view grows, a negative one means it shrinks, and zero
        // means the values are overwritten in place.
        int lengthDiff = array.length() - length;
        
        if (lengthDiff == 0) {
            
            // The equal-length path never calls updateLength, so modCount is unchanged and open
            // iterators stay valid.
            System.arraycopy(UnsafeArray.booleanReadAccess(array), array.offset(), elements, offset, length);
        }
        else {
            
            final int rootLength = rootLength();
            
            if (lengthDiff > 0) ensureCapacity(rootLength + lengthDiff);
            
            int len;
            
            // Moves the elements after the view to their new position right after the new
            // contents. Example: offset 0, length 3, rootLength 5 and a source of length 5:
            // lengthDiff 2, len 2, so elements[3..4] move to [5..6].
            if ((len = rootLength - (offset + length)) > 0) {
                
                System.arraycopy(elements, offset + length,
                        elements, offset + array.length(), len);
            }

            // With an empty source, as from clear, nothing is copied and only the tail shift and
            // the length update take effect.
            if ((len = array.length()) > 0) {
                
                System.arraycopy(UnsafeArray.booleanReadAccess(array),
                        array.offset(), elements, offset, len);
            }
            
            updateLength(lengthDiff);
        }
        
        // The source's characteristics replace this array's characteristics, not merge with them.
        characteristics(array.characteristics());

        if (hasCharacteristics(SORTED)) updateCharacteristics(offset, array);
    }

    @Override
    public Boolean remove(int index) {

        if (Tripwire.ENABLED) Tripwire.trip(getClass());

        return booleanRemove(index);
    }

    @Override
    public boolean booleanRemove(int index) {
        
        rangeCheck(index);

        // The value is read before the shift overwrites its slot.
        boolean oldValue = elements[offset + index];

        // Example: offset 0, length 5, index 1: shiftElements copies elements[2..4] to [1..3] and
        // lowers the length by one.
        shiftElements(index, 1);
        
        // Once at most one element remains, SORTED and DISTINCT are both set.
        if (length <= 1) addCharacteristics(SORTED | DISTINCT);
        
        return oldValue;
    }
    
    @Override
    public boolean remove(Object object) {

        // A non-Boolean argument, including null, can never match and leaves the array unchanged.
        if (object instanceof Boolean) {

            if (Tripwire.ENABLED) Tripwire.trip(getClass());

            return removeBoolean((Boolean) object);
        }
        
        return false;
    }
    
    @Override
    public boolean removeBoolean(boolean value) {
        
        // With SORTED set, the element is located with Arrays.binarySearch. Otherwise
        // the first match found by a linear scan is removed.
        if (hasCharacteristics(SORTED)) {
            
            final int index = Arrays.binarySearch(this, value);
            
            // A negative binary search result is treated as not found, and the method then falls
            // through to return false.
            if (index >= 0) {
                
                booleanRemove(index);
                
                return true;
            }
        }
        else {
            
            final int toIndex = offset + length;
            
            for (int index = offset;
                    index < toIndex;
                    index++) {
                
                if (elements[index] == value) {
                    
                    // The scan runs over backing indices, so offset is subtracted to turn the
                    // match back into a view index.
                    booleanRemove(index - offset);
                    
                    return true;
                }
            }
        }
        
        return false;
    }

    @Override
    public boolean removeAll(@Nonnull Array<?> array) {
        
        // When the keys can be viewed as a BooleanArray the primitive path is used and boxing is
        // avoided; otherwise the generic path compares keys as objects.
        BooleanArray cast = UnsafeCast.toBoolean(array);
        
        // Passing false means elements contained in the keys are removed.
        if (cast != null) return removeBoolean(cast, false);
        
        return remove(array, false);
    }

    @Override
    public boolean retainAll(@Nonnull Array<?> array) {
        
        BooleanArray cast = UnsafeCast.toBoolean(array);
        
        // Passing true means only elements contained in the keys are kept.
        if (cast != null) return removeBoolean(cast, true);
        
        return remove(array, true);
    }

    /**
     * An element is kept when keys.contains(element) equals complement; with false that removes
     * every matching value, and with true it removes every value absent from the keys.
     */
    private boolean remove(Array<?> keys, boolean complement) {

        // When DISTINCT is set and keys is shorter than this array, one occurrence per
        // key is removed instead of running a full compacting pass.
        if (!complement &&
                hasCharacteristics(DISTINCT) &&
                length > keys.length()) {
            
            boolean modified = false;
        
            ArrayIterator iterator = keys.iterator();

            while(iterator.hasNext()) {
                
                Object key = iterator.next();

                // Goes through remove(Object), so each key is matched only if it is a Boolean.
                modified |= remove(key);
            }
            
            return modified;
        }
        else {
            
            // Survivors are compacted toward the start of the window: rIndex reads every element
            // and wIndex marks the next slot to keep.
            int rIndex = offset;
            int wIndex = rIndex;

            final int toIndex = offset + length;

            boolean[] data = elements;
            
            for ( ; rIndex < toIndex; rIndex++) {

                if (keys.contains(data[rIndex]) == complement) data[wIndex++] = data[rIndex];
            }
            
            // Counts the slots freed at the end of the window after compaction.
            int removed = toIndex - wIndex;
            
            if (removed > 0) {
                
                // Passing length - 1 makes shiftElements start at the first element after the
                // window. Example: offset 0, length 5, rootLength 7, two removed: elements[5..6]
                // move to [3..4] and length drops to 3.
                shiftElements(length - 1, removed);
                
                if (length <= 1) addCharacteristics(SORTED | DISTINCT);

                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Primitive counterpart of remove(Array, boolean). It follows the same keep rule but uses
     * containsBoolean and removeBoolean, so the keys are never boxed.
     */
    private boolean removeBoolean(BooleanArray keys, boolean complement) {
        
        if (!complement &&
                hasCharacteristics(DISTINCT) &&
                length > keys.length()) {
            
            boolean modified = false;
        
            ArrayIterator.OfBoolean it = keys.iterator();

            while(it.hasNext()) {
                
                boolean key = it.nextBoolean();
                
                modified |= removeBoolean(key);
            }
            
            return modified;
        }
        else {
            
            int rIndex = offset;
            int wIndex = rIndex;

            final int toIndex = offset + length;

            boolean[] data = elements;
            
            for ( ; rIndex < toIndex; rIndex++) {

                if (keys.containsBoolean(data[rIndex]) == complement) data[wIndex++] = data[rIndex];
            }
            
            int removed = toIndex - wIndex;
            
            if (removed > 0) {
                
                shiftElements(length - 1, removed);
                
                if (length <= 1) addCharacteristics(SORTED | DISTINCT);

                return true;
            }
        }
        
        return false;
    }

    @Override
    public void clear() {

        // Uses the shrinking path of setAll: the tail after the view moves down to the view's
        // offset, and the length drops to zero.
        setAll(BooleanArray.EMPTY);
    }

    @Override
    public void compact() {

        final int rootLength = rootLength();
        
        // Compaction happens only when the backing array has slack beyond the root's used region.
        if (rootLength != elements.length) {
            setArray(java.util.Arrays.copyOf(elements, rootLength));
            // The length stays the same; the call only bumps modCount through the parent chain so
            // iterators detect the new backing array.
            updateLength(0);
        }
    }
    
    /**
     * Sorts first so equal values sit next to each other, then keeps the first of each run. The
     * sort runs even when DISTINCT is already set; only the compaction is skipped.
     */
    @Override
    public void distinct() {
        
        sort();
        
        if (!hasCharacteristics(DISTINCT)) {
            
            if (length > 1) {
                
                // The first element always survives, so reading and writing both start one past
                // it.
                int rIndex = offset + 1;
                int wIndex = rIndex;
                
                final int toIndex = offset + length;

                boolean previous = elements[offset];

                boolean next;

                while(rIndex < toIndex) {

                    // After sorting, equal values sit in runs; only a value that differs from the
                    // last one kept is written. Example: [false,false,true,true,true] writes true
                    // at index 1, so wIndex ends at 2.
                    if ((next = elements[rIndex++]) != previous) {

                        elements[wIndex++] = previous = next;
                    }
                }

                // rIndex has reached toIndex, so this is the number of duplicates dropped; in the
                // example above, 5 - 2 = 3.
                int removed = rIndex - wIndex;
                
                if (removed > 0) {
                    
                    int len;
                    
                    // Uses the old length, since updateLength has not yet run, to find the
                    // elements after the view and pull them down to close the gap.
                    if ((len = rootLength() - (offset + length)) > 0) {
                        
                        System.arraycopy(elements, offset + length, elements, offset + length - removed, len);
                    }
                    
                    updateLength(-removed);
                }
            }
        
            // Set even when no duplicates were found, so a later call skips the compaction.
            addCharacteristics(DISTINCT);
        }
    }
    
    /**
     * Moves every element from offset + index + 1 up to the root's used end left by removed slots,
     * then lowers the length. Callers pass the index of the last slot to keep before the gap.
     */
    private void shiftElements(int index, int removed) {
        
        int len;

        final int elementIndex = offset + index + 1;
        
        if ((len = rootLength() - elementIndex) > 0) {
            
            System.arraycopy(elements, elementIndex, elements, elementIndex - removed, len);
        }
        
        updateLength(-removed);
    }
    
    /**
     * View over a window of a parent's backing array. Its length, the backing array and modCount
     * are kept in step with the parent by forwarding each change upward.
     */
    private static class SubDynamicBooleanArrayImpl extends DynamicBooleanArrayImpl {
        
        final DynamicBooleanArrayImpl parent;
        
        SubDynamicBooleanArrayImpl(@Nonnull DynamicBooleanArrayImpl parent, int offset, int length) {
            // The parent's array is shared, not copied, so writes through the view land in the
            // parent.
            super(parent.elements, offset, length, parent.characteristics, false);
            
            this.parent = parent;
            // Copies the parent's modCount so the view starts out consistent; any later structural
            // change made directly on the parent makes them differ.
            modCount = parent.modCount;
        }
        
        @Override
        public void setClearReservedElements(boolean flag) {
            
            parent.setClearReservedElements(flag);
        }
        
        @Override
        protected boolean clearReservedElements() {
            
            return parent.clearReservedElements();
        }

        @Override
        protected void checkForComodification() {

            // Checks the whole ancestor chain, so a change to any ancestor made around this view
            // invalidates it.
            if (modCount != parent.modCount) {
                throw new ConcurrentModificationException();
            }

            parent.checkForComodification();
        }
        
        @Override
        protected void setArray(boolean[] array) {
            
            super.setArray(array);
            parent.setArray(array);
        }
        
        @Override
        protected int rootLength() {
            
            // Resolves to the top root's used length, because shifting must move elements that lie
            // outside this view's window too.
            return parent.rootLength();
        }
        
        @Override
        protected void updateLength(int difference) {
            
            // Both levels apply the same difference and both bump modCount, which keeps this
            // view's modCount equal to its parent's after changes made through the view.
            super.updateLength(difference);
            parent.updateLength(difference);
        }
        
        @Override
        protected void updateCharacteristics(int elementIndex, boolean value) {
            
            super.updateCharacteristics(elementIndex, value);
            
            // The parent is updated only when it still claims SORTED; otherwise there is nothing
            // for it to maintain.
            if (parent.hasCharacteristics(SORTED)) parent.updateCharacteristics(elementIndex, value);
        }
        
        @Override
        protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Boolean> array) {

            super.updateCharacteristics(elementIndex, array);
            
            if (parent.hasCharacteristics(SORTED)) parent.updateCharacteristics(elementIndex, array);
        }
        
        @Override
        public int characteristics(int characteristics) {

            // Setting a view's characteristics also narrows the parent's, since the view's
            // elements are part of the parent.
            parent.retainCharacteristics(characteristics);
            
            return super.characteristics(characteristics);
        }
        
        @Override
        public void forEachBoolean(@Nonnull BooleanConsumer consumer) {
            
            Objects.requireNonNull(consumer);

            final int toIndex = offset + length;

            boolean[] data = elements;

            // The loop stops as soon as the parent's modCount changes, for example if the consumer
            // modifies the parent. The check after the loop then throws.
            for (int index = offset;
                    modCount == parent.modCount && index < toIndex;
                    index++) {

                consumer.accept(data[index]);
            }
            
            checkForComodification();
        }
        
        @Override
        public boolean getBoolean(int index) {

            checkForComodification();
            
            return super.getBoolean(index);
        }
        
        @Override
        public boolean setBoolean(int index, boolean value) {

            checkForComodification();
            
            return super.setBoolean(index, value);
        }
        
        @Override
        public void setAll(@Nonnull Array<? extends Boolean> array) {

            checkForComodification();
            
            super.setAll(array);
        }
        
        @Override
        public void addBoolean(boolean value) {

            checkForComodification();
            
            // Routed through the indexed insert at the view's end so that parent elements after
            // the window shift right instead of being overwritten.
            super.addBoolean(length, value);
        }
        
        @Override
        public void addBoolean(int index, boolean value) {

            checkForComodification();
            
            super.addBoolean(index, value);
        }

        @Override
        public void addAll(@Nonnull Array<? extends Boolean> array) {
            
            checkForComodification();
            
            // Like addBoolean, appends by inserting at the view's length so that the parent's
            // trailing elements are moved.
            super.addAll(length, array);
        }

        @Override
        public void addAll(int index, @Nonnull Array<? extends Boolean> array) {
            
            checkForComodification();
            
            super.addAll(index, array);
        }

        @Override
        public boolean removeBoolean(boolean value) {

            checkForComodification();
            
            return super.removeBoolean(value);
        }
        
        @Override
        public boolean booleanRemove(int index) {

            checkForComodification();
            
            return super.booleanRemove(index);
        }

        @Override
        public boolean removeAll(@Nonnull Array<?> array) {
            
            checkForComodification();
            
            return super.removeAll(array);
        }

        @Override
        public boolean retainAll(@Nonnull Array<?> array) {
            
            checkForComodification();
            
            return super.retainAll(array);
        }
        
        @Override
        public boolean[] toArray() {

            checkForComodification();
            
            return super.toArray();
        }
        
        @Override
        public boolean[] toArray(@Nonnull boolean[] array) {

            checkForComodification();
            
            return super.toArray(array);
        }
        
        @Override
        public boolean[] array() {

            checkForComodification();
            
            return super.array();
        }
    }
    
    @Override
    public DynamicBooleanArray offset(int offset) {
        
        if (offset == 0) return this;
        
        // Offsets are relative to this view. Example: a view at offset 2 with length 6 and
        // offset(3) gives backing offset 5 and length 3.
        int newOffset = this.offset + offset;
        int newLength = length - offset;
        
        subArrayCheck(newOffset, newLength);

        return new SubDynamicBooleanArrayImpl(this, newOffset, newLength);
    }

    @Override
    public DynamicBooleanArray length(int length) {
        
        // Asking for the current length returns this view itself rather than a new sub array.
        if (this.length == length) return this;
        
        subArrayCheck(offset, length);

        return new SubDynamicBooleanArrayImpl(this, offset, length);
    }
    
    @Override
    public DynamicBooleanArray subArray(int fromIndex, int toIndex) {
        
        int offset = this.offset + fromIndex;
        int length = toIndex - fromIndex;

        // A range that covers exactly this view returns this. Example: a view at offset 2 with
        // subArray(1, 4) gives offset 3 and length 3.
        if (offset == this.offset && length == this.length) return this;
        
        subArrayCheck(offset, length);

        return new SubDynamicBooleanArrayImpl(this, offset, length);
    }
    
    /**
     * Cursor over the enclosing array. Positions are kept in backing-array coordinates and
     * converted to view indices by subtracting offset.
     */
    private class ArrayIteratorImpl implements ArrayIterator.OfBoolean {

        /**
         * Index into the backing array of the element to be returned by
         * subsequent call to next.
         */
        int index = offset;

        /**
         * Index of element returned by most recent call to next or
         * previous.  Reset to -1 if this element is deleted by a call
         * to remove.
         */
        int lastIndex = -1;

        /**
         * The modCount value that the iterator believes that the backing
         * array should have.  If this expectation is violated, the iterator
         * has detected concurrent modification.
         */
        int expectedModCount = modCount;
        
        ArrayIteratorImpl() {
            this(0);
        }

        ArrayIteratorImpl(int index) {
            this.index = offset + index;
        }

        void checkForComodification() {
            
            if (modCount != expectedModCount)
                
                throw new ConcurrentModificationException();
            DynamicBooleanArrayImpl.this.checkForComodification();
        }

        @Override
        public boolean hasNext() {
            
            // Reads the live length and does no comodification check, so only next and previous
            // detect a concurrent change.
            return index < offset + length;
        }

        @Override
        public boolean nextBoolean() {
            
            checkForComodification();
            
            int i = index;
            
            if (i >= offset + length) throw new NoSuchElementException();

            boolean[] elementData = elements;
            
            // A cursor past the end of the backing array means the array changed under the
            // iterator.
            if (i >= elementData.length) {
                
                throw new ConcurrentModificationException();
            }
            
            index = i + 1;
            lastIndex = i;
            
            return elementData[i];
        }

        @Override
        public void remove() {
            
            if (lastIndex < 0) throw new IllegalStateException();
            
            checkForComodification();
            
            try {

                DynamicBooleanArrayImpl.this.booleanRemove(lastIndex - offset);

                // The element after the removed one has shifted into lastIndex, so the cursor
                // moves back to return it next.
                index = lastIndex;
                lastIndex = -1;
                // Re-synchronised because the removal went through this array and bumped its
                // modCount.
                expectedModCount = modCount;

            } catch (IndexOutOfBoundsException ex) {
                
                throw new ConcurrentModificationException();
            }
        }

        @Override
        public boolean hasPrevious() {
            
            return index > offset;
        }

        @Override
        public boolean previousBoolean() {

            checkForComodification();
            
            int i = index - 1;
            
            if (i < offset) throw new NoSuchElementException();

            boolean[] elementData = elements;
            
            if (i >= elementData.length) {
                
                throw new ConcurrentModificationException();
            }
            
            // After a previous step the cursor and lastIndex coincide, so a following remove
            // leaves the cursor on the slot the next element shifts into.
            index = i;
            lastIndex = i;
            
            return elementData[i];
        }

        @Override
        public int nextIndex() {
            
            return index - offset;
        }

        @Override
        public int previousIndex() {
            
            return index - offset - 1;
        }

        @Override
        public void setBoolean(boolean value) {

            if (lastIndex < 0) throw new IllegalStateException();
            
            checkForComodification();

            try {
                
                // Setting a value is not a structural change, so expectedModCount is left as it
                // is.
                DynamicBooleanArrayImpl.this.set(lastIndex - offset, value);
                
            } catch (IndexOutOfBoundsException ex) {
                
                throw new ConcurrentModificationException();
            }
        }

        @Override
        public void addBoolean(boolean value) {

            checkForComodification();

            try {
                
                int i = index;
                
                // Inserts at the cursor, then moves the cursor past the new element so that next
                // returns the element that followed it. lastIndex is cleared, so a following
                // remove or set throws until next or previous is called.
                DynamicBooleanArrayImpl.this.add(i - offset, value);
                
                index = i + 1;
                lastIndex = -1;
                expectedModCount = modCount;
                
            } catch (IndexOutOfBoundsException exception) {
                
                throw new ConcurrentModificationException();
            }
        }
    }

    @Override
    public ArrayIterator.OfBoolean iterator() {
        
        return new ArrayIteratorImpl();
    }

    @Override
    public ArrayIterator.OfBoolean iterator(int index) {

        // Only the upper bound is checked here; index may equal length, which places the cursor
        // after the last element.
        if (index > length) throw new IndexOutOfBoundsException();
        
        return new ArrayIteratorImpl(index);
    }
    
    @Override
    Object writeReplace() {

        // Serialization is redirected to the proxy, which records only the used window of the
        // backing array.
        return new SerializationProxy(this);
    }
    
    private void readObject(ObjectInputStream s) throws InvalidObjectException {

        // Rejects a stream that tries to rebuild this class directly, without the proxy.
        throw new InvalidObjectException("Proxy required");
    }
    
    private static class SerializationProxy implements Serializable {
        
        final static long serialVersionUID = 5789991360196126103L;
        
        /**
         * Transient together with elements: the view window is written by writeObject as plain
         * booleans rather than as the whole backing array.
         */
        transient int offset;
        final int length;
        final int characteristics;
        final boolean clearReservedElements;
        
        transient boolean[] elements;
        
        SerializationProxy(DynamicBooleanArrayImpl array) {
            
            offset = array.offset;
            length = array.length;
            characteristics = array.characteristics;
            // Read through the accessor so a view serializes its root's flag.
            clearReservedElements = array.clearReservedElements();
            
            elements = array.elements;
        }
        
        private void writeObject(ObjectOutputStream s) throws IOException {
            
            s.defaultWriteObject();
            
            // Writes exactly length values starting at offset; reserved capacity and elements
            // outside the window are not written.
            for (int i = 0; i < length; i++)
                
                s.writeBoolean(elements[offset + i]);
        }
        
        private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException {
            
            s.defaultReadObject();
            
            // The rebuilt array is sized to the element count, so the restored instance has no
            // spare capacity and starts at offset 0.
            elements = new boolean[length];
            
            for (int i = 0; i < length; i++)

                elements[i] = s.readBoolean();
        }
        
        private Object readResolve() {
            
            // Always produces a root instance; a serialized view comes back as an independent
            // array, detached from its former parent.
            DynamicBooleanArrayImpl array = new DynamicBooleanArrayImpl(elements, 0, length, characteristics, false);
            
            array.setClearReservedElements(clearReservedElements);
            
            return array;
        }
    }
}
