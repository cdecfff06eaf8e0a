/*
 * Growable object array: a root instance owns a backing array, an offset and a length, grows the
 * backing array by half its size when full, and shifts later slots on insert and removal. Views
 * made by offset, length and subArray share the backing array with their parent. Each view
 * forwards length changes, array replacement, the slot-clearing flag and characteristic updates to
 * its parent, and reads rootLength from it, so the shared tail stays in order. Every length change
 * bumps modCount, which views and iterators compare to detect changes made behind their back. The
 * NONNULL, SORTED and DISTINCT bits are kept in step with insertions and removals, and
 * serialization goes through a proxy that writes only the live elements.
 */
package org.quanodor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class DynamicObjectArrayImpl<E> extends MutableObjectArrayImpl<E> implements DynamicObjectArray<E> {
    /**
     * When true, slots freed by a shrinking length are nulled; views never set their own copy but
     * forward the flag to the parent.
     */
    private boolean clearReservedElements = false;
    /**
     * Counts length changes; views copy the parent's value when created and compare against it
     * later.
     */
    protected transient int modCount = 0;
    
    DynamicObjectArrayImpl(@Nonnull E[] array, int offset, int length, int characteristics, Comparator<? super E> comparator, boolean copy) {
        super(array, offset, length, characteristics, comparator, copy);
    }
    
    private void rangeCheckForAdd(int index) {
        Arrays.rangeCheckForAdd(this.length, index);
    }
    
    /**
     * No-op at the root; views override it to compare their count with the parent's.
     */
    protected void checkForComodification() {
    }
    
    /**
     * Every call bumps modCount, even with diff 0, which compact relies on. When clearing is on
     * and the length shrinks, the do-while nulls each vacated slot while counting length down,
     * e.g. length 5 and diff -2 nulls slots 4 and 3; otherwise the length is simply adjusted.
     */
    protected void updateLength(int diff) {
        ++this.modCount;
        if (this.clearReservedElements && diff < 0) {
            int newLength = this.length + diff;
            do {
                this.elements[--this.length] = null;
            } while(this.length != newLength);
        } else {
            this.length += diff;
        }
    }
    
    /**
     * Views override this to push the new array up to every ancestor, since they all index the
     * same storage.
     */
    protected void setArray(Object[] array) {
        this.elements = array;
    }
    
    /**
     * Size of the whole used region of the shared storage: the root returns its length and views
     * ask their parent, so tail shifts also move elements lying after a view.
     */
    protected int rootLength() {
        return this.length;
    }
    
    @Override
    protected int filterCharacteristics(int characteristics) {
        // MUTABLE and DYNAMIC are always added, whatever the caller passes.
        return characteristics | MUTABLE | DYNAMIC;
    }
    
    @Override
    public void setClearReservedElements(boolean flag) {
        // The assert holds only on the root class; views override this and forward to their
        // parent, so the flag is held once per backing array.
        assert this.getClass() == DynamicObjectArrayImpl.class;
        this.clearReservedElements = flag;
    }
    
    protected boolean clearReservedElements() {
        return this.clearReservedElements;
    }
    
    /**
     * Grows by half the current capacity, or to exactly the needed size if that is larger, e.g.
     * capacity 10 needing 11 becomes 15, and 10 needing 20 becomes 20. The comparisons use
     * subtraction so an overflowed newCapacity still compares correctly, and sizes above
     * MAX_ARRAY_SIZE go to hugeCapacity. The copy is installed through setArray so views and
     * parents all see it.
     */
    private void ensureCapacity(int capacity) {
        int reservedCapacity = this.elements.length;
        if (capacity > reservedCapacity) {
            int newCapacity = reservedCapacity + (reservedCapacity >> 1);
            if (newCapacity - capacity < 0) {
                newCapacity = capacity;
            }
            if (newCapacity - Arrays.MAX_ARRAY_SIZE > 0) {
                newCapacity = Arrays.hugeCapacity(capacity);
            }
            this.setArray(java.util.Arrays.copyOf(this.elements, newCapacity));
        }
    }
    
    @Override
    public void add(@Nullable E object) {
        // Capacity is based on rootLength, since the whole shared region must fit, not only this
        // view.
        this.ensureCapacity(this.rootLength() + 1);
        final int elementIndex = this.offset + this.length;
        this.elements[elementIndex] = object;
        this.updateLength(1);
        // A null element clears NONNULL.
        if (object == null) this.removeCharacteristics(NONNULL);
        // SORTED is revisited only while still set, passing the slot and value just written.
        if (this.hasCharacteristics(SORTED)) this.updateCharacteristics(elementIndex, object);
    }

    @Override
    public void add(int index, @Nullable E object) {
        this.rangeCheckForAdd(index);

        int rootLength = this.rootLength();
        int elementIndex = this.offset + index;
        this.ensureCapacity(rootLength + 1);
        int len;
        // Moves everything from the insertion slot to the end of the root's used region one slot
        // right, including elements after a view, e.g. rootLength 4 and index 1 moves 3 elements
        // from slot 1 to slot 2; nothing moves when inserting at the end.
        if (rootLength != elementIndex && (len = rootLength - elementIndex) > 0) {
            System.arraycopy(this.elements, elementIndex, this.elements, elementIndex + 1, len);
        }
        this.elements[elementIndex] = object;
        this.updateLength(1);
        if (object == null) this.removeCharacteristics(NONNULL);
        if (this.hasCharacteristics(SORTED)) this.updateCharacteristics(elementIndex, object);
    }
    
    @Override
    public void addAll(@Nonnull Array<? extends E> array) {
        int arrayLength = array.length();
        if (arrayLength > 0) {
            // The source's elements start at array.offset() in this storage.
            Object[] a = UnsafeArray.readAccess(array);
            this.ensureCapacity(this.rootLength() + arrayLength);
            final int elementIndex = this.offset + this.length;
            System.arraycopy(a, array.offset(), this.elements, elementIndex, arrayLength);
            this.updateLength(arrayLength);
            // Only characteristic bits held by both this array and the source survive the merge.
            this.retainCharacteristics(array.characteristics());
            if (this.hasCharacteristics(SORTED)) this.updateCharacteristics(elementIndex, array);
        }
    }
    
    @Override
    public void addAll(int index, @Nonnull Array<? extends E> array) {
        this.rangeCheckForAdd(index);
        int arrayLength = array.length();
        if (arrayLength > 0) {
            Object[] a = UnsafeArray.readAccess(array);
            int rootLength = this.rootLength();
            this.ensureCapacity(rootLength + arrayLength);
            int elementIndex = this.offset + index;
            int len;
            // The tail, including root elements after a view, moves right by the whole source
            // length before the source is copied into the gap, e.g. inserting 3 elements at slot 2
            // with rootLength 6 moves 4 elements to slot 5.
            if (rootLength != elementIndex && (len = rootLength - elementIndex) > 0) {
                System.arraycopy(this.elements, elementIndex, this.elements, elementIndex + arrayLength, len);
            }
            System.arraycopy(a, array.offset(), this.elements, elementIndex, arrayLength);
            this.updateLength(arrayLength);
            this.retainCharacteristics(array.characteristics());
            if (this.hasCharacteristics(SORTED)) this.updateCharacteristics(elementIndex, array);
        }
    }
    
    @Override
    public void setAll(@Nonnull Array<? extends E> array) {
        int lengthDiff = array.length() - this.length;
        // Same length: overwrite in place with no shift and no length change, so modCount is not
        // bumped.
        if (lengthDiff == 0) {
            System.arraycopy(UnsafeArray.readAccess(array), array.offset(), this.elements, this.offset, this.length);
        } else {
            int rootLength = this.rootLength(), len;
            if (lengthDiff > 0) {
                this.ensureCapacity(rootLength + lengthDiff);
            }
            // Root elements behind this view move so they start right after the new content; e.g.
            // a view at offset 0 of length 3 receiving 5 elements moves the tail from slot 3 to
            // slot 5, and shrinking moves it left the same way.
            if ((len = rootLength - (this.offset + length)) > 0) {
                System.arraycopy(elements, this.offset + length, this.elements, this.offset + array.length(), len);
            }
            if ((len = array.length()) > 0) {
                System.arraycopy(UnsafeArray.readAccess(array), array.offset(), this.elements, this.offset, len);
            }
            this.updateLength(lengthDiff);
        }
        // Characteristics are taken from the source outright, not merged, since the whole content
        // is replaced.
        this.characteristics(array.characteristics());
        if (this.hasCharacteristics(SORTED)) this.updateCharacteristics(this.offset, array);
    }
    
    @Override
    public E remove(int index) {
        this.rangeCheck(index);
        E oldValue = (E)this.elements[this.offset + index];
        // Pulls the following elements left by one and lowers the length.
        this.shiftElements(index, 1);
        // The bits NONNULL, SORTED and DISTINCT are added once the array becomes empty.
        this.addCharacteristics(this.length == 0 ? NONNULL | SORTED | DISTINCT : 0);
        return oldValue;
    }

    @Override
    public boolean remove(Object object) {
        // Sorted arrays use binary search with the stored comparator; a null key with no
        // comparator skips the search and the method returns false.
        if (this.hasCharacteristics(SORTED)) {
            Comparator<? super E> comparator = this.getComparator();
            if (object != null || comparator != null) {
                int index = Arrays.binarySearch(this, object, comparator);
                if (index >= 0) {
                    this.remove(index);
                    return true;
                }
            }
        } else {
            // Linear scan over the view's slots with Objects.equals, so null matches null; only
            // the first match is removed, its slot turned back into a view index.
            for (int index = this.offset, toIndex = this.offset + this.length; index < toIndex; index++) {
                if (Objects.equals(this.elements[index], object)) {
                    this.remove(index - this.offset);
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public boolean removeAll(@Nonnull Array<?> array) {
        return remove(array, false);
    }
    
    @Override
    public boolean retainAll(@Nonnull Array<?> array) {
        return remove(array, true);
    }
    
    /**
     * Shared by removeAll (complement false, drops elements found in keys) and retainAll
     * (complement true, keeps only those found).
     */
    private boolean remove(Array<?> keys, boolean complement) {
        // Each key is removed once by lookup only when DISTINCT is set and there are
        // fewer keys than elements. Otherwise one compaction pass runs.
        if (!complement && this.hasCharacteristics(DISTINCT) && this.length > keys.length()) {
            boolean modified = false;
            for (Object key : keys) modified |= this.remove(key);
            return modified;
        } else {
            // wIndex trails rIndex, copying each kept element down over dropped ones, e.g. [a, b,
            // c, d] removing b leaves [a, c, d, d] with wIndex one past c.
            int rIndex = this.offset;
            int wIndex = rIndex;
            int toIndex = this.offset + this.length;
            Object[] a = this.elements;
            for (; rIndex < toIndex; ++rIndex) {
                if (keys.contains(a[rIndex]) == complement) {
                    a[wIndex++] = a[rIndex];
                }
            }
            int removed;
            if ((removed = toIndex - wIndex) > 0) {
                // Passing the last index makes shiftElements start its copy at the view's end and
                // land on wIndex, pulling the root's tail down over the leftover slots and
                // lowering length by removed.
                this.shiftElements(this.length - 1, removed);
                this.addCharacteristics(this.length == 0 ? NONNULL | SORTED | DISTINCT : 0);
                return true;
            } else {
                return false;
            }
        }
    }
    
    @Override
    public void clear() {
        // Clearing is setAll with an empty source: the tail behind a view is pulled down and the
        // characteristics become those of the empty array.
        this.setAll(ObjectArray.<E>emptyArray());
    }
    
    @Override
    public void compact() {
        int rootLength = this.rootLength();
        // Trims capacity to the used size; updateLength(0) then only bumps modCount, so open
        // iterators and views fail fast.
        if (rootLength != this.elements.length) {
            this.setArray(java.util.Arrays.copyOf(this.elements, rootLength));
            this.updateLength(0);
        }
    }
    
    @Override
    public void distinct() {
        // Sorting first brings equal elements together, which fastDistinct needs.
        this.sort();
        this.fastDistinct();
    }
    
    @Override
    public void distinct(Comparator<? super E> comparator) {
        this.sort(comparator);
        this.fastDistinct();
    }
    
    /**
     * Collapses runs of equal neighbours, so it depends on the sort before it, e.g. [1, 1, 2, 2,
     * 3] keeps [1, 2, 3] and removes 2. Skipped when DISTINCT is already set, and sets it
     * afterwards.
     */
    private void fastDistinct() {
        if (!this.hasCharacteristics(DISTINCT)) {
            if (this.length > 1) {
                // The first element is always kept, so reading and writing start one slot past the
                // offset.
                int rIndex = this.offset + 1, wIndex = rIndex, toIndex = this.offset + this.length, removed, len;
                Object next, previous = this.elements[this.offset];
                while (rIndex < toIndex) {
                    next = this.elements[rIndex++];
                    if (!Objects.equals(next, previous)) {
                        this.elements[wIndex++] = next;
                        previous = next;
                    }
                }
                if ((removed = rIndex - wIndex) > 0) {
                    // Root elements after this view are pulled down by the removed count so the
                    // shared storage stays contiguous.
                    if ((len = this.rootLength() - (this.offset + this.length)) > 0) {
                        System.arraycopy(this.elements, this.offset + this.length, this.elements, this.offset + this.length - removed, len);
                    }
                    this.updateLength(-removed);
                }
            }
            // Also reached for zero or one element, which are trivially distinct.
            this.addCharacteristics(DISTINCT);
        }
    }
 
    /**
     * Moves the root's used region starting just after index left by removed slots and lowers the
     * length by removed, e.g. removing index 2 of 5 at offset 0 copies slots 3..4 to 2..3 and
     * length becomes 4.
     */
    private void shiftElements(int index, int removed) {
        int len, elementIndex = this.offset + index + 1;
        if ((len = this.rootLength() - elementIndex) > 0) {
            System.arraycopy(this.elements, elementIndex, this.elements, elementIndex - removed, len);
        }
        this.updateLength(-removed);
    }
    
    private static class SubDynamicObjectArrayImpl<E> extends DynamicObjectArrayImpl<E> {
        final DynamicObjectArrayImpl<E> parent;

        SubDynamicObjectArrayImpl(@Nonnull DynamicObjectArrayImpl<E> parent, int offset, int length) {
            super((E[])parent.elements, offset, length, parent.characteristics, parent.comparator, false);
            this.parent = parent;
            // The counts stay equal while every change goes through the view, since updateLength
            // bumps both; a change made on the parent directly bumps only the parent's count.
            this.modCount = parent.modCount;
        }
        
        @Override
        public void setClearReservedElements(boolean flag) {
            this.parent.setClearReservedElements(flag);
        }
        
        @Override
        protected boolean clearReservedElements() {
            return this.parent.clearReservedElements();
        }
        
        @Override
        protected void checkForComodification() {
            // Recurses up the chain so a change made on any ancestor is detected.
            if (this.modCount != this.parent.modCount) throw new ConcurrentModificationException();
            this.parent.checkForComodification();
        }
        
        @Override
        protected void setArray(Object[] array) {
            super.setArray(array);
            this.parent.setArray(array);
        }
        
        @Override
        protected int rootLength() {
            return this.parent.rootLength();
        }
        
        @Override
        protected void updateLength(int diff) {
            super.updateLength(diff);
            // The parent's length follows; at the root the clearing flag applies, so freed slots
            // there can be nulled.
            this.parent.updateLength(diff);
        }
        
        @Override
        protected void updateCharacteristics(int elementIndex, E object) {
            super.updateCharacteristics(elementIndex, object);
            // Forwarded only while the parent still has SORTED.
            if (this.parent.hasCharacteristics(SORTED)) this.parent.updateCharacteristics(elementIndex, object);
        }
        
        @Override
        protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends E> array) {
            super.updateCharacteristics(elementIndex, array);
            if (this.parent.hasCharacteristics(SORTED)) this.parent.updateCharacteristics(elementIndex, array);
        }
        
        @Override
        protected void setComparator(@Nullable Comparator<? super E> comparator) {
            super.setComparator(comparator);
            // Setting a comparator on a view drops SORTED and the comparator from the
            // parent.
            this.parent.removeCharacteristics(SORTED);
            this.parent.setComparator(null);
        }
        
        @Override
        public int characteristics(int characteristics) {
            // The parent keeps only the bits also given for the view, since the view's content is
            // part of the parent's.
            this.parent.retainCharacteristics(characteristics);
            return super.characteristics(characteristics);
        }

        @Override
        public void forEach(@Nonnull Consumer<? super E> consumer) {
            Objects.requireNonNull(consumer);
            int toIndex = this.offset + this.length;
            Object[] a = this.elements;
            // The loop stops as soon as the counts differ, and the check after it then throws.
            for (int index = this.offset; this.modCount == parent.modCount && index < toIndex; ++index)
                consumer.accept((E)a[index]);
            this.checkForComodification();
        }
        
        @Override
        public E get(int index) {
            this.checkForComodification();
            return super.get(index);
        }
        
        @Override
        public @Nonnull E getNonnull(int index) {
            this.checkForComodification();
            return super.getNonnull(index);
        }

        @Override
        public E set(int index, E value) {
            this.checkForComodification();
            return super.set(index, value);
        }
        
        @Override
        public void setAll(@Nonnull Array<? extends E> array) {
            this.checkForComodification();
            super.setAll(array);
        }
        
        @Override
        public void add(E object) {
            this.checkForComodification();
            // Inserts at the view's end, shifting the parent's later elements, rather than at the
            // root's end.
            super.add(this.length, object);
        }

        @Override
        public void add(int index, E object) {
            this.checkForComodification();
            super.add(index, object);
        }

        @Override
        public void addAll(@Nonnull Array<? extends E> array) {
            this.checkForComodification();
            super.addAll(this.length, array);
        }
        
        @Override
        public void addAll(int index, @Nonnull Array<? extends E> array) {
            this.checkForComodification();
            super.addAll(index, array);
        }
        
        @Override
        public boolean remove(Object object) {
            this.checkForComodification();
            return super.remove(object);
        }
        
        @Override
        public E remove(int index) {
            this.checkForComodification();
            return super.remove(index);
        }
        
        @Override
        public boolean removeAll(@Nonnull Array<?> array) {
            this.checkForComodification();
            return super.removeAll(array);
        }
        
        @Override
        public boolean retainAll(@Nonnull Array<?> array) {
            this.checkForComodification();
            return super.retainAll(array);
        }
        
        @Override
        public Object[] toArray() {
            this.checkForComodification();
            return super.toArray();
        }

        @Override
        public <T> T[] toArray(@Nonnull T[] array) {
            this.checkForComodification();
            return super.toArray(array);
        }
        
        @Override
        public Object[] array() {
            this.checkForComodification();
            return super.array();
        }
    }
    
    @Override
    public DynamicObjectArray<E> offset(int offset) {
        // The view starts n slots later and is n shorter, e.g. offset 2 and length 10 with
        // offset(3) gives offset 5, length 7.
        if (offset == 0) return this;
        int newOffset = this.offset + offset;
        int newLength = this.length - offset;
        subArrayCheck(newOffset, newLength);
        return new SubDynamicObjectArrayImpl<>(this, newOffset, newLength);
    }
    
    @Override
    public DynamicObjectArray<E> length(int length) {
        // A different length gives a view keeping the current offset.
        if (this.length == length) return this;
        subArrayCheck(this.offset, length);
        return new SubDynamicObjectArrayImpl<>(this, this.offset, length);
    }
    
    @Override
    public DynamicObjectArray<E> subArray(int fromIndex, int toIndex) {
        int newOffset = this.offset + fromIndex;
        int newLength = toIndex - fromIndex;
        // The full range returns this instead of a view.
        if (newOffset == this.offset && newLength == this.length) return this;
        subArrayCheck(newOffset, newLength);
        return new SubDynamicObjectArrayImpl<>(this, newOffset, newLength);
    }
    
    private class ArrayIteratorImpl implements ArrayIterator<E> {
        /**
         * index and lastIndex are absolute slots in the backing array; lastIndex is -1 when no
         * element was returned since the last add or remove, which blocks remove and set.
         */
        int index, lastIndex;
        int expectedModCount;
        
        ArrayIteratorImpl() {
            this(0);
        }
        
        ArrayIteratorImpl(int index) {
            this.lastIndex = -1;
            this.expectedModCount = modCount;
            this.index = DynamicObjectArrayImpl.this.offset + index;
        }
        
        void checkForComodification() {
            if (modCount != this.expectedModCount) {
                throw new ConcurrentModificationException();
            }
            DynamicObjectArrayImpl.this.checkForComodification();
        }
 
        @Override
        public boolean hasNext() {
            return this.index < DynamicObjectArrayImpl.this.offset + DynamicObjectArrayImpl.this.length;
        }
        
        @Override
        public E next() {
            this.checkForComodification();
            int i = this.index;
            // Bounds are reread on each call, so length changes made through this iterator are
            // seen; a slot past the backing array means the storage shrank underneath.
            if (i >= DynamicObjectArrayImpl.this.offset + DynamicObjectArrayImpl.this.length) throw new NoSuchElementException();
            E[] a = (E[])DynamicObjectArrayImpl.this.elements;
            if (i >= a.length) throw new ConcurrentModificationException();
            this.index = i + 1;
            this.lastIndex = i;
            return a[i];
        }
        
        @Override
        public void remove() {
            if (this.lastIndex < 0) throw new IllegalStateException();
            this.checkForComodification();
            try {
                DynamicObjectArrayImpl.this.remove(this.lastIndex - DynamicObjectArrayImpl.this.offset);
                // The cursor returns to the removed slot, which after the shift holds the next
                // element.
                this.index = this.lastIndex;
                this.lastIndex = -1;
                // Resyncs with the count bumped by this iterator's own removal.
                this.expectedModCount = modCount;
            }
            catch (IndexOutOfBoundsException e) {
                throw new ConcurrentModificationException();
            }
        }
        
        @Override
        public boolean hasPrevious() {
            return this.index > DynamicObjectArrayImpl.this.offset;
        }
        
        @Override
        public E previous() {
            this.checkForComodification();
            int i = this.index - 1;
            if (i < DynamicObjectArrayImpl.this.offset) throw new NoSuchElementException();
            E[] a = (E[])DynamicObjectArrayImpl.this.elements;
            if (i >= a.length) throw new ConcurrentModificationException();
            this.index = i;
            this.lastIndex = i;
            return a[i];
        }
        
        @Override
        public int nextIndex() {
            return this.index - DynamicObjectArrayImpl.this.offset;
        }
        
        @Override
        public int previousIndex() {
            return this.index - DynamicObjectArrayImpl.this.offset - 1;
        }
        
        @Override
        public void set(E object) {
            if (this.lastIndex < 0) throw new IllegalStateException();
            this.checkForComodification();
            try {
                DynamicObjectArrayImpl.this.set(this.lastIndex - DynamicObjectArrayImpl.this.offset, object);
            } catch (IndexOutOfBoundsException e) {
                throw new ConcurrentModificationException();
            }
        }
        
        @Override
        public void add(E object) {
            this.checkForComodification();
            try {
                int i = this.index;
                DynamicObjectArrayImpl.this.add(i - DynamicObjectArrayImpl.this.offset, object);
                // The cursor moves past the inserted element so next returns what followed the
                // insertion point.
                this.index = i + 1;
                this.lastIndex = -1;
                this.expectedModCount = modCount;
            } catch (IndexOutOfBoundsException e) {
                throw new ConcurrentModificationException();
            }
        }
        
    }
    
    @Override
    public ArrayIterator<E> iterator() {
        return new ArrayIteratorImpl();
    }
    
    @Override
    public ArrayIterator<E> iterator(int index) {
        // Only the upper bound is checked here; index equal to length puts the cursor after the
        // last element.
        if (index > this.length) {
            throw new IndexOutOfBoundsException();
        }
        return new ArrayIteratorImpl(index);
    }
    
    @Override
    Object writeReplace() {
        // Serialization goes through the proxy; readObject below rejects streams holding this
        // class itself.
        return new SerializationProxy<>(this);
    }
    
    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        throw new InvalidObjectException("Proxy required");
    }
    
    private static class SerializationProxy<E> implements Serializable {
        static final long serialVersionUID = -2800230118091415227L;
        final Class<?> cls;
        final int length;
        /**
         * offset and elements are transient: writeObject writes just the length live elements, and
         * readObject rebuilds an array starting at slot 0.
         */
        transient int offset;
        transient Object[] elements;
        final int characteristics;
        final Comparator<? super E> comparator;
        final boolean clearReservedElements;

        SerializationProxy(@Nonnull DynamicObjectArrayImpl<E> array) {
            this.offset = array.offset;
            this.length = array.length;
            this.characteristics = array.characteristics;
            this.comparator = array.comparator;
            this.elements = array.elements;
            this.clearReservedElements = array.clearReservedElements();
            // Component type of the backing array, so deserialization recreates an array of the
            // same runtime type.
            this.cls = this.elements.getClass().getComponentType();
        }
        
        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
            for (int i = 0; i < this.length; ++i) s.writeObject(this.elements[this.offset + i]);
        }
        
        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            this.elements = (Object[])java.lang.reflect.Array.newInstance(this.cls, this.length);
            for (int i = 0; i < this.length; ++i) this.elements[i] = s.readObject();
        }
        
        private Object readResolve() {
            // Rebuilt as a root at offset 0 over an array exactly length long, so the flag can be
            // set on it directly.
            DynamicObjectArrayImpl<E> array = new DynamicObjectArrayImpl<>((E[])this.elements, 0, this.length, this.characteristics, this.comparator, false);
            array.setClearReservedElements(this.clearReservedElements);
            return array;
        }
    }
    
}
