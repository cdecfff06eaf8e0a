/*
 * Implements a growable array of primitive longs stored in a long[] with spare capacity. Inserts
 * and removals move the rest of the used region with System.arraycopy, and the backing array grows
 * by half when it is full. Views made by offset, length and subArray share the backing array and
 * pass every length change, array replacement and root-length query up to their parent, so a
 * change through a view shifts and resizes the whole chain. Each length change bumps modCount, and
 * views and iterators throw ConcurrentModificationException when their saved count no longer
 * matches. Serialization goes through a proxy that writes only the live elements.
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
import java.util.function.LongConsumer;

import javax.annotation.Nonnull;

/**
 * A root instance's length marks the end of the used part of the backing array, and its clearing
 * flag governs shrinking for every view derived from it.
 */
class DynamicLongArrayImpl extends MutableLongArrayImpl implements DynamicLongArray {
    /**
     * Whether or not to clear reserved elements.
     */
    private boolean clearReservedElements = false;

    /**
     * The structural modification count.
     */
    protected transient int modCount = 0;

    DynamicLongArrayImpl(@Nonnull long[] array, int offset, int length, int characteristics, boolean copy) {
        super(array, offset, length, characteristics, copy);
    }

    private void rangeCheckForAdd(int index) {
        Arrays.rangeCheckForAdd(length, index);
    }

    /**
     * Does nothing at the root; views override it to compare counts up their chain of parents.
     */
    protected void checkForComodification() {

    }

    /**
     * Every length change passes through here, so modCount rises with each one. When clearing is
     * on and diff is negative, length is decremented one step at a time and elements at each index
     * reached is set to zero. For example, length 5 with diff -2 zeroes elements[4] and
     * elements[3].
     */
    protected void updateLength(int diff) {
        modCount++;
        if (clearReservedElements && diff < 0) {
            int newLength = length + diff;
            while (length != newLength) {
                elements[--length] = 0;
            }
        } else {
            length += diff;
        }
    }

    protected void setArray(long[] array) {
        this.elements = array;
    }

    /**
     * At the root this equals length; views ask their parent, so tail shifts made through a view
     * always reach the root's last used slot.
     */
    protected int rootLength() {
        return length;
    }

    /**
     * NONNULL, MUTABLE and DYNAMIC are always added on top of whatever is passed in.
     */
    @Override
    protected int filterCharacteristics(int characteristics) {
        return characteristics | NONNULL | MUTABLE | DYNAMIC;
    }

    @Override
    public void setClearReservedElements(boolean flag) {
        // Views override this method to forward to their parent, so with assertions enabled only a
        // root ever stores the flag.
        assert (getClass() == DynamicLongArrayImpl.class);
        clearReservedElements = flag;
    }

    protected boolean clearReservedElements() {
        return clearReservedElements;
    }

    /**
     * Grows by half the current size, but at least to capacity: 10 slots needing 11 become 15, and
     * 0 slots needing 1 become 1. The subtractions still compare correctly after 1.5x has
     * overflowed int, and then hugeCapacity decides. The copy goes through setArray so that views
     * and their parents adopt the new array.
     */
    private void ensureCapacity(int capacity) {
        int reservedCapacity = elements.length;
        if (capacity > reservedCapacity) {
            int newCapacity = reservedCapacity + (reservedCapacity >> 1); // 1.5x
            if (newCapacity - capacity < 0) newCapacity = capacity; // minimum needed
            if (newCapacity - Arrays.MAX_ARRAY_SIZE > 0) newCapacity = Arrays.hugeCapacity(capacity);
            setArray(java.util.Arrays.copyOf(elements, newCapacity));
        }
    }

    // DynamicArray //

    @Override
    public void add(Long object) {
        if (Tripwire.ENABLED) Tripwire.trip(getClass());
        this.addLong(object);
    }

   @Override
    public void addLong(long value) {
        ensureCapacity(rootLength() + 1);
        // The value is written right after the last element without shifting anything; views
        // override this method to insert at their end instead.
        final int elementIndex = offset + this.length;
        elements[elementIndex] = value;
        updateLength(1);
        // Only the new slot is passed along, and only while SORTED is set.
        if (hasCharacteristics(SORTED)) updateCharacteristics(elementIndex, value);
    }

    @Override
    public void add(int index, Long object) {
        if (Tripwire.ENABLED) Tripwire.trip(getClass());
        this.addLong(index, object);
    }

    @Override
    public void addLong(int index, long value) {
        rangeCheckForAdd(index);

        // Everything from the insertion point to the root's end moves right by one. Example: root
        // [1,2,3], index 1, value 9 copies [2,3] one slot up and gives [1,9,2,3]. The shift must
        // follow ensureCapacity, which may have replaced elements.
        int rootLength = rootLength();
        final int elementIndex = offset + index;
        ensureCapacity(rootLength + 1);
        int len;
        if (rootLength != elementIndex && (len = rootLength - elementIndex) > 0) {
            System.arraycopy(elements, elementIndex, elements,elementIndex + 1, len);
        }
        elements[elementIndex] = value;
        updateLength(1);
        if (hasCharacteristics(SORTED)) {
            updateCharacteristics(elementIndex, value);
        }
    }

    @Override
    public void addAll(@Nonnull Array<? extends Long> array) {
        final int arrayLength = array.length();
        if (arrayLength > 0) {
            long[] source = UnsafeArray.longReadAccess(array);
            ensureCapacity(rootLength() + arrayLength);
            final int elementIndex = offset + this.length;
            System.arraycopy(source, array.offset(), elements, elementIndex, arrayLength);
            updateLength(arrayLength);
            // The source's characteristics go through retainCharacteristics first, so the
            // incremental SORTED update runs only if that step left SORTED set.
            retainCharacteristics(array.characteristics());
            if (hasCharacteristics(SORTED)) updateCharacteristics(elementIndex, array);
        }
    }

    @Override
    public void addAll(int index, @Nonnull Array<? extends Long> array) {
        rangeCheckForAdd(index);
        final int arrayLength = array.length();
        if (arrayLength > 0) {
            long[] source = UnsafeArray.longReadAccess(array);
            int rootLength = rootLength();
            ensureCapacity(rootLength + arrayLength);
            final int elementIndex = offset + index;
            int len;
            // Opens a gap of arrayLength slots at the insertion point by moving the rest of the
            // root right, then the source is copied into the gap.
            if (rootLength != elementIndex && (len = rootLength - elementIndex) > 0) {
                System.arraycopy(elements, elementIndex, elements,elementIndex + arrayLength, len);
            }
            System.arraycopy(source, array.offset(), elements, elementIndex, arrayLength);
            updateLength(arrayLength);
            retainCharacteristics(array.characteristics());
            if (hasCharacteristics(SORTED)) updateCharacteristics(elementIndex, array);
        }
    }

    @Override
    public void setAll(@Nonnull Array<? extends Long> array) {
        // Replaces this array's contents with the source's while keeping whatever follows it in
        // the root. Example: root length 10, view at offset 2 with length 3, source length 5. Then
        // lengthDiff is 2, capacity grows to 12, the 5 trailing elements move from index 5 to 7,
        // the source fills 2..6, and the length rises by 2. A negative lengthDiff moves the tail
        // left instead.
        final int lengthDiff = array.length() - length;
        if (lengthDiff == 0) {
            System.arraycopy(UnsafeArray.longReadAccess(array), array.offset(), elements, offset, length);
        } else {
            int rootLength = rootLength();
            if (lengthDiff > 0) {
                ensureCapacity(rootLength + lengthDiff);
            }
            int len;
            if ((len = rootLength - (offset + length)) > 0) {
                System.arraycopy(elements, offset + length, elements, offset + array.length(), len);
            }
            if ((len = array.length()) > 0) {
                System.arraycopy(UnsafeArray.longReadAccess(array), array.offset(), elements, offset, len);
            }
            updateLength(lengthDiff);
        }
        // Characteristics are replaced by the source's, and if SORTED is among them the
        // incremental update runs over the copied range.
        characteristics(array.characteristics());
        if (hasCharacteristics(SORTED)) updateCharacteristics(offset, array);
    }

    @Override
    public Long remove(int index) {
        if (Tripwire.ENABLED) Tripwire.trip(getClass());
        return this.longRemove(index);
    }

    /**
     * When at most one element is left, SORTED and DISTINCT are added.
     */
    @Override
    public long longRemove(int index) {
        rangeCheck(index);
        // The value is read before shiftElements overwrites its slot.
        long oldValue = elements[offset + index];
        shiftElements(index, 1);
        if (length <= 1) addCharacteristics(SORTED | DISTINCT);
        return oldValue;
    }

    @Override
    public boolean remove(Object object) {
        if (object instanceof Long) {
            if (Tripwire.ENABLED) Tripwire.trip(getClass());
            return this.removeLong((long) object);
        }
        return false;
    }

    /**
     * With SORTED the value is found by binary search. Otherwise the first match in a
     * linear scan is removed. Either way only one occurrence goes.
     */
    @Override
    public boolean removeLong(long value) {
        if (hasCharacteristics(SORTED)) {
            // A negative result means the value is absent, and nothing is removed.
            int index = Arrays.binarySearch(this, value);
            if (index >= 0) {
                this.longRemove(index);
                return true;
            }
        } else {
            final int toIndex = offset + this.length;
            for (int index = offset; index < toIndex; index++) {
                if (elements[index] == value) {
                    // The loop index is a position in the backing array, so offset is subtracted
                    // before calling longRemove.
                    this.longRemove(index - offset);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean removeAll(@Nonnull Array<?> array) {
        final LongArray cast;
        // A non-null cast takes the primitive path using containsLong; null falls back to Object
        // keys and contains.
        if ((cast = UnsafeCast.toLong(array)) != null) {
            return removeLong(cast, false);
        } else {
            return remove(array, false);
        }
    }

    @Override
    public boolean retainAll(@Nonnull Array<?> array) {
        final LongArray cast;
        if ((cast = UnsafeCast.toLong(array)) != null) {
            return removeLong(cast, true);
        } else {
            return remove(array, true);
        }
    }

    /**
     * With complement false, elements found in keys are removed (removeAll); with true, only
     * elements found in keys are kept (retainAll).
     */
    private boolean remove(Array<?> keys, boolean complement) {
        // Once distinct has set DISTINCT, removing each key once is enough. This per-key path is taken
        // only when the keys are fewer than the elements.
        if (!complement && hasCharacteristics(DISTINCT) && length > keys.length()) {
            boolean modified = false;
            ArrayIterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                // remove(Object) returns false for keys that are not Long, so such keys change
                // nothing.
                modified |= remove(key);
            }
            return modified;
        }

        // Check elements for removal
        int rIndex = offset, wIndex = rIndex;
        final int toIndex = offset + length;
        long[] data = elements;
        for (; rIndex < toIndex; rIndex++) {
            if (keys.contains(data[rIndex]) == complement) {
                data[wIndex++] = data[rIndex];
            }
        }

        // Shift elements to right position
        int removed = toIndex - wIndex;
        if (removed > 0) {
            // Passing length - 1 makes shiftElements start at the first slot after this array, so
            // the root's tail moves left by removed and lands right after the kept elements.
            shiftElements(length - 1, removed);
            if (length <= 1) addCharacteristics(SORTED | DISTINCT);
            return true;
        } else {
            return false;
        }
    }

    private boolean removeLong(LongArray keys, boolean complement) {
        // Same algorithm as remove(Array, boolean), but with primitive containsLong and removeLong
        // so keys are not boxed.
        if (!complement && hasCharacteristics(DISTINCT) && length > keys.length()) {
            boolean modified = false;
            ArrayIterator.OfLong it = keys.iterator();
            while (it.hasNext()) {
                modified |= this.removeLong(it.nextLong());
            }
            return modified;
        }

        // Check elements for removal
        int rIndex = offset, wIndex = rIndex;
        final int toIndex = offset + length;
        long[] data = elements;
        for (; rIndex < toIndex; rIndex++) {
            if (keys.containsLong(data[rIndex]) == complement) {
                data[wIndex++] = data[rIndex];
            }
        }

        // Shift elements to right position
        int removed = toIndex - wIndex;
        if (removed > 0) {
            shiftElements(length - 1, removed);
            if (length <= 1) addCharacteristics(SORTED | DISTINCT);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clear() {
        // Delegates to setAll with EMPTY, so the tail handling, length update and characteristics
        // reset of setAll all apply.
        setAll(EMPTY);
    }

    @Override
    public void compact() {
        // Trims the backing array to the root's used length. updateLength(0) leaves the length
        // unchanged but bumps modCount, so iterators and views created earlier fail their next
        // check.
        if (this.rootLength() != elements.length) {
            setArray(java.util.Arrays.copyOf(elements, this.rootLength()));
            updateLength(0);
        }
    }

    @Override
    public void distinct() {
        // Sorting makes equal values adjacent, so keeping the first of each run removes all
        // repeats. Example: [1,1,2,3,3] becomes [1,2,3] with two removed. The sort runs even when
        // DISTINCT is already set.
        sort();
        if (!hasCharacteristics(DISTINCT)) {
            if (length > 1) {
                // Check elements for removal
                int rIndex = offset + 1, wIndex = rIndex;
                final int toIndex = offset + length;
                // previous holds the last kept value. A value is written only when it differs from
                // previous, so wIndex ends just past the last unique value.
                long previous= elements[offset];
                while (rIndex < toIndex) {
                    long next = elements[rIndex++];
                    if (next != previous) {
                        elements[wIndex++] = next;
                        previous = next;
                    }
                }

                // Shift elements to right position
                int removed = rIndex - wIndex;
                if (removed > 0) {
                    int len;
                    if ((len = this.rootLength() - (offset + length)) > 0) {
                        System.arraycopy(elements, offset + length, elements, offset + length - removed, len);
                    }
                    updateLength(-removed);
                }
            }
            // DISTINCT is set even when length is 0 or 1, where no element needed checking.
            addCharacteristics(DISTINCT);
        }
    }

    /**
     * Moves everything from the slot after index up to the root's end left by removed, then
     * shrinks the length. Example: root [5,6,7] with index 1 and removed 1 moves 7 to index 1,
     * giving [5,7].
     */
    private void shiftElements(int index, int removed) {
        final int elementIndex = offset + index + 1;
        int len;
        if ((len = this.rootLength() - elementIndex) > 0) {
            System.arraycopy(elements, elementIndex, elements, elementIndex - removed, len);
        }
        updateLength(-removed);
    }

    /**
     * A view over part of its parent's used range that shares the parent's backing array. Length
     * changes, array replacements and SORTED updates are applied here and then passed to the
     * parent, which passes them further up. As a result every ancestor's length and modCount move
     * together.
     */
    private static class SubDynamicLongArrayImpl extends DynamicLongArrayImpl {
        final DynamicLongArrayImpl parent;

        SubDynamicLongArrayImpl(@Nonnull DynamicLongArrayImpl parent, int offset, int length) {
            super(parent.elements, offset, length, parent.characteristics, false);
            this.parent = parent;
            // Starting from the parent's count lets a later change made through the parent or a
            // sibling be detected, because such a change raises the parent's count but not this
            // view's.
            this.modCount = parent.modCount;
        }

        @Override
        public void setClearReservedElements(boolean flag) {
            // The flag lives only on the root. This view's own field stays false, so its
            // super.updateLength never zeroes slots, and clearing happens once, in the root's
            // call.
            parent.setClearReservedElements(flag);
        }

        @Override
        protected boolean clearReservedElements() {
            return parent.clearReservedElements();
        }

        @Override
        protected void checkForComodification() {
            // Walks the whole chain, so a mismatch at any level means the structure changed by
            // some route other than this view.
            if (this.modCount != parent.modCount) throw new ConcurrentModificationException();
            parent.checkForComodification();
        }

        @Override
        protected void setArray(long[] array) {
            super.setArray(array);
            // After growth the parent must point at the same new array; otherwise later writes
            // through one of them would not be seen by the other.
            parent.setArray(array);
        }

        @Override
        protected int rootLength() {
            return parent.rootLength();
        }

        @Override
        protected void updateLength(int diff) {
            // super raises this view's modCount, and the parent's call raises its own by the same
            // one, so the two stay equal.
            super.updateLength(diff);
            parent.updateLength(diff);
        }

        @Override
        protected void updateCharacteristics(int elementIndex, long value) {
            super.updateCharacteristics(elementIndex, value);
            // The parent is updated only while it still has SORTED, matching how the base inserts
            // guard their own call.
            if (parent.hasCharacteristics(SORTED)) {
                parent.updateCharacteristics(elementIndex, value);
            }
        }

        @Override
        protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Long> array) {
            super.updateCharacteristics(elementIndex, array);
            if (parent.hasCharacteristics(SORTED)) {
                parent.updateCharacteristics(elementIndex, array);
            }
        }

        @Override
        public int characteristics(int characteristics) {
            // Characteristics set on a view are also passed to the parent's retainCharacteristics
            // before being applied here.
            parent.retainCharacteristics(characteristics);
            return super.characteristics(characteristics);
        }

        @Override
        public void forEachLong(@Nonnull LongConsumer consumer) {
            Objects.requireNonNull(consumer);
            final int toIndex = offset + length;
            long[] data = elements;
            // The loop also stops as soon as the counts diverge, for example when the consumer
            // changes the parent; the check after the loop then throws.
            for (int index = offset; modCount == parent.modCount && index < toIndex; index++) {
                consumer.accept(data[index]);
            }
            checkForComodification();
        }

        @Override public long getLong(int index) {
            checkForComodification();
            return super.getLong(index);
        }

        @Override public long setLong(int index, long value) {
            checkForComodification();
            return super.setLong(index, value);
        }

        @Override public void setAll(@Nonnull Array<? extends Long> array) {
            checkForComodification();
            super.setAll(array);
        }

        @Override public void addLong(long value) {
            checkForComodification();
            // Appending at index length shifts the parent's later elements right. The inherited
            // append writes at offset+length without shifting and would overwrite the element that
            // follows the view.
            super.addLong(length, value);
        }

        @Override public void addLong(int index, long value) {
            checkForComodification();
            super.addLong(index, value);
        }

        @Override public void addAll(@Nonnull Array<? extends Long> array) {
            checkForComodification();
            // Inserting at index length keeps the parent's later elements, as in addLong above.
            super.addAll(length, array);
        }

        @Override public void addAll(int index, @Nonnull Array<? extends Long> array) {
            checkForComodification();
            super.addAll(index, array);
        }

        @Override public boolean removeLong(long value) {
            checkForComodification();
            return super.removeLong(value);
        }

        @Override public long longRemove(int index) {
            checkForComodification();
            return super.longRemove(index);
        }

        @Override public boolean removeAll(@Nonnull Array<?> array) {
            checkForComodification();
            return super.removeAll(array);
        }

        @Override public boolean retainAll(@Nonnull Array<?> array) {
            checkForComodification();
            return super.retainAll(array);
        }

        @Override public long[] toArray() {
            checkForComodification();
            return super.toArray();
        }

        @Override public long[] toArray(@Nonnull long[] array) {
            checkForComodification();
            return super.toArray(array);
        }

        @Override public long[] array() {
            checkForComodification();
            return super.array();
        }
    }

    @Override
    public DynamicLongArray offset(int offset) {
        if (offset == 0) return this;
        // The new view starts offset elements further in and ends where this one ends. Example:
        // offset 2 and length 5 with argument 3 give offset 5 and length 2.
        final int newOffset = this.offset + offset;
        final int newLength = length - offset;
        subArrayCheck(newOffset, newLength);
        return new SubDynamicLongArrayImpl(this, newOffset, newLength);
    }

    @Override
    public DynamicLongArray length(int length) {
        if (this.length == length) return this;
        subArrayCheck(offset, length);
        return new SubDynamicLongArrayImpl(this, offset, length);
    }

    @Override
    public DynamicLongArray subArray(int fromIndex, int toIndex) {
        final int newOffset = offset + fromIndex;
        final int newLength = toIndex - fromIndex;
        // An identical range returns this array instead of a new view.
        if (newOffset == offset && newLength == length) return this;
        subArrayCheck(newOffset, newLength);
        return new SubDynamicLongArrayImpl(this, newOffset, newLength);
    }

    /**
     * index and lastIndex are positions in the backing array, so offset is subtracted whenever one
     * is passed to the array's own methods.
     */
    private class ArrayIteratorImpl implements ArrayIterator.OfLong {
        /**
         * Index of element to be returned by subsequent call to next.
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
         * List should have.  If this expectation is violated, the iterator
         * has detected concurrent modification.
         */
        int expectedModCount;

        ArrayIteratorImpl() {
            this.expectedModCount = DynamicLongArrayImpl.this.modCount;
        }

        ArrayIteratorImpl(int index) {
            this.expectedModCount = DynamicLongArrayImpl.this.modCount;
            this.index = offset + index;
        }

        void checkForComodification() {
            if (DynamicLongArrayImpl.this.modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            // Also runs the enclosing array's own check, which for a view compares counts with its
            // parents.
            DynamicLongArrayImpl.this.checkForComodification();
        }

        public boolean hasNext() {
            return index < offset + length;
        }

        public long nextLong() {
            checkForComodification();
            int i = index;
            if (i >= offset + length) throw new NoSuchElementException();
            long[] data = DynamicLongArrayImpl.this.elements;
            // The index can pass the end of the array only if the array was replaced or shrunk
            // without the counts showing it, so this is reported as concurrent modification.
            if (i >= data.length) throw new ConcurrentModificationException();
            index = i + 1;
            lastIndex = i;
            return data[i];
        }

        public void remove() {
            if (lastIndex < 0) throw new IllegalStateException();
            checkForComodification();

            try {
                DynamicLongArrayImpl.this.longRemove(lastIndex - offset);
                // After next, setting index to lastIndex steps back over the removed slot so the
                // following element is not skipped; after previous, index already equals
                // lastIndex. Refreshing expectedModCount keeps this iterator's own change from
                // being reported.
                index = lastIndex;
                lastIndex = -1;
                expectedModCount = DynamicLongArrayImpl.this.modCount;
            } catch (IndexOutOfBoundsException ignore) {
                // A range failure here means the array shrank underneath the iterator.
                throw new ConcurrentModificationException();
            }
        }

        public boolean hasPrevious() {
            return index > offset;
        }

        public long previousLong() {
            checkForComodification();
            int i = index - 1;
            if (i < offset) throw new NoSuchElementException();
            long[] data = DynamicLongArrayImpl.this.elements;
            if (i >= data.length) throw new ConcurrentModificationException();
            index = i;
            lastIndex = i;
            return data[i];
        }

        public int nextIndex() {
            return index - offset;
        }

        public int previousIndex() {
            return index - offset - 1;
        }

        public void setLong(long value) {
            if (lastIndex < 0) throw new IllegalStateException();
            checkForComodification();

            try {
                DynamicLongArrayImpl.this.set(lastIndex - offset, value);
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }

        public void addLong(long value) {
            checkForComodification();

            try {
                int i = index;
                // The new element goes in before the cursor and index moves past it, so next
                // returns the element that was at the cursor. remove and setLong are refused until
                // next or previous runs again.
                DynamicLongArrayImpl.this.add(i - offset, value);
                index = i + 1;
                lastIndex = -1;
                expectedModCount = DynamicLongArrayImpl.this.modCount;
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }
    }

    @Override
    public ArrayIterator.OfLong iterator() {
        return new ArrayIteratorImpl();
    }

    @Override
    public ArrayIterator.OfLong iterator(int index) {
        // Only the upper bound is checked here; an index equal to length gives an iterator placed
        // after the last element.
        if (index > length) throw new IndexOutOfBoundsException();
        return new ArrayIteratorImpl(index);
    }

    // Serializable

    @Override
    Object writeReplace() {
        // Instances are never written directly; the proxy records only the live elements.
        return new SerializationProxy(this);
    }

    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        // Rejects streams that carry this class itself, so deserialized instances can come only
        // from the proxy's readResolve.
        throw new InvalidObjectException("Proxy required");
    }

    private static class SerializationProxy implements Serializable {
        static final long serialVersionUID = 4229328125262992002L;
        /**
         * offset and elements are transient because writeObject writes only the length elements
         * starting at offset. defaultWriteObject covers length, characteristics and
         * clearReservedElements.
         */
        transient int offset;
        final int length;
        final int characteristics;
        final boolean clearReservedElements;
        transient long[] elements;

        SerializationProxy(DynamicLongArrayImpl array) {
            this.offset = array.offset;
            this.length = array.length;
            this.characteristics = array.characteristics;
            this.clearReservedElements = array.clearReservedElements();
            this.elements = array.elements;
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            // Write out element count, and any hidden stuff
            s.defaultWriteObject();
            for (int i = 0; i < length; i++) {
                s.writeLong(elements[offset + i]);
            }
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            // Read in size, and any hidden stuff
            s.defaultReadObject();
            // The array read back is exactly length long and starts at index 0, which is why
            // readResolve passes offset 0.
            elements = new long[length];
            for (int i = 0; i < length; i++) {
                elements[i] = s.readLong();
            }
        }

        private Object readResolve() {
            DynamicLongArrayImpl array = new DynamicLongArrayImpl(elements, 0, length, characteristics, false);
            // The flag is restored through the setter; its assertion passes because this is a root
            // instance.
            array.setClearReservedElements(clearReservedElements);
            return array;
        }
    }
}
