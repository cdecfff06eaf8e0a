/*
 * Implements a mutable object array over a range (offset, length) of a shared List. It keeps
 * characteristic bits and an optional comparator, which sets the order that SORTED refers to. set
 * drops NONNULL when it stores a null, and set and setAll check the order against neighbours while
 * SORTED is set. The sort methods reorder the range in place and record the comparator they used,
 * where null means natural order. Views from offset, length and subArray share the list and their
 * parent, so a write or sort through a view also updates the parent's bits and comparator.
 * Serialization writes only the range's elements, through a proxy.
 */
package org.quanodor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class MutableListArrayImpl<E> extends ListArrayImpl<E>
		implements MutableObjectArray<E>, MutableArrayCharacteristics {

	/**
	 * Handle through which the characteristic bits are replaced. It is null while doAction runs,
	 * which blocks characteristic changes and nested actions. It is transient and is rebuilt by
	 * the constructor in readResolve.
	 */
	transient ArrayContext context;

	MutableListArrayImpl(@Nonnull List<E> list, final int offset, final int length, int characteristics,
						 @Nullable Comparator<? super E> comparator) {
		super(list, offset, length, characteristics, comparator);
		context = new ArrayContextImpl();
	}

	/**
	 * Views override this to report null while their parent's context is lent out.
	 */
	protected ArrayContext getArrayContext() {
		return context;
	}

	/**
	 * With no comparator, a null or non-Comparable value cannot be ordered, so it drops SORTED and DISTINCT
	 * at once. Otherwise only neighbours inside this range are compared, as in the int version.
	 */
	protected void updateCharacteristics(int elementIndex, E object) {
		assert hasCharacteristics(SORTED);
		if(length > 1) {
			Comparator<Object> cmp = null;
			if(comparator == null) {
				if(object != null && object instanceof Comparable) {
					cmp = Arrays.NATURAL_ORDER_COMPARATOR;
				} else {
					removeCharacteristics(SORTED | DISTINCT);
				}
			} else {
				// The unchecked cast lets one comparator variable serve both an explicit order and
				// the natural order.
				cmp = (Comparator<Object>) comparator;
			}
			if(cmp != null) {
				if(elementIndex > offset) {
					// Example with natural order over 2,4,6: writing 3 over the 6 compares 3 with
					// 4, finds it smaller, and drops SORTED and DISTINCT. Writing 4 drops only
					// DISTINCT.
					if(cmp.compare(object, elements.get(elementIndex - 1)) < 0) {
						removeCharacteristics(SORTED | DISTINCT);
					} else if (cmp.compare(object, elements.get(elementIndex - 1)) == 0) {
						removeCharacteristics(DISTINCT);
					}
				}
				if(elementIndex < offset + length - 1) {
					if(cmp.compare(object, elements.get(elementIndex + 1)) > 0) {
						removeCharacteristics(SORTED | DISTINCT);
					} else if (cmp.compare(object, elements.get(elementIndex + 1)) == 0) {
						removeCharacteristics(DISTINCT);
					}
				}
			}
		}

	}

	/**
	 * Checks only the first and last written positions, and only when this range is longer than
	 * the array. The values are read back from the list at backing indices.
	 */
	protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends E> array) {
		assert hasCharacteristics(SORTED);
		int len = array.length();
		if(length > len) {
			if(len > 0) {
				updateCharacteristics(elementIndex, elements.get(elementIndex));
			}
			if(len > 1 && hasCharacteristics(SORTED)) {
				updateCharacteristics(elementIndex + len - 1, elements.get(elementIndex + len - 1));
			}
		}
	}


	@Override
	public int characteristics(int characteristics) {
		// While doAction runs, the context is null and the current bits come back unchanged.
		if(characteristics != this.characteristics) {
			ArrayContext context = getArrayContext();
			if(context != null) {
				return context.characteristics(characteristics);
			}
		}
		return this.characteristics;
	}

	@Override
	protected int filterCharacteristics(int characteristics) {
		// MUTABLE stays set whatever is requested.
		return characteristics | MUTABLE;
	}


	/**
	 * The context is withheld for the whole action and restored in finally, so a nested doAction
	 * throws IllegalStateException.
	 */
	@Override
	public final <T> T doAction(@Nonnull ArrayAction<T> action) {
		ArrayContext context = getArrayContext();
		if (context == null) {
			throw new IllegalStateException();
		}

		try {
			//null context ensures no re-entrancy
			this.context = null;
			return action.run(context);
		} finally {
			//Restore context
			this.context = context;
		}
	}


	/**
	 * Views override this so that sorting a view also resets the parent.
	 */
	protected void setComparator(@Nullable Comparator<? super E> comparator) {
		this.comparator = comparator;
	}


	@Override
	public Object[] array() {
		throw new UnsupportedOperationException("Backing array not exposed by implementation.");
	}

	@Override
	@CheckForNull
	public E set(int index, E object) {
		rangeCheck(index);
		int elementIndex = offset + index;
		// List.set returns the element it replaced, and that element is returned to the caller.
		// index is relative to this range.
		E oldObject = elements.set(elementIndex, object);
		if(object == null) {
			// NONNULL is dropped as soon as a null is stored.
			removeCharacteristics(NONNULL);
		}
		if(hasCharacteristics(SORTED)) {
			updateCharacteristics(elementIndex, object);
		}
		return oldObject;
	}

	@Override
	public void setAll(@Nonnull Array<? extends E> array) {
		int lengthDiff = array.length() - length;
		if(lengthDiff == 0) {
			// Removing and then inserting leaves the list size unchanged, since the lengths are
			// equal. Elements after the range shift down and then back up. A list that does not
			// support removal throws UnsupportedOperationException here.
			elements.subList(offset, offset + length).clear();
			elements.addAll(offset, ArrayBridge.asList(array));
			// The source's bits replace this array's, with MUTABLE added by filterCharacteristics;
			// the comparator is left unchanged.
			characteristics(array.characteristics());
			if(hasCharacteristics(SORTED)) {
				updateCharacteristics(offset, array);
			}

		} else {
			throw new IllegalArgumentException(
					String.format("Array length (%d) not equal to length of this array (%d).",
							array.length(), length)
			);
		}
	}


	@Override
	public void sort() {
		// Sorts again when the range is unsorted or was sorted by an explicit comparator, because
		// SORTED would then refer to a different order.
		if (!hasCharacteristics(SORTED) || !Objects.equals(comparator, null)) {
			elements.subList(offset, offset + length).sort(Arrays.NATURAL_ORDER_COMPARATOR);
			setComparator(null);
			addCharacteristics(SORTED);
		}
	}

	@Override
	public void parallelSort() {
		if (!hasCharacteristics(SORTED) || !Objects.equals(comparator, null)) {
			// toArray supplies the range's elements; they are sorted in that array and then
			// written back in place.
			Object[] array = toArray();
			java.util.Arrays.parallelSort(array, Arrays.NATURAL_ORDER_COMPARATOR);
			ListIterator it = elements.listIterator(offset);
			// ListIterator.set replaces the element last returned by next, so each next moves onto
			// the slot that is to be overwritten.
			for(int index = 0; index < length; index++) {
				//Get out of way
				it.next();
				it.set(array[index]);
			}

			setComparator(null);
			addCharacteristics(SORTED);
		}
	}

	@Override
	public void sort(Comparator<? super E> comparator) {
		// Skips only when the range is already SORTED under an equal comparator. Objects.equals
		// treats two nulls as equal, so sort(null) on a range already sorted by natural order does
		// nothing, and List.sort(null) sorts by natural order.
		if (!hasCharacteristics(SORTED) || !Objects.equals(this.comparator, comparator)) {
			elements.subList(offset, offset + length).sort(comparator);
			setComparator(comparator);
			addCharacteristics(SORTED);
		}
	}

	@Override
	public void parallelSort(Comparator<? super E> comparator) {
		if (!hasCharacteristics(SORTED) || !Objects.equals(this.comparator, comparator)) {
			Object[] array = toArray();
			// The cast lets the Object[] copy be sorted with the element comparator; a null
			// comparator gives natural order in Arrays.parallelSort.
			java.util.Arrays.parallelSort(array,  (Comparator<? super Object>)comparator);
			ListIterator it = elements.listIterator(offset);
			for(int index = 0; index < length; index++) {
				//Get out of way
				it.next();
				it.set(array[index]);
			}

			setComparator(comparator);
			addCharacteristics(SORTED);
		}
	}

	/**
	 * Context given to doAction. It replaces the characteristic bits after filtering them but does
	 * not expose the list.
	 */
	private class ArrayContextImpl implements ArrayContext {
		@Override
		public Object array() {
			throw new UnsupportedOperationException("Backing array not exposed by implementation.");
		}

		@Override
		public int characteristics(int newCharacteristics) {
			characteristics = filterCharacteristics(newCharacteristics);
			return characteristics;
		}

		@Override public int characteristics() {
			return characteristics;
		}
	}

	/**
	 * View sharing the parent's list, using absolute offsets. It takes the parent's bits and
	 * comparator as they are when the view is created.
	 */
	private static class SubMutableListArrayImpl<E> extends MutableListArrayImpl<E> {
		final MutableListArrayImpl<E> parent;

		SubMutableListArrayImpl(@Nonnull MutableListArrayImpl<E> parent, int offset, int length) {
			super(parent.elements, offset, length, parent.characteristics, parent.comparator);
			this.parent = parent;
		}

		@Override
		protected ArrayContext getArrayContext() {
			return parent.getArrayContext() == null ? null : context;
		}

		@Override
		protected void updateCharacteristics(int elementIndex, E object) {
			super.updateCharacteristics(elementIndex, object);
			if(parent.hasCharacteristics(SORTED)) {
				parent.updateCharacteristics(elementIndex, object);
			}
		}

		@Override
		protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends E> array) {
			super.updateCharacteristics(elementIndex, array);
			if(parent.hasCharacteristics(SORTED)) {
				parent.updateCharacteristics(elementIndex, array);
			}
		}

		@Override
		protected void setComparator(@Nullable Comparator<? super E> comparator) {
			// Every sort method of a view ends here, so any sort through a view also leaves the
			// parent with no comparator.
			super.setComparator(comparator);
			//The parent's full range is no longer known to be sorted
			parent.removeCharacteristics(SORTED);
			parent.setComparator(null);
		}

		@Override
		public int characteristics(int characteristics) {
			// Passes the requested bits to the parent's retainCharacteristics before applying them
			// here.
			parent.retainCharacteristics(characteristics);
			return super.characteristics(characteristics);
		}
	}

	@Override
	public MutableObjectArray<E> offset(int offset) {
		if (offset == 0) {
			return this;
		}
		int newOffset = this.offset + offset;
		int newLength = this.length - offset;
		subArrayCheck(newOffset, newLength);
		return new SubMutableListArrayImpl<>(this, newOffset, newLength);
	}

	@Override
	public MutableObjectArray<E> length(int length) {
		if (this.length == length) {
			return this;
		}
		subArrayCheck(this.offset, length);
		return new SubMutableListArrayImpl<>(this, this.offset, length);
	}

	@Override
	public MutableObjectArray<E> subArray(int fromIndex, int toIndex) {
		int newOffset = this.offset + fromIndex;
		int newLength = toIndex - fromIndex;
		if (newOffset == this.offset && newLength == this.length) {
			return this;
		}
		subArrayCheck(newOffset, newLength);
		return new SubMutableListArrayImpl<>(this, newOffset, newLength);
	}

	/**
	 * Wraps a ListIterator over the subList of this range, so its indices run from 0 to length and
	 * its writes go to the backing list.
	 */
	private class ArrayIteratorImpl implements ArrayIterator<E> {
		final ListIterator<E> iterator;

		ArrayIteratorImpl(ListIterator<E> iterator) {
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public E next() {
			return iterator.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasPrevious() {
			return iterator.hasPrevious();
		}

		@Override
		public E previous() {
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
		public void set(E reference) {
			// As with ListIterator.set, a next or previous must come first; otherwise
			// IllegalStateException is thrown before any bit changes.
			iterator.set(reference);
			if(reference == null) {
				removeCharacteristics(NONNULL);
			}
			// The new value is not compared with its neighbours, so the order bits are dropped
			// on every set; dropping them from a view also narrows its parent.
			removeCharacteristics(SORTED | DISTINCT);
		}

		@Override
		public void add(E reference) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public ArrayIterator<E> iterator() {
		return new ArrayIteratorImpl(elements.subList(offset, offset + length).listIterator());
	}

	@Override
	public ArrayIterator<E> iterator(int index) {
		// index is relative to this range, and the subList's listIterator rejects an index outside
		// 0 to length.
		return new ArrayIteratorImpl(elements.subList(offset, offset + length).listIterator(index));
	}

	/**
	 * Serialization writes a SerializationProxy in place of this object.
	 */
	@Override
	Object writeReplace() {
		return new SerializationProxy<>(this);
	}

	/**
	 * Rejects a stream that carries this class directly instead of through the proxy.
	 */
	private void readObject(ObjectInputStream stream) throws InvalidObjectException {
		throw new InvalidObjectException("Proxy required");
	}

	/**
	 * length, characteristics and comparator go through default serialization, so the comparator
	 * must itself be serializable for writing to succeed. offset and elements are transient, and
	 * the range is written as an ArrayList copy.
	 */
	private static class SerializationProxy<E> implements Serializable {
		static final long serialVersionUID = -1498144741859632427L;

		transient int offset;
		final int length;
		final int characteristics;
		final Comparator<? super E> comparator;
		transient List<E> elements;

		SerializationProxy(MutableListArrayImpl<E> array) {
			offset = array.offset;
			length = array.length;
			characteristics = array.characteristics;
			comparator = array.comparator;
			elements = array.elements;
		}

		private void writeObject(ObjectOutputStream stream) throws IOException {
			stream.defaultWriteObject();
			stream.writeObject(new ArrayList<>(elements.subList(offset, offset + length)));
		}

		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			stream.defaultReadObject();
			// The list that is read back holds only the range, so the rebuilt array starts at
			// offset 0.
			elements = (List<E>)stream.readObject();
		}

		private Object readResolve() {
			// The deserialized list becomes the new backing list.
			return new MutableListArrayImpl<>(elements, 0, length, characteristics, comparator);
		}
	}

}
