/*
 * Implements a growable float array over a shared backing float[] with an offset and length, plus
 * views (SubDynamicFloatArrayImpl) that edit the same storage in place. Each insert, removal or
 * bulk change moves the root's tail with System.arraycopy and then reports the size change through
 * updateLength, which a view forwards to its parent, so lengths and modCount stay in step up the
 * chain. A reallocation travels up the same way through setArray. Views and iterators compare
 * modCount with their owner before access and throw ConcurrentModificationException when the owner
 * was changed another way. Serialization goes through a proxy that writes only the visible
 * elements.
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

import org.quanodor.function.FloatConsumer;

/**
 * Characteristics flags such as SORTED and DISTINCT are kept current after each change, so lookups
 * like removeFloat can pick a binary search.
 */
class DynamicFloatArrayImpl extends MutableFloatArrayImpl
    implements DynamicFloatArray
{

    /**
     * Only the root holds this flag: views route setClearReservedElements to their parent, so a
     * view's own copy stays false and its updateLength just adjusts length while the root's call
     * does the zeroing.
     */
    private boolean clearReservedElements = false;

    //non-private to simplify nested class access
    protected transient int modCount = 0;

    DynamicFloatArrayImpl(
        @Nonnull float[] array, int offset, int length, int characteristics, boolean copy)
    {
        super(array, offset, length, characteristics, copy);
    }

    private void rangeCheckForAdd(int index)
    {
        Arrays.rangeCheckForAdd(length, index);
    }

    /**
     * Nothing to check at the root; views override this to compare their count with the parent's
     * and then recurse upward.
     */
    protected void checkForComodification()
    {
    }

    /**
     * With clearing on and a shrink, the slots from the new length up to the old one, counted from
     * index zero of elements, are zeroed while length counts down. Example: length 5 and diff -2
     * clear elements[4] and elements[3] and end at length 3.
     */
    protected void updateLength(int diff)
    {
        modCount ++;
        if (clearReservedElements && diff < 0) {
            int newLength = length + diff;
            // clear removed elements
            while (length != newLength) elements[--length] = 0f;
        }
        else {
            length += diff;
        }
    }

    /**
     * Views override this to hand the new array to every ancestor, so the whole chain keeps one
     * storage after a reallocation.
     */
    protected void setArray(float[] array)
    {
        elements = array;
    }

    /**
     * Views defer to their parent, so shifts and capacity checks use the length at the top of the
     * chain rather than the view's own.
     */
    protected int rootLength()
    {
        return length;
    }

    @Override
    protected int filterCharacteristics(int characteristics)
    {
        // NONNULL, MUTABLE and DYNAMIC are always added, whatever is passed in.
        return characteristics | NONNULL | MUTABLE | DYNAMIC;
    }

    /*
    DynamicFloatArray implementation
    */

    @Override
    public void setClearReservedElements(boolean flag)
    {
        // Views override this method, so only a plain root is expected here; with assertions off
        // the check is skipped.
        assert this.getClass() == DynamicFloatArrayImpl.class;
        clearReservedElements = flag;
    }

    protected boolean clearReservedElements()
    {
        return clearReservedElements;
    }

    /**
     * Grows by half the current size, or to exactly capacity when that is not enough. Example: 10
     * slots and capacity 11 give 15; 0 slots and capacity 1 give 1. Comparing by subtraction keeps
     * the choice right even if the 1.5x figure overflows int.
     */
    private void ensureCapacity(int capacity)
    {
        int reservedCapacity = elements.length;
        if (capacity > reservedCapacity) {
            // overflow-conscious code
            int newCapacity = reservedCapacity + (reservedCapacity >> 1);
            if (newCapacity - capacity < 0) newCapacity = capacity;
            // Capacities above Arrays.MAX_ARRAY_SIZE are settled by Arrays.hugeCapacity.
            if (newCapacity - Arrays.MAX_ARRAY_SIZE > 0)
                newCapacity = Arrays.hugeCapacity(capacity);
            // Going through setArray rather than assigning elements lets growth caused by a view
            // reach its parents too.
            setArray(java.util.Arrays.copyOf(elements, newCapacity));
        }
    }

    /*
    DynamicArray implementation
    */

    @Override
    public void add(Float object)
    {
        // When enabled, Tripwire is called with this class for the boxed entry point before the
        // value is unboxed into addFloat.
        if (Tripwire.ENABLED) Tripwire.trip(getClass());
        addFloat(object);
    }

    @Override
    public void addFloat(float value)
    {
        // overflow-conscious code
        ensureCapacity(rootLength() + 1);

        // Appends right after this array's range; a view never uses this path because it overrides
        // addFloat(float) to insert at its own length instead.
        int elementIndex = offset + length;
        elements[elementIndex] = value;
        // Length and modCount change only after the value is stored.
        updateLength(1);
        if (hasCharacteristics(SORTED)) {
            updateCharacteristics(elementIndex, value);
        }
    }

    @Override
    public void add(int index, Float object)
    {
        if (Tripwire.ENABLED) Tripwire.trip(getClass());
        addFloat(index, object);
    }

    @Override
    public void addFloat(int index, float value)
    {
        rangeCheckForAdd(index);

        int rootLength = rootLength();
        int elementIndex = offset + index;
        // overflow-conscious code
        ensureCapacity(rootLength + 1);

        // shift elements
        int len;
        // Moves everything from the insertion point to the root's end up one slot, including
        // elements beyond this view. Example: root length 5, offset 0, index 2 copies slots 2..4
        // to 3..5.
        if (rootLength != elementIndex && (len = rootLength - elementIndex) > 0) {
            System.arraycopy(elements, elementIndex,
                elements, elementIndex + 1, len);
        }
        elements[elementIndex] = value;
        updateLength(1);
        if (hasCharacteristics(SORTED)) {
            updateCharacteristics(elementIndex, value);
        }
    }

    @Override
    public void addAll(@Nonnull Array<? extends Float> array)
    {
        int arrayLength = array.length();
        if (arrayLength > 0) {
            // The source's storage is read from array.offset(), so only its visible range is
            // copied.
            float[] values = UnsafeArray.floatReadAccess(array);
            // overflow-conscious code
            ensureCapacity(rootLength() + arrayLength);

            int elementIndex = offset + length;
            System.arraycopy(values, array.offset(), elements, elementIndex, arrayLength);
            updateLength(arrayLength);
            // Narrows this array's characteristics by those of the added elements before the
            // SORTED check runs.
            retainCharacteristics(array.characteristics());
            if (hasCharacteristics(SORTED)) {
                updateCharacteristics(elementIndex, array);
            }
        }
    }

    @Override
    public void addAll(int index, @Nonnull Array<? extends Float> array)
    {
        rangeCheckForAdd(index);

        int arrayLength = array.length();
        if (arrayLength > 0) {
            float[] values = UnsafeArray.floatReadAccess(array);
            int rootLength = rootLength();
            // overflow-conscious code
            ensureCapacity(rootLength + arrayLength);

            int elementIndex = offset + index;
            // shift elements
            int len;
            // Opens a gap of arrayLength slots. Example: root length 6, elementIndex 2, three new
            // values copy slots 2..5 to 5..8.
            if (rootLength != elementIndex && (len = rootLength - elementIndex) > 0) {
                System.arraycopy(elements, elementIndex,
                    elements, elementIndex + arrayLength, len);
            }
            System.arraycopy(values, array.offset(), elements, elementIndex, arrayLength);
            updateLength(arrayLength);
            retainCharacteristics(array.characteristics());
            if (hasCharacteristics(SORTED)) {
                updateCharacteristics(elementIndex, array);
            }
        }
    }

    /**
     * Replaces only this array's range with the source's contents, resizing the range and moving
     * the root's tail behind it.
     */
    @Override
    public void setAll(@Nonnull Array<? extends Float> array)
    {
        int lengthDiff = array.length() - length; // overflow-safe
        // Equal lengths are a plain overwrite; updateLength is not called, so modCount does not
        // change.
        if (lengthDiff == 0) {
            System.arraycopy(UnsafeArray.floatReadAccess(array), array.offset(),
                elements, offset, length);
        }
        else {
            int rootLength = rootLength();
            // A shrink needs no capacity, since the tail only moves down.
            if (lengthDiff > 0) {
                // overflow-conscious code
                ensureCapacity(rootLength + lengthDiff);
            }

            // shift elements
            int len;
            // Moves the tail after the old range to start right after the new one. Example: root
            // length 10, offset 2, length 3, source length 5: five slots move from 5 to 7, new
            // values fill 2..6, and the root grows to 12.
            if ((len = rootLength - (offset + length)) > 0) {
                System.arraycopy(elements, offset + length,
                    elements, offset + array.length(), len);
            }
            if ((len = array.length()) > 0) {
                System.arraycopy(UnsafeArray.floatReadAccess(array), array.offset(),
                    elements, offset, len);
            }
            updateLength(lengthDiff);
        }
        // Characteristics are replaced by the source's rather than merged; a view's override also
        // narrows its parent's.
        characteristics(array.characteristics());
        if (hasCharacteristics(SORTED)) {
            updateCharacteristics(offset, array);
        }
    }

    @Override
    public Float remove(int index)
    {
        if (Tripwire.ENABLED) Tripwire.trip(getClass());
        return floatRemove(index);
    }

    @Override
    public float floatRemove(int index)
    {
        rangeCheck(index);

        float oldValue = elements[offset + index];
        // Pulls everything after the removed slot down by one across the whole root.
        shiftElements(index, 1);

        // An array of zero or one element gets SORTED and DISTINCT back.
        if (length <= 1) {
            addCharacteristics(SORTED | DISTINCT);
        }
        return oldValue;
    }

    @Override
    public boolean remove(Object object)
    {
        if (object instanceof Float) {
            if (Tripwire.ENABLED) Tripwire.trip(getClass());
            return removeFloat((Float) object);
        }
        return false;
    }

    @Override
    public boolean removeFloat(float value)
    {
        // SORTED selects a binary search. Otherwise a linear scan removes only the first match.
        if (hasCharacteristics(SORTED)) {
            int index = Arrays.binarySearch(this, value);
            if (index >= 0) {
                floatRemove(index);
                return true;
            }
        }
        else {
            float[] values = elements;
            int toIndex = offset + length;
            for (int index = offset; index < toIndex; index ++) {
                // Float == means a NaN value is never found and 0.0f matches -0.0f.
                if (values[index] == value) {
                    // Converts the backing index back to one relative to this array.
                    floatRemove(index - offset);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Float-typed keys take the primitive path; any other array is matched through boxed contains.
     */
    @Override
    public boolean removeAll(@Nonnull Array<?> array)
    {
        FloatArray cast = UnsafeCast.toFloat(array);
        if (cast != null) return removeFloat(cast, false);
        return remove(array, false);
    }

    @Override
    public boolean retainAll(@Nonnull Array<?> array)
    {
        FloatArray cast = UnsafeCast.toFloat(array);
        if (cast != null) return removeFloat(cast, true);
        return remove(array, true);
    }

    private boolean remove(Array<?> keys, boolean complement)
    {
        // With DISTINCT set (which distinct() sets), each key is removed by one lookup. This is used
        // only when there are fewer keys than elements.
        if (!complement && hasCharacteristics(DISTINCT) &&
            length > keys.length())
        {
            boolean modified = false;
            ArrayIterator keyIterator = keys.iterator();
            while (keyIterator.hasNext()) {
                Object key = keyIterator.next();
                // remove(Object) ignores keys that are not Float; with DISTINCT each value occurs
                // at most once, so one removal per key is enough.
                modified |= remove(key);
            }
            return modified;
        }
        else {
            // In-place compaction: kept elements are written down from wIndex. removeAll
            // (complement false) keeps those not in keys, retainAll keeps those in keys.
            int rIndex = offset, wIndex = rIndex;
            final int toIndex = offset + length;
            float[] values = elements;
            while (rIndex < toIndex) {
                if (keys.contains(values[rIndex]) == complement) {
                    values[wIndex++] = values[rIndex];
                }
                rIndex ++;
            }
            int removed = toIndex - wIndex;
            if (removed > 0) {
                // Passing length - 1 makes shiftElements start at the first slot after the range
                // and pull the root's tail over the gap. Example: offset 0, length 5, root length
                // 7, two removed: wIndex is 3, slots 5 and 6 move to 3 and 4, and lengths drop by
                // 2.
                shiftElements(length - 1, removed);
                if (length <= 1) {
                    addCharacteristics(SORTED | DISTINCT);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same algorithm as remove(Array, boolean), using primitive lookups on the keys.
     */
    private boolean removeFloat(FloatArray keys, boolean complement)
    {
        if (!complement && hasCharacteristics(DISTINCT) &&
            length > keys.length())
        {
            boolean modified = false;
            ArrayIterator.OfFloat it = keys.iterator();
            while (it.hasNext()) {
                modified |= removeFloat(it.nextFloat());
            }
            return modified;
        }
        else {
            int rIndex = offset, wIndex = rIndex;
            final int toIndex = offset + length;
            float[] values = elements;
            while (rIndex < toIndex) {
                if (keys.containsFloat(values[rIndex]) == complement) {
                    values[wIndex++] = values[rIndex];
                }
                rIndex ++;
            }
            int removed = toIndex - wIndex;
            if (removed > 0) {
                shiftElements(length - 1, removed);
                if (length <= 1) {
                    addCharacteristics(SORTED | DISTINCT);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear()
    {
        // On a view this removes only the view's range from its parent; the backing array keeps
        // its capacity.
        setAll(EMPTY);
    }

    @Override
    public void compact()
    {
        // Trims the backing array to the root length, dropping reserved capacity.
        int rootLength = rootLength();
        if (rootLength != elements.length) {
            setArray(java.util.Arrays.copyOf(elements, rootLength));
            // updateLength(0) changes no length but bumps modCount, so iterators and views created
            // earlier from this array then fail fast.
            updateLength(0);
        }
    }

    @Override
    public void distinct()
    {
        // Sorting first brings equal values together, so one pass comparing neighbours finds every
        // duplicate.
        sort();
        if (!hasCharacteristics(DISTINCT)) {
            if (length > 1) {
                // Keeps the first of each run. Example: 1,1,2,3,3 leaves 1,2,3 with rIndex -
                // wIndex = 2 removed. Because NaN != NaN, repeated NaNs are all kept.
                int rIndex = offset + 1, wIndex = rIndex;
                final int toIndex = offset + length;
                float previous = elements[offset], next;
                while (rIndex < toIndex) {
                    next = elements[rIndex++];
                    if (next != previous) {
                        elements[wIndex++] = previous = next;
                    }
                }
                int removed = rIndex - wIndex, len;
                if (removed > 0) {
                    // shift elements
                    if ((len = rootLength() - (offset + length)) > 0) {
                        System.arraycopy(elements, offset + length,
                            elements, (offset + length) - removed, len);
                    }
                    updateLength(-removed);
                }
            }
            // Later calls see DISTINCT and skip the scan.
            addCharacteristics(DISTINCT);
        }
    }

    /**
     * Removes removed elements ending at index by pulling everything after index down; callers
     * pass the last removed position. Example: offset 0, index 2, removed 1, root length 5 copies
     * slots 3,4 to 2,3.
     */
    private void shiftElements(int index, int removed)
    {
        int elementIndex = offset + index + 1, len;
        if ((len = rootLength() - elementIndex) > 0) {
            System.arraycopy(elements, elementIndex,
                elements, elementIndex - removed, len);
        }
        updateLength(-removed);
    }

    /**
     * A view over part of its parent's storage: operations check for parent changes first, and
     * every length, array or characteristics change is forwarded to the parent so both stay
     * consistent.
     */
    private static class SubDynamicFloatArrayImpl extends DynamicFloatArrayImpl
    {

        final DynamicFloatArrayImpl parent;

        SubDynamicFloatArrayImpl(
            @Nonnull DynamicFloatArrayImpl parent, int offset, int length)
        {
            // copy is false so the view edits the parent's elements directly; copying modCount
            // lets the first comodification check pass.
            super(parent.elements, offset, length, parent.characteristics, false);
            this.parent = parent;
            this.modCount = parent.modCount;
        }

        @Override
        public void setClearReservedElements(boolean flag)
        {
            parent.setClearReservedElements(flag);
        }

        @Override
        protected boolean clearReservedElements()
        {
            return parent.clearReservedElements();
        }

        @Override
        protected void checkForComodification()
        {
            // Checks this link, then recurses so a change at any ancestor is caught.
            if (this.modCount != parent.modCount) throw new ConcurrentModificationException();
            parent.checkForComodification();
        }

        @Override
        protected void setArray(float[] array)
        {
            super.setArray(array);
            parent.setArray(array);
        }

        @Override
        protected int rootLength()
        {
            return parent.rootLength();
        }

        @Override
        protected void updateLength(int diff)
        {
            super.updateLength(diff);
            parent.updateLength(diff);
        }

        @Override
        protected void updateCharacteristics(int elementIndex, float value)
        {
            super.updateCharacteristics(elementIndex, value);
            // The parent is only re-evaluated while it still claims SORTED; indices point into the
            // shared array, so the same index works for both.
            if (parent.hasCharacteristics(SORTED)) {
                parent.updateCharacteristics(elementIndex, value);
            }
        }

        @Override
        protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Float> array)
        {
            super.updateCharacteristics(elementIndex, array);
            if (parent.hasCharacteristics(SORTED)) {
                parent.updateCharacteristics(elementIndex, array);
            }
        }

        @Override
        public int characteristics(int characteristics)
        {
            // Flags the view drops are dropped from the parent too, since the view's elements are
            // part of the parent's.
            parent.retainCharacteristics(characteristics);
            return super.characteristics(characteristics);
        }

        @Override
        public void forEachFloat(@Nonnull FloatConsumer consumer)
        {
            Objects.requireNonNull(consumer);
            float[] values = elements;
            // The loop stops as soon as counts diverge, for example when the consumer changes the
            // parent; the trailing checkForComodification then throws.
            for (int index = offset, toIndex = offset + length;
                 modCount == parent.modCount && index < toIndex; ++index)
            {
                consumer.accept(values[index]);
            }
            checkForComodification();
        }

        @Override
        public float getFloat(int index)
        {
            checkForComodification();
            return super.getFloat(index);
        }

        @Override
        public float setFloat(int index, float value)
        {
            checkForComodification();
            return super.setFloat(index, value);
        }

        @Override
        public void setAll(@Nonnull Array<? extends Float> array)
        {
            checkForComodification();
            super.setAll(array);
        }

        @Override
        public void addFloat(float value)
        {
            checkForComodification();
            // Inserts at the view's end rather than the root's end, shifting the parent's later
            // elements up.
            super.addFloat(length, value);
        }

        @Override
        public void addFloat(int index, float value)
        {
            checkForComodification();
            super.addFloat(index, value);
        }

        @Override
        public void addAll(@Nonnull Array<? extends Float> array)
        {
            checkForComodification();
            super.addAll(length, array);
        }

        @Override
        public void addAll(int index, @Nonnull Array<? extends Float> array)
        {
            checkForComodification();
            super.addAll(index, array);
        }

        @Override
        public boolean removeFloat(float value)
        {
            checkForComodification();
            return super.removeFloat(value);
        }

        @Override
        public float floatRemove(int index)
        {
            checkForComodification();
            return super.floatRemove(index);
        }

        @Override
        public boolean removeAll(@Nonnull Array<?> array)
        {
            checkForComodification();
            return super.removeAll(array);
        }

        @Override
        public boolean retainAll(@Nonnull Array<?> array)
        {
            checkForComodification();
            return super.retainAll(array);
        }

        @Override
        public float[] toArray()
        {
            checkForComodification();
            return super.toArray();
        }

        @Override
        public float[] toArray(@Nonnull float[] array)
        {
            checkForComodification();
            return super.toArray(array);
        }

        @Override
        public float[] array()
        {
            checkForComodification();
            return super.array();
        }

    }

    /**
     * A view starting offset elements later and ending where this one ends; 0 returns this.
     * Example: offset 2, length 10, offset(3) gives offset 5, length 7.
     */
    @Override
    public DynamicFloatArray offset(int offset)
    {
        if (offset == 0) return this;
        int newOffset = this.offset + offset;
        int newLength = length - offset;
        subArrayCheck(newOffset, newLength);
        return new SubDynamicFloatArrayImpl(this, newOffset, newLength);
    }

    @Override
    public DynamicFloatArray length(int length)
    {
        // A view with the same start and a new length; an unchanged length returns this.
        if (this.length == length) return this;
        subArrayCheck(offset, length);
        return new SubDynamicFloatArrayImpl(this, offset, length);
    }

    @Override
    public DynamicFloatArray subArray(int fromIndex, int toIndex)
    {
        // Example: offset 4, subArray(1, 3) gives a view at offset 5 with length 2.
        int newOffset = offset + fromIndex;
        int newLength = toIndex - fromIndex;
        if (newOffset == offset && newLength == length) return this;
        subArrayCheck(newOffset, newLength);
        return new SubDynamicFloatArrayImpl(this, newOffset, newLength);
    }

    /**
     * index is an absolute position in elements, which nextIndex and previousIndex turn back into
     * relative ones; lastIndex is -1 whenever remove and setFloat are not allowed.
     */
    private class ArrayIteratorImpl implements ArrayIterator.OfFloat
    {

        int index = offset; // current index
        int lastIndex = -1; // last accessed index
        int expectedModCount = modCount;

        ArrayIteratorImpl()
        {
            this(0);
        }

        ArrayIteratorImpl(int index)
        {
            this.index = offset + index;
        }

        /**
         * Checks its own expected count against the array, then the array's chain of parents.
         */
        void checkForComodification()
        {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            DynamicFloatArrayImpl.this.checkForComodification();
        }

        @Override
        public boolean hasNext()
        {
            return index < offset + length;
        }

        @Override
        public float nextFloat()
        {
            checkForComodification();
            int i = index;
            if (i >= offset + length) {
                throw new NoSuchElementException();
            }
            float[] values = elements;
            // A position past the backing array means the storage changed under the iterator.
            if (i >= values.length) {
                throw new ConcurrentModificationException();
            }
            index = i + 1;
            lastIndex = i;
            return values[i];
        }

        @Override
        public void remove()
        {
            if (lastIndex < 0) throw new IllegalStateException();
            checkForComodification();
            try {
                DynamicFloatArrayImpl.this.floatRemove(lastIndex - offset);
                // After nextFloat the cursor steps back onto the freed slot; after previousFloat
                // it is already there.
                index = lastIndex;
                lastIndex = -1;
                // Resyncs with the array's count, since this removal bumped it.
                expectedModCount = modCount;
            }
            catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }

        @Override
        public boolean hasPrevious()
        {
            return index > offset;
        }

        @Override
        public float previousFloat()
        {
            checkForComodification();
            int i = index - 1;
            if (i < offset) {
                throw new NoSuchElementException();
            }
            float[] values = elements;
            if (i >= values.length) {
                throw new ConcurrentModificationException();
            }
            index = i;
            lastIndex = i;
            return values[i];
        }

        @Override
        public int nextIndex()
        {
            return index - offset;
        }

        @Override
        public int previousIndex()
        {
            return index - offset - 1;
        }

        @Override
        public void setFloat(float value)
        {
            if (lastIndex < 0) throw new IllegalStateException();
            checkForComodification();
            try {
                // lastIndex is kept, so setFloat may be repeated for the same element.
                DynamicFloatArrayImpl.this.set(lastIndex - offset, value);
            }
            catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }

        @Override
        public void addFloat(float value)
        {
            checkForComodification();
            try {
                int i = index;
                // Inserts before the cursor and steps past it, so a following nextFloat returns
                // the element that was at the cursor.
                DynamicFloatArrayImpl.this.add(i - offset, value);
                index = i + 1;
                lastIndex = -1;
                expectedModCount = modCount;
            }
            catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }

    }

    @Override
    public ArrayIterator.OfFloat iterator()
    {
        return new ArrayIteratorImpl();
    }

    @Override
    public ArrayIterator.OfFloat iterator(int index)
    {
        // index may equal length, positioning the cursor after the last element.
        if (index > length) {
            throw new IndexOutOfBoundsException();
        }
        return new ArrayIteratorImpl(index);
    }

    /*
    Serialization
    */

    @Override
    Object writeReplace()
    {
        // Serialization always writes a SerializationProxy instead of this object.
        return new SerializationProxy(this);
    }

    private void readObject(ObjectInputStream s)
        throws InvalidObjectException
    {
        // Rejects streams that carry this class directly rather than through the proxy.
        throw new InvalidObjectException("Proxy required");
    }

    private static class SerializationProxy implements Serializable
    {

        static final long serialVersionUID = -4314478397673512290L;

        /**
         * offset and elements are transient: the default form holds length, characteristics and
         * the flag, and the floats are written by hand.
         */
        transient int offset;
        final int length;
        final int characteristics;
        final boolean clearReservedElements;
        transient float[] elements;

        SerializationProxy(DynamicFloatArrayImpl array)
        {
            offset = array.offset;
            length = array.length;
            characteristics = array.characteristics;
            clearReservedElements = array.clearReservedElements();
            elements = array.elements;
        }

        private void writeObject(ObjectOutputStream s) throws IOException
        {
            s.defaultWriteObject();
            // Writes only the visible range, so a view serializes just its own elements.
            for (int i = 0; i < length; ++i) {
                s.writeFloat(elements[offset + i]);
            }
        }

        private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException
        {
            s.defaultReadObject();
            // Allocates exactly length slots; the restored array starts at offset 0.
            elements = new float[length];
            for (int i = 0; i < length; ++i) {
                elements[i] = s.readFloat();
            }
        }

        private Object readResolve()
        {
            // The result is a root with no spare capacity, so a serialized view comes back as a
            // standalone array.
            DynamicFloatArrayImpl array = new DynamicFloatArrayImpl(
                elements, 0, length, characteristics, false);
            // Passes the class assertion in setClearReservedElements because the exact class is
            // created here.
            array.setClearReservedElements(clearReservedElements);
            return array;
        }

    }

}
