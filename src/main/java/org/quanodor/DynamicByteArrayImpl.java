/*
 * Implements a growable byte array over a shared byte[] buffer: a root instance holds the buffer,
 * and offset, length and subArray create views over ranges of it that form a parent chain. Inserts
 * and removals move the used tail of the whole buffer with System.arraycopy, grow capacity when
 * needed, and report the change through updateLength, which views pass up so every level adjusts
 * its length and modCount. Views and iterators keep a copy of modCount and throw
 * ConcurrentModificationException when the structure changed elsewhere. Characteristic flags such
 * as SORTED and DISTINCT are narrowed or re-evaluated after each change, and serialization writes
 * only the covered bytes through a proxy that rebuilds a standalone root.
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

import org.quanodor.function.ByteConsumer;

class DynamicByteArrayImpl extends MutableByteArrayImpl implements DynamicByteArray {

    /**
     * When true, a shrinking updateLength writes zero into each slot it gives up instead of only
     * lowering length. A view forwards both the setter and clearReservedElements() to its parent,
     * so the flag that takes effect is the root's.
     */
    private boolean clearReservedElements = false;

    /**
     * The number of times this array has been structurally modified.
     * Iterators and sub-arrays compare against it to detect concurrent
     * modification and fail fast.
     */
    protected transient int modCount = 0;

    /**
     * Views pass copy as false so they write into the same buffer as their parent.
     */
    DynamicByteArrayImpl(@Nonnull byte[] array, int offset, int length, int characteristics, boolean copy) {
        super(array, offset, length, characteristics, copy);
    }

    /**
     * A version of rangeCheck used by add and addAll.
     */
    private void rangeCheckForAdd(int index) {
        // The bound is this array's own length, so index may equal length and insertion at the end
        // is allowed.
        Arrays.rangeCheckForAdd(length, index);
    }

    protected void checkForComodification() {
        //a root array has no parent to compare against
    }

    /**
     * Every call increments modCount, including a diff of 0. In a view it runs on the view and
     * then on each ancestor, so view and parent stay equal while siblings fall behind.
     */
    protected void updateLength(int diff) {
        modCount++;
        // Example with clearing on: length 5 and diff -2 writes zero into elements[4] and
        // elements[3] and leaves length at 3.
        if(clearReservedElements && diff < 0) {
            int newLength = this.length + diff;
            while(length != newLength){
                elements[--length] = 0;
            }
        }
        else
            length += diff;
    }

    /**
     * Only swaps the reference; the view override also sets it on every ancestor, so after growth
     * the whole chain points at the same new buffer.
     */
    protected void setArray(byte[] array) {
        elements = array;
    }

    /**
     * A view returns its root's length instead, so tail shifts and capacity checks cover every
     * used byte of the shared buffer, including parent elements past the view.
     */
    protected int rootLength() {
        return length;
    }

    @Override
    protected int filterCharacteristics(int characteristics) {
        // NONNULL, MUTABLE and DYNAMIC are always added, whatever the caller passed.
        return (characteristics | NONNULL | MUTABLE | DYNAMIC);
    }

    @Override
    public void setClearReservedElements(boolean b) {
        // The assertion holds for a root because a view overrides this method and forwards it
        // upward.
        assert getClass() == DynamicByteArrayImpl.class;
        this.clearReservedElements = b;
    }

    protected boolean clearReservedElements() {
        return clearReservedElements;
    }

    /**
     * Increases the capacity of this {@code DynamicArray} instance, if
     * necessary, to ensure that it can hold at least the number of elements
     * specified by the minimum capacity argument.
     *
     */
    private void ensureCapacity(int capacity) {
        int reservedCapacity = elements.length;
        if (capacity > reservedCapacity) {
            // The new size is one and a half times the old capacity, or the requested capacity if
            // that is larger: 10 slots asked for 11 gives 15, and 0 slots asked for 1 gives 1.
            // Comparing differences with zero keeps these checks correct when the grown size
            // overflows int.
            int newCapacity = reservedCapacity + (reservedCapacity >> 1);
            if (newCapacity - capacity < 0)
                newCapacity = capacity;
            if (newCapacity - Arrays.MAX_ARRAY_SIZE > 0)
                newCapacity = Arrays.hugeCapacity(capacity);
            // copyOf keeps the existing bytes and pads with zeros; going through setArray lets a
            // view push the new buffer to its ancestors.
            setArray(java.util.Arrays.copyOf(elements, newCapacity));
        }
    }

    @Override
    public void add(Byte object) {
        // Boxed entry points report to Tripwire when it is enabled; unboxing a null Byte in the
        // call below throws NullPointerException.
        if(Tripwire.ENABLED)
            Tripwire.trip(getClass());
        addByte(object);
    }

    @Override
    public void addByte(byte value)  {
        // For a root, rootLength() equals length, so the byte goes right after the last one; a
        // view never runs this body, since its override inserts at its own end instead.
        ensureCapacity(rootLength() + 1);
        int elementIndex = offset + length;
        elements[elementIndex] = value;
        updateLength(1);
        // When SORTED is set, characteristics are re-evaluated for the element just written.
        if(hasCharacteristics(SORTED))
            updateCharacteristics(elementIndex, value);
    }

    @Override
    public void add(int index, Byte object) {
        if (Tripwire.ENABLED)
            Tripwire.trip(getClass());
        addByte(index, object);
    }

    @Override
    public void addByte(int index, byte value)  {
        rangeCheckForAdd(index);

        int rootLength = rootLength();
        int elementIndex = offset + index, len;
        ensureCapacity(rootLength + 1);
        // Everything from the insertion point to the root's used end moves one slot right, so
        // parent elements past a view move with it; with root length 5, offset 0 and index 2,
        // slots 2..4 move to 3..5 and slot 2 takes the value.
        if ((rootLength != elementIndex) && (len = rootLength - elementIndex) > 0)
            System.arraycopy(elements, elementIndex, elements, elementIndex + 1,
                                             len);
        elements[elementIndex] = value;
        updateLength(1);
        if(hasCharacteristics(SORTED))
            updateCharacteristics(elementIndex, value);
    }

    @Override
    public void addAll(@Nonnull Array<? extends Byte> array) {
        int arrayLength = array.length();
        // Empty input changes nothing and leaves modCount as it is.
        if(arrayLength > 0) {
            // The source is fetched before ensureCapacity, so if growth replaces this buffer the
            // source still refers to the bytes as they were.
            byte[] data = UnsafeArray.byteReadAccess(array);
            ensureCapacity(rootLength() + arrayLength);
            int elementIndex = offset + length;
            System.arraycopy(data, array.offset(), elements, elementIndex, arrayLength);
            updateLength(arrayLength);
            // Flags are narrowed by the appended array's characteristics before SORTED is tested.
            retainCharacteristics(array.characteristics());
            if(hasCharacteristics(SORTED))
                updateCharacteristics(elementIndex, array);
        }
    }

    @Override
    public void addAll(int index, @Nonnull Array<? extends Byte> array) {
        rangeCheckForAdd(index);

        int arrayLength = array.length();
        if(arrayLength > 0) {
            byte[] data = UnsafeArray.byteReadAccess(array);
            int rootLength = rootLength();
            ensureCapacity(rootLength + arrayLength);
            int elementIndex = offset + index, len;
            // The tail moves right by arrayLength to open a gap that the source then fills; with
            // root length 6, offset 0, index 2 and three bytes, slots 2..5 move to 5..8 and the
            // new bytes land in 2..4.
            if (rootLength != elementIndex
                    && (len = rootLength - elementIndex) > 0)
                System.arraycopy(elements, elementIndex, elements, elementIndex + arrayLength, len);
            System.arraycopy(data, array.offset(), elements, elementIndex, arrayLength);
            updateLength(arrayLength);
            retainCharacteristics(array.characteristics());
            if(hasCharacteristics(SORTED))
                updateCharacteristics(elementIndex, array);
        }
    }

    @Override
    public void setAll(@Nonnull Array<? extends Byte> array) {
        int lengthDiff = array.length() - this.length;
        // Equal lengths only overwrite, without updateLength, so modCount stays unchanged.
        if(lengthDiff == 0)
            System.arraycopy(UnsafeArray.byteReadAccess(array), array.offset(), elements, offset, length);
        else {
            int rootLength = rootLength(), len;
            if (lengthDiff > 0)
                ensureCapacity(rootLength + lengthDiff);
            // The bytes after this range move to sit right after the new contents; with offset 2,
            // length 3, root length 10 and five new bytes, lengthDiff is 2, slots 5..9 move to
            // 7..11 and the new bytes fill 2..6. A negative lengthDiff moves the tail left the
            // same way.
            if ((len = rootLength - (offset + length)) > 0)
                System.arraycopy(elements, offset + length, elements, offset + array.length(), len);
            if ((len = array.length()) > 0)
                System.arraycopy(UnsafeArray.byteReadAccess(array), array.offset(), elements, offset, len);
            updateLength(lengthDiff);
        }
        // Flags are replaced by the source's rather than narrowed; in a view the override also
        // narrows the parent's flags.
        characteristics(array.characteristics());
        if(hasCharacteristics(SORTED))
            updateCharacteristics(offset, array);
    }

    @Override
    public Byte remove(int index) {
        if(Tripwire.ENABLED)
            Tripwire.trip(getClass());
        return byteRemove(index);
    }

    @Override
    public byte byteRemove(int index) {
        rangeCheck(index);

        // The value is read before the shift overwrites its slot.
        byte oldValue = elements[offset + index];

        shiftElements(index, 1);
        // With at most one element left, SORTED and DISTINCT are added.
        if(this.length <= 1)
            addCharacteristics(SORTED | DISTINCT);
        return oldValue;
    }

    @Override
    public boolean remove(Object object) {
        // Objects that are not a Byte return false without reaching Tripwire.
        if (object instanceof Byte) {
            if(Tripwire.ENABLED)
                Tripwire.trip(getClass());
            return removeByte((Byte) object);
        }
        else
            return false;
    }

    @Override
    public boolean removeByte(byte value) {
        // With SORTED set, binary search finds the element; otherwise a linear scan removes the
        // first match.
        if (hasCharacteristics(SORTED)) {
            // A negative result is treated as not found.
            int index = Arrays.binarySearch(this, value);
            if (index >= 0) {
                byteRemove(index);
                return true;
            } else
                return false;
        } else {
            // The scan walks absolute buffer positions, so a match is converted back to an index
            // in this array with index - offset.
            for (int index = offset, toIndex = offset + length; index < toIndex; index++) {
                if (elements[index] == value) {
                    byteRemove(index - offset);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean removeAll(@Nonnull Array<?> array) {
        ByteArray cast = UnsafeCast.toByte(array);
        // Keys that cast to a byte array take the unboxed path; any other array takes the boxed
        // one.
        if (cast != null)
            return removeByte(cast, false);
        else
            return remove(array, false);
    }

    @Override
    public boolean retainAll(@Nonnull Array<?> array) {
        ByteArray cast = UnsafeCast.toByte(array);
        // complement true keeps exactly the elements the keys contain.
        if (cast != null)
            return removeByte(cast, true);
        else
            return remove(array, true);
    }

    /**
     * Shared by removeAll, where complement is false and elements found in keys are dropped, and
     * retainAll, where complement is true and only those elements are kept.
     */
    private boolean remove(Array<?> keys, boolean complement) {
        // To remove when DISTINCT is set and this array is longer than the keys, each key is removed
        // one by one instead of testing every element.
        if (!complement
                && hasCharacteristics(DISTINCT)
                && length > keys.length()) {
            // Because DISTINCT allows each value at most once, a single remove per key deletes
            // every match.
            boolean modified = false;
            ArrayIterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                modified |= remove(key);
            }
            return modified;
        } else {
            // Compacts in place: rIndex reads every element and wIndex writes the kept ones, so
            // kept bytes stay in order at the front of the range.
            int rIndex = offset, wIndex = rIndex,
                    toIndex = offset+length,
                    removed;
            byte[] data = elements;
            for (; rIndex < toIndex; rIndex++) {
                if (keys.contains(data[rIndex]) == complement)
                    data[wIndex++] = data[rIndex];
            }
            if ((removed = (toIndex - wIndex)) > 0) {
                // Passing length - 1 makes shiftElements start at the end of the range, so the
                // root's tail moves down onto wIndex; with offset 0, length 5, root length 7 and
                // two removed, slots 5..6 move to 3..4 and length drops to 3.
                shiftElements(this.length - 1, removed);
                if(this.length <= 1)
                    addCharacteristics(SORTED | DISTINCT);
                return true;
            } else
                return false;
        }
    }

    /**
     * Same algorithm as the boxed remove, but with unboxed keys through containsByte and nextByte.
     */
    private boolean removeByte(ByteArray keys, boolean complement) {
        if (!complement
                && hasCharacteristics(DISTINCT)
                && length > keys.length()) {
            boolean modified = false;
            ArrayIterator.OfByte it = keys.iterator();
            while (it.hasNext()) {
                modified |= removeByte(it.nextByte());
            }
            return modified;
        } else {
            int rIndex = offset, wIndex = rIndex,
                    toIndex = offset+length,
                    removed;
            byte[] data = elements;
            for (; rIndex < toIndex; rIndex++) {
                if (keys.containsByte(data[rIndex]) == complement)
                    data[wIndex++] = data[rIndex];
            }
            if ((removed = (toIndex - wIndex)) > 0) {
                shiftElements(this.length - 1, removed);
                if(this.length <= 1)
                    addCharacteristics(SORTED | DISTINCT);
                return true;
            } else
                return false;
        }
    }

    @Override
    public void clear() {
        // Going through setAll with EMPTY means bytes of the parent past this range move down and
        // the flags are taken from EMPTY.
        setAll((Array)EMPTY);
    }

    @Override
    public void compact() {
        // For a view rootLength() is the root's used length, so compacting a view trims the shared
        // buffer, not only the view's range.
        int rootLength = rootLength();
        // Trims capacity to the root length; setArray keeps parents on the same buffer, and
        // updateLength(0) makes other views and iterators see the replaced buffer.
        if(rootLength != elements.length) {
            setArray(java.util.Arrays.copyOf(elements, rootLength));
            updateLength(0);
        }
    }

    @Override
    public void distinct() {
        sort();
        // If DISTINCT is already set, nothing is removed.
        if(!hasCharacteristics(DISTINCT)) {
            if(length > 1) {
                int rIndex = offset + 1, wIndex = rIndex,
                        toIndex = offset + length,
                        removed;
                // The scan drops only a value equal to the last kept one, so only adjacent repeats
                // go; sort() runs first.
                byte previous = elements[offset];
                byte next;
                // Example [1,1,2,2,2,3]: 1, 2 and 3 end at the front, wIndex stops three past
                // offset and three elements are removed.
                while (rIndex < toIndex) {
                    next = elements[rIndex++];
                    if (next != previous) {
                        elements[wIndex++] = next;
                        previous = next;
                    }
                }
                if ((removed = (rIndex - wIndex)) > 0)
                    shiftElements(this.length - 1, removed);
            }
            // With length 0 or 1 nothing is scanned, but DISTINCT is still added.
            addCharacteristics(DISTINCT);
        }
    }

    //moves the elements after index down by removed places and shrinks the length
    private void shiftElements(int index, int removed) {
        // rootLength() makes bytes of the parent past this range move too; slots freed at the end
        // are zeroed only by updateLength when clearing is on.
        int elementIndex = offset + index + 1, len;
        if ((len = rootLength() - elementIndex) > 0)
            System.arraycopy(elements, elementIndex,
                             elements, elementIndex - removed, len);
        updateLength(-removed);  // Increments modCount
    }

    /**
     * A view of a range of a parent {@code DynamicByteArrayImpl}. Structural
     * changes made through the view are propagated to the parent.
     */
    private static class SubDynamicByteArrayImpl extends DynamicByteArrayImpl {
        final DynamicByteArrayImpl parent;

        SubDynamicByteArrayImpl(@Nonnull DynamicByteArrayImpl parent, int offset, int length) {
            // The view starts with its parent's buffer, flags and modCount; a later change through
            // the parent or a sibling leaves this count behind and fails checkForComodification.
            super(parent.elements, offset, length, parent.characteristics, false);

            this.parent = parent;
            this.modCount = parent.modCount;
        }

        @Override
        public void setClearReservedElements(boolean b) {
            parent.setClearReservedElements(b);
        }

        @Override
        protected boolean clearReservedElements() {
            return parent.clearReservedElements();
        }

        @Override
        protected void checkForComodification() {
            if(this.modCount != parent.modCount)
                throw new ConcurrentModificationException();
            // Checking continues up the chain, so a change made through any ancestor is also
            // detected.
            parent.checkForComodification();
        }

        @Override
        protected void setArray(byte[] array) {
            super.setArray(array);
            // Each level reads through its own elements field, so every ancestor must adopt the
            // new buffer.
            parent.setArray(array);
        }

        @Override
        protected int rootLength() {
            return parent.rootLength();
        }

        @Override
        protected void updateLength(int diff) {
            // This view's length and modCount move first, then the parent recurses, so every level
            // up to the root shifts by the same diff.
            super.updateLength(diff);
            parent.updateLength(diff);
        }

        @Override
        protected void updateCharacteristics(int elementIndex, byte value) {
            super.updateCharacteristics(elementIndex, value);
            // The parent is re-evaluated only if it still holds SORTED itself.
            if(parent.hasCharacteristics(SORTED))
                parent.updateCharacteristics(elementIndex, value);
        }

        @Override
        protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Byte> array) {
            super.updateCharacteristics(elementIndex, array);
            if(parent.hasCharacteristics(SORTED))
                parent.updateCharacteristics(elementIndex, array);
        }

        @Override
        public int characteristics(int characteristics) {
            // The parent's flags are narrowed with the given ones before the view takes them.
            parent.retainCharacteristics(characteristics);
            return super.characteristics(characteristics);
        }

        @Override
        public void forEachByte(@Nonnull ByteConsumer consumer) {
            Objects.requireNonNull(consumer);
            // The loop stops once the parent's modCount moves away from this view's, as after a
            // change made outside the view, and the check after it throws.
            for (int index = this.offset, toIndex = this.offset + this.length;
                 modCount == parent.modCount && index < toIndex; index++) {
                consumer.accept(this.elements[index]);
            }
            checkForComodification();
        }

        @Override
        public byte getByte(int index) {
            checkForComodification();
            return super.getByte(index);
        }

        @Override
        public byte setByte(int index, byte value) {
            checkForComodification();
            return super.setByte(index, value);
        }

        @Override
        public void setAll(@Nonnull Array<? extends Byte> array) {
            checkForComodification();
            super.setAll(array);
        }

        @Override
        public void addByte(byte value)  {
            checkForComodification();
            // Appending from a view inserts at the view's end, so parent elements after the range
            // are shifted rather than overwritten.
            super.addByte(length, value);
        }

        @Override
        public void addByte(int index, byte value)  {
            checkForComodification();
            super.addByte(index, value);
        }

        @Override
        public void addAll(@Nonnull Array<? extends Byte> array) {
            checkForComodification();
            // Same as addByte: inserting at the view's end keeps the parent's later elements
            // intact.
            super.addAll(length, array);
        }

        @Override
        public void addAll(int index, @Nonnull Array<? extends Byte> array) {
            checkForComodification();
            super.addAll(index, array);
        }

        @Override
        public boolean removeByte(byte value) {
            checkForComodification();
            return super.removeByte(value);
        }

        @Override
        public byte byteRemove(int index) {
            checkForComodification();
            return super.byteRemove(index);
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
        public byte[] toArray() {
            checkForComodification();
            return super.toArray();
        }

        @Override
        public byte[] toArray(@Nonnull byte[] array) {
            checkForComodification();
            return super.toArray(array);
        }

        @Override
        public byte[] array() {
            checkForComodification();
            return super.array();
        }
    }

    @Override
    public DynamicByteArray offset(int offset) {
        // An offset of 0 returns this instead of a new view.
        if(offset == 0)
            return this;

        // Offsets are absolute in the shared buffer: a view at offset 2 with length 5 given
        // offset(3) yields offset 5 and length 2. The new view's parent is this, which may itself
        // be a view.
        int newOffset = this.offset + offset;
        int newLength = this.length - offset;

        subArrayCheck(newOffset, newLength);
        return new SubDynamicByteArrayImpl(this, newOffset, newLength);
    }

    @Override
    public DynamicByteArray length(int length) {
        if (this.length == length)
            return this;

        // The new view keeps this offset and only changes the length.
        subArrayCheck(this.offset, length);
        return new SubDynamicByteArrayImpl(this, this.offset, length);
    }

    @Override
    public DynamicByteArray subArray(int fromIndex, int toIndex) {
        // subArray(1, 4) on a view at offset 2 gives offset 3 and length 3.
        int newOffset = this.offset + fromIndex;
        int newLength = toIndex - fromIndex;
        if (newOffset == this.offset && newLength == this.length)
            return this;

        subArrayCheck(newOffset, newLength);
        return new SubDynamicByteArrayImpl(this, newOffset, newLength);
    }

    /**
     * index and lastIndex are absolute buffer positions, converted back with - offset when calling
     * the outer array's methods.
     */
    private class ArrayIteratorImpl implements ArrayIterator.OfByte {
        /**
         * Index of element to be returned by subsequent call to next.
         */
        int index = DynamicByteArrayImpl.this.offset;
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
        int expectedModCount = DynamicByteArrayImpl.this.modCount;

        ArrayIteratorImpl() {this(0);}

        ArrayIteratorImpl(int index) {
            this.index = DynamicByteArrayImpl.this.offset + index;
        }

        void checkForComodification() {
            if (DynamicByteArrayImpl.this.modCount != expectedModCount)
                throw new ConcurrentModificationException();
            // After its own count, the outer array's check runs, which for a view also compares
            // against its ancestors.
            DynamicByteArrayImpl.this.checkForComodification();
        }

        public boolean hasNext() {
            // Reads the live offset and length, so hasNext follows removals and insertions made
            // through this iterator.
            return index < offset + length;
        }

        public byte nextByte() {
            checkForComodification();
            int i = index;
            if (i >= offset + length)
                throw new NoSuchElementException();
            byte[] data = DynamicByteArrayImpl.this.elements;
            // A buffer shorter than the position, as after compact shrinks it, is reported as
            // concurrent modification.
            if (i >= data.length)
                throw new ConcurrentModificationException();
            index = i + 1;
            return data[lastIndex = i];
        }

        public void remove() {
            if (lastIndex < 0)
                throw new IllegalStateException();
            checkForComodification();

            try {
                DynamicByteArrayImpl.this.byteRemove(lastIndex - offset);
                // Moving index back to lastIndex makes the next call return the element that slid
                // into the removed slot; lastIndex -1 rejects a second remove or set until next or
                // previous runs, and expectedModCount takes the count byteRemove raised.
                index = lastIndex;
                lastIndex = -1;
                expectedModCount = modCount;
            } catch (IndexOutOfBoundsException ex) {
                // An index error here means the array changed under the iterator, so it is
                // reported as concurrent modification.
                throw new ConcurrentModificationException();
            }
        }

        public boolean hasPrevious() {
            return index > offset;
        }

        public byte previousByte() {
            checkForComodification();
            int i = index - 1;
            if (i < offset)
                throw new NoSuchElementException();
            byte[] data = DynamicByteArrayImpl.this.elements;
            if (i >= data.length)
                throw new ConcurrentModificationException();
            index = i;
            return data[lastIndex = i];
        }

        public int nextIndex() {
            return index - offset;
        }

        public int previousIndex() {
            return index - offset - 1;
        }

        public void setByte(byte e) {
            if (lastIndex < 0)
                throw new IllegalStateException();
            checkForComodification();

            try {
                // set changes no length, so expectedModCount stays as it is.
                DynamicByteArrayImpl.this.set(lastIndex - offset, e);
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }

        public void addByte(byte e) {
            checkForComodification();

            try {
                int i = index;
                DynamicByteArrayImpl.this.add(i - offset, e);
                // index moves past the new element, so next returns the element that followed it,
                // and lastIndex -1 blocks remove or set until next or previous.
                index = i + 1;
                lastIndex = -1;
                expectedModCount = modCount;
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }
    }

    public ArrayIterator.OfByte iterator() {
        return new ArrayIteratorImpl();
    }

    public ArrayIterator.OfByte iterator(int index) {
        // index may equal length, placing the cursor after the last element.
        if (index > length) {
            throw new IndexOutOfBoundsException();
        }
        return new ArrayIteratorImpl(index);
    }

    // write object
    Object writeReplace() {
        // Serialization substitutes the proxy, so only the covered bytes and flags are written,
        // not the whole buffer or a view's parent.
        return new SerializationProxy(this);
    }

    // read object
    //SerializationProxy is used
    private void readObject(ObjectInputStream s)
            throws InvalidObjectException {
        // A stream that names this class directly instead of the proxy is rejected.
        throw new InvalidObjectException("Proxy required");
    }

    private static class SerializationProxy implements Serializable {

        static final long serialVersionUID = 4229328125262992002L;

        /**
         * offset and elements are transient; writeObject writes the covered bytes itself.
         */
        transient int offset;
        final int length;
        final int characteristics;
        final boolean clearReservedElements;
        transient byte[] elements;

        SerializationProxy(DynamicByteArrayImpl array) {
            this.offset = array.offset;
            this.length = array.length;
            this.characteristics = array.characteristics;
            this.clearReservedElements = array.clearReservedElements();
            this.elements = array.elements;
        }

        private void writeObject(ObjectOutputStream s)
                throws IOException {
            // defaultWriteObject writes length, characteristics and clearReservedElements; each
            // covered byte then follows in order.
            s.defaultWriteObject();

            for(int i = 0; i < length; i++)
                s.writeByte(elements[offset + i]);
        }

        private void readObject(ObjectInputStream s)
                throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            // The rebuilt buffer holds exactly length bytes with no spare capacity.
            elements = new byte[length];
            for(int i = 0; i < length; i++)
                elements[i] = s.readByte();
        }

        private Object readResolve() {
            // Deserialization yields a root at offset 0 even when a view was written; copy false
            // means the fresh buffer is used directly.
            DynamicByteArrayImpl array = new DynamicByteArrayImpl(elements, 0, length, characteristics, false);
            array.setClearReservedElements(clearReservedElements);
            return array;
        }
    }
}
