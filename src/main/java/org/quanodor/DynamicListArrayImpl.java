/*
 * Treats the range [offset, offset+length) of a shared List as a resizable array, inserting and
 * removing through that list while keeping length, a modCount and characteristic bits (NONNULL,
 * SORTED, DISTINCT) up to date. offset, subArray and length return SubDynamicListArrayImpl views
 * over the same list; each view pushes its length changes and narrowed bits up to its parent and
 * compares its modCount snapshot with the parent's before most operations. Iterators wrap a
 * ListIterator over the window and fail when the array's modCount moves under them. Serialization
 * goes through a proxy that writes only the window and restores an array at offset 0.
 */
package org.quanodor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class DynamicListArrayImpl<E> extends MutableListArrayImpl<E> implements DynamicObjectArray<E> {

	/**
	 * Raised by every call to updateLength, including a zero amount, but not by set; views and
	 * iterators compare snapshots of it to detect structural changes made through another path.
	 */
	protected transient int modCount = 0;

	DynamicListArrayImpl(@Nonnull List<E> elements, int offset, int length, int characteristics, Comparator<? super E> comparator) {
		super(elements, offset, length, characteristics, comparator);
	}
	
	/**
	 * Checks against the window length, not the size of the backing list.
	 */
	private void rangeCheckForAdd(int index) {
		Arrays.rangeCheckForAdd(length, index);
	}

	/**
	 * Does nothing at the root; views override it to compare their snapshot with the parent chain.
	 */
	protected void checkForComodification() {
	}

	/**
	 * Length changes all go through here so that modCount moves with them; views override it to
	 * carry the same amount up to each ancestor.
	 */
	protected void updateLength(int amount) {
        modCount++;
        length += amount;
	}
	
	/**
	 * Views delegate to their parent, so at any depth this yields the length of the outermost
	 * array.
	 */
	protected int rootLength() {
		return length;
	}

	@Override
	protected int filterCharacteristics(int characteristics) {
		// MUTABLE and DYNAMIC are always set, whatever the caller passes.
		return characteristics | MUTABLE | DYNAMIC;
	}
	
	@Override
	public void setClearReservedElements(boolean clearReservedElements) {
		// Ignored.
	}
	
	@Override
	public void add(E newElement) {
		// The end of the window can be in the middle of the list; with offset 2 and length 3 the
		// element goes to list index 5, and later list elements shift right.
		final int index = offset + length; 
		elements.add(index, newElement);
		updateLength(1);
		if (newElement == null) 
			removeCharacteristics(NONNULL);
		if (hasCharacteristics(SORTED)) 
			updateCharacteristics(index, newElement);
	}

	@Override
	public void add(int index, E newElement) {
		rangeCheckForAdd(index);
		// index is relative to the window and becomes an absolute list index here.
		final int elementIndex = offset + index; 
		elements.add(elementIndex, newElement);
		updateLength(1);
		if (newElement == null) 
			removeCharacteristics(NONNULL);
		if (hasCharacteristics(SORTED)) 
			updateCharacteristics(elementIndex, newElement);
	}

	@Override
	public void addAll(@Nonnull Array<? extends E> newElements) {
		final int insertLength = newElements.length();
		// An empty argument returns early, so modCount and characteristics stay untouched.
		if (insertLength > 0) {
			final int index = offset + length; 
			elements.addAll(index, ArrayBridge.asList(newElements));
			updateLength(insertLength);
			// Keeps only the bits the inserted array also reports, so an unsorted or null-holding
			// input takes those guarantees away.
			retainCharacteristics(newElements.characteristics());
			if (hasCharacteristics(SORTED)) 
				updateCharacteristics(index, newElements);
		}
	}

	@Override
	public void addAll(int index, @Nonnull Array<? extends E> newElements) {
		rangeCheckForAdd(index);
		final int insertLength = newElements.length();
		if (insertLength > 0) {
			final int elementIndex = offset + index; 
			elements.addAll(elementIndex, ArrayBridge.asList(newElements));
			updateLength(insertLength);
			retainCharacteristics(newElements.characteristics());
			if (hasCharacteristics(SORTED)) 
				updateCharacteristics(elementIndex, newElements);
		}
	}
	
	@Override
	public void setAll(@Nonnull Array<? extends E> newElements) {
		// Computed before the window is cleared, while length still holds the old size; old 5 and
		// new 3 give -2.
		final int lengthDiff = newElements.length() - length;                   
		elements.subList(offset, offset + length).clear();
		elements.addAll(offset, ArrayBridge.asList(newElements));
		// Same-size replacement skips updateLength, so modCount does not move and existing views
		// and iterators stay valid.
		if (lengthDiff != 0) 
			updateLength(lengthDiff);
		// Bits are replaced by the new array's; in a view this also narrows the parent through the
		// overridden characteristics(int).
		characteristics(newElements.characteristics());
		if (hasCharacteristics(SORTED))
			updateCharacteristics(offset, newElements);
	}

	@Override
	public E remove(int index) {
		rangeCheck(index);
		final E oldValue =  elements.remove(offset + index);
		updateLength(-1);
		// Only an array that has just become empty gains NONNULL, SORTED and DISTINCT; otherwise nothing
		// is added.
		addCharacteristics(length == 0 ? NONNULL | SORTED | DISTINCT : 0);       
		return oldValue;
	}

	@Override
	public boolean remove(Object object) {
		// A sorted array is searched by binary search with its comparator; a null object with no
		// comparator returns false without searching. Only one match is removed.
		if (hasCharacteristics(SORTED)) {
			final Comparator<? super E> comparator = getComparator();
			if (object != null || comparator != null) { 
				final int index = Arrays.binarySearch(this, object, comparator);
				if (index >= 0) {                      
					remove(index);
					return true;
				}
			}
		} else {
			final int index = indexOf(object);
			if (index >= 0) {
				remove(index);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean removeAll(@Nonnull Array<?> array) {
		// Per-element removal is used only with DISTINCT and when this array is longer than the
		// argument; otherwise one bulk pass over the window.
		if (hasCharacteristics(DISTINCT) && length > array.length()) {
			boolean modified = false;
			for (ArrayIterator<?> each = array.iterator(); each.hasNext(); ) {
				Object key = each.next();
				modified |= remove(key);
			}
			return modified;
		} else {
			final List<E> subList = elements.subList(offset, offset + length);
			subList.removeAll(ArrayBridge.asList(array));

			// The sublist shrinks in place, so the count is the drop in its size; length 6 with 4
			// left means 2 removed and length goes to 4.
			final int removedCount = length - subList.size();
			assert removedCount >= 0;

			updateLength(-removedCount);
			// An emptied window regains NONNULL, SORTED and DISTINCT, as in remove(int).
			addCharacteristics(length == 0 ? NONNULL | SORTED | DISTINCT : 0);       

			return removedCount > 0;
		}
	}

	@Override
	public boolean retainAll(@Nonnull Array<?> array) {
		final List<E> subList = elements.subList(offset, offset + length);
		subList.retainAll(ArrayBridge.asList(array));

		// Same accounting as removeAll: the removed count is old length minus the sublist's new
		// size.
		final int removedCount = length - subList.size();
		assert removedCount >= 0;

		updateLength(-removedCount);
		addCharacteristics(length == 0 ? NONNULL | SORTED | DISTINCT : 0);       

		return removedCount > 0;
	}


	@Override
	public void clear() {
		// Goes through setAll, so length becomes 0 and characteristics become those of the empty
		// array.
		setAll(ObjectArray.emptyArray());
	}

	@Override
	public void compact() {
		// Do nothing
	}

	@Override
	public void distinct() {
		// Sorting first places equal elements next to each other, which fastDistinct needs.
		sort();
		fastDistinct();
	}

	@Override
	public void distinct(Comparator<? super E> comparator) {
		sort(comparator);
		fastDistinct();
	}

	// Removes adjacent equal elements; expects the array to be sorted.
	private void fastDistinct() {
		// Skipped entirely when DISTINCT is already set.
		if (!hasCharacteristics(DISTINCT)) {
			// counter collects removals so length and modCount are adjusted once after the scan;
			// the list iterator removes from the backing list directly.
			int counter = 0;
			final ListIterator<E> iterator = elements.subList(offset, offset + length).listIterator();
			if (iterator.hasNext()) {
				int offset = offset();
				int end = offset + length();
				E previous = iterator.next();
				// x only counts the length-1 steps after the first element; the local offset hides
				// the field. For [1,1,2] the second 1 is removed, counter is 1 and length goes
				// from 3 to 2.
				for (int x = offset + 1; x < end; x++) {
					E next = iterator.next();
					if (Objects.equals(next, previous)) {
						iterator.remove();
						counter++;
					}
					previous = next;
				}
			}
			// Runs even when nothing was removed, which still raises modCount.
			updateLength(-counter);
			addCharacteristics(DISTINCT);                      
		}
	}

	/**
	 * A view that shares the parent's list and starts with its characteristics and comparator; it
	 * remains valid only while the parent's modCount matches its own.
	 */
	private static class SubDynamicListArrayImpl<E> extends DynamicListArrayImpl<E> {
		final DynamicListArrayImpl<E> parent;

		SubDynamicListArrayImpl(@Nonnull DynamicListArrayImpl<E> parent, int offset, int length) {
			super(parent.elements, offset, length, parent.characteristics, parent.comparator);
			this.parent = parent;
			// The snapshot is taken at creation, so the view works until the parent changes
			// through another path.
			this.modCount = parent.modCount;
		}

		@Override
		protected void checkForComodification() {
			// Each level checks its own parent, so a change at any ancestor is caught.
			if (modCount != parent.modCount) {
				throw new ConcurrentModificationException();
			}
			parent.checkForComodification();
		}

		@Override
		protected int rootLength() {
			return parent.rootLength();
		}

		@Override
		protected void updateLength(int amount) {
			// Both counters rise by one, so this view stays in step with its parent while the
			// parent's other views and iterators become stale.
			super.updateLength(amount);
			parent.updateLength(amount);
		}

		@Override
		protected void updateCharacteristics(int index, E newElement) {
			super.updateCharacteristics(index, newElement);
			// The parent is updated only while it is still SORTED; the index passed in is the list
			// index, which the parent shares.
			if (parent.hasCharacteristics(SORTED)) 
				parent.updateCharacteristics(index, newElement);
		}
		
		@Override
		protected void updateCharacteristics(int index, @Nonnull Array<? extends E> array) {
			super.updateCharacteristics(index, array);
			if (parent.hasCharacteristics(SORTED)) 
				parent.updateCharacteristics(index, array);
		}
		
		@Override
		protected void setComparator(@Nullable Comparator<? super E> comparator) {
			super.setComparator(comparator);
			// Reordering through the view can break the parent's ordering, so the parent loses
			// SORTED and its comparator.
			parent.removeCharacteristics(SORTED);
			parent.setComparator(null);
		}

		@Override
		public int characteristics(int bitmask) {
			// The parent drops every bit missing from the new mask before this view takes the
			// mask.
			parent.retainCharacteristics(bitmask);
			return super.characteristics(bitmask);
		}
		
		@Override
		public void forEach(@Nonnull Consumer<? super E> action) {
			Objects.requireNonNull(action);
			// Iterates the backing list from the window start; the loop ends early if the action
			// changes the parent, and the check below then throws.
			final ListIterator<E> iterator = elements.listIterator(offset);
			final int end = offset + length;
			while (modCount == parent.modCount && iterator.hasNext() && iterator.nextIndex() < end) 
				action.accept(iterator.next());
			checkForComodification();
		}
		
		@Override
		public E get(int index) {
			// This and the overrides below check staleness before delegating, so a stale view
			// throws before it reads or writes.
			checkForComodification();
			return super.get(index);
		}

		@Override
		@Nonnull
		public E getNonnull(int index) {
			checkForComodification();
			return super.getNonnull(index);
		}
		
		@Override
		public E set(int index, E newValue) {
			checkForComodification();
			return super.set(index, newValue);
		}
		
		@Override
		public void setAll(@Nonnull Array<? extends E> newElements) {
			checkForComodification();
			super.setAll(newElements);
		}

		@Override
		public void add(E newElement) {
			checkForComodification();
			super.add(newElement);
		}

		@Override
		public void add(int index, E newElement) {
			checkForComodification();
			super.add(index, newElement);
		}

		@Override
		public void addAll(@Nonnull Array<? extends E> newElements) {
			checkForComodification();
			super.addAll(newElements);
		}

		@Override
		public void addAll(int index, @Nonnull Array<? extends E> newElements) {
			checkForComodification();
			super.addAll(index, newElements);
		}

		@Override
		public boolean remove(Object object) {
			checkForComodification();
            return super.remove(object);
		}

		@Override
		public E remove(int index) {
			checkForComodification();
			return super.remove(index);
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
		public Object[] toArray() {
			checkForComodification();
			return super.toArray();
		}
		
		@Override
		public <T> T[] toArray(@Nonnull T[] a) {
			checkForComodification();
			return super.toArray(a);
		}
	}

	@Override
	public DynamicObjectArray<E> offset(int fromIndex) {
		// A zero shift returns this array itself; otherwise offsets are absolute, so offset 2,
		// length 5 and fromIndex 3 give a view at offset 5 with length 2.
		if (fromIndex == 0) return this;
		final int newOffset = this.offset + fromIndex;
		final int newLength = this.length - fromIndex;
		subArrayCheck(newOffset, newLength);
		return new SubDynamicListArrayImpl<>(this, newOffset, newLength);
	}

	@Override
	public DynamicObjectArray<E> subArray(int fromIndex, int toIndex) {
		final int newOffset = this.offset + fromIndex;
		final int newLength = toIndex - fromIndex;
		// A range equal to the whole window returns this instead of a view.
		if (newOffset == offset && newLength == length) return this;
		subArrayCheck(newOffset, newLength);
		return new SubDynamicListArrayImpl<>(this, newOffset, newLength);
	}
	
	@Override
	public DynamicObjectArray<E> length(int newLength) {
		if (this.length == newLength) return this;
		// Keeps the same start and only changes the length of the window.
		subArrayCheck(offset, newLength);
		return new SubDynamicListArrayImpl<>(this, this.offset, newLength);
	}

    /**
     * Inner class, so modCount, length and updateLength belong to the enclosing array; its own
     * changes are followed by resyncing expectedModCount.
     */
    private class ArrayIteratorImpl implements ArrayIterator<E> {

        final ListIterator<E> iterator;
        /**
         * Snapshot taken when the iterator is built; any later length change through another path
         * makes next, previous, remove, set and add throw.
         */
        int expectedModCount = modCount;

        ArrayIteratorImpl(ListIterator<E> iterator) {
            this.iterator = iterator;
         }

    	void checkForComodification() {
    	    if (modCount != expectedModCount)
    	        throw new ConcurrentModificationException();
    	}

        @Override
        public boolean hasNext() {
            // Does not check for comodification; only the methods that read or change elements do.
            return iterator.hasNext();
        }

        @Override
        public E next() {
        	checkForComodification();
        	return iterator.next();        
        }

        @Override
        public void remove() {
        	checkForComodification();
        	// Removes from the backing list through the sublist iterator, then updateLength
        	// adjusts the window and modCount.
        	iterator.remove();                       
        	updateLength(-1);
        	// Once at most one element remains, SORTED and DISTINCT are added.
        	if (length <= 1) 
        		addCharacteristics(SORTED | DISTINCT);
        	// Resynced so this iterator can keep going while other iterators and views become
        	// stale.
        	expectedModCount = modCount;
        }

		@Override
		public boolean hasPrevious() {
			return iterator.hasPrevious();
		}

		@Override
		public E previous() {
        	checkForComodification();
        	return iterator.previous();        
		}

		@Override
		public int nextIndex() {
			return iterator.nextIndex();
		}

		@Override
		public int previousIndex() {
			return iterator.previousIndex();
		}

		@Override
		public void set(E object) {
        	checkForComodification();
        	iterator.set(object);
        	if (object == null) 
        		removeCharacteristics(NONNULL);
        	// set does not touch modCount; the order bits are dropped on every set,
        	// and dropping them from a view also narrows its parent.
        	removeCharacteristics(SORTED | DISTINCT);
		}

		@Override
		public void add(E object) {
        	checkForComodification();
        	iterator.add(object);
        	// An insert cannot keep order guarantees, so SORTED and DISTINCT are dropped along
        	// with the length change.
        	updateLength(1);
        	if (object == null) 
        		removeCharacteristics(NONNULL);
        	removeCharacteristics(SORTED | DISTINCT);
        	// Resynced after this iterator's own insert, as in remove.
        	expectedModCount = modCount;
		}
    }

	@Override
	public ArrayIterator<E> iterator() {
		// The iterator walks a sublist of the window, so nextIndex and previousIndex are relative
		// to the window.
		return new ArrayIteratorImpl(elements.subList(offset, offset + length).listIterator());
	}

	@Override
	public ArrayIterator<E> iterator(int index) {
		// index equal to length is allowed and positions the iterator after the last element.
		if (index > length) throw new IndexOutOfBoundsException();
		return new ArrayIteratorImpl(elements.subList(offset, offset + length).listIterator(index));
	}

	/*-[ Serialization ]---------------------------------------------------------------------------*/

    /**
     * Replaces this array with a serialization proxy.
     */
    @Override
    Object writeReplace() {
		// Serialization writes the proxy instead of this array.
		return new SerializationProxy<E>(this);
    }
	
    /**
     * Prevent direct deserialization of this class.
     */
    private void readObject(java.io.ObjectInputStream s) throws java.io.InvalidObjectException {
       // Rejects streams that hold this class directly instead of the proxy.
       throw new java.io.InvalidObjectException("Proxy required");
    }
	
	/*-[ Nested class: SerializationProxy ]---------------------------------------------------------*/

	private static class SerializationProxy<E> implements Serializable {

		/**
		 * Only length, characteristics and comparator are written by default; a non-null
		 * comparator that is not Serializable makes writing fail with NotSerializableException.
		 */
		static final long serialVersionUID = -8436338728620340331L;
		
		/**
		 * Transient because the stream holds only the window, which always starts at 0 once read
		 * back.
		 */
		transient       int offset;
		final           int length;
		final           int characteristics;
		final           Comparator<? super E> comparator;
		transient       List<E> elements;

		SerializationProxy(DynamicListArrayImpl<E> array) {
			this.offset = array.offset;
			this.length = array.length;
			this.characteristics = array.characteristics;
			this.comparator = array.comparator;
			this.elements = array.elements;
		}
	
	    private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException  {
			// Write out length, characteristics and comparator
			s.defaultWriteObject();
	
	        // Write the elements in range as an ArrayList
			s.writeObject(new ArrayList<E>(elements.subList(offset, offset + length)));
		}
		
	    @SuppressWarnings("unchecked")
	    private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
	    	// Read in length, characteristics and comparator
	    	s.defaultReadObject();
	
	    	// Read in all elements in the proper order as ArrayList
	    	elements = (List<E>) s.readObject();
	    }
		
	    private Object readResolve() {
	        // Rebuilds an array that owns the read list, starting at offset 0.
	        return new DynamicListArrayImpl<E>(elements, 0, length, characteristics, comparator);
	    }
	}
}
