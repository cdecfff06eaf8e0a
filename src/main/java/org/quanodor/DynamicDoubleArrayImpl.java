/*
 * Implements a growable array of doubles over a backing double[]. The elements sit at
 * offset..offset+length, the slots up to rootLength() are in use, and the rest is reserved
 * capacity. Inserts first make room through ensureCapacity. Inserts and removals shift the used
 * tail with System.arraycopy and then call updateLength, which also bumps modCount. Sub-array
 * views share the parent's backing array and forward setArray, updateLength, rootLength and
 * characteristic updates up the chain, while their operations and the iterator throw
 * ConcurrentModificationException once the modCounts diverge. Serialization goes through a proxy
 * that writes only the viewed elements.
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
import java.util.function.DoubleConsumer;

import javax.annotation.Nonnull;

class DynamicDoubleArrayImpl extends MutableDoubleArrayImpl implements DynamicDoubleArray {
	/**
	 * Only the root instance ever holds true here, because sub-views forward
	 * setClearReservedElements to their parent; so in the chained updateLength calls only the root
	 * zeroes freed slots.
	 */
	private boolean clearReservedElements = false;
	/**
	 * Bumped by every updateLength call, including compact's zero-length change; sub-views and
	 * iterators compare their own copy against it to detect changes made elsewhere.
	 */
	protected transient int modCount = 0;
	
	DynamicDoubleArrayImpl(@Nonnull double[] array, int offset, int length, int characteristics, boolean copy) {
        super(array, offset, length, characteristics, copy);
    }
	
	private void rangeCheckForAdd(int index) {
		Arrays.rangeCheckForAdd(this.length, index);
	}
	
	/**
	 * The root has no parent to compare against, so this does nothing here; the sub-view override
	 * does the checking.
	 */
	protected void checkForComodification() {
	}
	
	/**
	 * Applies a length change after elements were already moved. With clearing on and a shrink,
	 * the loop counts length down one step at a time and writes 0 into elements[length] at each
	 * step; e.g. length 5 and diff -2 zeroes slots 4 and 3. Otherwise it simply adds diff.
	 */
	protected void updateLength(int diff) {
		modCount++;
		if (clearReservedElements && diff < 0) {
			int newLength = this.length + diff;
	    	while (this.length != newLength) {
	    		this.elements[--this.length] = 0;
	    	}
		} else
			this.length += diff;
	}
	
	protected void setArray(double[] array) {
		this.elements = array;
	}
	
	/**
	 * Number of used slots in the backing array, which bounds every tail shift; for the root it is
	 * its own length, while a sub-view asks its parent.
	 */
	protected int rootLength() {
		return this.length;
	}

    @Override
	protected int filterCharacteristics(int characteristics) {
		// The NONNULL, MUTABLE and DYNAMIC bits are always set, whatever the caller passes.
		return (characteristics | NONNULL | MUTABLE | DYNAMIC);
	}
    
    @Override
    public void setClearReservedElements(boolean flag) {
    	// With assertions enabled this rejects subclasses, which forward to their parent instead.
    	assert getClass() == DynamicDoubleArrayImpl.class;
    	clearReservedElements = flag;
    }
    
    protected boolean clearReservedElements() {
    	return clearReservedElements;
    }
    
    /**
     * Grows the backing array only when capacity exceeds its current length. E.g. 10 slots needing
     * 11 grow to 15, while 10 slots needing 20 grow to exactly 20 because 1.5 times is too small.
     * The subtraction form of the comparisons keeps them correct when the addition overflows int.
     */
    private void ensureCapacity(int capacity) {
    	int reservedCapacity = this.elements.length;
		if (capacity > reservedCapacity) {
			// same algorithm as java.util.ArrayList's
            int newCapacity = reservedCapacity + (reservedCapacity >> 1);
            if (newCapacity - capacity < 0)
                newCapacity = capacity;
            if (newCapacity - Arrays.MAX_ARRAY_SIZE > 0)
                newCapacity = Arrays.hugeCapacity(capacity);
            // capacity > 0 now
            setArray(java.util.Arrays.copyOf(this.elements, newCapacity));
        }
    }

	@Override
	public void add(Double e) {
		// When Tripwire is enabled, trip is called with the runtime class first; a null e then
		// throws NullPointerException when it is unboxed for the primitive method.
		if (Tripwire.ENABLED)
			Tripwire.trip(getClass());
		addDouble(e);
	}

	@Override
	public void addDouble(double e) {
		// Capacity is checked against rootLength, not length, because slots after the view stay in
		// use. This version writes at offset + length without shifting anything, which is why
		// sub-views route addDouble(e) to the inserting overload instead.
		ensureCapacity(rootLength() + 1);
		int index = this.offset + this.length;
		this.elements[index] = e;
		updateLength(1);
		// Only while SORTED still holds is updateCharacteristics told of the new element and its
		// absolute index.
		if (hasCharacteristics(SORTED))
			updateCharacteristics(index, e);
	}

	@Override
	public void add(int index, Double e) {
		if (Tripwire.ENABLED)
			Tripwire.trip(getClass());
		addDouble(index, e);
	}

	@Override
	public void addDouble(int index, double e) {
		rangeCheckForAdd(index);
		
		int rootLength = rootLength();
		// oldIndex is absolute. Elements from it up to rootLength, including any after this view,
		// move right by one; e.g. offset 0, rootLength 5 and index 2 copy three elements from slot
		// 2 to slot 3 before slot 2 is written.
		int oldIndex = this.offset + index;
		ensureCapacity(rootLength + 1);
		
    	int len;
    	if (rootLength != oldIndex && (len = rootLength - oldIndex) > 0)
    		System.arraycopy(this.elements, oldIndex, this.elements, oldIndex + 1, len);
		this.elements[oldIndex] = e;
		updateLength(1);
		if (hasCharacteristics(SORTED))
			updateCharacteristics(oldIndex, e);
	}
	
	@Override
    public void addAll(@Nonnull Array<? extends Double> a) {
		int length = a.length();
		if (length > 0) {
			// Elements are copied from the double[] that UnsafeArray.doubleReadAccess returns,
			// starting at a.offset().
			double[] srcElements = UnsafeArray.doubleReadAccess(a);
			
			ensureCapacity(rootLength() + length);
			
			int index = this.offset + this.length;
			System.arraycopy(srcElements, a.offset(), this.elements, index, length);
    		updateLength(length);
    		// This runs before the SORTED check, so that check sees what retainCharacteristics
    		// left.
    		retainCharacteristics(a.characteristics());
    		if (hasCharacteristics(SORTED))
    			updateCharacteristics(index, a);
		}
    }
	
	@Override
    public void addAll(int index, @Nonnull Array<? extends Double> a) {
		rangeCheckForAdd(index);

		int length = a.length();
		if (length > 0) {
			double[] srcElements = UnsafeArray.doubleReadAccess(a);
			
			int rootLength = rootLength();
			ensureCapacity(rootLength + length);

			// Unlike addAll(a), the tail from oldIndex to rootLength first moves right by a's
			// length, then a is copied into the gap; e.g. index 1, offset 0, rootLength 4 and
			// three new elements move three elements from slot 1 to slot 4.
			int oldIndex = this.offset + index;
			int len;
			if (rootLength != oldIndex && (len = rootLength - oldIndex) > 0)
	    		System.arraycopy(this.elements, oldIndex, this.elements, oldIndex + length, len);
			System.arraycopy(srcElements, a.offset(), this.elements, oldIndex, length);
    		updateLength(length);
    		retainCharacteristics(a.characteristics());
    		if (hasCharacteristics(SORTED))
    			updateCharacteristics(oldIndex, a);
		}
    }
	
	/**
	 * Replaces this view's contents with a's, growing or shrinking in place. The tail after the
	 * view moves to offset + a.length() before a is copied, so growing cannot overwrite it; e.g.
	 * rootLength 10, offset 2, length 3 and a of length 5 give diff 2, capacity 12, five tail
	 * elements moved from 5 to 7, a copied to 2..6, and length 5.
	 */
	@Override
	public void setAll(@Nonnull Array<? extends Double> a) {
		int diff = a.length() - this.length;
		if (diff == 0) {
			System.arraycopy(UnsafeArray.doubleReadAccess(a), a.offset(), this.elements, this.offset, this.length);
		} else {
			int rootLength = rootLength();
			if (diff > 0) 
				ensureCapacity(rootLength + diff);
			
			int len;
			if ((len = rootLength - (this.offset + this.length)) > 0)
	    		System.arraycopy(this.elements, this.offset + this.length, this.elements, this.offset + a.length(), len);
			
			if ((len = a.length()) > 0)
				System.arraycopy(UnsafeArray.doubleReadAccess(a), a.offset(), this.elements, this.offset, len);
			
			updateLength(diff);
		}
		// Characteristics are replaced by a's outright, unlike the retainCharacteristics call in
		// addAll.
		characteristics(a.characteristics());
		if (hasCharacteristics(SORTED))
			updateCharacteristics(this.offset, a);
	}

	@Override
	public Double remove(int index) {
		if (Tripwire.ENABLED)
            Tripwire.trip(getClass());
		return doubleRemove(index);
	}
	
	@Override
	public double doubleRemove(int index) {
		rangeCheck(index);

		double oldValue = this.elements[this.offset + index];

		// With index and 1, shiftElements moves the element after index into its slot and
		// everything behind it, up to rootLength, one place left.
		shiftElements(index, 1);
		
		// an array of at most one element is trivially sorted and unique
		if (this.length <= 1)
			addCharacteristics(SORTED | DISTINCT);
		
		return oldValue;
	}

	/**
	 * Only Double values can match; any other object, null included, returns false without
	 * touching the array.
	 */
	@Override
    public boolean remove(Object o) {
		if (o instanceof Double) {
	        if (Tripwire.ENABLED)
	            Tripwire.trip(getClass());
			return removeDouble((Double) o);
		} else
			return false;
    }
    
	@Override
    public boolean removeDouble(double o) {
		// SORTED is the state in which a binary search is used, so the first match is found without
		// a linear scan.
		if (hasCharacteristics(SORTED)) {
			// The result is passed on as a view index, as doubleRemove expects, and any negative
			// result is treated as no match.
			int index = Arrays.binarySearch(this, o);
			if (index >= 0) {
				doubleRemove(index);
				return true;
			}
		} else {
	        int to = this.offset + this.length;
	        for (int index = this.offset; index < to; index++) {
	            // The == test means NaN never matches and 0.0 matches -0.0; the absolute index is
	            // turned back into a view index for doubleRemove.
	            if (this.elements[index] == o) {
	    			doubleRemove(index - this.offset);
	                return true;
	            }
	        }
		}
		return false;
    }

	@Override
	public boolean removeAll(@Nonnull Array<?> a) {
        // When UnsafeCast yields a DoubleArray, the primitive overload uses containsDouble;
        // otherwise contains is called with each element autoboxed.
        DoubleArray cast = UnsafeCast.toDouble(a);
		if (cast != null)
			return removeDouble(cast, false);
        else
        	return remove(a, false);
    }

	@Override
	public boolean retainAll(@Nonnull Array<?> a) {
        DoubleArray cast = UnsafeCast.toDouble(a);
		if (cast != null)
			return removeDouble(cast, true);
        else
        	return remove(a, true);
    }

	/**
	 * complement false serves removeAll and true serves retainAll, since an element stays when
	 * whether a contains it equals complement. The fast path below is enough because DISTINCT
	 * allows at most one copy of each value.
	 */
	private boolean remove(Array<?> a , boolean complement) {
    	// When nothing is retained, this array has DISTINCT and is longer than a, each element of a
    	// is removed one by one. Each call removes at most one match.
    	if (!complement && hasCharacteristics(DISTINCT) && this.length > a.length()) {
    		boolean modified = false;
    		ArrayIterator aIt = a.iterator();
    		while (aIt.hasNext()) {
    			Object e = aIt.next();
    			modified |= remove(e);
    		}
    		return modified;
    	}
    	
        // Kept elements are compacted forward in order, using read index r and write index w
        // inside the view; to - w is the number dropped.
        int r = this.offset;
        int w = r;
        int to = this.offset + this.length;
        double[] es = this.elements;
        while (r < to) {
        	if (a.contains(es[r]) == complement)
        		es[w++] = es[r];
        	r++;
        }
        int removed = to - w;
        
        if (removed > 0) {
        	// Passing length - 1 makes shiftElements start at the first slot after the view,
        	// pulling the tail left over the gap; e.g. offset 0, length 6, rootLength 8 and two
        	// removed copy slots 6..7 to 4..5 and leave length 4.
        	shiftElements(this.length - 1, removed);

        	// an array of at most one element is trivially sorted and unique
        	if (this.length <= 1)
        		addCharacteristics(SORTED | DISTINCT);
        	
        	return true;
        } else
        	return false;
     }
	
	/**
	 * Same algorithm as remove(Array, boolean), using nextDouble and containsDouble on primitive
	 * values.
	 */
	private boolean removeDouble(DoubleArray a , boolean complement) {
    	if (!complement && hasCharacteristics(DISTINCT) && this.length > a.length()) {
    		boolean modified = false;
    		ArrayIterator.OfDouble aIt = a.iterator();
    		while (aIt.hasNext())
    			modified |= removeDouble(aIt.nextDouble());
    		return modified;
    	}

        int r = this.offset;
        int w = r;
        int to = this.offset + this.length;
        double[] es = this.elements;
        while (r < to) {
        	if (a.containsDouble(es[r]) == complement)
        		es[w++] = es[r];
        	r++;
        }
        int removed = to - w;
        
        if (removed > 0) {
        	shiftElements(this.length - 1, removed);

        	// an array of at most one element is trivially sorted and unique
        	if (this.length <= 1)
        		addCharacteristics(SORTED | DISTINCT);
        	
        	return true;
        } else
        	return false;
    }
	
	@Override
    public void clear() {
		setAll(EMPTY);
    }
	
	@Override
	public void compact() {
		int rootLength = rootLength();
		// Trims the backing array to exactly rootLength slots. updateLength(0) changes no length
		// but bumps modCount, so earlier views and iterators see the change.
		if (rootLength != this.elements.length) {
			setArray(java.util.Arrays.copyOf(this.elements, rootLength));
			updateLength(0);
		}
	}

	@Override
	public void distinct() {
		// Sorting first puts equal values next to each other, so one pass comparing each element
		// with the last kept one drops duplicates.
		sort();
		
		// implementation bypassing overhead of get & remove
		if (!hasCharacteristics(DISTINCT)) {
			if (this.length > 1) {
				int r = this.offset + 1;
				int w = r;
				int to = this.offset + this.length;
				double previous = this.elements[this.offset];
				double[] es = this.elements;
				while (r < to) {
					// Because the test is !=, every NaN is kept. E.g. 1, 1, 2, 3, 3 leaves 1, 2, 3
					// with removed 2.
					double next = es[r++];
					if (next != previous)
						es[w++] = previous = next;
				}
			    int removed = r - w;
			    if (removed > 0) {
			    	int len;
	                // The tail after the view moves left by removed before updateLength shrinks
	                // the length.
	                if ((len = rootLength() - (this.offset + this.length)) > 0)
	                	System.arraycopy(this.elements, this.offset + this.length, this.elements, this.offset + this.length - removed, len);
	    			updateLength(-removed);
			    }
			}
			addCharacteristics(DISTINCT);
		}
	}

	/**
	 * Moves every used slot from offset + index + 1 up to rootLength left by removed, then shrinks
	 * the length; callers pass either the single removed slot or the last slot of a compacted
	 * view.
	 */
	private void shiftElements(int index, int removed) {
		int newIndex = this.offset + index + 1;
		int len;
		if ((len = rootLength() - newIndex) > 0)
			System.arraycopy(this.elements, newIndex, this.elements, newIndex - removed, len);
		
		updateLength(-removed);
	}

	// sub-array view
	private static class SubDynamicDoubleArrayImpl extends DynamicDoubleArrayImpl {
		/**
		 * The view this one was made from; every length, array and characteristic change is passed
		 * up through it.
		 */
		final DynamicDoubleArrayImpl parent;
		
		SubDynamicDoubleArrayImpl(@Nonnull DynamicDoubleArrayImpl parent, int offset, int length) {
			// copy false makes this view share the parent's backing array, and it starts with the
			// parent's modCount so the two agree until the parent changes without it.
			super(parent.elements, offset, length, parent.characteristics, false);
			this.parent = parent;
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
			// Checks each level up to the root, so a change made through any ancestor or a sibling
			// view invalidates this one.
			if (this.modCount != this.parent.modCount) {
				throw new ConcurrentModificationException();
			} else
				parent.checkForComodification();
		}
		
		@Override
		protected void setArray(double[] array) {
			super.setArray(array);
			parent.setArray(array);
		}
		
		@Override
		protected int rootLength() {
			return parent.rootLength();
		}
		
		@Override
		protected void updateLength(int diff) {
			super.updateLength(diff);
			parent.updateLength(diff);
		}
		
		@Override
		protected void updateCharacteristics(int index, double e) {
			super.updateCharacteristics(index, e);
			if (parent.hasCharacteristics(SORTED))
				parent.updateCharacteristics(index, e);
		}
		
		@Override
		protected void updateCharacteristics(int index, @Nonnull Array<? extends Double> a) {
			super.updateCharacteristics(index, a);
			if (parent.hasCharacteristics(SORTED))
				parent.updateCharacteristics(index, a);
		}
    	
    	@Override
    	public int characteristics(int characteristics) {
			// Setting this view's characteristics also passes them to the parent's
			// retainCharacteristics.
			parent.retainCharacteristics(characteristics);
			return super.characteristics(characteristics);
		}
    	
    	@Override
		public void forEachDouble(@Nonnull DoubleConsumer action) {
			Objects.requireNonNull(action);
	        int to = this.offset + this.length;
	        double[] es = this.elements;
	        int index = this.offset;
	        // The loop stops as soon as the modCounts differ, and the check afterwards throws in
	        // that case.
	        while (modCount == parent.modCount && index < to)
	        	action.accept(es[index++]);
	        checkForComodification();
		}
		
		@Override
		public double getDouble(int index) {
			checkForComodification();
			return super.getDouble(index);
		}
		
		@Override
		public double setDouble(int index, double e) {
			checkForComodification();
			return super.setDouble(index, e);
		}
		
		@Override
    	public void setAll(@Nonnull Array<? extends Double> a) {
			checkForComodification();
			super.setAll(a);
		}
		
		@Override
		public void addDouble(double e) {
			checkForComodification();
			// Appending goes through the inserting overload at the view's end, so parent elements
			// after the view shift right instead of being overwritten.
			super.addDouble(this.length, e);
		}

		@Override
		public void addDouble(int index, double e) {
			checkForComodification();
	        super.addDouble(index, e);
		}

		@Override
		public void addAll(@Nonnull Array<? extends Double> a) {
			checkForComodification();
			// Same as addDouble(e): inserting at this.length moves the parent's tail out of the
			// way.
			super.addAll(this.length, a);
		}

		@Override
		public void addAll(int index, @Nonnull Array<? extends Double> a) {
			checkForComodification();
			super.addAll(index, a);
		}

		@Override
	    public boolean removeDouble(double e) {
			checkForComodification();
			return super.removeDouble(e);
		}

		@Override
		public double doubleRemove(int index) {
			checkForComodification();
			return super.doubleRemove(index);
		}

		@Override
		public boolean removeAll(@Nonnull Array<?> a) {
			checkForComodification();
			return super.removeAll(a);
		}

		@Override
		public boolean retainAll(@Nonnull Array<?> a) {
			checkForComodification();
			return super.retainAll(a);
		}
    	
		@Override
		public double[] toArray() {
			checkForComodification();
			return super.toArray();
		}

		@Override
		public double[] toArray(@Nonnull double[] a) {
			checkForComodification();
			return super.toArray(a);
		}

		@Override
        public double[] array() {
    		checkForComodification();
    		return super.array();
        }
	}

	private class ArrayIteratorImpl implements ArrayIterator.OfDouble {
        /**
         * Positions are absolute indices into the backing array and are converted to view indices
         * when the array is changed or an index is reported. lastIndex -1 means no element can be
         * removed or set yet.
         */
        int index = DynamicDoubleArrayImpl.this.offset;
        int lastIndex = -1;
        /**
         * Refreshed after this iterator's own remove and addDouble, so only changes made elsewhere
         * cause ConcurrentModificationException.
         */
        int expectedModCount = DynamicDoubleArrayImpl.this.modCount;
        
        ArrayIteratorImpl() {
        	this(0);
        }
        
        ArrayIteratorImpl(int fromIndex) {
        	index = DynamicDoubleArrayImpl.this.offset + fromIndex;
        }

        void checkForComodification() {
        	if (DynamicDoubleArrayImpl.this.modCount != expectedModCount)
        		throw new ConcurrentModificationException();
        	DynamicDoubleArrayImpl.this.checkForComodification();
        }

    	@Override
        public boolean hasNext() {
            return this.index < DynamicDoubleArrayImpl.this.offset + DynamicDoubleArrayImpl.this.length;
        }
    	
    	@Override
        public double nextDouble() {
    		checkForComodification();
            int i = this.index;
            if (i >= DynamicDoubleArrayImpl.this.offset + DynamicDoubleArrayImpl.this.length)
                throw new NoSuchElementException();
            double[] elementData = DynamicDoubleArrayImpl.this.elements;
            // An index past the backing array can only come from a change made without this
            // iterator, so it is reported as concurrent modification.
            if (i >= elementData.length)
                throw new ConcurrentModificationException();
            this.index = i + 1;
            this.lastIndex = i;
            return elementData[i];
        }
    	
    	@Override
        public void remove() {
            if (this.lastIndex < 0)
                throw new IllegalStateException();
            checkForComodification();

            try {
            	DynamicDoubleArrayImpl.this.doubleRemove(this.lastIndex - DynamicDoubleArrayImpl.this.offset);
                // Moving back to lastIndex makes the next nextDouble return the element that slid
                // into the removed slot.
                this.index = this.lastIndex;
                this.lastIndex = -1;
                this.expectedModCount = DynamicDoubleArrayImpl.this.modCount;
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }
    	
    	@Override
        public boolean hasPrevious() {
            return this.index > DynamicDoubleArrayImpl.this.offset;
        }
    	
    	@Override
        public double previousDouble() {
    		checkForComodification();
            int i = this.index - 1;
            if (i < DynamicDoubleArrayImpl.this.offset)
                throw new NoSuchElementException();
            double[] elementData = DynamicDoubleArrayImpl.this.elements;
            if (i >= elementData.length)
                throw new ConcurrentModificationException();
            this.index = i;
            this.lastIndex = i;
            return elementData[i];
        }

        @Override
        public int nextIndex() {
            return this.index - DynamicDoubleArrayImpl.this.offset;
        }

        @Override
        public int previousIndex() {
            return this.index - DynamicDoubleArrayImpl.this.offset - 1;
        }
        
        @Override
        public void setDouble(double e) {
            if (this.lastIndex < 0)
                throw new IllegalStateException();
            checkForComodification();

            try {
            	DynamicDoubleArrayImpl.this.set(this.lastIndex - DynamicDoubleArrayImpl.this.offset, e);
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }
        
        @Override
        public void addDouble(double e) {
			checkForComodification();

			try {
				int i = this.index;
				// The new element goes before the one nextDouble would return, and index moves
				// past it so the next call still returns that element; lastIndex is reset, so
				// remove and setDouble need another next or previous first.
				DynamicDoubleArrayImpl.this.add(i - DynamicDoubleArrayImpl.this.offset, e);
				this.index = i + 1;
				this.lastIndex = -1;
				this.expectedModCount = DynamicDoubleArrayImpl.this.modCount;
			} catch (IndexOutOfBoundsException ex) {
	            throw new ConcurrentModificationException();
	        }
        }
    }
	
	@Override
	public ArrayIterator.OfDouble iterator() {
		return new ArrayIteratorImpl();
	}

	@Override
	public ArrayIterator.OfDouble iterator(int index) {
        // index may equal length, which starts the iterator at the end.
        if (index > this.length)
            throw new IndexOutOfBoundsException();
        return new ArrayIteratorImpl(index);
    }
	
	@Override
	Object writeReplace() {
		return new SerializationProxy(this);
	}
	
    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        // Rejects streams that try to build this class directly instead of through the proxy.
        throw new InvalidObjectException("Proxy required");
    }
    
    private static class SerializationProxy implements Serializable {
    	static final long serialVersionUID = -1995075403971079116L;
    	/**
    	 * offset and elements are transient: writeObject writes length doubles itself, starting at
    	 * offset, and readObject rebuilds elements from them.
    	 */
    	transient int offset;
    	final int length;
    	final int characteristics;
    	final boolean clearReservedElements;
    	transient double[] elements;
    	
    	SerializationProxy(DynamicDoubleArrayImpl array) {
    		this.offset = array.offset;
    		this.length = array.length;
    		this.characteristics = array.characteristics;
    		this.clearReservedElements = array.clearReservedElements();
    		this.elements = array.elements;
    	}
    	
    	private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
            for (int i = 0; i < this.length; i++)
                s.writeDouble(this.elements[this.offset + i]);
        }

    	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            // The rebuilt array holds exactly length elements from index 0, with no reserved
            // capacity.
            this.elements = new double[this.length];
            for (int i = 0; i < this.length; i++)
                this.elements[i] = s.readDouble();
        }

        private Object readResolve() {
        	// copy false wraps the freshly read array; the result is a standalone root, not a
        	// view, whatever was written.
        	DynamicDoubleArrayImpl array = new DynamicDoubleArrayImpl(this.elements, 0, this.length, this.characteristics, false);
            array.setClearReservedElements(this.clearReservedElements);
            return array;
        }
    }

	@Override
	public DynamicDoubleArray offset(int offset) {
		if (offset == 0)
			return this;
        else  {
            // The argument is relative to this view while newOffset is absolute; e.g. a view at
            // offset 1 with length 5 and offset(2) gives offset 3 and length 3.
            int newOffset = this.offset + offset;
            int newLength = this.length - offset;
            subArrayCheck(newOffset, newLength);
            return new SubDynamicDoubleArrayImpl(this, newOffset, newLength);
        }
	}
	
	@Override
	public DynamicDoubleArray length(int length) {
		// Keeps the same start and only changes how many elements the new view covers.
		if (this.length == length)
			return this;
        else {
        	subArrayCheck(this.offset, length);
            return new SubDynamicDoubleArrayImpl(this, this.offset, length);
        }
	}

	@Override
	public DynamicDoubleArray subArray(int fromIndex, int toIndex) {
        // E.g. a view at offset 1 and subArray(2, 5) gives offset 3 and length 3; bounds equal to
        // this view return this itself.
        int newOffset = this.offset + fromIndex;
        int newLength = toIndex - fromIndex;
        if (newOffset == this.offset && newLength == this.length) {
            return this;
        } else {
            subArrayCheck(newOffset, newLength);
            return new SubDynamicDoubleArrayImpl(this, newOffset, newLength);
        }
	}
}
