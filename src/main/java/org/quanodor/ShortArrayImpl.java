/*
 * Wraps a slice of a short[] as an immutable array. The fields elements, offset and length pick
 * out the slice; callers use indices from 0, which every method shifts by offset, and nothing
 * reads past offset + length. offset, length and subArray return new instances over the same
 * backing array with no copy, so all views share storage. contains, indexOf and lastIndexOf use
 * binary search when SORTED is set and scan linearly otherwise. Serialization writes only the
 * slice through SerializationProxy and refuses streams holding this class directly.
 */
package org.quanodor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.Objects;
import org.quanodor.function.ShortConsumer;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
class ShortArrayImpl implements ShortArray, UnsafeArray<Short>, Serializable {

	/**
	 * The cursor index is absolute into elements and starts at offset; nextIndex and previousIndex
	 * subtract offset to give view positions. Set, add and remove always throw.
	 */
	private class ArrayIteratorImpl implements ArrayIterator.OfShort {

		int index = offset;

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
			// With offset 4 and length 2 the cursor yields elements 4 and 5 and throws once it
			// reaches 6.
			int i = index;
			if (i >= offset + length) {
				throw new NoSuchElementException();
			}

			assert i < elements.length;

			index = i + 1;
			return elements[i];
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
			// Decrements before reading, so previousShort right after nextShort returns the same
			// element again.
			int i = index - 1;
			if (i < offset) {
				throw new NoSuchElementException();
			}

			assert i < elements.length;

			index = i;
			return elements[i];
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
			throw new UnsupportedOperationException();
		}

		@Override
		public void addShort(short value) {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Only length and characteristics go through default serialization; offset and elements are
	 * transient and written by hand, so only the slice is stored and it is read back into a fresh
	 * array.
	 */
	private static class SerializationProxy implements Serializable {

		static final long serialVersionUID = 3860286712407559513L;

		transient int offset;
		final int length;
		final int characteristics;
		transient short[] elements;

		SerializationProxy(ShortArrayImpl array) {
			this.offset = array.offset;
			this.length = array.length;
			this.characteristics = array.characteristics;
			this.elements = array.elements;
		}

		private void writeObject(ObjectOutputStream s) throws IOException {
			s.defaultWriteObject();

			// Streams absolute indices offset to offset + length - 1, so elements of a shared
			// backing array outside the slice are never written.
			for (int i = 0; i < length; i++) {
				s.writeShort(elements[offset + i]);
			}
		}

		private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
			s.defaultReadObject();

			// Exactly length slots, so the result needs no offset and has no spare capacity.
			elements = new short[length];

			for (int i = 0; i < length; i++) {
				elements[i] = s.readShort();
			}
		}

		private Object readResolve() {
			// Sharing the array is enough here because readObject allocated it for this proxy
			// alone; the constructor filters the characteristics again.
			return new ShortArrayImpl(elements, 0, length, characteristics, false);
		}

	}

	/**
	 * Shared by every view made from this one and returned whole by unsafeArray; transient because
	 * writeReplace hands the stream a proxy instead.
	 */
	transient short[] elements;
	final int offset;
	int length;
	int characteristics;

	ShortArrayImpl(@Nonnull short[] array, int offset, int length, int characteristics, boolean copy) {
		Objects.requireNonNull(array);
		// After offset < 0 has been rejected, array.length - offset cannot overflow, whereas
		// offset + length could.
		if (offset < 0 || length < 0 || length > array.length - offset) {
			throw new IndexOutOfBoundsException();
		}

		// With copy the slice moves into a new array at 0; without it the caller's array is kept,
		// and later writes to it are visible here.
		if (copy) {
			elements = new short[length];
			System.arraycopy(array, offset, elements, 0, length);
			this.offset = 0;
		} else {
			elements = array;
			this.offset = offset;
		}

		this.length = length;
		// An empty slice trivially has no nulls, no disorder and no duplicates, so NONNULL, SORTED
		// and DISTINCT are added when length is 0.
		this.characteristics = filterCharacteristics(characteristics) | (length > 0 ? 0 : NONNULL | SORTED | DISTINCT);
	}

	/**
	 * Checks the relative index against length, not against the size of elements.
	 */
	final void rangeCheck(int index) {
		Arrays.rangeCheck(length, index);
	}

	final void subArrayCheck(int offset, int length) {
		Arrays.subArrayCheck(this.offset, this.length, offset, length);
	}

	@Override
	public Class<? super Short> getComponentType() {
		return short.class;
	}

	@Override
	public @CheckForNull Comparator<? super Short> getComparator() {
		return null;
	}

	@Override
	public boolean hasDirectAccess() {
		return true;
	}

	/**
	 * The full backing array comes back, so reads must be shifted by offset() and kept below
	 * offset() + length().
	 */
	@Override
	public final short[] unsafeArray() {
		return elements;
	}

	/**
	 * For overriding.
	 *
	 * @param characteristics the characteristics of the array
	 * @return the filtered characteristics, always with NONNULL, as no primitive element is null
	 */
	protected int filterCharacteristics(int characteristics) {
		// Runs from the constructor, before any subclass field is set. MUTABLE and DYNAMIC are
		// cleared because this class has no way to change elements.
		return characteristics & ~(MUTABLE | DYNAMIC) | NONNULL;
	}

	@Override
	public final int characteristics() {
		return characteristics;
	}

	@Override
	public final int offset() {
		return offset;
	}

	@Override
	public final int length() {
		return length;
	}

	@Override
	public final boolean isEmpty() {
		return length == 0;
	}

	@Override
	public short getShort(int index) {
		rangeCheck(index);
		// Adds offset to the relative index once the range check has passed.
		return elements[offset + index];
	}

	@Override
	public Short get(int index) {
		return getShort(index);
	}

	@Override
	public boolean containsShort(short value) {
		if (hasCharacteristics(SORTED)) {
			return Arrays.binarySearch(this, value) >= 0;
		}

		int toIndex = offset + length;
		for (int index = offset; index < toIndex; index++) {
			if (elements[index] == value) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean contains(Object object) {
		// Only Short instances match, so an Integer 7 yields false even if the short 7 is present.
		return object instanceof Short && containsShort((Short) object);
	}

	@Override
	public boolean containsAll(@Nonnull Array<?> array) {
		// Returns false at the first element not found, and true for an empty argument.
		ArrayIterator<?> iterator = array.iterator();
		while (iterator.hasNext()) {
			Object o = iterator.next();
			if (!contains(o)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int indexOfShort(short value) {
		if (hasCharacteristics(SORTED)) {
			// A nonnegative hit goes to Arrays.binarySearchFirst with a null comparator; a
			// negative result ends at -1.
			int index = Arrays.binarySearch(this, value);
			if (index >= 0) {
				return Arrays.binarySearchFirst(this, index, null);
			}
		} else {
			short[] a = elements;
			int toIndex = offset + length;
			for (int index = offset; index < toIndex; index++) {
				if (a[index] == value) {
					// Subtracting offset gives the position within the slice.
					return index - offset;
				}
			}
		}

		return -1;
	}

	@Override
	public int indexOf(Object object) {
		return object instanceof Short ? indexOfShort((Short) object) : -1;
	}

	@Override
	public int lastIndexOfShort(short value) {
		if (hasCharacteristics(SORTED)) {
			int index = Arrays.binarySearch(this, value);
			if (index >= 0) {
				return Arrays.binarySearchLast(this, index, null);
			}
		} else {
			short[] a = elements;
			int fromIndex = offset;
			int toIndex = fromIndex + length;
			// Walking backwards makes the first match the last occurrence.
			for (int index = toIndex - 1; index >= fromIndex; index--) {
				if (a[index] == value) {
					return index - fromIndex;
				}
			}
		}

		return -1;
	}

	@Override
	public int lastIndexOf(Object object) {
		return object instanceof Short ? lastIndexOfShort((Short) object) : -1;
	}

	@Override
	public short[] toArray() {
		return java.util.Arrays.copyOfRange(elements, offset, offset + length);
	}

	@Override
	public short[] toArray(@Nonnull short[] array) {
		// A large enough caller array is filled from 0 and returned; its slots from length on keep
		// their old values.
		short[] r = array.length >= length ? array : new short[length];

		System.arraycopy(elements, offset, r, 0, length);
		return r;
	}

	@Override
	public void forEachShort(@Nonnull ShortConsumer consumer) {
		// The null check comes first, so a null consumer fails even when length is 0.
		Objects.requireNonNull(consumer);

		short[] a = elements;
		int toIndex = offset + length;
		for (int index = offset; index < toIndex; index++) {
			consumer.accept(a[index]);
		}
	}

	@Override
	public ShortArray offset(int offset) {
		// With offset 1 and length 6, offset(2) yields offset 3 and length 4 over the same backing
		// array; 0 returns this.
		if (offset == 0) {
			return this;
		}

		int newOffset = this.offset + offset;
		int newLength = this.length - offset;
		subArrayCheck(newOffset, newLength);
		return new ShortArrayImpl(elements, newOffset, newLength, characteristics, false);
	}

	@Override
	public ShortArray length(int length) {
		if (this.length == length) {
			return this;
		}

		subArrayCheck(offset, length);
		return new ShortArrayImpl(elements, offset, length, characteristics, false);
	}

	@Override
	public ShortArray subArray(int fromIndex, int toIndex) {
		// Relative bounds become an absolute range: with offset 3, subArray(0, 2) covers absolute
		// 3 and 4. An unchanged range returns this.
		int newOffset = offset + fromIndex;
		int newLength = toIndex - fromIndex;

		if (newOffset == offset && newLength == length) {
			return this;
		}

		subArrayCheck(newOffset, newLength);
		return new ShortArrayImpl(elements, newOffset, newLength, characteristics, false);
	}

	@Override
	public ArrayIterator.OfShort iterator() {
		return new ArrayIteratorImpl();
	}

	@Override
	public ArrayIterator.OfShort iterator(int index) {
		// Only index > length is rejected; index equal to length places the cursor after the last
		// element.
		if (index > length) {
			throw new IndexOutOfBoundsException();
		}

		return new ArrayIteratorImpl(index);
	}

	@Override
	public String toString() {
		// iMax is the absolute index of the last element, so iMax - offset equals -1 exactly for
		// an empty slice.
		int iMax = offset + length - 1;
		if (iMax - offset == -1) {
			return "[]";
		}

		StringBuilder b = new StringBuilder();
		b.append('[');
		// The loop returns from inside at iMax, so ", " appears only between elements.
		for (int i = offset;; i++) {
			b.append(elements[i]);

			if (i == iMax) {
				return b.append(']').toString();
			}

			b.append(", ");
		}
	}

	@Override
	public int hashCode() {
		// Starts at 1 and folds 31 * result + Short.hashCode, which is the short value itself,
		// matching java.util.Arrays.hashCode for a short[] of the slice.
		int result = 1;

		int to = offset + length;
		for (int i = offset; i < to; i++) {
			result = 31 * result + Short.hashCode(elements[i]);
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof Array) {
			// When UnsafeCast.toShort yields a ShortArray, the two backing arrays are compared
			// element by element at their own offsets; otherwise the general Arrays.equals
			// decides.
			ShortArray a = UnsafeCast.toShort((Array<?>) obj);
			if (a != null) {
				short[] a1 = elements;
				short[] a2 = UnsafeArray.shortReadAccess(a);

				int l2 = a.length();
				if (length != l2) {
					return false;
				}

				int o1 = offset;
				int o2 = a.offset();
				for (int i = 0; i < length; i++) {
					if (a1[o1 + i] != a2[o2 + i]) {
						return false;
					}
				}

				return true;
			} else {
				return Arrays.equals(this, (Array<?>) obj);
			}
		}

		return false;
	}

	/**
	 * Writing this object writes the proxy in its place.
	 */
	Object writeReplace() {
		return new SerializationProxy(this);
	}

	private void readObject(ObjectInputStream s) throws InvalidObjectException {
		// A stream holding this class directly instead of its proxy is refused.
		throw new InvalidObjectException("Proxy required");
	}

}
