/*
 * An immutable window, given by offset and length, over a shared Object[], with a bitset of
 * characteristics and an optional comparator. When SORTED is set, lookups use binary search
 * through the Arrays helpers; otherwise they scan with Objects.equals. offset, length and subArray
 * return new views over the same backing array without copying. equals, hashCode and toString look
 * only at the window. Serialization goes through a proxy that records the elements and the array's
 * component type.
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
import java.util.function.Consumer;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
class ObjectArrayImpl<E> implements ObjectArray<E>, UnsafeArray<E>, Serializable {

	/**
	 * A read-only cursor in which index is a backing-array position, so nextIndex and
	 * previousIndex subtract offset. set, add and remove throw.
	 */
	private class ArrayIteratorImpl implements ArrayIterator<E> {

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
		public E next() {
			int i = index;
			if (i >= offset + length) {
				throw new NoSuchElementException();
			}

			assert i < elements.length;

			index = i + 1;
			return cast(elements[i]);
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
		public E previous() {
			int i = index - 1;
			if (i < offset) {
				throw new NoSuchElementException();
			}

			assert i < elements.length;

			index = i;
			return cast(elements[i]);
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
		public void set(E reference) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void add(E reference) {
			throw new UnsupportedOperationException();
		}

	}

	private static class SerializationProxy<E> implements Serializable {

		static final long serialVersionUID = 8589659850953249192L;

		transient int offset;
		final int length;
		final int characteristics;
		final Comparator<? super E> comparator;
		/**
		 * Kept so that readObject recreates an array of the same runtime type; a String[] stays a
		 * String[]. The comparator is written as an ordinary field, so writing fails unless it is
		 * itself serializable.
		 */
		final Class<?> cls;
		transient Object[] elements;

		SerializationProxy(ObjectArrayImpl<E> array) {
			this.offset = array.offset;
			this.length = array.length;
			this.characteristics = array.characteristics;
			this.comparator = array.comparator;
			this.elements = array.elements;
			this.cls = elements.getClass().getComponentType();
		}

		private void writeObject(ObjectOutputStream s) throws IOException {
			s.defaultWriteObject();

			for (int i = 0; i < length; i++) {
				s.writeObject(elements[offset + i]);
			}
		}

		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
			s.defaultReadObject();

			elements = (Object[]) java.lang.reflect.Array.newInstance(cls, length);

			for (int i = 0; i < length; i++) {
				elements[i] = s.readObject();
			}
		}

		private Object readResolve() {
			// The array that was read starts at index 0 and holds only the window, so no copy is
			// needed.
			return new ObjectArrayImpl<E>(elements, 0, length, characteristics, comparator, false);
		}

	}

	transient Object[] elements;
	final int offset;
	int length;
	int characteristics;
	Comparator<? super E> comparator;

	ObjectArrayImpl(@Nonnull Object[] array, int offset, int length, int characteristics,
			@Nullable Comparator<? super E> comparator, boolean copy) {
		Objects.requireNonNull(array);
		// Written as length > array.length - offset so that offset plus length cannot overflow
		// int. With 6 elements, offset 3 and length 4 fail because 4 > 3.
		if (offset < 0 || length < 0 || length > array.length - offset) {
			throw new IndexOutOfBoundsException();
		}

		if (copy) {
			// The copy keeps the source's component type and holds just the window, so offset
			// becomes 0.
			elements = (Object[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), length);
			System.arraycopy(array, offset, elements, 0, length);
			this.offset = 0;
		} else {
			elements = array;
			this.offset = offset;
		}

		this.length = length;
		// An empty array gains NONNULL, SORTED and DISTINCT whatever flags were asked for.
		this.characteristics = filterCharacteristics(characteristics) | (length > 0 ? 0 : NONNULL | SORTED | DISTINCT);
		this.comparator = comparator;
	}

	/**
	 * This cast is unchecked. Erasure means no runtime check happens here, so a wrong element type
	 * only surfaces where the caller uses the value.
	 */
	static <T> T cast(Object o) {
		@SuppressWarnings("unchecked")
		T t = (T) o;
		return t;
	}

	final void rangeCheck(int index) {
		Arrays.rangeCheck(length, index);
	}

	final void subArrayCheck(int offset, int length) {
		// Callers pass the new window as a backing-array offset and length, which are checked
		// against this window.
		Arrays.subArrayCheck(this.offset, this.length, offset, length);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? super E> getComponentType() {
		return (Class<? super E>) elements.getClass().getComponentType();
	}

	@Override
	public @CheckForNull Comparator<? super E> getComparator() {
		return comparator;
	}

	@Override
	public boolean hasDirectAccess() {
		return true;
	}

	@Override
	public final Object[] unsafeArray() {
		// Returns the whole backing array, including the elements outside this window.
		return elements;
	}

	/**
	 * For overriding.
	 *
	 * @param characteristics the characteristics of the array
	 * @return the filtered characteristics
	 */
	protected int filterCharacteristics(int characteristics) {
		// Strips MUTABLE and DYNAMIC, so instances built here start without either flag.
		return characteristics & ~(MUTABLE | DYNAMIC);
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
	public @Nullable E get(int index) {
		rangeCheck(index);
		return cast(elements[offset + index]);
	}

	@Override
	public @Nonnull E getNonnull(int index) {
		rangeCheck(index);

		E value = cast(elements[offset + index]);
		Objects.requireNonNull(value, "Assertion error, nonnull reference expected.");
		return value;
	}

	@Override
	public boolean contains(Object object) {
		if (hasCharacteristics(SORTED)) {
			Comparator<? super E> comparator = getComparator();
			// Natural ordering cannot compare null, so a null lookup without a comparator reports
			// false instead of searching.
			return (object != null || comparator != null) && Arrays.binarySearch(this, object, comparator) >= 0;
		}

		int toIndex = offset + length;
		for (int index = offset; index < toIndex; index++) {
			if (Objects.equals(elements[index], object)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean containsAll(@Nonnull Array<?> array) {
		ArrayIterator<?> iterator = array.iterator();
		// Returns true for an empty argument, and costs one contains call per element.
		while (iterator.hasNext()) {
			Object o = iterator.next();
			if (!contains(o)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int indexOf(Object object) {
		if (hasCharacteristics(SORTED)) {
			Comparator<? super E> comparator = getComparator();
			if (object == null && comparator == null) {
				return -1;
			}

			int index = Arrays.binarySearch(this, object, comparator);
			if (index >= 0) {
				// binarySearch may land on any one of several equal elements. binarySearchFirst
				// then moves to the earliest of them, and lastIndexOf uses binarySearchLast the
				// same way.
				return Arrays.binarySearchFirst(this, index, comparator);
			}
		} else {
			Object[] a = elements;
			int toIndex = offset + length;
			for (int index = offset; index < toIndex; index++) {
				if (Objects.equals(a[index], object)) {
					// Converts back to an index relative to offset.
					return index - offset;
				}
			}
		}

		return -1;
	}

	@Override
	public int lastIndexOf(Object object) {
		if (hasCharacteristics(SORTED)) {
			Comparator<? super E> comparator = getComparator();
			if (object == null && comparator == null) {
				return -1;
			}

			int index = Arrays.binarySearch(this, object, comparator);
			if (index >= 0) {
				return Arrays.binarySearchLast(this, index, comparator);
			}
		} else {
			Object[] a = elements;
			int fromIndex = offset;
			int toIndex = fromIndex + length;
			for (int index = toIndex - 1; index >= fromIndex; index--) {
				if (Objects.equals(a[index], object)) {
					return index - fromIndex;
				}
			}
		}

		return -1;
	}

	@Override
	public Object[] toArray() {
		return java.util.Arrays.copyOfRange(elements, offset, offset + length);
	}

	@Override
	public <T> T[] toArray(@Nonnull T[] array) {
		@SuppressWarnings("unchecked")
		T[] r = array.length >= length ? array
				: (T[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), length);

		System.arraycopy(elements, offset, r, 0, length);
		return r;
	}

	@Override
	public void forEach(@Nonnull Consumer<? super E> consumer) {
		Objects.requireNonNull(consumer);

		Object[] a = elements;
		int toIndex = offset + length;
		for (int index = offset; index < toIndex; index++) {
			consumer.accept(cast(a[index]));
		}
	}

	@Override
	public ObjectArray<E> offset(int offset) {
		if (offset == 0) {
			return this;
		}

		int newOffset = this.offset + offset;
		int newLength = this.length - offset;
		subArrayCheck(newOffset, newLength);
		return new ObjectArrayImpl<E>(elements, newOffset, newLength, characteristics, comparator, false);
	}

	@Override
	public ObjectArray<E> length(int length) {
		if (this.length == length) {
			return this;
		}

		subArrayCheck(offset, length);
		return new ObjectArrayImpl<E>(elements, offset, length, characteristics, comparator, false);
	}

	@Override
	public ObjectArray<E> subArray(int fromIndex, int toIndex) {
		int newOffset = offset + fromIndex;
		int newLength = toIndex - fromIndex;

		if (newOffset == offset && newLength == length) {
			return this;
		}

		subArrayCheck(newOffset, newLength);
		return new ObjectArrayImpl<E>(elements, newOffset, newLength, characteristics, comparator, false);
	}

	@Override
	public ArrayIterator<E> iterator() {
		return new ArrayIteratorImpl();
	}

	@Override
	public ArrayIterator<E> iterator(int index) {
		if (index > length) {
			throw new IndexOutOfBoundsException();
		}

		return new ArrayIteratorImpl(index);
	}

	@Override
	public String toString() {
		// iMax is the last backing index; for an empty window iMax - offset is -1. The loop has no
		// condition of its own and stops on reaching iMax. With offset 2 and length 3, it appends
		// indices 2, 3 and 4.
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
		int result = 1;

		int to = offset + length;
		for (int i = offset; i < to; i++) {
			Object element = elements[i];
			// Uses the List.hashCode formula over the window. For [null, "a"], the result is 31 *
			// (31 * 1 + 0) + "a".hashCode().
			result = 31 * result + (element == null ? 0 : element.hashCode());
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof Array) {
			// When the other array converts to an ObjectArray, the two backing arrays are compared
			// element by element at their offsets. Otherwise the generic Arrays.equals comparison
			// is used.
			ObjectArray<?> a = UnsafeCast.toObject((Array<?>) obj);
			if (a != null) {
				Object[] a1 = elements;
				Object[] a2 = UnsafeArray.readAccess(a);

				int l2 = a.length();
				if (length != l2) {
					return false;
				}

				int o1 = offset;
				int o2 = a.offset();
				for (int i = 0; i < length; i++) {
					if (!Objects.equals(a1[o1 + i], a2[o2 + i])) {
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
		// Serialization writes a SerializationProxy, and readObject rejects a stream that holds
		// this class directly.
		return new SerializationProxy<E>(this);
	}

	private void readObject(ObjectInputStream s) throws InvalidObjectException {
		throw new InvalidObjectException("Proxy required");
	}

}
