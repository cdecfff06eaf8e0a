/*
 * Implements a mutable int array over a range (offset, length) of a shared int[] backing array,
 * and keeps characteristic bits such as SORTED and DISTINCT current as elements are written.
 * Writes go through setInt, which checks the new value against its neighbours only while SORTED is
 * set; sort and parallelSort sort the range in place and then set SORTED. offset, length and
 * subArray return views that share the backing array and keep a link to their parent, so a write
 * through a view also checks the parent's wider range. doAction lends the ArrayContext to one
 * action at a time, and serialization goes through a proxy that writes only the range's values.
 */
package org.quanodor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

class MutableIntArrayImpl extends IntArrayImpl
		implements MutableIntArray, MutableArrayCharacteristics {

	/**
	 * Handle through which the characteristic bits are replaced. It is null while doAction runs,
	 * and a null from getArrayContext is what blocks both characteristic changes and nested
	 * actions. It is transient, so deserialization rebuilds it through the constructor call in
	 * readResolve.
	 */
	transient ArrayContext context;

	MutableIntArrayImpl(@Nonnull final int[] array, final int offset, final int length, int characteristics, boolean copy) {
		super(array, offset, length, characteristics, copy);
		context = new ArrayContextImpl();
	}

	/**
	 * Views override this so that they report null whenever their parent's context is lent out.
	 */
	protected ArrayContext getArrayContext() {
		return context;
	}

	/**
	 * elementIndex is a backing-array index, and only neighbours inside this range are compared.
	 * With range values 1,3,5, setting the middle to 6 drops SORTED and DISTINCT, while setting it to 5
	 * drops only DISTINCT.
	 */
	protected void updateCharacteristics(int elementIndex, int value) {
		// Callers only get here while SORTED is set.
		assert hasCharacteristics(SORTED);
		if(length > 1) {
			if(elementIndex > offset) {
				if(value < elements[elementIndex - 1]) {
					removeCharacteristics(SORTED | DISTINCT);
				} else if (value == elements[elementIndex - 1]) {
					removeCharacteristics(DISTINCT);
				}
			}
			if(elementIndex < offset + length - 1) {
				if(value > elements[elementIndex + 1]) {
					removeCharacteristics(SORTED | DISTINCT);
				} else if (value == elements[elementIndex + 1]) {
					removeCharacteristics(DISTINCT);
				}
			}
		}

	}

	/**
	 * Checks the first and last written positions, starting at backing index elementIndex, against
	 * their neighbours, and does so only when this range is longer than the given array. The
	 * second check is skipped once the first has dropped SORTED, because SORTED is always removed
	 * together with DISTINCT.
	 */
	protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Integer> array) {
		assert hasCharacteristics(SORTED);
		int len = array.length();
		if(length > len) {
			if(len > 0) {
				updateCharacteristics(elementIndex, elements[elementIndex]);
			}
			if(len > 1 && hasCharacteristics(SORTED)) {
				updateCharacteristics(elementIndex + len - 1, elements[elementIndex + len - 1]);
			}
		}
	}


	@Override
	public int characteristics(int characteristics) {
		// A request equal to the current bits returns at once. Any other request is applied only
		// when a context is available, so while doAction runs the current bits come back
		// unchanged.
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
		// NONNULL and MUTABLE stay set whatever is requested.
		return characteristics | NONNULL | MUTABLE;
	}


	/**
	 * Runs the action with this array's context and restores the context in finally, even if the
	 * action throws. While the action runs, doAction on the same array throws
	 * IllegalStateException and characteristics(int) changes nothing.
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

	@Override
	public int[] array() {
		// Once the caller holds the backing array, it can write without any check, so every bit
		// currently set is removed first.
		removeCharacteristics(characteristics);
		return elements;
	}

	@Override
	public Integer set(int index, Integer object) {
		// The boxed path reports to Tripwire when it is enabled; setInt does not.
		if (Tripwire.ENABLED) {
			Tripwire.trip(getClass());
		}

		// Unboxing a null object throws NullPointerException here, because setInt takes a
		// primitive.
		return setInt(index, object);
	}

	@Override
	public int setInt(int index, int value) {
		rangeCheck(index);
		// index is relative to this range, and elementIndex is the position in the shared backing
		// array. Example: with offset 4, index 2 writes elements[6].
		int elementIndex = offset + index;
		int oldValue = elements[elementIndex];
		elements[elementIndex] = value;
		// The neighbour comparison only tells anything while the range is known to be sorted.
		if(hasCharacteristics(SORTED)) {
			updateCharacteristics(elementIndex, value);
		}
		return oldValue;
	}

	@Override
	public void setAll(@Nonnull Array<? extends Integer> array) {
		int lengthDiff = array.length() - length;
		if(lengthDiff == 0) {
			// Copies straight from the other array's backing storage, starting at its offset, into
			// this range; the two lengths are equal at this point.
			System.arraycopy(
					UnsafeArray.intReadAccess(array), array.offset(),
					elements, offset,
					length
			);
			// Takes on the source's bits, with NONNULL and MUTABLE added by filterCharacteristics.
			// While doAction runs, this call changes nothing.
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
		// Skips the sort when the range is already known to be sorted.
		if(!hasCharacteristics(SORTED)) {
			//catches empty
			java.util.Arrays.sort(elements, offset, offset + length);
			addCharacteristics(SORTED);
		}
	}

	@Override
	public void parallelSort() {
		if(!hasCharacteristics(SORTED)) {
			//catches empty
			java.util.Arrays.parallelSort(elements, offset, offset + length);
			addCharacteristics(SORTED);
		}
	}

	/**
	 * Context given to doAction actions. It exposes the backing array and replaces the
	 * characteristic bits after filtering them.
	 */
	private class ArrayContextImpl implements ArrayContext {
		@Override
		public Object array() {
			return elements;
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
	 * View over part of a parent's backing array. Its offset and length are absolute backing
	 * indices, and copy false makes it share the parent's int[]. It takes the parent's bits as
	 * they are when the view is created.
	 */
	private static class SubMutableIntArrayImpl extends MutableIntArrayImpl {
		final MutableIntArrayImpl parent;

		SubMutableIntArrayImpl(@Nonnull MutableIntArrayImpl parent, int offset, int length) {
			super(parent.elements, offset, length, parent.characteristics, false);
			this.parent = parent;
		}

		@Override
		protected ArrayContext getArrayContext() {
			// A view's context is withheld while its parent's context is lent out, so doAction on
			// the parent also blocks changes through its views.
			return parent.getArrayContext() == null ? null : context;
		}

		@Override
		protected void updateCharacteristics(int elementIndex, int value) {
			// The view first checks neighbours inside its own range, then the parent checks its
			// wider range. Example: parent 1,3,5,7 and a view over 3,5. Writing 9 over the 5 keeps
			// the view sorted, since it has no right neighbour, but the parent compares 9 with 7
			// and drops SORTED and DISTINCT.
			super.updateCharacteristics(elementIndex, value);
			if(parent.hasCharacteristics(SORTED)) {
				parent.updateCharacteristics(elementIndex, value);
			}
		}

		@Override
		protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Integer> array) {
			super.updateCharacteristics(elementIndex, array);
			if(parent.hasCharacteristics(SORTED)) {
				parent.updateCharacteristics(elementIndex, array);
			}
		}

		@Override
		public int characteristics(int characteristics) {
			// Passes the requested bits to the parent's retainCharacteristics before applying them
			// to this view.
			parent.retainCharacteristics(characteristics);
			return super.characteristics(characteristics);
		}
	}

	@Override
	public MutableIntArray offset(int offset) {
		// offset is relative to this array's start. Example: with offset 2 and length 5, offset(3)
		// gives a view at backing index 5 with length 2. offset(0) returns this array itself.
		if (offset == 0) {
			return this;
		}
		int newOffset = this.offset + offset;
		int newLength = this.length - offset;
		subArrayCheck(newOffset, newLength);
		return new SubMutableIntArrayImpl(this, newOffset, newLength);
	}

	@Override
	public MutableIntArray length(int length) {
		if (this.length == length) {
			return this;
		}
		// Keeps the start and changes only the length; subArrayCheck validates the new range
		// before the view is built.
		subArrayCheck(this.offset, length);
		return new SubMutableIntArrayImpl(this, this.offset, length);
	}

	@Override
	public MutableIntArray subArray(int fromIndex, int toIndex) {
		// toIndex is exclusive. Example: on offset 2, subArray(1, 4) gives a view at backing index
		// 3 with length 3. A request covering the whole range returns this array.
		int newOffset = this.offset + fromIndex;
		int newLength = toIndex - fromIndex;
		if (newOffset == this.offset && newLength == this.length) {
			return this;
		}
		subArrayCheck(newOffset, newLength);
		return new SubMutableIntArrayImpl(this, newOffset, newLength);
	}

	/**
	 * Walks this range using backing indices. index is the next position to return, and lastIndex
	 * is the position last returned by nextInt or previousInt, or -1 until one of them is called.
	 */
	private class ArrayIteratorImpl implements ArrayIterator.OfInt {
		int index;
		int lastIndex = -1;

		ArrayIteratorImpl() {
			this(0);
		}

		ArrayIteratorImpl(int index) {
			this.index = MutableIntArrayImpl.this.offset + index;
		}

		@Override
		public boolean hasNext() {
			return index < MutableIntArrayImpl.this.offset + MutableIntArrayImpl.this.length;
		}

		@Override
		public int nextInt() {
			int currentIndex = index;
			if (currentIndex >= MutableIntArrayImpl.this.offset + MutableIntArrayImpl.this.length) {
				throw new NoSuchElementException();
			}
			assert currentIndex < elements.length;
			index = currentIndex + 1;
			// Records the returned position so that setInt can write over it.
			return elements[lastIndex = currentIndex];
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasPrevious() {
			return index > MutableIntArrayImpl.this.offset;
		}

		@Override
		public int previousInt() {
			int currentIndex = index - 1;
			if (currentIndex < MutableIntArrayImpl.this.offset) {
				throw new NoSuchElementException();
			}
			assert currentIndex < elements.length;
			index = currentIndex;
			return elements[lastIndex = currentIndex];
		}

		@Override
		public int nextIndex() {
			// Converts the backing index back to an index relative to this range.
			return index - MutableIntArrayImpl.this.offset;
		}

		@Override
		public int previousIndex() {
			return index - MutableIntArrayImpl.this.offset - 1;
		}

		/**
		 * Writing through set keeps both the Tripwire report and the SORTED neighbour check.
		 */
		@Override
		public void setInt(int value) {
			// A nextInt or previousInt must come first.
			if (lastIndex < 0) {
				throw new IllegalStateException();
			}
			assert lastIndex < MutableIntArrayImpl.this.offset + length && lastIndex < elements.length;

			//lastIndex is an index into the backing array, set takes one relative to offset
			MutableIntArrayImpl.this.set(lastIndex - MutableIntArrayImpl.this.offset, value);
		}

		@Override
		public void addInt(int value) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public ArrayIterator.OfInt iterator() {
		return new ArrayIteratorImpl();
	}

	@Override
	public ArrayIterator.OfInt iterator(int index) {
		// An index equal to length gives an iterator at the end, from which only previousInt
		// returns values.
		if (index > this.length) {
			throw new IndexOutOfBoundsException();
		}

		return new ArrayIteratorImpl(index);
	}

	/**
	 * Serialization writes a SerializationProxy in place of this object.
	 */
	@Override
	Object writeReplace() {
		return new SerializationProxy(this);
	}

	/**
	 * Rejects a stream that carries this class directly instead of through the proxy.
	 */
	private void readObject(ObjectInputStream stream) throws InvalidObjectException {
		throw new InvalidObjectException("Proxy required");
	}

	/**
	 * length and characteristics go through default serialization. offset and elements are
	 * transient, and only the range's values are written. A view is serialized as a standalone
	 * array, without its parent.
	 */
	private static class SerializationProxy implements Serializable {
		static final long serialVersionUID = -4965641248317633861L;

		transient int offset;
		final int length;
		final int characteristics;
		transient int elements[];

		SerializationProxy(MutableIntArrayImpl array) {
			offset = array.offset;
			length = array.length;
			characteristics = array.characteristics;
			elements = array.elements;
		}

		private void writeObject(ObjectOutputStream stream) throws IOException {
			stream.defaultWriteObject();
			for(int i = 0; i < length; i++) {
				stream.writeInt(elements[offset + i]);
			}
		}

		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			// length is read first, so the new array can be sized; the values are placed starting
			// at index 0.
			stream.defaultReadObject();
			elements = new int[length];
			for(int i = 0; i < length; i++) {
				elements[i] = stream.readInt();
			}
		}

		private Object readResolve() {
			// The array that was read is used without copying, at offset 0.
			return new MutableIntArrayImpl(elements, 0, length, characteristics, false);
		}
	}
}
