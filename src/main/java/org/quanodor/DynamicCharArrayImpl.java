/*
 * Implements a growable char array whose live elements sit in a backing buffer from offset for
 * length slots, plus views that share that buffer. Inserts and removals move all data up to
 * rootLength(), so chars behind a view stay contiguous. Length changes go through updateLength,
 * which bumps modCount. In a view, length changes and buffer swaps from ensureCapacity or compact
 * are also forwarded to the parent. Views and iterators compare modCount snapshots and throw
 * ConcurrentModificationException once the array was changed another way. Serialization goes
 * through a proxy that writes only the visible chars.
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

import org.quanodor.function.CharConsumer;

/**
 * Root array: rootLength() is its own length and checkForComodification does nothing;
 * SubDynamicCharArrayImpl overrides both hooks to defer to a parent.
 */
class DynamicCharArrayImpl extends MutableCharArrayImpl implements DynamicCharArray {

    /**
     * When true, shrinking zeroes the vacated slots; a sub-array's own field stays false because
     * its setter and getter go to the parent.
     */
    private boolean clearReservedElements = false;

    /**
     * Bumped by every updateLength call, even with a diff of zero, and compared against snapshots
     * held by sub-arrays and iterators.
     */
    protected transient int modCount = 0;

    DynamicCharArrayImpl(@Nonnull char[] array, int offset, int length, int characteristics, boolean copy) {
        super(array, offset, length, characteristics, copy);
    }

    private void rangeCheckForAdd(int index) {
        Arrays.rangeCheckForAdd(length, index);
    }

    protected void checkForComodification() {
    }

    /**
     * Shrinking with clearing counts length down one slot at a time, zeroing elements[length-1]
     * down to elements[newLength]; e.g. length 5 and diff -2 zeroes slots 4 and 3. Growing, or
     * shrinking without clearing, only adjusts the counter.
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

    /**
     * Hook for buffer replacement; views override it to hand the new buffer up the parent chain.
     */
    protected void setArray(char[] array) {
        elements = array;
    }

    /**
     * End of the used part of the shared buffer; every shift of trailing data is bounded by it,
     * not by this view's own length.
     */
    protected int rootLength() {
        return length;
    }

    /**
     * NONNULL, MUTABLE and DYNAMIC are always set on a dynamic array, whatever was passed in.
     */
    @Override
    protected int filterCharacteristics(int characteristics) {
        return characteristics | NONNULL | MUTABLE | DYNAMIC;
    }

    @Override
    public void setClearReservedElements(boolean flag) {
        assert (getClass() == DynamicCharArrayImpl.class); // package access, sealed type
        clearReservedElements = flag;
    }

    protected boolean clearReservedElements() {
        return clearReservedElements;
    }

    /**
     * Grows by half the current size, or straight to capacity if that is more; e.g. 10 slots
     * needing 11 become 15, and 0 slots needing 1 become 1. Comparing differences with zero keeps
     * the test right when the grown size overflows to a negative value; above
     * Arrays.MAX_ARRAY_SIZE the size comes from Arrays.hugeCapacity.
     */
    private void ensureCapacity(int capacity) {
        int reservedCapacity = elements.length;
        if (capacity > reservedCapacity) {
            // overflow-conscious code
            int newCapacity = reservedCapacity + (reservedCapacity >> 1);
            if (newCapacity - capacity < 0) {
                newCapacity = capacity;
            }
            if (newCapacity - Arrays.MAX_ARRAY_SIZE > 0) {
                newCapacity = Arrays.hugeCapacity(capacity);
            }
            // copyOf keeps the used prefix and pads with zeros; going through setArray lets a view
            // pass the new buffer on to its parents.
            setArray(java.util.Arrays.copyOf(elements, newCapacity));
        }
    }

    @Override
    public void add(Character object) {
        if (Tripwire.ENABLED) Tripwire.trip(getClass());
        // A null Character throws NullPointerException on unboxing, before the array changes.
        addChar(object);
    }

    @Override
    public void addChar(char value) {
        // Capacity is measured against rootLength() because the buffer is shared with any data
        // behind this view.
        ensureCapacity(rootLength() + 1);
        int elementIndex = offset + length;
        elements[elementIndex] = value;
        updateLength(+1);
        // With SORTED set, the new value is passed on so the characteristics can be checked
        // against it.
        if (hasCharacteristics(SORTED))
            updateCharacteristics(elementIndex, value);
    }

    @Override
    public void add(int index, Character object) {
        if (Tripwire.ENABLED) Tripwire.trip(getClass());
        addChar(index, object);
    }

    @Override
    public void addChar(int index, char value) {
        rangeCheckForAdd(index);
        int rootLength = rootLength();
        int elementIndex = offset + index;
        ensureCapacity(rootLength + 1);
        int len;
        // Shifts every char from the insertion point up to rootLength() one slot right, including
        // a parent's data behind a view; e.g. "abc" with 'x' at index 1 copies "bc" one slot right
        // and yields "axbc".
        if (rootLength != elementIndex && (len = rootLength - elementIndex) > 0) {
            System.arraycopy(elements, elementIndex, elements, elementIndex + 1, len);
        }
        elements[elementIndex] = value;
        updateLength(+1);
        if (hasCharacteristics(SORTED))
            updateCharacteristics(elementIndex, value);
    }

    @Override
    public void addAll(@Nonnull Array<? extends Character> array) {
        int arrayLength = array.length();
        if (arrayLength > 0) {
            char[] a = UnsafeArray.charReadAccess(array);
            ensureCapacity(rootLength() + arrayLength);
            int elementIndex = offset + length;
            System.arraycopy(a, array.offset(), elements, elementIndex, arrayLength);
            updateLength(+arrayLength);
            // The source's characteristics go to retainCharacteristics before SORTED is rechecked
            // over the appended range.
            retainCharacteristics(array.characteristics());
            if (hasCharacteristics(SORTED))
                updateCharacteristics(elementIndex, array);
        }
    }

    @Override
    public void addAll(int index, @Nonnull Array<? extends Character> array) {
        rangeCheckForAdd(index);
        int arrayLength = array.length();
        if (arrayLength > 0) {
            char[] a = UnsafeArray.charReadAccess(array);
            int rootLength = rootLength();
            ensureCapacity(rootLength + arrayLength);
            int elementIndex = offset + index;
            int len;
            if (rootLength != elementIndex && (len = rootLength - elementIndex) > 0) {
                // Moves the existing tail right by arrayLength, opening a gap exactly as wide as
                // the inserted block.
                System.arraycopy(elements, elementIndex, elements, elementIndex + arrayLength, len);
            }
            System.arraycopy(a, array.offset(), elements, elementIndex, arrayLength);
            updateLength(+arrayLength);
            retainCharacteristics(array.characteristics());
            if (hasCharacteristics(SORTED))
                updateCharacteristics(elementIndex, array);
        }
    }

    /**
     * Replaces this view's chars with the source's and moves data behind the view so it follows
     * the new end; e.g. a view of 3 set from 5 chars shifts that tail right by 2 before copying.
     * Equal lengths need only the copy and leave modCount unchanged.
     */
    @Override
    public void setAll(@Nonnull Array<? extends Character> array) {
        int lengthDiff = array.length() - length;
        if (lengthDiff == 0) {
            System.arraycopy(UnsafeArray.charReadAccess(array), array.offset(), elements, offset, length);
        } else {
            int rootLength = rootLength();
            if (lengthDiff > 0) {
                ensureCapacity(rootLength + lengthDiff);
            }
            int len;
            if ((len = rootLength - (offset + length)) > 0) {
                // The tail moves before the copy, so a longer source cannot overwrite it and a
                // shorter one pulls it left.
                System.arraycopy(elements, offset + length, elements, offset + array.length(), len);
            }
            if ((len = array.length()) > 0) {
                System.arraycopy(UnsafeArray.charReadAccess(array), array.offset(), elements, offset, len);
            }
            // clear remaining elements
            updateLength(lengthDiff);
        }
        characteristics(array.characteristics());
        if (hasCharacteristics(SORTED))
            updateCharacteristics(offset, array);
    }

    @Override
    public Character remove(int index) {
        if (Tripwire.ENABLED) Tripwire.trip(getClass());
        return charRemove(index);
    }

    @Override
    public char charRemove(int index) {
        // shiftElements(index, 1) copies the chars after index one slot left; e.g. "abcd" minus
        // index 1 becomes "acd".
        rangeCheck(index);
        char oldValue = elements[offset + index];
        shiftElements(index, 1);
        // SORTED and DISTINCT are added once at most one element remains.
        if (length <= 1)
            addCharacteristics(SORTED | DISTINCT);
        return oldValue;
    }

    @Override
    public boolean remove(Object object) {
        // A null argument fails the instanceof test, so it returns false like any non-Character.
        if (object instanceof Character) {
            if (Tripwire.ENABLED) Tripwire.trip(getClass());
            return removeChar((char) object);
        }
        return false;
    }

    @Override
    public boolean removeChar(char value) {
        // With SORTED set, the index comes from a binary search instead of a linear scan; a
        // negative result means absent.
        if (hasCharacteristics(SORTED)) {
            int index = Arrays.binarySearch(this, value);
            if (index >= 0) {
                charRemove(index);
                return true;
            }
            return false;
        } else {
            int toIndex = offset + length;
            // Without SORTED, the first occurrence is removed.
            for (int index = offset; index < toIndex; index++) {
                if (elements[index] == value) {
                    // charRemove expects an index relative to offset
                    charRemove(index - offset);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean removeAll(@Nonnull Array<?> array) {
        // When the keys can be viewed as a CharArray, the primitive path tests each char with
        // containsChar; otherwise every element is boxed for contains.
        CharArray cast = UnsafeCast.toChar(array);
        if (cast != null) {
            return removeChar(cast, false);
        } else {
            return remove(array, false);
        }
    }

    @Override
    public boolean retainAll(@Nonnull Array<?> array) {
        CharArray cast = UnsafeCast.toChar(array);
        if (cast != null) {
            // complement true keeps only the elements that the keys contain.
            return removeChar(cast, true);
        } else {
            return remove(array, true);
        }
    }

    // removes elements contained in keys, or those not contained in keys if complement is true
    private boolean remove(Array<?> keys, boolean complement) {
        // With DISTINCT set and fewer keys than elements, one removal per key is taken as enough.
        // That costs one lookup per key instead of one contains call per element. The complement
        // path always compacts.
        if (!complement && hasCharacteristics(DISTINCT) && length > keys.length()) {
            boolean modified = false;
            for (Object key : keys) {
                // Each key goes through remove(Object), so keys that are not Character values
                // remove nothing.
                modified |= remove(key);
            }
            return modified;
        } else {
            // compact the retained elements towards the front
            int rIndex = offset;
            int wIndex = rIndex;
            int toIndex = offset + length;
            char[] a = elements;
            for(; rIndex < toIndex; rIndex++) {
                // An element is kept when its membership equals complement: non-keys survive
                // removeAll, keys survive retainAll.
                if (keys.contains(a[rIndex]) == complement) {
                    a[wIndex++] = a[rIndex];
                }
            }
            // shift the tail over the removed elements
            int removed = toIndex - wIndex;
            if (removed > 0) {
                // With index length - 1, shiftElements starts at offset + length and pulls data
                // behind this view left over the freed slots. E.g. a view "abcd" with keys {b}
                // compacts to "acd" with removed 1, and the char after the view moves from offset
                // + 4 to offset + 3.
                shiftElements(length - 1, removed);
                if (length <= 1)
                    addCharacteristics(SORTED | DISTINCT);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Same algorithm as remove(Array, boolean), but keys are tested with containsChar on primitive
     * chars.
     */
    private boolean removeChar(CharArray keys, boolean complement) {
        if (!complement && hasCharacteristics(DISTINCT) && length > keys.length()) {
            boolean modified = false;
            for (ArrayIterator.OfChar it = keys.iterator(); it.hasNext(); ) {
                modified |= removeChar(it.nextChar());
            }
            return modified;
        } else {
            // compact the retained elements towards the front
            int rIndex = offset;
            int wIndex = rIndex;
            int toIndex = offset + length;
            char[] a = elements;
            for(; rIndex < toIndex; rIndex++) {
                if (keys.containsChar(a[rIndex]) == complement) {
                    a[wIndex++] = a[rIndex];
                }
            }
            // shift the tail over the removed elements
            int removed = toIndex - wIndex;
            if (removed > 0) {
                shiftElements(length - 1, removed);
                if (length <= 1)
                    addCharacteristics(SORTED | DISTINCT);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void clear() {
        // Goes through setAll, so tail shifting, clearing of vacated slots and the characteristics
        // update apply as for any replacement.
        setAll(EMPTY);
    }

    @Override
    public void compact() {
        int rootLength = rootLength();
        if (rootLength != elements.length) {
            setArray(java.util.Arrays.copyOf(elements, rootLength));
            // Only bumps modCount, so sub-arrays and iterators created earlier fail their next
            // check instead of running on the old buffer.
            updateLength(0);
        }
    }

    @Override
    public void distinct() {
        // Sorts, then drops adjacent duplicates and marks the array with DISTINCT. Arrays already
        // flagged are only sorted.
        sort();
        if (!hasCharacteristics(DISTINCT)) {
            if (length > 1) {
                // minimize auto-boxing, bound checks and others
                int rIndex = offset + 1;
                int wIndex = rIndex;
                int toIndex = offset + length;
                // We do not use separate variables for different offsets but define wIndex as start at head,
                // increment wIndex at tail elements with changed value only, and use rIndex as main cursor.
                char[] a = elements;
                // The first char is always kept; previous tracks the last char written so only
                // changes are copied.
                char previous = a[offset];
                while (rIndex < toIndex) {
                    char next = a[rIndex++];
                    if (next != previous) {
                        a[wIndex++] = next;
                        previous = next;
                    }
                }
                // E.g. sorted "aabcc" keeps "abc": rIndex ends at 5 and wIndex at 3, so removed is
                // 2.
                int removed = rIndex - wIndex;
                if (removed > 0) {
                    // shift elements behind this array over the removed ones
                    int len;
                    // Data behind this view starts at offset + length and is pulled left by
                    // removed.
                    if ((len = rootLength() - (offset + length)) > 0) {
                        System.arraycopy(a, offset + length, a, offset + length - removed, len);
                    }
                    updateLength(-removed);
                }
            }
            addCharacteristics(DISTINCT);
        }
    }

    /**
     * E.g. root "abcd" with shiftElements(1, 1) copies "cd" from slot 2 to slot 1, giving "acdd"
     * before updateLength drops the length to 3 and, with clearing on, zeroes slot 3.
     */
    private void shiftElements(int index, int removed) {
        // move all elements after index, including those behind this array, left by removed
        int elementIndex = offset + index + 1;
        int len;
        if ((len = rootLength() - elementIndex) > 0) {
            System.arraycopy(elements, elementIndex, elements, elementIndex - removed, len);
        }
        updateLength(-removed);
    }

    /**
     * Its modCount moves in step with the parent's only while changes pass through this view,
     * because updateLength runs on both; changes through the parent or a sibling leave it behind
     * and make checkForComodification throw.
     */
    private static class SubDynamicCharArrayImpl extends DynamicCharArrayImpl {

        final DynamicCharArrayImpl parent;

        SubDynamicCharArrayImpl(@Nonnull DynamicCharArrayImpl parent, int offset, int length) {
            // no clone of characteristics
            // no copy of array
            super(parent.elements, offset, length, parent.characteristics, false);
            this.parent = parent;
            // Snapshot that checkForComodification compares against.
            modCount = parent.modCount;
        }

        @Override
        public void setClearReservedElements(boolean flag) {
            // delegate to parent
            parent.setClearReservedElements(flag);
        }

        @Override
        protected boolean clearReservedElements() {
            // delegate to parent
            return parent.clearReservedElements();
        }

        @Override
        protected void checkForComodification() {
            if (modCount != parent.modCount) {
                throw new ConcurrentModificationException();
            }
            // Walks up the chain, so a view of a view also fails when an ancestor further up
            // changed.
            parent.checkForComodification();
        }

        @Override
        protected void setArray(char[] array) {
            super.setArray(array);
            // Keeps the parent on the grown or trimmed buffer after ensureCapacity or compact on
            // this view.
            parent.setArray(array);
        }

        @Override
        protected int rootLength() {
            // delegate to parent
            return parent.rootLength();
        }

        @Override
        protected void updateLength(int diff) {
            super.updateLength(diff);
            // Lengths along the parent chain grow and shrink together, and each level's modCount
            // is bumped.
            parent.updateLength(diff);
        }

        @Override
        protected void updateCharacteristics(int elementIndex, char value) {
            super.updateCharacteristics(elementIndex, value);
            // The parent is updated only while it still holds SORTED itself.
            if (parent.hasCharacteristics(SORTED))
                parent.updateCharacteristics(elementIndex, value);
        }

        @Override
        protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Character> array) {
            super.updateCharacteristics(elementIndex, array);
            if (parent.hasCharacteristics(SORTED))
                parent.updateCharacteristics(elementIndex, array);
        }

        @Override
        public int characteristics(int characteristics) {
            // delegate to parent
            parent.retainCharacteristics(characteristics);
            return super.characteristics(characteristics);
        }

        @Override
        public void forEachChar(@Nonnull CharConsumer consumer) {
            Objects.requireNonNull(consumer);
            int toIndex = offset + length;
            char[] a = elements;
            // The loop stops as soon as the two modCounts differ, e.g. when the consumer changes
            // the parent directly; checkForComodification then throws.
            for (int index = offset; modCount == parent.modCount && index < toIndex; index++) {
                consumer.accept(a[index]);
            }
            checkForComodification();
        }

        @Override
        public char getChar(int index) {
            checkForComodification();
            return super.getChar(index);
        }

        @Override
        public char setChar(int index, char value) {
            checkForComodification();
            return super.setChar(index, value);
        }

        @Override
        public void setAll(@Nonnull Array<? extends Character> array) {
            checkForComodification();
            super.setAll(array);
        }

        // Adding without an index is done at the end of the sub-array.

        @Override
        public void addChar(char value) {
            checkForComodification();
            // The base addChar(char) writes at offset + length without shifting, which in a view
            // would overwrite the parent's char behind it; the indexed form shifts that data right
            // instead.
            super.addChar(length, value);
        }

        @Override
        public void addChar(int index, char value) {
            checkForComodification();
            super.addChar(index, value);
        }

        @Override
        public void addAll(@Nonnull Array<? extends Character> array) {
            checkForComodification();
            // Same reason as addChar: the indexed addAll shifts the parent's data behind the view.
            super.addAll(length, array);
        }

        @Override
        public void addAll(int index, @Nonnull Array<? extends Character> array) {
            checkForComodification();
            super.addAll(index, array);
        }

        @Override
        public boolean removeChar(char value) {
            checkForComodification();
            return super.removeChar(value);
        }

        @Override
        public char charRemove(int index) {
            checkForComodification();
            return super.charRemove(index);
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
        public char[] toArray() {
            checkForComodification();
            return super.toArray();
        }

        @Override
        public char[] toArray(@Nonnull char[] array) {
            checkForComodification();
            return super.toArray(array);
        }

        @Override
        public char[] array() {
            checkForComodification();
            return super.array();
        }

    }

    @Override
    public DynamicCharArray offset(int offset) {
        if (offset == 0)
            return this;
        else {
            // E.g. a view at offset 2 with length 10 given offset(3) becomes a sub-array at buffer
            // offset 5 with length 7; zero returns this.
            int newOffset = this.offset + offset;
            int newLength = this.length - offset;
            subArrayCheck(newOffset, newLength);
            return new DynamicCharArrayImpl.SubDynamicCharArrayImpl(this, newOffset, newLength);
        }
    }

    @Override
    public DynamicCharArray length(int length) {
        if (this.length == length)
            return this;
        else {
            // Keeps the offset; only the visible length changes.
            subArrayCheck(offset, length);
            return new DynamicCharArrayImpl.SubDynamicCharArrayImpl(this, offset, length);
        }
    }

    @Override
    public DynamicCharArray subArray(int fromIndex, int toIndex) {
        // E.g. fromIndex 2 and toIndex 5 give a view at offset + 2 with length 3; the full range
        // returns this.
        int newOffset = this.offset + fromIndex;
        int newLength = toIndex - fromIndex;
        if (newOffset == this.offset && newLength == this.length)
            return this;
        else {
            subArrayCheck(newOffset, newLength);
            return new DynamicCharArrayImpl.SubDynamicCharArrayImpl(this, newOffset, newLength);
        }
    }

    /**
     * Inner class reading the outer array's offset, length, elements and modCount live. index and
     * lastIndex are absolute buffer positions; lastIndex is -1 when no element may be removed or
     * set.
     */
    private class ArrayIteratorImpl implements ArrayIterator.OfChar {

        int index = offset;
        int lastIndex = -1;
        int expectedModCount = modCount;

        ArrayIteratorImpl() {
            this(0);
        }

        ArrayIteratorImpl(int index) {
            this.index = offset + index;
        }

        void checkForComodification() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            // Also runs the outer array's own check, so an iterator over a view fails when the
            // view's parent changed.
            DynamicCharArrayImpl.this.checkForComodification();
        }

        @Override
        public boolean hasNext() {
            return index < offset + length;  // bounded by modCount
        }

        @Override
        public char nextChar() {
            // do not reverse order of checks
            // i.e. parent might shift elements and update modCount
            checkForComodification();
            int i = index;
            if (i >= offset + length) // bounded by modCount
                throw new NoSuchElementException();
            char[] a = elements; // fetch parent array in order to avoid ArrayIndexOutOfBoundsException
            if (i >= a.length) // bounded by modCount
                throw new ConcurrentModificationException();
            index = i + 1;
            lastIndex = i;
            return a[i];
        }

        @Override
        public void remove() {
            if (lastIndex < 0)
                throw new IllegalStateException();
            checkForComodification();
            try {
                // lastIndex is absolute, charRemove expects an index relative to offset
                DynamicCharArrayImpl.this.charRemove(lastIndex - offset);
                // Stepping back to lastIndex makes the next nextChar return the char that moved
                // into the removed slot; after previousChar the cursor already sits there.
                index = lastIndex;
                lastIndex = -1;
                // Adopts the new modCount, so only this iterator's own removals are tolerated.
                expectedModCount = modCount;
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }

        @Override
        public boolean hasPrevious() {
            return index > offset;  // bounded by modCount
        }

        @Override
        public char previousChar() {
            // do not reverse order of checks
            // i.e. parent might shift elements and update modCount
            checkForComodification();
            int i = index - 1;
            if (i < offset) // bounded by modCount
                throw new NoSuchElementException();
            char[] a = elements; // fetch parent array in order to avoid ArrayIndexOutOfBoundsException
            if (i >= a.length) // bounded by modCount
                throw new ConcurrentModificationException();
            // Setting both index and lastIndex to i lets remove and setChar act on the char just
            // returned.
            index = i;
            lastIndex = i;
            return a[i];
        }

        @Override
        public int nextIndex() {
            // Converts back to a view-relative position; previousIndex is always one less.
            return index - offset;
        }

        @Override
        public int previousIndex() {
            return index - offset - 1;
        }

        @Override
        public void setChar(char value) {
            if (lastIndex < 0)
                throw new IllegalStateException();
            checkForComodification();
            try {
                // expectedModCount is left as is, so the next call throws if set changed modCount.
                DynamicCharArrayImpl.this.set(lastIndex - offset, value);
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }

        @Override
        public void addChar(char value) {
            checkForComodification();
            try {
                // Inserts before the cursor and moves past the new char, so a following nextChar
                // returns what came after it; lastIndex is cleared, so remove and setChar need a
                // fresh nextChar or previousChar first.
                int i = index;
                DynamicCharArrayImpl.this.add(i - offset, value);
                index = i + 1;
                lastIndex = -1;
                expectedModCount = modCount;
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }
    }

    @Override
    public ArrayIterator.OfChar iterator() {
        return new ArrayIteratorImpl();
    }

    @Override
    public ArrayIterator.OfChar iterator(int index) {
        // An index equal to length is allowed and places the cursor after the last char.
        if (index > length)
            throw new IndexOutOfBoundsException();
        return new ArrayIteratorImpl(index);
    }

    /**
     * Configures serialization to write a SerializationProxy object.
     *
     * @return the replacement object to be serialized
     * @see ObjectOutputStream
     * @see SerializationProxy
     */
    @Override
    Object writeReplace() {
        return new DynamicCharArrayImpl.SerializationProxy(this);
    }

    /**
     * Rejects direct deserialization, a SerializationProxy is required.
     * Does not implement readObjectNoData() because we always write elements in SerializationProxy.
     *
     * @param s the stream
     * @see java.io.Serializable
     */
    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        throw new InvalidObjectException("Proxy required");
    }

    /**
     * Carries length, characteristics and the clearing flag as default fields, with the visible
     * chars as extra stream data; offset and elements are transient because only the range from
     * offset for length chars is written.
     */
    private static class SerializationProxy implements Serializable {

        static final long serialVersionUID = 8871286316684455405L;

        transient int offset;

        final int length;

        final int characteristics;

        final boolean clearReservedElements;

        // all elements in sub-array with length elements
        transient char[] elements;

        /**
         * Reads the flag through clearReservedElements(), so a sub-array records its root's
         * setting. writeReplace is inherited, so a sub-array deserializes as an independent root
         * holding only its own chars.
         */
        SerializationProxy(DynamicCharArrayImpl array) {
            this.offset = array.offset;
            this.length = array.length;
            this.characteristics = array.characteristics;
            this.clearReservedElements = array.clearReservedElements();
            // The buffer is referenced, not copied; writeObject reads it when the stream is
            // written.
            this.elements = array.elements;
        }

        // Explicit write / read is required in proxy class

        private void writeObject(ObjectOutputStream s) throws IOException {
            // defaultWriteObject writes the three non-transient fields; the chars follow with one
            // writeChar each, in order.
            s.defaultWriteObject();
            for (int i = 0; i < length; i++) {
                s.writeChar(elements[offset + i]);
            }
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            // The rebuilt buffer holds exactly length chars from index 0, with no reserved room.
            elements = new char[length];
            for (int i = 0; i < length; i++) {
                elements[i] = s.readChar();
            }
        }

        // Explicit creation is required in proxy class

        private Object readResolve() {
            // Rebuilds a root over the read buffer at offset 0 and full length, then restores the
            // flag through the setter, whose assert holds because the class is exactly
            // DynamicCharArrayImpl.
            DynamicCharArrayImpl array = new DynamicCharArrayImpl(elements, 0, length, characteristics, false);
            array.setClearReservedElements(clearReservedElements);
            return array;
        }

    }

}
