/*
 * Read-only sequence of doubles held as a window, offset and length, into a double array that may
 * be shared with the caller and with other views. Element access, searching, copying, hashing and
 * printing each walk only the window and turn a caller's index i into elements[offset + i]. Views
 * made by offset, length and subArray share the backing array. Equality compares bit patterns,
 * hashing uses Double.hashCode, and a serialization proxy stores only the window's values.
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
import java.util.function.DoubleConsumer;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
class DoubleArrayImpl implements DoubleArray, UnsafeArray<Double>, Serializable {

	/**
	 * The cursor is an absolute position in elements. It starts at offset plus the requested
	 * index, so index 2 on a window at offset 5 begins at slot 7. Setting, adding and removing
	 * throw.
	 */
	private class ArrayIteratorImpl implements ArrayIterator.OfDouble {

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
		public double nextDouble() {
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
		public double previousDouble() {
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
		public void setDouble(double value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void addDouble(double value) {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Only length and characteristics go through defaultWriteObject, because offset and elements
	 * are transient. The length doubles after them are read from the window and written one by
	 * one. On reading, they fill a new array of exactly length, which readResolve wraps without
	 * copying again.
	 */
	private static class SerializationProxy implements Serializable {

		static final long serialVersionUID = 8024617365922004319L;

		transient int offset;
		final int length;
		final int characteristics;
		transient double[] elements;

		SerializationProxy(DoubleArrayImpl array) {
			this.offset = array.offset;
			this.length = array.length;
			this.characteristics = array.characteristics;
			this.elements = array.elements;
		}

		private void writeObject(ObjectOutputStream s) throws IOException {
			s.defaultWriteObject();

			for (int i = 0; i < length; i++) {
				s.writeDouble(elements[offset + i]);
			}
		}

		private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
			s.defaultReadObject();

			elements = new double[length];

			for (int i = 0; i < length; i++) {
				elements[i] = s.readDouble();
			}
		}

		private Object readResolve() {
			return new DoubleArrayImpl(elements, 0, length, characteristics, false);
		}

	}

	transient double[] elements;
	final int offset;
	int length;
	int characteristics;

	DoubleArrayImpl(@Nonnull double[] array, int offset, int length, int characteristics, boolean copy) {
		Objects.requireNonNull(array);
		// The bound is written as array.length - offset so that offset + length cannot overflow.
		// Example: array length 8, offset 3, length 5 passes, and length 6 throws.
		if (offset < 0 || length < 0 || length > array.length - offset) {
			throw new IndexOutOfBoundsException();
		}

		// Copying keeps just the window, so the copy starts at 0. Sharing keeps the caller's array
		// and offset, so writes made through that array appear here.
		if (copy) {
			elements = new double[length];
			System.arraycopy(array, offset, elements, 0, length);
			this.offset = 0;
		} else {
			elements = array;
			this.offset = offset;
		}

		this.length = length;
		// With no elements, SORTED and DISTINCT hold vacuously and are added.
		this.characteristics = filterCharacteristics(characteristics) | (length > 0 ? 0 : NONNULL | SORTED | DISTINCT);
	}

	final void rangeCheck(int index) {
		Arrays.rangeCheck(length, index);
	}

	final void subArrayCheck(int offset, int length) {
		Arrays.subArrayCheck(this.offset, this.length, offset, length);
	}

	@Override
	public Class<? super Double> getComponentType() {
		return double.class;
	}

	@Override
	public @CheckForNull Comparator<? super Double> getComparator() {
		return null;
	}

	@Override
	public boolean hasDirectAccess() {
		return true;
	}

	@Override
	public final double[] unsafeArray() {
		return elements;
	}

	/**
	 * For overriding.
	 *
	 * @param characteristics the characteristics of the array
	 * @return the filtered characteristics, always with NONNULL, as no primitive element is null
	 */
	protected int filterCharacteristics(int characteristics) {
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
	public double getDouble(int index) {
		rangeCheck(index);
		return elements[offset + index];
	}

	@Override
	public Double get(int index) {
		return getDouble(index);
	}

	/**
	 * The linear scan uses ==, so NaN is never found and 0.0 matches -0.0, unlike equals. Sorted
	 * arrays go through Arrays.binarySearch instead.
	 */
	@Override
	public boolean containsDouble(double value) {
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
		return object instanceof Double && containsDouble((Double) object);
	}

	@Override
	public boolean containsAll(@Nonnull Array<?> array) {
		ArrayIterator<?> iterator = array.iterator();
		while (iterator.hasNext()) {
			Object o = iterator.next();
			if (!contains(o)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * On a sorted array, a hit from binarySearch is passed to Arrays.binarySearchFirst. The scan
	 * returns the first slot minus offset, and either branch returns -1 on a miss.
	 */
	@Override
	public int indexOfDouble(double value) {
		if (hasCharacteristics(SORTED)) {
			int index = Arrays.binarySearch(this, value);
			if (index >= 0) {
				return Arrays.binarySearchFirst(this, index, null);
			}
		} else {
			double[] a = elements;
			int toIndex = offset + length;
			for (int index = offset; index < toIndex; index++) {
				if (a[index] == value) {
					return index - offset;
				}
			}
		}

		return -1;
	}

	@Override
	public int indexOf(Object object) {
		return object instanceof Double ? indexOfDouble((Double) object) : -1;
	}

	/**
	 * Walks from offset + length - 1 down to offset. Example: offset 1, length 4, value at slots 2
	 * and 3 returns 2.
	 */
	@Override
	public int lastIndexOfDouble(double value) {
		if (hasCharacteristics(SORTED)) {
			int index = Arrays.binarySearch(this, value);
			if (index >= 0) {
				return Arrays.binarySearchLast(this, index, null);
			}
		} else {
			double[] a = elements;
			int fromIndex = offset;
			int toIndex = fromIndex + length;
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
		return object instanceof Double ? lastIndexOfDouble((Double) object) : -1;
	}

	@Override
	public double[] toArray() {
		return java.util.Arrays.copyOfRange(elements, offset, offset + length);
	}

	/**
	 * A large enough array is filled from index 0, and its slots past length stay as they were.
	 * Otherwise a new array of exactly length is returned.
	 */
	@Override
	public double[] toArray(@Nonnull double[] array) {
		double[] r = array.length >= length ? array : new double[length];

		System.arraycopy(elements, offset, r, 0, length);
		return r;
	}

	@Override
	public void forEachDouble(@Nonnull DoubleConsumer consumer) {
		Objects.requireNonNull(consumer);

		double[] a = elements;
		int toIndex = offset + length;
		for (int index = offset; index < toIndex; index++) {
			consumer.accept(a[index]);
		}
	}

	/**
	 * Example: offset 0, length 6, offset(2) makes a view at 2 with length 4 over the same
	 * elements. Zero returns this array itself.
	 */
	@Override
	public DoubleArray offset(int offset) {
		if (offset == 0) {
			return this;
		}

		int newOffset = this.offset + offset;
		int newLength = this.length - offset;
		subArrayCheck(newOffset, newLength);
		return new DoubleArrayImpl(elements, newOffset, newLength, characteristics, false);
	}

	@Override
	public DoubleArray length(int length) {
		if (this.length == length) {
			return this;
		}

		subArrayCheck(offset, length);
		return new DoubleArrayImpl(elements, offset, length, characteristics, false);
	}

	/**
	 * The new offset adds fromIndex to this offset, and the new length is toIndex - fromIndex.
	 * Example: offset 4, subArray(0, 2) is at 4 with length 2.
	 */
	@Override
	public DoubleArray subArray(int fromIndex, int toIndex) {
		int newOffset = offset + fromIndex;
		int newLength = toIndex - fromIndex;

		if (newOffset == offset && newLength == length) {
			return this;
		}

		subArrayCheck(newOffset, newLength);
		return new DoubleArrayImpl(elements, newOffset, newLength, characteristics, false);
	}

	@Override
	public ArrayIterator.OfDouble iterator() {
		return new ArrayIteratorImpl();
	}

	/**
	 * Accepts an index equal to length, which puts the cursor after the last element.
	 */
	@Override
	public ArrayIterator.OfDouble iterator(int index) {
		if (index > length) {
			throw new IndexOutOfBoundsException();
		}

		return new ArrayIteratorImpl(index);
	}

	@Override
	public String toString() {
		// iMax - offset equals -1 only for an empty window. Otherwise the loop appends until i
		// reaches the absolute last index iMax, then closes the bracket.
		int iMax = offset + length - 1;
		if (iMax - offset == -1) {
			return "[]";
		}

		StringBuilder b = new StringBuilder();
		b.append('[');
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
		// Double.hashCode folds the 64-bit pattern to an int, which matches the bitwise equals
		// below. Example: 0.0 has all bits zero, so a window holding only 0.0 hashes to 31.
		int result = 1;

		int to = offset + length;
		for (int i = offset; i < to; i++) {
			result = 31 * result + Double.hashCode(elements[i]);
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof Array) {
			DoubleArray a = UnsafeCast.toDouble((Array<?>) obj);
			if (a != null) {
				double[] a1 = elements;
				double[] a2 = UnsafeArray.doubleReadAccess(a);

				int l2 = a.length();
				if (length != l2) {
					return false;
				}

				int o1 = offset;
				int o2 = a.offset();
				for (int i = 0; i < length; i++) {
					// Comparing bit patterns, as Double.equals does, makes NaN equal NaN and tells
					// 0.0 from -0.0.
					if (Double.doubleToLongBits(a1[o1 + i]) != Double.doubleToLongBits(a2[o2 + i])) {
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

	Object writeReplace() {
		return new SerializationProxy(this);
	}

	/**
	 * Only the proxy is ever written, so a stream that holds this class directly is refused.
	 */
	private void readObject(ObjectInputStream s) throws InvalidObjectException {
		throw new InvalidObjectException("Proxy required");
	}

}
