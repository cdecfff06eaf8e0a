/*
 * Holds the static helpers that the array implementations share. The factory methods forward to
 * the implementation constructors, and the check methods throw IndexOutOfBoundsException naming
 * the offending bounds. Every typed search funnels into one private binary search that is given a
 * comparison by index. Boolean arrays are sorted by counting rather than comparing, and the stream
 * helpers wrap an array's own iterator in a sized, ordered spliterator. The class keeps no mutable
 * state, so its methods can be called in any order.
 */
package org.quanodor;

import java.util.Comparator;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.IntUnaryOperator;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Static helpers of the arrays: factories of the implementations, range checks, search, sorting of
 * boolean arrays, spliterators and streams.
 */
final class Arrays {

	/**
	 * Orders {@code Comparable} objects by their natural ordering.
	 */
	@SuppressWarnings("unchecked")
	static final Comparator<Object> NATURAL_ORDER_COMPARATOR = (a, b) -> ((Comparable<Object>) a).compareTo(b);

	/**
	 * The largest array size that some VMs can allocate.
	 */
	static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

	/**
	 * Never instantiated; all members are static.
	 */
	private Arrays() {
	}

	// Factories. A dynamic array grows from the start of its backing array, so a range that
	// does not start at 0 is copied.

	static BooleanArray newArray(boolean[] array, int offset, int length, int characteristics, boolean copy) {
		// The copy flag chooses between keeping the caller's array, so later writes to it show
		// through, and taking a private copy of just the range.
		return new BooleanArrayImpl(array, offset, length, characteristics, copy);
	}

	static MutableBooleanArray newMutableArray(boolean[] array, int offset, int length, int characteristics, boolean copy) {
		return new MutableBooleanArrayImpl(array, offset, length, characteristics, copy);
	}

	static DynamicBooleanArray newDynamicArray(boolean[] array, int offset, int length, int characteristics, boolean copy) {
		// Example: offset 3 and length 4 over an array of 10 give a new 4-element backing array
		// starting at 0, even when copy is false.
		return new DynamicBooleanArrayImpl(array, offset, length, characteristics, copy || offset != 0);
	}

	static ByteArray newArray(byte[] array, int offset, int length, int characteristics, boolean copy) {
		return new ByteArrayImpl(array, offset, length, characteristics, copy);
	}

	static MutableByteArray newMutableArray(byte[] array, int offset, int length, int characteristics, boolean copy) {
		return new MutableByteArrayImpl(array, offset, length, characteristics, copy);
	}

	static DynamicByteArray newDynamicArray(byte[] array, int offset, int length, int characteristics, boolean copy) {
		return new DynamicByteArrayImpl(array, offset, length, characteristics, copy || offset != 0);
	}

	static CharArray newArray(char[] array, int offset, int length, int characteristics, boolean copy) {
		return new CharArrayImpl(array, offset, length, characteristics, copy);
	}

	static MutableCharArray newMutableArray(char[] array, int offset, int length, int characteristics, boolean copy) {
		return new MutableCharArrayImpl(array, offset, length, characteristics, copy);
	}

	static DynamicCharArray newDynamicArray(char[] array, int offset, int length, int characteristics, boolean copy) {
		return new DynamicCharArrayImpl(array, offset, length, characteristics, copy || offset != 0);
	}

	static ShortArray newArray(short[] array, int offset, int length, int characteristics, boolean copy) {
		return new ShortArrayImpl(array, offset, length, characteristics, copy);
	}

	static MutableShortArray newMutableArray(short[] array, int offset, int length, int characteristics, boolean copy) {
		return new MutableShortArrayImpl(array, offset, length, characteristics, copy);
	}

	static DynamicShortArray newDynamicArray(short[] array, int offset, int length, int characteristics, boolean copy) {
		return new DynamicShortArrayImpl(array, offset, length, characteristics, copy || offset != 0);
	}

	static IntArray newArray(int[] array, int offset, int length, int characteristics, boolean copy) {
		return new IntArrayImpl(array, offset, length, characteristics, copy);
	}

	static MutableIntArray newMutableArray(int[] array, int offset, int length, int characteristics, boolean copy) {
		return new MutableIntArrayImpl(array, offset, length, characteristics, copy);
	}

	static DynamicIntArray newDynamicArray(int[] array, int offset, int length, int characteristics, boolean copy) {
		return new DynamicIntArrayImpl(array, offset, length, characteristics, copy || offset != 0);
	}

	static LongArray newArray(long[] array, int offset, int length, int characteristics, boolean copy) {
		return new LongArrayImpl(array, offset, length, characteristics, copy);
	}

	static MutableLongArray newMutableArray(long[] array, int offset, int length, int characteristics, boolean copy) {
		return new MutableLongArrayImpl(array, offset, length, characteristics, copy);
	}

	static DynamicLongArray newDynamicArray(long[] array, int offset, int length, int characteristics, boolean copy) {
		return new DynamicLongArrayImpl(array, offset, length, characteristics, copy || offset != 0);
	}

	static FloatArray newArray(float[] array, int offset, int length, int characteristics, boolean copy) {
		return new FloatArrayImpl(array, offset, length, characteristics, copy);
	}

	static MutableFloatArray newMutableArray(float[] array, int offset, int length, int characteristics, boolean copy) {
		return new MutableFloatArrayImpl(array, offset, length, characteristics, copy);
	}

	static DynamicFloatArray newDynamicArray(float[] array, int offset, int length, int characteristics, boolean copy) {
		return new DynamicFloatArrayImpl(array, offset, length, characteristics, copy || offset != 0);
	}

	static DoubleArray newArray(double[] array, int offset, int length, int characteristics, boolean copy) {
		return new DoubleArrayImpl(array, offset, length, characteristics, copy);
	}

	static MutableDoubleArray newMutableArray(double[] array, int offset, int length, int characteristics, boolean copy) {
		return new MutableDoubleArrayImpl(array, offset, length, characteristics, copy);
	}

	static DynamicDoubleArray newDynamicArray(double[] array, int offset, int length, int characteristics, boolean copy) {
		return new DynamicDoubleArrayImpl(array, offset, length, characteristics, copy || offset != 0);
	}

	static <E> ObjectArray<E> newArray(Object[] array, int offset, int length, int characteristics,
			Comparator<? super E> comparator, boolean copy) {
		// The comparator is handed on unchanged; this method does not test it for null.
		return new ObjectArrayImpl<E>(array, offset, length, characteristics, comparator, copy);
	}

	static <E> MutableObjectArray<E> newMutableArray(Object[] array, int offset, int length, int characteristics,
			Comparator<? super E> comparator, boolean copy) {
		return new MutableObjectArrayImpl<E>(array, offset, length, characteristics, comparator, copy);
	}

	@SuppressWarnings("unchecked")
	static <E> DynamicObjectArray<E> newDynamicArray(Object[] array, int offset, int length, int characteristics,
			Comparator<? super E> comparator, boolean copy) {
		// The cast to E[] is unchecked and, under erasure, performs no runtime check; the array
		// keeps whatever runtime type the caller passed.
		return new DynamicObjectArrayImpl<E>((E[]) array, offset, length, characteristics, comparator, copy || offset != 0);
	}

	// Checks

	static void rangeCheck(int length, int index) {
		// Accepts 0 to length - 1; for length 0 every index fails.
		if (index < 0 || index >= length) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Length: " + length);
		}
	}

	static void rangeCheckForAdd(int length, int index) {
		// Unlike rangeCheck, index == length passes, since that is the append position: for length
		// 3, indices 0 through 3 are accepted.
		if (index < 0 || index > length) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Length: " + length);
		}
	}

	static void subArrayCheck(int offset, int length, int newOffset, int newLength) {
		// Both ranges are absolute positions in the backing array. Example: offset 2 and length 5
		// cover [2, 7); a request for offset 4 and length 4 ends at 8 > 7 and throws, as does any
		// offset below 2 or a negative length.
		if (newLength < 0 || newOffset < offset || newOffset + newLength > offset + length) {
			throw new IndexOutOfBoundsException("Range [" + newOffset + ", " + (newOffset + newLength)
					+ ") outside [" + offset + ", " + (offset + length) + ")");
		}
	}

	static int hugeCapacity(int minCapacity) {
		// A negative minimum means the caller's capacity sum overflowed int, which no array can
		// satisfy.
		if (minCapacity < 0) {
			// overflow
			throw new OutOfMemoryError();
		}
		// Requests up to MAX_ARRAY_SIZE get exactly that size, and larger ones get
		// Integer.MAX_VALUE. Example: MAX_ARRAY_SIZE + 3 yields Integer.MAX_VALUE.
		return minCapacity > MAX_ARRAY_SIZE ? Integer.MAX_VALUE : MAX_ARRAY_SIZE;
	}

	// Search. Each index counts from the start of the array searched.

	/**
	 * Binary search over indices [0, length), where compareAt gives the order of the element at an
	 * index against the key.
	 */
	private static int binarySearch(int length, IntUnaryOperator compareAt) {
		// Narrows [low, high] until a comparison returns zero or the range empties. The result
		// means something only if the elements are ordered consistently with compareAt.
		int low = 0;
		int high = length - 1;
		while (low <= high) {
			// The unsigned shift halves low + high correctly even when the sum passes
			// Integer.MAX_VALUE and turns negative.
			int mid = (low + high) >>> 1;
			int c = compareAt.applyAsInt(mid);
			if (c < 0) {
				low = mid + 1;
			} else if (c > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		// A miss returns -(insertion point + 1), which is always negative. Example: over 1, 3, 5,
		// 7 with key 4, mid 1 sets low to 2, mid 2 sets high to 1, and the result is -3.
		return -(low + 1);
	}

	static int binarySearch(BooleanArray a, boolean key) {
		// Boolean.compare orders false before true, the same order that sort below produces.
		return binarySearch(a.length(), i -> Boolean.compare(a.getBoolean(i), key));
	}

	static int binarySearch(ByteArray a, byte key) {
		return binarySearch(a.length(), i -> Byte.compare(a.getByte(i), key));
	}

	static int binarySearch(CharArray a, char key) {
		return binarySearch(a.length(), i -> Character.compare(a.getChar(i), key));
	}

	static int binarySearch(ShortArray a, short key) {
		return binarySearch(a.length(), i -> Short.compare(a.getShort(i), key));
	}

	static int binarySearch(IntArray a, int key) {
		return binarySearch(a.length(), i -> Integer.compare(a.getInt(i), key));
	}

	static int binarySearch(LongArray a, long key) {
		return binarySearch(a.length(), i -> Long.compare(a.getLong(i), key));
	}

	static int binarySearch(FloatArray a, float key) {
		// Float.compare, unlike ==, finds NaN keys and treats -0.0f as less than 0.0f.
		return binarySearch(a.length(), i -> Float.compare(a.getFloat(i), key));
	}

	static int binarySearch(DoubleArray a, double key) {
		return binarySearch(a.length(), i -> Double.compare(a.getDouble(i), key));
	}

	/**
	 * A null comparator orders by natural ordering.
	 */
	static <E> int binarySearch(Array<E> a, Object key, Comparator<? super E> c) {
		// A null comparator becomes natural ordering, so the elements must then be Comparable or
		// the cast inside NATURAL_ORDER_COMPARATOR throws ClassCastException.
		Comparator<Object> cmp = comparator(c);
		return binarySearch(a.length(), i -> cmp.compare(a.get(i), key));
	}

	/**
	 * From a hit at index, the first index holding an equal element.
	 */
	static <E> int binarySearchFirst(Array<E> a, int index, Comparator<? super E> c) {
		Comparator<Object> cmp = comparator(c);
		E key = a.get(index);
		// The search may land on any of several equal elements, so this walks left one step at a
		// time; over 1, 2, 2, 2, 3 a hit at 2 moves to 1.
		while (index > 0 && cmp.compare(a.get(index - 1), key) == 0) {
			index--;
		}
		return index;
	}

	/**
	 * From a hit at index, the last index holding an equal element.
	 */
	static <E> int binarySearchLast(Array<E> a, int index, Comparator<? super E> c) {
		Comparator<Object> cmp = comparator(c);
		E key = a.get(index);
		int last = a.length() - 1;
		// Same walk to the right, stopping at the last index; over 1, 2, 2, 2, 3 a hit at 2 moves
		// to 3.
		while (index < last && cmp.compare(a.get(index + 1), key) == 0) {
			index++;
		}
		return index;
	}

	@SuppressWarnings("unchecked")
	private static Comparator<Object> comparator(Comparator<?> c) {
		return c == null ? NATURAL_ORDER_COMPARATOR : (Comparator<Object>) c;
	}

	static boolean equals(Array<?> a, Array<?> b) {
		// Lengths are compared first, then elements pairwise with Objects.equals, so two null
		// elements match and boxed values compare by their equals.
		int length = a.length();
		if (length != b.length()) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (!Objects.equals(a.get(i), b.get(i))) {
				return false;
			}
		}
		return true;
	}

	// Sorting of boolean arrays: false before true.

	static void sort(boolean[] a, int fromIndex, int toIndex) {
		// Counting works because equal booleans are indistinguishable. Example: true, false, true,
		// false counts 2 falses, so [from, from + 2) becomes false and the rest true.
		int falses = 0;
		for (int i = fromIndex; i < toIndex; i++) {
			if (!a[i]) {
				falses++;
			}
		}
		java.util.Arrays.fill(a, fromIndex, fromIndex + falses, false);
		java.util.Arrays.fill(a, fromIndex + falses, toIndex, true);
	}

	static void parallelSort(boolean[] a, int fromIndex, int toIndex) {
		// Delegates to the single-threaded counting sort, which already runs in linear time.
		sort(a, fromIndex, toIndex);
	}

	// Spliterators and streams, over exactly the array's range.

	static <E> Spliterator<E> spliterator(Array<E> a) {
		// The spliterator draws from the array's iterator and reports the array's length as its
		// size. ORDERED keeps encounter order equal to index order.
		return Spliterators.spliterator(a.iterator(), a.length(), Spliterator.ORDERED);
	}

	static Spliterator.OfInt spliterator(IntArray a) {
		// The array's int iterator selects the PrimitiveIterator.OfInt overload of
		// Spliterators.spliterator, so elements are not boxed.
		return Spliterators.spliterator(a.iterator(), a.length(), Spliterator.ORDERED);
	}

	static Spliterator.OfLong spliterator(LongArray a) {
		return Spliterators.spliterator(a.iterator(), a.length(), Spliterator.ORDERED);
	}

	static Spliterator.OfDouble spliterator(DoubleArray a) {
		return Spliterators.spliterator(a.iterator(), a.length(), Spliterator.ORDERED);
	}

	static <E> Stream<E> stream(Array<E> a) {
		return StreamSupport.stream(spliterator(a), false);
	}

	static <E> Stream<E> parallelStream(Array<E> a) {
		// Passing true requests a parallel stream; splits of an iterator-backed spliterator still
		// draw their elements through the one iterator in order.
		return StreamSupport.stream(spliterator(a), true);
	}

	static IntStream intStream(IntArray a) {
		return StreamSupport.intStream(spliterator(a), false);
	}

	static IntStream intParallelStream(IntArray a) {
		return StreamSupport.intStream(spliterator(a), true);
	}

	static LongStream longStream(LongArray a) {
		return StreamSupport.longStream(spliterator(a), false);
	}

	static LongStream longParallelStream(LongArray a) {
		return StreamSupport.longStream(spliterator(a), true);
	}

	static DoubleStream doubleStream(DoubleArray a) {
		return StreamSupport.doubleStream(spliterator(a), false);
	}

	static DoubleStream doubleParallelStream(DoubleArray a) {
		return StreamSupport.doubleStream(spliterator(a), true);
	}

}
