/*
 * A writable short array over a window, given by offset and length, of a shared backing array that
 * keeps its SORTED and DISTINCT flags in step with the data. Writes through setShort, set and the
 * iterator compare the new value with its neighbours and drop those flags once order or uniqueness
 * breaks. offset, length and subArray return views that share the backing array and pass their
 * flag changes on to the parent. Flag changes go through an ArrayContext, which doAction hands to
 * a caller and withholds while the action runs. Serialization writes a proxy holding only the
 * visible range.
 */
package org.quanodor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

class MutableShortArrayImpl extends ShortArrayImpl implements MutableShortArray, MutableArrayCharacteristics {

	/**
	 * Context handed out by doAction. It exposes the backing array and sets the flags, first
	 * passing them through filterCharacteristics so NONNULL and MUTABLE stay set.
	 */
	private class ArrayContextImpl implements ArrayContext {

		@Override
		public Object array() {
			return elements;
		}

		@Override
		public int characteristics(int newCharacteristics) {
			characteristics = MutableShortArrayImpl.this.filterCharacteristics(newCharacteristics);
			return characteristics;
		}

		@Override
		public int characteristics() {
			return characteristics;
		}

	}

	/**
	 * View over a slice of the parent's backing array, built with copy set to false. Writes land
	 * in the parent's storage, and the view's offset is an index into that shared array.
	 */
	private static class SubMutableShortArrayImpl extends MutableShortArrayImpl {

		final MutableShortArrayImpl parent;

		SubMutableShortArrayImpl(@Nonnull MutableShortArrayImpl parent, int offset, int length) {
			super(parent.elements, offset, length, parent.characteristics, /* copy= */ false);

			this.parent = parent;
		}

		@Override
		protected ArrayContext getArrayContext() {
			// While a doAction runs on the parent, the parent's context is null. The view then
			// also refuses flag changes and nested doAction calls until that action returns.
			return parent.getArrayContext() == null ? null : context;
		}

		@Override
		protected void updateCharacteristics(int elementIndex, short value) {
			super.updateCharacteristics(elementIndex, value);

			// A write into the view can break the parent's order as well, so the same neighbour
			// check reruns over the parent's wider range, but only while the parent still claims
			// SORTED.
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
			// The new flags go to the parent's retainCharacteristics before this view applies them
			// through its own context.
			parent.retainCharacteristics(characteristics);
			return super.characteristics(characteristics);
		}

	}

	/**
	 * Null while a doAction runs, which is how characteristics(int) and doAction detect the busy
	 * state. It is transient because deserialization builds a new instance through the
	 * constructor, which recreates it.
	 */
	transient ArrayContext context = new ArrayContextImpl();

	MutableShortArrayImpl(@Nonnull short[] array, int offset, int length, int characteristics, boolean copy) {
		super(array, offset, length, characteristics, copy);
	}

	protected ArrayContext getArrayContext() {
		return context;
	}

	/**
	 * elementIndex is a position in the whole backing array, not relative to offset. Only the
	 * immediate neighbours inside the window are compared. In sorted [1, 3, 5], writing 6 at the
	 * middle exceeds its right neighbour 5 and drops SORTED and DISTINCT; writing 5 there only
	 * drops DISTINCT. Call this only while SORTED is set.
	 */
	protected void updateCharacteristics(int elementIndex, short value) {
		assert hasCharacteristics(SORTED);

		if (length > 1) {
			if (elementIndex > offset) {
				if (value < elements[elementIndex - 1]) {
					removeCharacteristics(SORTED | DISTINCT);
				} else if (value == elements[elementIndex - 1]) {
					removeCharacteristics(DISTINCT);
				}
			}

			if (elementIndex < offset + length - 1) {
				if (value > elements[elementIndex + 1]) {
					removeCharacteristics(SORTED | DISTINCT);
				} else if (value == elements[elementIndex + 1]) {
					removeCharacteristics(DISTINCT);
				}
			}
		}
	}

	/**
	 * Only when this array is longer than the given one does it recheck positions. It rechecks the
	 * first and last written positions against their neighbours, and skips the second check once
	 * the first has removed SORTED.
	 */
	protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Short> array) {
		assert hasCharacteristics(SORTED);

		int len = array.length();
		if (length > len) {
			if (len > 0) {
				updateCharacteristics(elementIndex, elements[elementIndex]);
			}

			if (len > 1 && hasCharacteristics(SORTED)) {
				updateCharacteristics(elementIndex + len - 1, elements[elementIndex + len - 1]);
			}
		}
	}

	@Override
	public int characteristics(int characteristics) {
		// A request equal to the current flags returns at once. Otherwise the change goes through
		// the context; while no context is available, the flags stay as they are and are returned
		// unchanged.
		if (characteristics != this.characteristics) {
			ArrayContext context = getArrayContext();
			if (context != null) {
				return context.characteristics(characteristics);
			}
		}

		return this.characteristics;
	}

	@Override
	protected int filterCharacteristics(int characteristics) {
		return characteristics | NONNULL | MUTABLE;
	}

	@Override
	public final <T> T doAction(@Nonnull ArrayAction<T> action) {
		// The context is withdrawn for the whole action, so a nested doAction throws
		// IllegalStateException and characteristics(int) changes nothing. The finally block
		// restores the context even when the action throws.
		ArrayContext context = getArrayContext();
		if (context == null) {
			throw new IllegalStateException();
		}

		try {
			this.context = null;
			return action.run(context);
		} finally {
			this.context = context;
		}
	}

	@Override
	public short[] array() {
		// Callers can write the returned backing array directly, bypassing setShort's neighbour
		// checks, so the current flags are handed to removeCharacteristics first.
		removeCharacteristics(characteristics);
		return elements;
	}

	@Override
	public Short set(int index, Short object) {
		if (Tripwire.ENABLED) {
			Tripwire.trip(getClass());
		}

		// Auto-unboxing the Short argument throws NullPointerException for null before setShort
		// runs.
		return setShort(index, object);
	}

	@Override
	public short setShort(int index, short value) {
		rangeCheck(index);

		// rangeCheck has limited index to 0 to length-1; adding offset turns it into a
		// backing-array position.
		int elementIndex = offset + index;

		short oldValue = elements[elementIndex];

		elements[elementIndex] = value;

		if (hasCharacteristics(SORTED)) {
			updateCharacteristics(elementIndex, value);
		}

		return oldValue;
	}

	@Override
	public void setAll(@Nonnull Array<? extends Short> array) {
		// The lengths must match exactly. The source range is copied straight from its short
		// storage, and its flags are then adopted through characteristics(int). They are therefore
		// filtered, and ignored while a doAction is running.
		int lengthDiff = array.length() - length;

		if (lengthDiff == 0) {
			System.arraycopy(UnsafeArray.shortReadAccess(array), array.offset(), elements, offset, length);

			characteristics(array.characteristics());

			if (hasCharacteristics(SORTED)) {
				updateCharacteristics(offset, array);
			}
		} else {
			throw new IllegalArgumentException(String.format("Array length (%d) not equal to length of this array (%d).",
					array.length(), length));
		}
	}

	@Override
	public void sort() {
		// Sorting is skipped when SORTED is already set. It covers only offset to offset+length,
		// so the rest of a shared backing array is untouched.
		if (!hasCharacteristics(SORTED)) {
			java.util.Arrays.sort(elements, offset, offset + length);
			addCharacteristics(SORTED);
		}
	}

	@Override
	public void parallelSort() {
		if (!hasCharacteristics(SORTED)) {
			java.util.Arrays.parallelSort(elements, offset, offset + length);
			addCharacteristics(SORTED);
		}
	}

	@Override
	public MutableShortArray offset(int offset) {
		if (offset == 0) {
			return this;
		}

		// With offset 2 and length 5, offset(3) gives a view at backing index 5 with length 2.
		int newOffset = this.offset + offset;
		int newLength = this.length - offset;
		subArrayCheck(newOffset, newLength);
		return new SubMutableShortArrayImpl(this, newOffset, newLength);
	}

	@Override
	public MutableShortArray length(int length) {
		if (this.length == length) {
			return this;
		}

		subArrayCheck(offset, length);
		return new SubMutableShortArrayImpl(this, offset, length);
	}

	@Override
	public MutableShortArray subArray(int fromIndex, int toIndex) {
		// fromIndex and toIndex are relative. With offset 2, subArray(1, 4) covers backing indices
		// 3 to 5.
		int newOffset = offset + fromIndex;
		int newLength = toIndex - fromIndex;

		if (newOffset == offset && newLength == length) {
			return this;
		}

		subArrayCheck(newOffset, newLength);
		return new SubMutableShortArrayImpl(this, newOffset, newLength);
	}

	private class ArrayIteratorImpl implements ArrayIterator.OfShort {

		/**
		 * index is the backing-array position of the next element. lastIndex is the last position
		 * returned, and stays -1 until next or previous has run.
		 */
		int index;
		int lastIndex = -1;

		ArrayIteratorImpl() {
			this(0);
		}

		ArrayIteratorImpl(int index) {
			this.index = offset + index;
		}

		@Override
		public boolean hasNext() {
			return index < offset + length;
		}

		@Override
		public short nextShort() {
			int i = index;
			if (i >= offset + length) {
				throw new NoSuchElementException();
			}

			assert i < elements.length;

			index = i + 1;
			return elements[lastIndex = i];
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasPrevious() {
			return index > offset;
		}

		@Override
		public short previousShort() {
			int i = index - 1;
			if (i < offset) {
				throw new NoSuchElementException();
			}

			assert i < elements.length;

			index = i;
			return elements[lastIndex = i];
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
			if (lastIndex < 0) {
				throw new IllegalStateException();
			}

			assert lastIndex < (offset + length) && lastIndex < elements.length;

			// lastIndex is an element index, set() expects an index relative to offset
			MutableShortArrayImpl.this.set(lastIndex - offset, value);
		}

		@Override
		public void addShort(short value) {
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public ArrayIterator.OfShort iterator() {
		return new ArrayIteratorImpl();
	}

	@Override
	public ArrayIterator.OfShort iterator(int index) {
		if (index > length) {
			throw new IndexOutOfBoundsException();
		}

		return new ArrayIteratorImpl(index);
	}

	Object writeReplace() {
		// Serialization always writes a SerializationProxy in place of this object, and readObject
		// rejects any stream that holds this class directly.
		return new SerializationProxy(this);
	}

	private void readObject(ObjectInputStream s) throws InvalidObjectException {
		throw new InvalidObjectException("Proxy required");
	}

	private static class SerializationProxy implements Serializable {

		static final long serialVersionUID = -6747837914950563951L;

		/**
		 * offset and elements are transient. writeObject writes only the length visible shorts,
		 * and readObject refills a fresh array starting at index 0.
		 */
		transient int offset;
		final int length;
		final int characteristics;
		transient short[] elements;

		SerializationProxy(MutableShortArrayImpl array) {
			this.offset = array.offset;
			this.length = array.length;
			this.characteristics = array.characteristics;
			this.elements = array.elements;
		}

		private void writeObject(ObjectOutputStream s) throws IOException {
			s.defaultWriteObject();

			for (int i = 0; i < length; i++) {
				s.writeShort(elements[offset + i]);
			}
		}

		private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
			s.defaultReadObject();

			elements = new short[length];

			for (int i = 0; i < length; i++) {
				elements[i] = s.readShort();
			}
		}

		private Object readResolve() {
			// Wraps the freshly read array without copying it. A serialized view therefore comes
			// back as a standalone array carrying its recorded flags.
			return new MutableShortArrayImpl(elements, 0, length, characteristics, false);
		}

	}

}
