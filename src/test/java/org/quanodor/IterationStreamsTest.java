/*
 * Tests iteration over a two-element subArray view at three write levels: read-only, settable, and
 * resizable. It covers boolean through double, Object and list-backed arrays, then streams and
 * spliterators over views, and a boxed-call warning that appears only when a system property is
 * set. The shared helper iterates walks the view both ways and checks start positions. At higher
 * levels it also writes through the iterator and compares the whole array after each step. Level 2
 * ends by changing the view behind two live iterators and expects both to fail fast. The warning
 * check runs a nested main class in a child JVM and inspects its stderr.
 */
package org.quanodor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

class IterationStreamsTest {

	/**
	 * Each row's first four values match a test array's contents. For STRINGS the written values
	 * are x and y, which is why the list-backed tests expect x in the backing list.
	 */
	private static final Boolean[] BOOLEANS = { true, false, true, true, false, true };
	private static final Byte[] BYTES = { 1, 2, 3, 4, 5, 6 };
	private static final Character[] CHARS = { 'a', 'b', 'c', 'd', 'x', 'y' };
	private static final Short[] SHORTS = { 1, 2, 3, 4, 5, 6 };
	private static final Integer[] INTS = { 1, 2, 3, 4, 5, 6 };
	private static final Long[] LONGS = { 1L, 2L, 3L, 4L, 5L, 6L };
	private static final Float[] FLOATS = { 1f, 2f, 3f, 4f, 5f, 6f };
	private static final Double[] DOUBLES = { 1d, 2d, 3d, 4d, 5d, 6d };
	private static final String[] STRINGS = { "a", "b", "c", "d", "x", "y" };

	/**
	 * A fresh modifiable list per call, since the list-backed tests write into it and List.of
	 * alone would be unmodifiable.
	 */
	private static List<String> list() {
		return new ArrayList<>(List.of("a", "b", "c", "d"));
	}

	/**
	 * A new array per call, so no test sees another test's writes.
	 */
	private static String[] strings() {
		return new String[] { "a", "b", "c", "d" };
	}

	/**
	 * whole holds v[0..3]; v[4] and v[5] are new values. Runs over the view [v1, v2] at offset 1.
	 */
	@SafeVarargs
	private static <E> void iterates(int level, Array<E> whole, E... v) {
		// The view spans indices 1 and 2 of whole, so its own indices 0 and 1 map to whole's 1 and
		// 2. The reads below must return v[1] and v[2] and stop at the view's end even though
		// whole still has v[3].
		Array<E> view = whole.subArray(1, 3);
		ArrayIterator<E> it = view.iterator();
		assertFalse(it.hasPrevious());
		assertEquals(v[1], it.next());
		assertTrue(it.hasPrevious());
		assertEquals(v[2], it.next());
		assertFalse(it.hasNext());
		assertThrows(NoSuchElementException.class, it::next);
		assertEquals(v[2], it.previous());
		// iterator(1) starts the cursor between the view's two elements: nextIndex is 1, previous
		// steps back to v[1], and the cursor then sits before index 0, so previousIndex is -1.
		it = view.iterator(1);
		assertEquals(1, it.nextIndex());
		assertEquals(v[1], it.previous());
		assertEquals(-1, it.previousIndex());
		assertFalse(it.hasPrevious());
		assertThrows(NoSuchElementException.class, it::previous);
		// Start positions run from 0 to the length inclusive. 3 is past the end of a two-element
		// view, while iterator(2) below is allowed.
		assertThrows(IndexOutOfBoundsException.class, () -> view.iterator(3));
		List<E> seen = new ArrayList<>();
		for (E e : view) {
			seen.add(e);
		}
		assertEquals(List.of(v[1], v[2]), seen);

		// w starts at the end, so previous returns v[2] and makes whole's index 2 the target of
		// set.
		ArrayIterator<E> w = view.iterator(2);
		assertEquals(v[2], w.previous());
		if (level == 0) {
			assertThrows(UnsupportedOperationException.class, () -> w.set(v[4]));
		} else {
			// Levels 1 and 2 write through to whole. The view's index 1 is whole's index 2, so
			// whole becomes v0, v1, v4, v3.
			w.set(v[4]);
			assertEquals(List.of(v[0], v[1], v[4], v[3]), ArrayBridge.asList(whole));
		}
		// Only the resizable level may add or remove; levels 0 and 1 stop here.
		if (level < 2) {
			assertThrows(UnsupportedOperationException.class, () -> w.add(v[4]));
			assertThrows(UnsupportedOperationException.class, w::remove);
			return;
		}

		// Here the view holds v1 and v4. Trace: set turns v1 into v5, remove drops v4, and add
		// puts v4 back after v5, leaving the cursor at the end with nothing next.
		DynamicArray<E> d = (DynamicArray<E>) view;
		ArrayIterator<E> di = d.iterator();
		assertEquals(v[1], di.next());
		di.set(v[5]);
		assertEquals(v[4], di.next());
		di.remove();
		// remove needs a preceding next or previous; after one remove, a second call has no
		// element to act on.
		assertThrows(IllegalStateException.class, di::remove);
		di.add(v[4]);
		assertFalse(di.hasNext());
		assertEquals(v[4], di.previous());
		// The view shrank and grew inside whole, so v0 stays before it and v3 after it.
		assertEquals(List.of(v[0], v[5], v[4], v[3]), ArrayBridge.asList(whole));
		assertEquals(List.of(v[5], v[4]), ArrayBridge.asList(d));

		// outer is a live iterator over whole. d.remove(0) goes through the view, not through
		// either iterator, and changes both the view and whole behind di and outer, so each must
		// throw ConcurrentModificationException on its next move.
		ArrayIterator<E> outer = whole.iterator();
		outer.next();
		d.remove(0);
		assertThrows(ConcurrentModificationException.class, di::previous);
		assertThrows(ConcurrentModificationException.class, outer::next);
	}

	@Test
	void immutableIteratorsReadTheViewAndRefuseChanges() {
		iterates(0, BooleanArray.copyOf(true, false, true, true), BOOLEANS);
		iterates(0, ByteArray.copyOf(new byte[] { 1, 2, 3, 4 }), BYTES);
		iterates(0, CharArray.copyOf('a', 'b', 'c', 'd'), CHARS);
		iterates(0, ShortArray.copyOf(new short[] { 1, 2, 3, 4 }), SHORTS);
		iterates(0, IntArray.copyOf(1, 2, 3, 4), INTS);
		iterates(0, LongArray.copyOf(1L, 2L, 3L, 4L), LONGS);
		iterates(0, FloatArray.copyOf(1f, 2f, 3f, 4f), FLOATS);
		iterates(0, DoubleArray.copyOf(1d, 2d, 3d, 4d), DOUBLES);
		iterates(0, ObjectArray.copyOf(strings()), STRINGS);
		iterates(0, ArrayBridge.asArray(list()), STRINGS);
	}

	@Test
	void mutableIteratorsWriteThroughSet() {
		iterates(1, MutableBooleanArray.valueOf(true, false, true, true), BOOLEANS);
		iterates(1, MutableByteArray.valueOf(new byte[] { 1, 2, 3, 4 }), BYTES);
		iterates(1, MutableCharArray.valueOf('a', 'b', 'c', 'd'), CHARS);
		iterates(1, MutableShortArray.valueOf(new short[] { 1, 2, 3, 4 }), SHORTS);
		iterates(1, MutableIntArray.valueOf(1, 2, 3, 4), INTS);
		iterates(1, MutableLongArray.valueOf(1L, 2L, 3L, 4L), LONGS);
		iterates(1, MutableFloatArray.valueOf(1f, 2f, 3f, 4f), FLOATS);
		iterates(1, MutableDoubleArray.valueOf(1d, 2d, 3d, 4d), DOUBLES);
		iterates(1, MutableObjectArray.valueOf(strings()), STRINGS);
		List<String> backing = list();
		iterates(1, ArrayBridge.asMutableArray(backing), STRINGS);
		// The level-1 set wrote through to the list, putting x at index 2.
		assertEquals(List.of("a", "b", "x", "d"), backing);
	}

	@Test
	void dynamicIteratorsSetAddAndRemoveOnAViewAndDetectOutsideChanges() {
		iterates(2, DynamicBooleanArray.valueOf(true, false, true, true), BOOLEANS);
		iterates(2, DynamicByteArray.valueOf(new byte[] { 1, 2, 3, 4 }), BYTES);
		iterates(2, DynamicCharArray.valueOf('a', 'b', 'c', 'd'), CHARS);
		iterates(2, DynamicShortArray.valueOf(new short[] { 1, 2, 3, 4 }), SHORTS);
		iterates(2, DynamicIntArray.valueOf(1, 2, 3, 4), INTS);
		iterates(2, DynamicLongArray.valueOf(1L, 2L, 3L, 4L), LONGS);
		iterates(2, DynamicFloatArray.valueOf(1f, 2f, 3f, 4f), FLOATS);
		iterates(2, DynamicDoubleArray.valueOf(1d, 2d, 3d, 4d), DOUBLES);
		iterates(2, DynamicObjectArray.valueOf(strings()), STRINGS);
		List<String> backing = list();
		iterates(2, ArrayBridge.asDynamicArray(backing), STRINGS);
		// After the level-2 steps whole is v0, v4, v3, so the backing list holds a, x and d.
		assertEquals(List.of("a", "x", "d"), backing);
	}

	/**
	 * Checks a view's stream, parallel stream and spliterator against the expected elements in
	 * order. estimateSize must equal the view's length, not the backing length.
	 */
	@SafeVarargs
	private static <E> void streams(Array<E> view, E... expected) {
		List<E> list = List.of(expected);
		assertEquals(list, view.stream().toList());
		assertEquals(list, view.parallelStream().toList());
		assertTrue(view.parallelStream().isParallel());
		Spliterator<E> s = view.spliterator();
		assertEquals(expected.length, s.estimateSize());
		List<E> seen = new ArrayList<>();
		s.forEachRemaining(seen::add);
		assertEquals(list, seen);
	}

	@Test
	void streamsAndSpliteratorsCoverExactlyTheRange() {
		streams(ObjectArray.copyOf(strings()).subArray(1, 3), "b", "c");
		streams(MutableObjectArray.valueOf(strings()).subArray(1, 3), "b", "c");
		streams(DynamicObjectArray.valueOf(strings()).subArray(1, 3), "b", "c");
		streams(ArrayBridge.asDynamicArray(list()).subArray(1, 3), "b", "c");
		streams(CharArray.copyOf('a', 'b', 'c', 'd').subArray(1, 3), 'b', 'c');
		streams(DynamicIntArray.valueOf(1, 2, 3, 4).subArray(1, 3), 2, 3);

		// A 1500-element view starting at 1000 of a 3000-element array. Both sequential and
		// parallel int streams must yield exactly 1000 through 2499 in order.
		IntArray ints = IntArray.copyOf(IntStream.range(0, 3000).toArray()).subArray(1000, 2500);
		int[] expected = IntStream.range(1000, 2500).toArray();
		assertArrayEquals(expected, ints.intStream().toArray());
		assertArrayEquals(expected, ints.intParallelStream().toArray());
		assertTrue(ints.intParallelStream().isParallel());
		assertEquals(1500, ints.spliterator().estimateSize());
		// The boxed stream also starts at the view's first element, not at backing index 0.
		assertEquals(List.of(1000, 1001), ints.stream().limit(2).toList());

		LongArray longs = MutableLongArray.valueOf(1L, 2L, 3L, 4L).subArray(1, 3);
		assertArrayEquals(new long[] { 2, 3 }, longs.longStream().toArray());
		assertArrayEquals(new long[] { 2, 3 }, longs.longParallelStream().toArray());
		assertTrue(longs.longParallelStream().isParallel());
		// spliterator on LongArray is typed as Spliterator.OfLong, so a LongStream.Builder serves
		// as its LongConsumer and the values are passed as primitives.
		Spliterator.OfLong ls = longs.spliterator();
		assertEquals(2, ls.estimateSize());
		LongStream.Builder lb = LongStream.builder();
		ls.forEachRemaining(lb);
		assertArrayEquals(new long[] { 2, 3 }, lb.build().toArray());

		DoubleArray doubles = DynamicDoubleArray.valueOf(1d, 2d, 3d, 4d).subArray(1, 3);
		assertArrayEquals(new double[] { 2, 3 }, doubles.doubleStream().toArray());
		assertArrayEquals(new double[] { 2, 3 }, doubles.doubleParallelStream().toArray());
		assertTrue(doubles.doubleParallelStream().isParallel());
		Spliterator.OfDouble ds = doubles.spliterator();
		assertEquals(2, ds.estimateSize());
		DoubleStream.Builder db = DoubleStream.builder();
		ds.forEachRemaining(db);
		assertArrayEquals(new double[] { 2, 3 }, db.build().toArray());
		assertEquals(List.of(2d, 3d), doubles.stream().toList());
	}

	/**
	 * Runs only in a child JVM. Each line passes a boxed value to a primitive array's set or add,
	 * the calls the test expects to be reported when the tripwire property is set.
	 */
	public static class TripwireMain {
		public static void main(String[] args) {
			MutableIntArray.valueOf(1, 2, 3).set(0, Integer.valueOf(5));
			DynamicLongArray.valueOf(1L).add(Long.valueOf(2L));
		}
	}

	/**
	 * Starts a child JVM from the current java.home and class path, with the locale pinned to
	 * en-US so the checked text does not vary with the host, and returns its stderr as text.
	 */
	private static String childStderr(boolean tripwire) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Duser.language=en", "-Duser.country=US"));
		if (tripwire) {
			command.add("-Dorg.quanodor.Tripwire=true");
		}
		command.add(TripwireMain.class.getName());
		// Stdout is discarded and stderr is read to the end before waitFor, so a full stderr pipe
		// cannot block the child while this thread waits.
		Process p = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		// A nonzero exit fails the test with the child's stderr as the message.
		assertEquals(0, p.waitFor(), err);
		return err;
	}

	@Test
	void boxedCallsOnPrimitiveArraysWarnOnlyWithTheTripwireProperty() throws Exception {
		String on = childStderr(true);
		assertTrue(on.contains("WARNING"), on);
		assertTrue(on.contains("org.quanodor.MutableIntArrayImpl"), on);
		assertTrue(on.contains("org.quanodor.DynamicLongArrayImpl"), on);
		String off = childStderr(false);
		// Without the property, neither warning text nor the package name may appear on stderr.
		assertFalse(off.contains("WARNING") || off.contains("org.quanodor"), off);
	}

}
