package org.quanodor;

import java.util.Comparator;
import java.util.Spliterator;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * An object representing a range of elements of another array.
 * <br>
 * This version of array does not provide write access to the elements. If a write access is needed, see
 * {@link MutableArray}. If a dynamic length is needed, see {@link DynamicArray}.
 * <br>
 * An array of a primitive data type also must implement primitive type specific array interface to provide faster and
 * automatically boxing-unboxing free access to the elements. The primitive type specific array interfaces are:
 * <ul>
 * <li> {@link BooleanArray}
 * <li> {@link ByteArray}
 * <li> {@link CharArray}
 * <li> {@link IntArray}
 * <li> {@link LongArray}
 * <li> {@link DoubleArray}
 * </ul>
 *
 * @param <E>
 * 		the type of elements in this {@code Array}
 * @see MutableArray
 * @see DynamicArray
 * @see BooleanArray
 * @see ByteArray
 * @see CharArray
 * @see IntArray
 * @see LongArray
 * @see DoubleArray
 */
public interface Array<E> extends Iterable<E>, ArrayCharacteristics {

	Class<? super E> getComponentType();

	/**
	 * May return null, so callers must check before using it for ordering or search.
	 */
	@CheckForNull
	Comparator<? super E> getComparator();

	int length();

	/**
	 * Start of this range within the underlying array; subArray adds it to its own indices, so
	 * ranges nest without copying.
	 */
	int offset();

	boolean isEmpty();

	/**
	 * The index counts from this array's start, not from the underlying array.
	 */
	E get(int i);

	boolean contains(Object value);

	boolean containsAll(@Nonnull Array<?> c);

	int indexOf(Object value);

	int lastIndexOf(Object value);

	/**
	 * Declared as ArrayIterator so primitive subtypes can narrow it to their own iterator with
	 * unboxed access.
	 */
	ArrayIterator<E> iterator();

	/**
	 * Returns {@code ArrayIterator<E>} for elements of this array starting at position {@code offset}.
	 *
	 * @param offset
	 * 		the offset of this array
	 * @return an {@code ArrayIterator<E>} over the elements in this array
	 */
	ArrayIterator<E> iterator(int offset);

	/**
	 * Returns Object so that primitive subtypes can narrow it to their own array type, such as
	 * boolean[] in BooleanArray.
	 */
	Object toArray();

	/**
	 * Returns a new {@code Array<E>} whose elements are the elements of this array starting at {@code offset}. The new
	 * {@code Array<T>} represents the elements of this array in indices {@code [offset ... offset + length)}.
	 * <br>
	 * This is a convenience method for {@code subArray(offset, offset+length-1)}
	 *
	 * @param offset
	 * 		the offset of the new {@code Array}
	 * @return the new {@code Array}
	 * @throws IndexOutOfBoundsException
	 * 		if {@code offset < 0 || offset >= this.length())}
	 * @see #subArray(int, int)
	 */
	Array<E> offset(int offset);

	/**
	 * Returns a new {@code Array<T>} whose elements are the elements of this array starting at {@code this.offset()}
	 * with specified {@code length}. The new {@code Array<T>} represents the elements of this array in indices
	 * {@code [this.offset() ... this.offset() + length)}.
	 * <br>
	 * This is a convenience method for {@code subArray(this.offset(), this.offset()+length-1)}
	 *
	 * @param length
	 * 		the length of the new {@code Array}
	 * @return the new {@code Array}
	 * @throws IndexOutOfBoundsException
	 * 		if
	 * 		{@code this.offset() + toIndex < 0 || this.offset() + fromIndex >= this.length()}*
	 * @see #subArray(int, int)
	 */
	Array<E> length(int length);

	/**
	 * Returns a new {@code Array<E>} whose elements are the elements of this array between the specified
	 * {@code fromIndex} and {@code toIndex}, inclusive. The new {@code Array<T>} represents the elements of this
	 * array in indices {@code [offset + fromIndex ... offset + toIndex]}.
	 *
	 * @param fromIndex
	 * 		the low endpoint (inclusive) of the new {@code Array}
	 * @param toIndex
	 * 		the high endpoint (inclusive) of the new {@code Array}
	 * @return the new {@code Array}
	 * @throws IndexOutOfBoundsException
	 *         if {@code fromIndex < 0 || fromIndex > toIndex || toIndex >= this.length()}
	 */
	Array<E> subArray(int fromIndex, int toIndex);

	@Override
	default Spliterator<E> spliterator() {
		// spliterator, stream and parallelStream all build on the same Arrays helpers, so they see
		// the same range as get().
		return Arrays.spliterator(this);
	}

	default Stream<E> stream() {
		return Arrays.stream(this);
	}

	default Stream<E> parallelStream() {
		return Arrays.parallelStream(this);
	}

}
