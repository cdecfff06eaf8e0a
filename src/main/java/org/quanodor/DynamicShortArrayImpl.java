/*
 * A growable short array whose elements live in a shared backing array, with views over ranges of
 * it that can also grow. Every insertion or removal shifts the whole tail up to rootLength(), so
 * elements that follow a view in its parent keep their order. Each change reports through
 * updateLength, which bumps modCount and, in a view, repeats on each ancestor. Views and iterators
 * compare modCount snapshots to fail fast, and setArray passes a regrown backing array up the same
 * chain. Serialization goes through a proxy that writes only the visible elements.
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

import org.quanodor.function.ShortConsumer;

class DynamicShortArrayImpl extends MutableShortArrayImpl implements DynamicShortArray {

    /**
     * Indicates whether the elements freed when the array shrinks are reset
     * to zero.
     */
    private boolean clearReservedElements = false;

    /**
     * Bumped only inside updateLength. A view starts from its parent's value, and both advance
     * together when the view itself changes.
     */
    protected transient int modCount = 0;

    DynamicShortArrayImpl(@Nonnull short[] array, int offset, int length,
                            int characteristics, boolean copy) {
        super(array, offset, length, characteristics, copy);
    }

    private void rangeCheckForAdd(int index) {
        // Bounds are taken against this view's own length, not the root's.
        Arrays.rangeCheckForAdd(length, index);
    }

    /**
     * Helper used to maintain fail-fast.
     * Overridden by the sublist class.
     */
    protected void checkForComodification() {
    }

    /**
     * Helper used to perform synchronous length update.
     * Overridden by the sublist class.
     *
     * @see #length
     */
    protected void updateLength(int diff) {
        // Bumped even when diff is 0, which compact() relies on to invalidate open iterators and
        // views.
        modCount++;
        if (clearReservedElements && diff < 0) { // zero the freed elements
            int newLength = length + diff;
            // Counting length down slot by slot zeroes each freed slot. For example, length 5 with
            // diff -2 zeroes elements[4] and elements[3] and leaves length 3.
            while (length != newLength)
                elements[--length] = 0;
        } else {
            length += diff;
        }
    }

    /**
     * Helper used to perform synchronous elements update.
     * Overridden by the sublist class.
     *
     * @see #elements
     */
    protected void setArray(short[] array) {
        elements = array;
    }

    /**
     * Helper used to get {@link #length} from the root array.
     * Overridden by the sublist class.
     *
     * @return the root array length.
     */
    protected int rootLength() {
        // In the root this is simply its length. Views override it to reach the root, since shifts
        // must move every element the root holds.
        return length;
    }

    @Override
    protected int filterCharacteristics(int characteristics) {
        // NONNULL, MUTABLE and DYNAMIC are always added to whatever is passed in.
        return characteristics | NONNULL | MUTABLE | DYNAMIC;
    }

    @Override
    public void setClearReservedElements(boolean flag) {
        // The exact-class assert rules out views. They override this to forward the flag to their
        // parent, so the flag is only ever stored in the root.
        assert getClass() == DynamicShortArrayImpl.class;
        this.clearReservedElements = flag;
    }

    protected boolean clearReservedElements() {
        return clearReservedElements;
    }

    private void ensureCapacity(int capacity) {
        // Capacity is compared with the whole backing array, so callers pass the root's length
        // plus the number of new elements.
        int reservedCapacity = elements.length;
        if (capacity > reservedCapacity) {
            // Grow by half, or to the requested capacity if that is larger.
            int newCapacity = reservedCapacity + (reservedCapacity >> 1);
            // The difference form still picks the requested capacity when reservedCapacity * 1.5
            // has wrapped negative.
            if (newCapacity - capacity < 0)
                newCapacity = capacity;
            // Above Arrays.MAX_ARRAY_SIZE the size is left to Arrays.hugeCapacity, based on the
            // requested capacity rather than the grown one.
            if (newCapacity - Arrays.MAX_ARRAY_SIZE > 0)
                newCapacity = Arrays.hugeCapacity(capacity);
            // Uses setArray rather than a plain assignment, so a view's regrown array also reaches
            // every ancestor.
            setArray(java.util.Arrays.copyOf(elements, newCapacity));
        }
    }

	@Override
	public void add(Short object) {
		// Boxed entry point: it trips Tripwire when enabled, then unboxes into addShort. A null
		// object throws NullPointerException on unboxing.
		if (Tripwire.ENABLED)
			Tripwire.trip(getClass());
		addShort(object);
	}

	@Override
	public void addShort(short value) {
        ensureCapacity(rootLength() + 1);
        // Writes just past the last element without shifting anything. Views override this to
        // insert at their end through the shifting overload.
        int elementIndex = offset + length;
		elements[elementIndex] = value;
		updateLength(1);
        // Only a SORTED array passes the new element's absolute position and value on to
        // updateCharacteristics.
        if (hasCharacteristics(SORTED)) {
        	updateCharacteristics(elementIndex, value);
        }
	}

	@Override
	public void add(int index, Short object) {
		if (Tripwire.ENABLED)
			Tripwire.trip(getClass());
		addShort(index, object);
	}

	@Override
	public void addShort(int index, short value) {
        rangeCheckForAdd(index);
        int rootLength = rootLength();
        int elementIndex = offset + index;
        // Capacity is ensured before the shift, so the move into elementIndex + 1 has room.
        ensureCapacity(rootLength + 1);
    	int len;
        // Moves everything from elementIndex up to the root's end one slot right. For example,
        // offset 0, index 2 and rootLength 5 move slots 2..4 to 3..5. Inserting at the root's end
        // moves nothing.
        if ((rootLength != elementIndex) && (len = rootLength - elementIndex) > 0) {
            System.arraycopy(elements, elementIndex, elements, elementIndex + 1, len);
        }
        elements[elementIndex] = value;
        updateLength(1);
        if (hasCharacteristics(SORTED)) {
        	updateCharacteristics(elementIndex, value);
        }
	}

	@Override
	public void addAll(@Nonnull Array<? extends Short> array) {
        int arrayLength = array.length();
        if (arrayLength > 0) {
	        // The source's backing array is read directly, starting at the source's own offset.
	        short[] source = UnsafeArray.shortReadAccess(array);
	        ensureCapacity(rootLength() + arrayLength);
	        int elementIndex = offset + length;
	        System.arraycopy(source, array.offset(), elements, elementIndex, arrayLength);
	        updateLength(arrayLength);
	        // The source's characteristics go through retainCharacteristics before the SORTED
	        // check. That check is given the start of the appended block and the source.
	        retainCharacteristics(array.characteristics());
	        if (hasCharacteristics(SORTED)) {
	        	updateCharacteristics(elementIndex, array);
	        }
        }
	}

	@Override
	public void addAll(int index, @Nonnull Array<? extends Short> array) {
        rangeCheckForAdd(index);
        int arrayLength = array.length();
        if (arrayLength > 0) {
	        short[] source = UnsafeArray.shortReadAccess(array);
	        int rootLength = rootLength();
	        ensureCapacity(rootLength + arrayLength);
            int len;
	        int elementIndex = offset + index;
	        // Same tail shift as the single insert, but by arrayLength slots. For example,
	        // rootLength 5 and 3 elements inserted at 1 move slots 1..4 to 4..7 before the source
	        // fills 1..3.
	        if ((rootLength != elementIndex) && (len = rootLength - elementIndex) > 0) {
	            System.arraycopy(elements, elementIndex, elements, elementIndex + arrayLength, len);
	        }
	        System.arraycopy(source, array.offset(), elements, elementIndex, arrayLength);
	        updateLength(arrayLength);
	        retainCharacteristics(array.characteristics());
	        if (hasCharacteristics(SORTED)) {
	        	updateCharacteristics(elementIndex, array);
	        }
        }
	}

	@Override
	public void setAll(@Nonnull Array<? extends Short> array) {
		// Positive when the array grows; for example, length 3 set from a 5-element array gives
		// +2.
		int lengthDiff = array.length() - length;
        if (lengthDiff == 0) {
        	// Same length: contents are overwritten in place without calling updateLength, so
        	// modCount is unchanged.
        	System.arraycopy(UnsafeArray.shortReadAccess(array), array.offset(), elements, offset, length);
        } else {
	        int len, rootLength = rootLength();
	        if (lengthDiff > 0) {
		        ensureCapacity(rootLength + lengthDiff);
        	}
	        // The tail after this range moves to where the new contents will end before they are
	        // copied; copying first would overwrite that tail when growing. For example, offset 0,
	        // length 3, rootLength 5 and new length 1 move slots 3..4 to 1..2, then fill slot 0.
	        if ((len = rootLength - (offset + length)) > 0) { // Shift (Fill/Remove) elements
	            System.arraycopy(elements, offset + length, elements, offset + array.length(), len);
	        }
	        if ((len = array.length()) > 0) { // Set elements
		        System.arraycopy(UnsafeArray.shortReadAccess(array), array.offset(), elements, offset, len);
	        }
	        // A negative lengthDiff also zeroes the freed slots when clearReservedElements is set.
	        updateLength(lengthDiff);
        }
        // Characteristics are set from the source's through characteristics(int), which views
        // override to also pass them to the parent.
        characteristics(array.characteristics());
        if (hasCharacteristics(SORTED)) {
        	updateCharacteristics(offset, array);
        }
	}

	@Override
	public Short remove(int index) {
		if (Tripwire.ENABLED)
			Tripwire.trip(getClass());
		return shortRemove(index);
	}

	@Override
	public short shortRemove(int index) {
        rangeCheck(index);
        // The value is read before shiftElements overwrites its slot.
        short oldValue = elements[offset + index];
        shiftElements(index, 1);
        // An array left with zero or one element gets SORTED and DISTINCT.
        if (length <= 1) {
        	addCharacteristics(SORTED | DISTINCT);
        }
        return oldValue;
	}

	@Override
	public boolean remove(Object object) {
		if (object instanceof Short) {
			if (Tripwire.ENABLED)
				Tripwire.trip(getClass());
			return removeShort((Short) object);
		}
		return false;
	}

	@Override
	public boolean removeShort(short value) {
        if (hasCharacteristics(SORTED)) { // Optimized index-based (binary) search.
	        final int index = Arrays.binarySearch(this, value);
	        if (index >= 0) {
	            shortRemove(index);
	            return true;
	        }
	        return false;
        }
        // Linear search otherwise.
    	int toIndex = offset + length;
        // Scans absolute slots and converts back with i - offset. Only the first equal element is
        // removed.
        for (int i = offset; i < toIndex; ++i)
            if (elements[i] == value) {
                shortRemove(i - offset);
                return true;
            }
        return false;
	}

	@Override
	public boolean removeAll(@Nonnull Array<?> array) {
		// When UnsafeCast.toShort gives null, the generic path is used, calling keys.contains for
		// each element.
		ShortArray cast = UnsafeCast.toShort(array);
		if (cast != null)
			return removeShort(cast, false);
		return remove(array, false);
	}

	@Override
	public boolean retainAll(@Nonnull Array<?> array) {
		ShortArray cast = UnsafeCast.toShort(array);
		if (cast != null)
			return removeShort(cast, true);
		return remove(array, true);
	}

	/**
	 * With complement false (removeAll), elements not in keys are kept; with true (retainAll),
	 * elements in keys are kept.
	 */
	private boolean remove(Array<?> keys, boolean complement) {
        // With DISTINCT and fewer keys than elements, each key is removed by its own search instead
        // of scanning every element. Only removeAll takes this path.
        if (!complement && hasCharacteristics(DISTINCT) && length > keys.length()) {
            boolean modified = false;
            ArrayIterator iterator = keys.iterator();
            while (iterator.hasNext()) {
            	Object key = iterator.next();
            	// remove(Object) returns false for keys that are not Short, so they remove
            	// nothing.
            	modified |= remove(key);
            }
            return modified;
        }
        // Compacts in place: rIndex reads every slot of this range and wIndex writes only the kept
        // ones, so order is preserved. For example, [1,2,3,2] with removeAll of {2} keeps [1,3],
        // and removed is 2.
        int rIndex = offset, wIndex = rIndex;
    	int toIndex = offset + length, removed;
        short[] values = elements;
        for (; rIndex < toIndex; ++rIndex) {
            if (keys.contains(values[rIndex]) == complement) {
                values[wIndex++] = values[rIndex];
            }
        }
        if ((removed = toIndex - wIndex) > 0) { // Elements have been removed.
            // Passing length - 1 makes the shift start at offset + length. Only what follows this
            // range moves down, over the stale slots between wIndex and toIndex.
            shiftElements(length - 1, removed);
            if (length <= 1) {
            	addCharacteristics(SORTED | DISTINCT);
            }
            return true;
        }
        return false;
	}

	/**
	 * Primitive twin of remove(Array, boolean), using containsShort and removeShort so no value is
	 * boxed.
	 */
	private boolean removeShort(ShortArray keys, boolean complement) {
        if (!complement && hasCharacteristics(DISTINCT) && length > keys.length()) {
            boolean modified = false;
            ArrayIterator.OfShort it = keys.iterator();
            while (it.hasNext()) {
            	modified |= removeShort(it.nextShort());
            }
            return modified;
        }
        int rIndex = offset, wIndex = rIndex;
    	int toIndex = offset + length, removed;
        short[] values = elements;
        for (; rIndex < toIndex; ++rIndex) {
            if (keys.containsShort(values[rIndex]) == complement) {
                values[wIndex++] = values[rIndex];
            }
        }
        if ((removed = toIndex - wIndex) > 0) { // Elements have been removed.
            shiftElements(length - 1, removed);
            if (length <= 1) {
            	addCharacteristics(SORTED | DISTINCT);
            }
            return true;
        }
        return false;
	}

    @Override
    public void clear() {
        // A setAll with an empty array: the root's tail after this range shifts down to offset,
        // length drops to 0, and the characteristics become EMPTY's.
        setAll(EMPTY);
    }

    @Override
    public void compact() {
        int rootLength = rootLength();
        if (rootLength != elements.length) {
        	// Trims the backing array to exactly the root's length. updateLength(0) then changes
        	// nothing but modCount at every level, so iterators and views opened before this fail
        	// fast.
        	setArray(java.util.Arrays.copyOf(elements, rootLength));
        	updateLength(0);
        }
    }

    @Override
    public void distinct() {
        sort(); // Early out if elements are already unique and sorted.
        if ( ! hasCharacteristics(DISTINCT)) {
        	if (length > 1) {
		        // Rewrites each run of equal neighbours as its first element. For example, sorted
		        // [1,1,2,2,2,3] becomes [1,2,3], with rIndex - wIndex = 3 removed.
		        int rIndex = offset + 1, wIndex = rIndex;
		    	int toIndex = offset + length, removed;
		        // The first element always stays, so reading starts at offset + 1 and compares
		        // against it.
		        short prev = elements[offset];
		        for (; rIndex < toIndex; ++rIndex) {
		        	short next = elements[rIndex]; // Reading
		            if (next != prev) { // Are we still dropping duplicated?
		                elements[wIndex++] = prev = next; // Copying
		            }
		        }
		        if ((removed = rIndex - wIndex) > 0) { // Elements have been removed
		        	int len;
		        	// The root's elements after this range move down by removed before the length
		        	// drops.
		        	if ((len = rootLength() - (offset + length)) > 0) { // Shift elements
		 	            System.arraycopy(elements, offset + length, elements, offset + length - removed, len);
		 	        }
		            updateLength(-removed);
		        }
        	}
            // Added even when length is 0 or 1, where no scan is needed.
            addCharacteristics(DISTINCT);
        }
    }

    /**
     * Moves every slot from offset + index + 1 to the root's end down by removed, then shrinks the
     * length. For example, offset 0, index 2, rootLength 6 and removed 1 move slots 3..5 to 2..4.
     */
    private void shiftElements(int index, int removed) {
        int elementIndex = offset + index + 1;
    	int len;
        if ((len = rootLength() - elementIndex) > 0) { // Shift (Copy) elements
            System.arraycopy(elements, elementIndex, elements, elementIndex - removed, len);
        }
        updateLength(-removed);
    }

    /**
     * A view over a range of its parent's backing array. Each change applies to the view itself
     * and then, through the overridden hooks, to the parent and on up to the root.
     */
    private static class SubDynamicShortArrayImpl extends DynamicShortArrayImpl {

        final DynamicShortArrayImpl parent;

        SubDynamicShortArrayImpl(@Nonnull DynamicShortArrayImpl parent, int offset, int length) {
            super(parent.elements, offset, length, parent.characteristics, false);
            this.parent = parent;
            // Starting equal to the parent's modCount lets checkForComodification detect any later
            // change made through the parent.
            this.modCount = parent.modCount;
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
            // Walks the whole ancestor chain, so a direct change to any ancestor invalidates this
            // view.
            if (modCount != parent.modCount) throw new ConcurrentModificationException();
            parent.checkForComodification();
        }

        @Override
        protected void setArray(short[] array) {
            super.setArray(array);
            parent.setArray(array);
        }

        @Override
        protected int rootLength() {
            return parent.rootLength();
        }

        @Override
        protected void updateLength(int diff) {
            // super.updateLength reads this view's own clearReservedElements field, which is never
            // set on a view. Any zeroing therefore happens in the root's call at the end of the
            // chain.
            super.updateLength(diff);
            parent.updateLength(diff);
        }

        @Override
        protected void updateCharacteristics(int elementIndex, short value) {
            // elementIndex is absolute in the shared array, so the same index is valid for the
            // parent.
            super.updateCharacteristics(elementIndex, value);
            // The parent is updated only while it still holds SORTED.
            if (parent.hasCharacteristics(SORTED)) {
	            parent.updateCharacteristics(elementIndex, value);
            }
        }

        @Override
        protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Short> array) {
            super.updateCharacteristics(elementIndex, array);
            if (parent.hasCharacteristics(SORTED)) {
	            parent.updateCharacteristics(elementIndex, array);
            }
        }

        @Override
        public int characteristics(int characteristics) {
            // Every characteristics change on a view is first passed to the parent's
            // retainCharacteristics.
            parent.retainCharacteristics(characteristics);
            return super.characteristics(characteristics);
        }

		@Override
		public void forEachShort(@Nonnull ShortConsumer consumer) {
			Objects.requireNonNull(consumer);
			short[] values = elements;
	        for (int i = offset, end = offset + length;
	        		modCount == parent.modCount && i < end; ++i) {
	            consumer.accept(values[i]);
	        }
	        checkForComodification();
		}

        @Override
		public short getShort(int index) {
			checkForComodification();
			return super.getShort(index);
		}

		@Override
		public short setShort(int index, short value) {
			checkForComodification();
			return super.setShort(index, value);
		}

	    @Override
	    public void setAll(@Nonnull Array<? extends Short> array) {
            checkForComodification();
            super.setAll(array);
        }

        @Override
		public void addShort(short value) {
			checkForComodification();
			// Appends by inserting at this view's end, so parent elements after the view shift
			// instead of being overwritten.
			super.addShort(length, value);
		}

		@Override
		public void addShort(int index, short value) {
			checkForComodification();
			super.addShort(index, value);
		}

	    @Override
		public void addAll(@Nonnull Array<? extends Short> array) {
			checkForComodification();
			// Inserts at length for the same reason as addShort, rather than appending in place.
			super.addAll(length, array);
		}

		@Override
		public void addAll(int index, @Nonnull Array<? extends Short> array) {
			checkForComodification();
			super.addAll(index, array);
		}

        @Override
		public boolean removeShort(short value) {
			checkForComodification();
			return super.removeShort(value);
		}

		@Override
		public short shortRemove(int index) {
			checkForComodification();
			return super.shortRemove(index);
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
		public short[] toArray() {
	        checkForComodification();
			return super.toArray();
		}

		@Override
		public short[] toArray(@Nonnull short[] array) {
	        checkForComodification();
			return super.toArray(array);
		}

		@Override
		public short[] array() {
	        checkForComodification();
			return super.array();
		}
    }

    @Override
    public DynamicShortArray offset(int offset) {
        // Offsets are relative to this array. For example, offset 2 and length 5 with offset(3)
        // give a view at offset 5 with length 2. Zero returns this array itself, not a view.
        if (offset == 0) return this;

        int newOffset = this.offset + offset, newLength = length - offset;
        subArrayCheck(newOffset, newLength);
        return new SubDynamicShortArrayImpl(this, newOffset, newLength);
    }

    @Override
    public DynamicShortArray length(int length) {
        // An unchanged length returns this array itself. Otherwise a view keeps the offset with
        // the new length.
        if (this.length == length) return this;

        subArrayCheck(offset, length);
        return new SubDynamicShortArrayImpl(this, offset, length);
    }

    @Override
    public DynamicShortArray subArray(int fromIndex, int toIndex) {
        // For example, offset 2 with subArray(1, 4) gives a view at offset 3 of length 3.
        int newOffset = offset + fromIndex, newLength = toIndex - fromIndex;
        if (newOffset == offset && newLength == length) return this;

        subArrayCheck(newOffset, newLength);
        return new SubDynamicShortArrayImpl(this, newOffset, newLength);
    }

    /**
     * Cursor whose index and lastIndex are absolute positions in elements. expectedModCount is
     * resynced after the iterator's own remove and add, so only outside changes throw.
     */
    private class ArrayIteratorImpl implements ArrayIterator.OfShort {

        int index = offset;          // Internal index, between offsets.
        int lastIndex = -1;          // Internal index of last element returned; -1 if no such.
        int expectedModCount = modCount;

        ArrayIteratorImpl() { this(0); }
        ArrayIteratorImpl(int index) { this.index = offset + index; }

        void checkForComodification() {
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();
            // Then the array's own check, which for a view walks its ancestors.
            DynamicShortArrayImpl.this.checkForComodification();
        }

		@Override
		public boolean hasNext() {
			return index < offset + length;
		}

		@Override
		public short nextShort() {
            checkForComodification();
            final int i = index;
            if (i >= offset + length)
                throw new NoSuchElementException();
            short[] values = elements;
            // A cursor beyond the backing array is reported as ConcurrentModificationException
            // rather than as an index error.
            if (i >= values.length)
                throw new ConcurrentModificationException();
            index = i + 1;
            lastIndex = i;
            return values[i];
		}

		@Override
		public void remove() {
            if (lastIndex < 0)
                throw new IllegalStateException();
            checkForComodification();
            try {
                shortRemove(lastIndex - offset);
                // Stepping back to lastIndex makes the element shifted into that slot come next
                // after a next(). After a previous(), where index already equals lastIndex, the
                // cursor is unchanged.
                index = lastIndex;
                // Clearing lastIndex forbids a second remove or a set until next or previous is
                // called again.
                lastIndex = -1;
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
		public short previousShort() {
            checkForComodification();
            final int i = index - 1;
            if (i < offset)
                throw new NoSuchElementException();
            short[] values = elements;
            if (i >= values.length)
                throw new ConcurrentModificationException();
            index = i;
            lastIndex = i;
            return values[i];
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
		public void setShort(short value) {
            if (lastIndex < 0)
                throw new IllegalStateException();
            checkForComodification();
            try {
                DynamicShortArrayImpl.this.set(lastIndex - offset, value);
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
		}

		@Override
		public void addShort(short value) {
            checkForComodification();
            try {
                final int i = index;
                DynamicShortArrayImpl.this.add(i - offset, value);
                // The cursor moves past the inserted element. For example, at index 2 the value
                // lands at 2 and the next call to next reads position 3.
                index = i + 1;
                lastIndex = -1;
                expectedModCount = modCount;
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
		}
    }

    @Override
    public ArrayIterator.OfShort iterator() {
        return new ArrayIteratorImpl();
    }

    @Override
    public ArrayIterator.OfShort iterator(int index) {
        // index may equal length, which gives a cursor with nothing left for next.
        if (index > length) throw new IndexOutOfBoundsException();
        return new ArrayIteratorImpl(index);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////   SERIALIZATION (PROXY)   ///////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

    private static class SerializationProxy implements Serializable {
        static final long serialVersionUID = -6747837914950563951L;
        /**
         * offset and elements are transient: writeObject writes the visible elements itself, and
         * the rebuilt array starts at offset 0.
         */
        transient int offset; final int length; final int characteristics;
        final boolean clearReservedElements; transient short[] elements;

        SerializationProxy(DynamicShortArrayImpl array) {
            this.offset = array.offset;
            this.length = array.length;
            this.characteristics = array.characteristics;
            // Read through clearReservedElements(), so a view reports its root's flag.
            this.clearReservedElements = array.clearReservedElements();
            this.elements = array.elements;
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
            // Only the length visible elements are written, not spare capacity or parent elements
            // outside a view.
            for (int i = 0; i < length; ++i) {
                s.writeShort(elements[offset + i]);
            }
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            // The new backing array is sized exactly to length, with no spare capacity, so the
            // first add regrows it.
            elements = new short[length];
            for (int i = 0; i < length; ++i) {
                elements[i] = s.readShort();
            }
        }

        private Object readResolve() {
        	DynamicShortArrayImpl array = new DynamicShortArrayImpl(elements, 0, length, characteristics, false);
            // Allowed here because the rebuilt object is always a root, which satisfies the
            // exact-class assert.
            array.setClearReservedElements(clearReservedElements);
        	return array;
        }
    }

    @Override
    Object writeReplace() {
        // Every instance, view or root, is written as a proxy and so reads back as a standalone
        // root array.
        return new SerializationProxy(this);
    }

    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        // Rejects streams that hold this class directly instead of a proxy.
        throw new InvalidObjectException("Proxy required");
    }
}
