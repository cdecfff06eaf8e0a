/*
 * Tests the immutable array families, from boolean through Object, by building each one as a
 * private copy, as a wrapper that shares a caller's array, and as a copy of another family's
 * array, then checking reads, searches, views, serialization and equality. The per-family tests
 * feed their results into shared helpers: assertReads checks contents against a boxed ObjectArray,
 * assertSearch checks index lookups on an unsorted array and a sorted one, assertViews checks how
 * offset and length compose, and assertSerializes checks a Java serialization round trip. The
 * search and serialization tests build their sorted input by sorting a mutable array and copying
 * it into an immutable one.
 */
package org.quanodor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImmutableArraysTest {

	/**
	 * Shared exception class so the many bounds checks below stay short.
	 */
	private static final Class<IndexOutOfBoundsException> IOOBE = IndexOutOfBoundsException.class;

	/**
	 * Sorts in place and returns the same instance, so a call can sit inside copyOf; the type
	 * parameter keeps the concrete mutable type, so callers still get, say, a MutableIntArray
	 * back.
	 */
	private static <A extends MutableArray<?>> A sorted(A array) {
		array.sort();
		return array;
	}

	/**
	 * Checks an array against its expected boxed values: length, isEmpty, toString, each element
	 * through get, and equality and hash code with an ObjectArray copy of the same values. With no
	 * values this checks the empty case: length 0, isEmpty true and "[]".
	 */
	private static void assertReads(Array<?> a, Object... values) {
		ObjectArray<Object> boxed = ObjectArray.copyOf(values);
		assertEquals(values.length, a.length());
		assertEquals(values.length == 0, a.isEmpty());
		// toString must match java.util.Arrays on the boxed values, so an int view holding 1, 2, 4
		// prints "[1, 2, 4]" and floats print as "1.5".
		assertEquals(java.util.Arrays.toString(values), a.toString());
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i], a.get(i));
		}
		// Equality is asserted in both directions because a primitive family and ObjectArray are
		// different classes, and equals must stay symmetric across them.
		assertEquals(boxed, a);
		assertEquals(a, boxed);
		assertEquals(boxed.hashCode(), a.hashCode());
		// Both one past the end and -1 must throw, so get checks each side of the range.
		assertThrows(IOOBE, () -> a.get(values.length));
		assertThrows(IOOBE, () -> a.get(-1));
	}

	/**
	 * Expects unsorted laid out as [hi, lo, lo, hi, hi] and sorted as [lo, lo, lo, hi, hi, hi] in
	 * its own order. Traced: unsorted finds lo first at 1 and last at 2, and hi at 0 and 4; sorted
	 * finds lo at 0 to 2 and hi at 3 to 5. The absent values must not be found in either array.
	 */
	private static void assertSearch(Array<?> unsorted, Array<?> sorted, Object lo, Object hi, Object... absent) {
		assertTrue(unsorted.contains(lo));
		assertEquals(1, unsorted.indexOf(lo));
		assertEquals(2, unsorted.lastIndexOf(lo));
		assertEquals(0, unsorted.indexOf(hi));
		assertEquals(4, unsorted.lastIndexOf(hi));
		// offset(3) keeps the two trailing hi values, and lookups report indexes relative to the
		// view, so 3 and 4 become 0 and 1 while lo drops out entirely.
		Array<?> tail = unsorted.offset(3);
		assertFalse(tail.contains(lo));
		assertEquals(-1, tail.indexOf(lo));
		assertEquals(-1, tail.lastIndexOf(lo));
		assertEquals(0, tail.indexOf(hi));
		assertEquals(1, tail.lastIndexOf(hi));
		// containsAll takes another Array; the tail holds only hi, so asking for both values
		// fails.
		assertTrue(unsorted.containsAll(ObjectArray.copyOf(hi, lo)));
		assertFalse(tail.containsAll(ObjectArray.copyOf(hi, lo)));

		// The sorted copy must report SORTED. Each value appears three times in a row, so indexOf
		// has to return the first index of the run and lastIndexOf the last one, not just any
		// matching index.
		assertTrue(sorted.hasCharacteristics(ArrayCharacteristics.SORTED));
		assertEquals(0, sorted.indexOf(lo));
		assertEquals(2, sorted.lastIndexOf(lo));
		assertEquals(3, sorted.indexOf(hi));
		assertEquals(5, sorted.lastIndexOf(hi));
		// subArray takes a start and an exclusive end, so (1, 4) yields [lo, lo, hi]: lo at 0 and
		// 1, hi only at 2.
		Array<?> middle = sorted.subArray(1, 4);
		assertEquals(0, middle.indexOf(lo));
		assertEquals(1, middle.lastIndexOf(lo));
		assertEquals(2, middle.indexOf(hi));
		assertEquals(2, middle.lastIndexOf(hi));
		// The first three sorted slots hold only lo, so every lookup of hi inside this range must
		// fail even though hi follows right after it in the backing array.
		Array<?> low = sorted.subArray(0, 3);
		assertFalse(low.contains(hi));
		assertEquals(-1, low.indexOf(hi));
		assertEquals(-1, low.lastIndexOf(hi));
		assertFalse(sorted.offset(3).contains(lo));
		assertEquals(-1, sorted.offset(3).indexOf(lo));
		// containsAll must hold regardless of element order, so the sorted array covers every
		// value of the unsorted one.
		assertTrue(sorted.containsAll(unsorted));
		assertFalse(low.containsAll(unsorted));

		// The absent values are chosen to be equal in number or text but of another type, such as
		// an Integer 1 against bytes or the string "true" against booleans, so a lookup succeeds
		// only for a value of the array's own boxed type.
		for (Object other : absent) {
			for (Array<?> a : List.of(unsorted, sorted)) {
				assertFalse(a.contains(other));
				assertEquals(-1, a.indexOf(other));
				assertEquals(-1, a.lastIndexOf(other));
			}
		}
	}

	/**
	 * Expects a five-element array. offset() is counted from the start of the root array: tail
	 * starts at 1 with length 4; middle is tail.subArray(1, 3), so it starts at 1 + 1 = 2 with
	 * length 2; single keeps offset 2 and cuts the length to 1.
	 */
	private static void assertViews(Array<?> a) {
		Array<?> tail = a.offset(1);
		Array<?> middle = tail.subArray(1, 3);
		Array<?> single = middle.length(1);
		assertEquals(1, tail.offset());
		assertEquals(4, tail.length());
		assertEquals(2, middle.offset());
		assertEquals(2, middle.length());
		assertEquals(2, single.offset());
		assertEquals(1, single.length());
		assertEquals(a.get(1), tail.get(0));
		assertEquals(a.get(3), middle.get(1));
		assertEquals(a.get(2), single.get(0));
		// A view compares by its contents only, so the two-element middle equals a fresh
		// ObjectArray of the same two values.
		assertEquals(ObjectArray.copyOf(new Object[] { a.get(2), a.get(3) }), middle);
		assertEquals("[" + a.get(2) + ", " + a.get(3) + "]", middle.toString());
		// Each bound applies to the view, not to the backing array: middle has length 2, so index
		// 2, a negative start, an end of 3, a start after the end and length(3) all throw, as does
		// offset(5) on the four-element tail.
		assertThrows(IOOBE, () -> middle.get(2));
		assertThrows(IOOBE, () -> middle.subArray(-1, 1));
		assertThrows(IOOBE, () -> middle.subArray(1, 3));
		assertThrows(IOOBE, () -> middle.subArray(2, 1));
		assertThrows(IOOBE, () -> middle.length(3));
		assertThrows(IOOBE, () -> tail.offset(5));
		assertThrows(IOOBE, () -> a.offset(-1));
	}

	/**
	 * The stream is closed before toByteArray is called, because closing the ObjectOutputStream
	 * flushes its buffered data; reading the bytes inside the try block could return an incomplete
	 * stream.
	 */
	private static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	/**
	 * Serializes and then deserializes, giving a separate instance that shares nothing with the
	 * input.
	 */
	private static Array<?> roundTrip(Array<?> a) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialize(a)))) {
			return (Array<?>) in.readObject();
		}
	}

	/**
	 * A round trip must keep the concrete class, the contents and the characteristics such as
	 * SORTED. The check is repeated on a two-element view, whose serialized size must equal that
	 * of its own round-tripped copy, so a view writes the same bytes whether it came from a larger
	 * backing array or was read back with only its own elements.
	 */
	private static void assertSerializes(Array<?> a) throws Exception {
		Array<?> read = roundTrip(a);
		assertEquals(a.getClass(), read.getClass());
		assertEquals(a, read);
		assertEquals(a.characteristics(), read.characteristics());
		Array<?> view = a.subArray(1, 3);
		Array<?> readView = roundTrip(view);
		assertEquals(view, readView);
		assertEquals(view.characteristics(), readView.characteristics());
		assertEquals(serialize(readView).length, serialize(view).length);
	}

	@Test
	void booleanArrayCreateAndRead() {
		// Each create-and-read test follows the same pattern: copy and part take private copies,
		// wrap shares source, and then one source element is changed. Only wrap and the full
		// unsafeValueOf see the change; for example wrap reads [false, true, true] after source[3]
		// becomes true, while copy still ends in false.
		boolean[] source = { true, false, true, false };
		BooleanArray copy = BooleanArray.copyOf(source);
		// The last two arguments are a start index and a length, so (1, 2) copies the two elements
		// starting at index 1.
		BooleanArray part = BooleanArray.copyOf(source, 1, 2);
		BooleanArray wrap = BooleanArray.unsafeValueOf(source, 1, 3);
		source[3] = true;
		assertReads(copy, true, false, true, false);
		assertReads(part, false, true);
		assertReads(wrap, false, true, true);
		assertReads(BooleanArray.unsafeValueOf(source), true, false, true, true);
		// A cross-family copy reads the boxed Booleans of an ObjectArray view, starting at its
		// offset rather than at the backing array's first element.
		assertReads(BooleanArray.copyOf(ObjectArray.copyOf(true, false, true).offset(1)), false, true);
		assertReads(BooleanArray.EMPTY);
		assertTrue(wrap.getBoolean(2));
		assertArrayEquals(new boolean[] { false, true, true }, wrap.toArray());
		// When the destination is large enough, toArray fills it from index 0, returns the same
		// array and leaves the extra slot untouched; when it is too small, a new array of exactly
		// the view's length comes back.
		boolean[] dst = new boolean[4];
		assertSame(dst, wrap.toArray(dst));
		assertArrayEquals(new boolean[] { false, true, true, false }, dst);
		assertArrayEquals(new boolean[] { false, true, true }, wrap.toArray(new boolean[0]));
		StringBuilder b = new StringBuilder();
		// forEachBoolean passes primitive values and forEach passes boxed ones, here mapped to 1
		// or 0, which gives "falsetruetrue011".
		wrap.forEachBoolean(b::append);
		wrap.forEach(v -> b.append(v ? 1 : 0));
		assertEquals("falsetruetrue011", b.toString());
		assertEquals(BooleanArray.copyOf(false, true, true), wrap);
		assertEquals(BooleanArray.copyOf(false, true, true).hashCode(), wrap.hashCode());
		assertNotEquals(BooleanArray.copyOf(false, true, false), wrap);
		assertThrows(IOOBE, () -> wrap.getBoolean(3));
		// Start 2 with length 3 would need indexes 2 to 4 of a four-element source, so the copy is
		// rejected with an index exception.
		assertThrows(IOOBE, () -> BooleanArray.copyOf(source, 2, 3));
		assertThrows(IOOBE, () -> BooleanArray.unsafeValueOf(source, -1, 2));
	}

	@Test
	void byteArrayCreateAndRead() {
		byte[] source = { 9, 1, 2, 3 };
		ByteArray copy = ByteArray.copyOf(source);
		ByteArray part = ByteArray.copyOf(source, 1, 3);
		ByteArray wrap = ByteArray.unsafeValueOf(source, 1, 3);
		source[3] = 4;
		assertReads(copy, (byte) 9, (byte) 1, (byte) 2, (byte) 3);
		assertReads(part, (byte) 1, (byte) 2, (byte) 3);
		assertReads(wrap, (byte) 1, (byte) 2, (byte) 4);
		assertReads(ByteArray.unsafeValueOf(source), (byte) 9, (byte) 1, (byte) 2, (byte) 4);
		// The IntArray view starts at index 1, so the byte copy holds only 1 and 2.
		assertReads(ByteArray.copyOf(IntArray.copyOf(0, 1, 2).offset(1)), (byte) 1, (byte) 2);
		assertReads(ByteArray.EMPTY);
		assertEquals(4, wrap.getByte(2));
		assertArrayEquals(new byte[] { 1, 2, 4 }, wrap.toArray());
		byte[] dst = new byte[4];
		assertSame(dst, wrap.toArray(dst));
		assertArrayEquals(new byte[] { 1, 2, 4, 0 }, dst);
		assertArrayEquals(new byte[] { 1, 2, 4 }, wrap.toArray(new byte[0]));
		StringBuilder b = new StringBuilder();
		wrap.forEachByte(b::append);
		wrap.forEach(b::append);
		assertEquals("124124", b.toString());
		assertEquals(ByteArray.copyOf(new byte[] { 1, 2, 4 }), wrap);
		assertEquals(ByteArray.copyOf(new byte[] { 1, 2, 4 }).hashCode(), wrap.hashCode());
		assertNotEquals(ByteArray.copyOf(new byte[] { 1, 2, 3 }), wrap);
		assertThrows(IOOBE, () -> wrap.getByte(3));
		assertThrows(IOOBE, () -> ByteArray.copyOf(source, 2, 3));
		assertThrows(IOOBE, () -> ByteArray.unsafeValueOf(source, -1, 2));
	}

	@Test
	void charArrayCreateAndRead() {
		char[] source = { 'z', 'a', 'b', 'c' };
		CharArray copy = CharArray.copyOf(source);
		CharArray part = CharArray.copyOf(source, 1, 3);
		CharArray wrap = CharArray.unsafeValueOf(source, 1, 3);
		source[3] = 'd';
		assertReads(copy, 'z', 'a', 'b', 'c');
		assertReads(part, 'a', 'b', 'c');
		assertReads(wrap, 'a', 'b', 'd');
		assertReads(CharArray.unsafeValueOf(source), 'z', 'a', 'b', 'd');
		// Characters boxed in an ObjectArray can be copied into a CharArray; the leading 'x' is
		// skipped by the offset.
		assertReads(CharArray.copyOf(ObjectArray.copyOf('x', 'a', 'b').offset(1)), 'a', 'b');
		assertReads(CharArray.EMPTY);
		assertEquals('d', wrap.getChar(2));
		assertArrayEquals(new char[] { 'a', 'b', 'd' }, wrap.toArray());
		char[] dst = new char[4];
		assertSame(dst, wrap.toArray(dst));
		assertArrayEquals(new char[] { 'a', 'b', 'd', 0 }, dst);
		assertArrayEquals(new char[] { 'a', 'b', 'd' }, wrap.toArray(new char[0]));
		StringBuilder b = new StringBuilder();
		wrap.forEachChar(b::append);
		wrap.forEach(b::append);
		assertEquals("abdabd", b.toString());
		assertEquals(CharArray.copyOf('a', 'b', 'd'), wrap);
		assertEquals(CharArray.copyOf('a', 'b', 'd').hashCode(), wrap.hashCode());
		assertNotEquals(CharArray.copyOf('a', 'b', 'c'), wrap);
		assertThrows(IOOBE, () -> wrap.getChar(3));
		assertThrows(IOOBE, () -> CharArray.copyOf(source, 2, 3));
		assertThrows(IOOBE, () -> CharArray.unsafeValueOf(source, -1, 2));
	}

	@Test
	void shortArrayCreateAndRead() {
		short[] source = { 9, 1, 2, 3 };
		ShortArray copy = ShortArray.copyOf(source);
		ShortArray part = ShortArray.copyOf(source, 1, 3);
		ShortArray wrap = ShortArray.unsafeValueOf(source, 1, 3);
		source[3] = 4;
		assertReads(copy, (short) 9, (short) 1, (short) 2, (short) 3);
		assertReads(part, (short) 1, (short) 2, (short) 3);
		assertReads(wrap, (short) 1, (short) 2, (short) 4);
		assertReads(ShortArray.unsafeValueOf(source), (short) 9, (short) 1, (short) 2, (short) 4);
		// A ShortArray can be copied from a ByteArray view, again starting at the view's offset.
		assertReads(ShortArray.copyOf(ByteArray.copyOf(new byte[] { 0, 1, 2 }).offset(1)), (short) 1, (short) 2);
		assertReads(ShortArray.EMPTY);
		assertEquals(4, wrap.getShort(2));
		assertArrayEquals(new short[] { 1, 2, 4 }, wrap.toArray());
		short[] dst = new short[4];
		assertSame(dst, wrap.toArray(dst));
		assertArrayEquals(new short[] { 1, 2, 4, 0 }, dst);
		assertArrayEquals(new short[] { 1, 2, 4 }, wrap.toArray(new short[0]));
		StringBuilder b = new StringBuilder();
		wrap.forEachShort(b::append);
		wrap.forEach(b::append);
		assertEquals("124124", b.toString());
		assertEquals(ShortArray.copyOf(new short[] { 1, 2, 4 }), wrap);
		assertEquals(ShortArray.copyOf(new short[] { 1, 2, 4 }).hashCode(), wrap.hashCode());
		assertNotEquals(ShortArray.copyOf(new short[] { 1, 2, 3 }), wrap);
		assertThrows(IOOBE, () -> wrap.getShort(3));
		assertThrows(IOOBE, () -> ShortArray.copyOf(source, 2, 3));
		assertThrows(IOOBE, () -> ShortArray.unsafeValueOf(source, -1, 2));
	}

	@Test
	void intArrayCreateAndRead() {
		int[] source = { 9, 1, 2, 3 };
		IntArray copy = IntArray.copyOf(source);
		IntArray part = IntArray.copyOf(source, 1, 3);
		IntArray wrap = IntArray.unsafeValueOf(source, 1, 3);
		source[3] = 4;
		assertReads(copy, 9, 1, 2, 3);
		assertReads(part, 1, 2, 3);
		assertReads(wrap, 1, 2, 4);
		assertReads(IntArray.unsafeValueOf(source), 9, 1, 2, 4);
		assertReads(IntArray.copyOf(ObjectArray.copyOf(0, 1, 2).offset(1)), 1, 2);
		assertReads(IntArray.EMPTY);
		assertEquals(4, wrap.getInt(2));
		assertArrayEquals(new int[] { 1, 2, 4 }, wrap.toArray());
		int[] dst = new int[4];
		assertSame(dst, wrap.toArray(dst));
		assertArrayEquals(new int[] { 1, 2, 4, 0 }, dst);
		assertArrayEquals(new int[] { 1, 2, 4 }, wrap.toArray(new int[0]));
		StringBuilder b = new StringBuilder();
		wrap.forEachInt(b::append);
		wrap.forEach(b::append);
		assertEquals("124124", b.toString());
		assertEquals(IntArray.copyOf(1, 2, 4), wrap);
		assertEquals(IntArray.copyOf(1, 2, 4).hashCode(), wrap.hashCode());
		assertNotEquals(IntArray.copyOf(1, 2, 3), wrap);
		assertThrows(IOOBE, () -> wrap.getInt(3));
		assertThrows(IOOBE, () -> IntArray.copyOf(source, 2, 3));
		assertThrows(IOOBE, () -> IntArray.unsafeValueOf(source, -1, 2));
	}

	@Test
	void longArrayCreateAndRead() {
		long[] source = { 9, 1, 2, 3 };
		LongArray copy = LongArray.copyOf(source);
		LongArray part = LongArray.copyOf(source, 1, 3);
		LongArray wrap = LongArray.unsafeValueOf(source, 1, 3);
		source[3] = 4;
		assertReads(copy, 9L, 1L, 2L, 3L);
		assertReads(part, 1L, 2L, 3L);
		assertReads(wrap, 1L, 2L, 4L);
		assertReads(LongArray.unsafeValueOf(source), 9L, 1L, 2L, 4L);
		// A LongArray can be copied from an IntArray view; the values are compared as boxed Longs.
		assertReads(LongArray.copyOf(IntArray.copyOf(0, 1, 2).offset(1)), 1L, 2L);
		assertReads(LongArray.EMPTY);
		assertEquals(4L, wrap.getLong(2));
		assertArrayEquals(new long[] { 1, 2, 4 }, wrap.toArray());
		long[] dst = new long[4];
		assertSame(dst, wrap.toArray(dst));
		assertArrayEquals(new long[] { 1, 2, 4, 0 }, dst);
		assertArrayEquals(new long[] { 1, 2, 4 }, wrap.toArray(new long[0]));
		StringBuilder b = new StringBuilder();
		wrap.forEachLong(b::append);
		wrap.forEach(b::append);
		assertEquals("124124", b.toString());
		assertEquals(LongArray.copyOf(1, 2, 4), wrap);
		assertEquals(LongArray.copyOf(1, 2, 4).hashCode(), wrap.hashCode());
		assertNotEquals(LongArray.copyOf(1, 2, 3), wrap);
		assertThrows(IOOBE, () -> wrap.getLong(3));
		assertThrows(IOOBE, () -> LongArray.copyOf(source, 2, 3));
		assertThrows(IOOBE, () -> LongArray.unsafeValueOf(source, -1, 2));
	}

	@Test
	void floatArrayCreateAndRead() {
		float[] source = { 9.5f, 1.5f, 2.5f, 3.5f };
		FloatArray copy = FloatArray.copyOf(source);
		FloatArray part = FloatArray.copyOf(source, 1, 3);
		FloatArray wrap = FloatArray.unsafeValueOf(source, 1, 3);
		source[3] = 4.5f;
		assertReads(copy, 9.5f, 1.5f, 2.5f, 3.5f);
		assertReads(part, 1.5f, 2.5f, 3.5f);
		assertReads(wrap, 1.5f, 2.5f, 4.5f);
		assertReads(FloatArray.unsafeValueOf(source), 9.5f, 1.5f, 2.5f, 4.5f);
		// A FloatArray can be copied from a LongArray view; the longs 1 and 2 read back as 1f and
		// 2f.
		assertReads(FloatArray.copyOf(LongArray.copyOf(0, 1, 2).offset(1)), 1f, 2f);
		assertReads(FloatArray.EMPTY);
		assertEquals(4.5f, wrap.getFloat(2));
		assertArrayEquals(new float[] { 1.5f, 2.5f, 4.5f }, wrap.toArray());
		float[] dst = new float[4];
		assertSame(dst, wrap.toArray(dst));
		assertArrayEquals(new float[] { 1.5f, 2.5f, 4.5f, 0 }, dst);
		assertArrayEquals(new float[] { 1.5f, 2.5f, 4.5f }, wrap.toArray(new float[0]));
		StringBuilder b = new StringBuilder();
		wrap.forEachFloat(b::append);
		wrap.forEach(b::append);
		// Floats are appended in their String form, so 1.5f contributes "1.5" and the six values
		// run together.
		assertEquals("1.52.54.51.52.54.5", b.toString());
		assertEquals(FloatArray.copyOf(1.5f, 2.5f, 4.5f), wrap);
		assertEquals(FloatArray.copyOf(1.5f, 2.5f, 4.5f).hashCode(), wrap.hashCode());
		assertNotEquals(FloatArray.copyOf(1.5f, 2.5f, 3.5f), wrap);
		assertThrows(IOOBE, () -> wrap.getFloat(3));
		assertThrows(IOOBE, () -> FloatArray.copyOf(source, 2, 3));
		assertThrows(IOOBE, () -> FloatArray.unsafeValueOf(source, -1, 2));
	}

	@Test
	void doubleArrayCreateAndRead() {
		double[] source = { 9.5, 1.5, 2.5, 3.5 };
		DoubleArray copy = DoubleArray.copyOf(source);
		DoubleArray part = DoubleArray.copyOf(source, 1, 3);
		DoubleArray wrap = DoubleArray.unsafeValueOf(source, 1, 3);
		source[3] = 4.5;
		assertReads(copy, 9.5, 1.5, 2.5, 3.5);
		assertReads(part, 1.5, 2.5, 3.5);
		assertReads(wrap, 1.5, 2.5, 4.5);
		assertReads(DoubleArray.unsafeValueOf(source), 9.5, 1.5, 2.5, 4.5);
		// 1.5f and 2.5f are exact in binary, so the widened doubles compare equal to 1.5 and 2.5.
		assertReads(DoubleArray.copyOf(FloatArray.copyOf(0f, 1.5f, 2.5f).offset(1)), 1.5, 2.5);
		assertReads(DoubleArray.EMPTY);
		assertEquals(4.5, wrap.getDouble(2));
		assertArrayEquals(new double[] { 1.5, 2.5, 4.5 }, wrap.toArray());
		double[] dst = new double[4];
		assertSame(dst, wrap.toArray(dst));
		assertArrayEquals(new double[] { 1.5, 2.5, 4.5, 0 }, dst);
		assertArrayEquals(new double[] { 1.5, 2.5, 4.5 }, wrap.toArray(new double[0]));
		StringBuilder b = new StringBuilder();
		wrap.forEachDouble(b::append);
		wrap.forEach(b::append);
		assertEquals("1.52.54.51.52.54.5", b.toString());
		assertEquals(DoubleArray.copyOf(1.5, 2.5, 4.5), wrap);
		assertEquals(DoubleArray.copyOf(1.5, 2.5, 4.5).hashCode(), wrap.hashCode());
		assertNotEquals(DoubleArray.copyOf(1.5, 2.5, 3.5), wrap);
		assertThrows(IOOBE, () -> wrap.getDouble(3));
		assertThrows(IOOBE, () -> DoubleArray.copyOf(source, 2, 3));
		assertThrows(IOOBE, () -> DoubleArray.unsafeValueOf(source, -1, 2));
	}

	@Test
	void objectArrayCreateAndRead() {
		// Object arrays may hold null; source[2] is changed to "c" after the copies are taken, so
		// only wrap and the full unsafeValueOf see it.
		String[] source = { "z", "a", "b", null };
		ObjectArray<String> copy = ObjectArray.copyOf(source);
		ObjectArray<String> part = ObjectArray.copyOf(source, 1, 2);
		ObjectArray<String> wrap = ObjectArray.unsafeValueOf(source, 1, 3);
		source[2] = "c";
		assertReads(copy, "z", "a", "b", null);
		assertReads(part, "a", "b");
		assertReads(wrap, "a", "c", null);
		assertReads(ObjectArray.unsafeValueOf(source), "z", "a", "c", null);
		assertReads(ObjectArray.copyOf(IntArray.copyOf(0, 1, 2).offset(1)), 1, 2);
		assertReads(ObjectArray.EMPTY);
		// The EMPTY field and emptyArray() must return the same instance.
		assertSame(ObjectArray.EMPTY, ObjectArray.emptyArray());
		assertEquals("c", wrap.getNonnull(1));
		// getNonnull returns the element but throws NullPointerException for a null element; an
		// index past the end still throws the index exception.
		assertThrows(NullPointerException.class, () -> wrap.getNonnull(2));
		assertArrayEquals(new Object[] { "a", "c", null }, wrap.toArray());
		// The destination is prefilled with "x", so the test can show that the slot after the
		// three copied elements keeps its old value.
		String[] dst = { "x", "x", "x", "x" };
		assertSame(dst, wrap.toArray(dst));
		assertArrayEquals(new String[] { "a", "c", null, "x" }, dst);
		// A too-small typed destination yields a new array of the destination's runtime type,
		// String[], not Object[].
		String[] grown = wrap.toArray(new String[0]);
		assertEquals(String[].class, grown.getClass());
		assertArrayEquals(new String[] { "a", "c", null }, grown);
		List<String> seen = new ArrayList<>();
		wrap.forEach(seen::add);
		assertEquals(java.util.Arrays.asList("a", "c", null), seen);
		// Elements are compared with equals, not identity, so a new String "a" still matches.
		assertEquals(ObjectArray.copyOf(new String("a"), "c", null), wrap);
		assertEquals(ObjectArray.copyOf("a", "c", null).hashCode(), wrap.hashCode());
		assertNotEquals(ObjectArray.copyOf("a", "c", "d"), wrap);
		assertThrows(IOOBE, () -> wrap.getNonnull(3));
		assertThrows(IOOBE, () -> ObjectArray.copyOf(source, 2, 3));
		assertThrows(IOOBE, () -> ObjectArray.unsafeValueOf(source, -1, 2));
	}

	@Test
	void booleanArraySearch() {
		// The boolean search sorts false before true, giving lo = false and hi = true. Changing
		// the mutable array after copyOf must not reach the copy, so copyOf takes its own snapshot
		// and still reports SORTED.
		MutableBooleanArray mutable = sorted(MutableBooleanArray.valueOf(true, false, true, false, true, false));
		BooleanArray sorted = BooleanArray.copyOf(mutable);
		mutable.setBoolean(0, true);
		assertFalse(sorted.getBoolean(0));
		BooleanArray unsorted = BooleanArray.copyOf(true, false, false, true, true);
		// The Integer 0 and the string "true" must not match a boolean element.
		assertSearch(unsorted, sorted, false, true, 0, "true");
		// The primitive containsBoolean follows the same range rules as contains on the sorted
		// view.
		assertFalse(sorted.subArray(0, 3).containsBoolean(true));
	}

	@Test
	void byteArraySearch() {
		MutableByteArray mutable = sorted(MutableByteArray.valueOf(new byte[] { 2, 1, 2, 1, 2, 1 }));
		ByteArray sorted = ByteArray.copyOf(mutable);
		mutable.setByte(0, (byte) 2);
		assertEquals(1, sorted.getByte(0));
		ByteArray unsorted = ByteArray.copyOf(new byte[] { 2, 1, 1, 2, 2 });
		assertSearch(unsorted, sorted, (byte) 1, (byte) 2, 1, (short) 1);
		assertFalse(sorted.subArray(0, 3).containsByte((byte) 2));
	}

	@Test
	void charArraySearch() {
		MutableCharArray mutable = sorted(MutableCharArray.valueOf('b', 'a', 'b', 'a', 'b', 'a'));
		CharArray sorted = CharArray.copyOf(mutable);
		mutable.setChar(0, 'b');
		assertEquals('a', sorted.getChar(0));
		CharArray unsorted = CharArray.copyOf('b', 'a', 'a', 'b', 'b');
		// The Integer form of 'a' and the string "a" must not match a char element, even though
		// one holds the same code and the other the same text.
		assertSearch(unsorted, sorted, 'a', 'b', (int) 'a', "a");
		assertFalse(sorted.subArray(0, 3).containsChar('b'));
	}

	@Test
	void shortArraySearch() {
		MutableShortArray mutable = sorted(MutableShortArray.valueOf(new short[] { 2, 1, 2, 1, 2, 1 }));
		ShortArray sorted = ShortArray.copyOf(mutable);
		mutable.setShort(0, (short) 2);
		assertEquals(1, sorted.getShort(0));
		ShortArray unsorted = ShortArray.copyOf(new short[] { 2, 1, 1, 2, 2 });
		assertSearch(unsorted, sorted, (short) 1, (short) 2, 1, (byte) 1);
		assertFalse(sorted.subArray(0, 3).containsShort((short) 2));
	}

	@Test
	void intArraySearch() {
		MutableIntArray mutable = sorted(MutableIntArray.valueOf(2, 1, 2, 1, 2, 1));
		IntArray sorted = IntArray.copyOf(mutable);
		mutable.setInt(0, 2);
		assertEquals(1, sorted.getInt(0));
		IntArray unsorted = IntArray.copyOf(2, 1, 1, 2, 2);
		// A Long 1 and a Short 1 must not match an int 1.
		assertSearch(unsorted, sorted, 1, 2, 1L, (short) 1);
		assertFalse(sorted.subArray(0, 3).containsInt(2));
	}

	@Test
	void longArraySearch() {
		MutableLongArray mutable = sorted(MutableLongArray.valueOf(2, 1, 2, 1, 2, 1));
		LongArray sorted = LongArray.copyOf(mutable);
		mutable.setLong(0, 2);
		assertEquals(1, sorted.getLong(0));
		LongArray unsorted = LongArray.copyOf(2, 1, 1, 2, 2);
		// An Integer 1 and a Double 1.0 must not match a long 1.
		assertSearch(unsorted, sorted, 1L, 2L, 1, 1.0);
		assertFalse(sorted.subArray(0, 3).containsLong(2));
	}

	@Test
	void floatArraySearch() {
		MutableFloatArray mutable = sorted(MutableFloatArray.valueOf(2.5f, 1.5f, 2.5f, 1.5f, 2.5f, 1.5f));
		FloatArray sorted = FloatArray.copyOf(mutable);
		mutable.setFloat(0, 2.5f);
		assertEquals(1.5f, sorted.getFloat(0));
		FloatArray unsorted = FloatArray.copyOf(2.5f, 1.5f, 1.5f, 2.5f, 2.5f);
		assertSearch(unsorted, sorted, 1.5f, 2.5f, 1.5, "1.5");
		assertFalse(sorted.subArray(0, 3).containsFloat(2.5f));
	}

	@Test
	void doubleArraySearch() {
		MutableDoubleArray mutable = sorted(MutableDoubleArray.valueOf(2.5, 1.5, 2.5, 1.5, 2.5, 1.5));
		DoubleArray sorted = DoubleArray.copyOf(mutable);
		mutable.setDouble(0, 2.5);
		assertEquals(1.5, sorted.getDouble(0));
		DoubleArray unsorted = DoubleArray.copyOf(2.5, 1.5, 1.5, 2.5, 2.5);
		assertSearch(unsorted, sorted, 1.5, 2.5, 1.5f, "1.5");
		assertFalse(sorted.subArray(0, 3).containsDouble(2.5));
	}

	@Test
	void objectArraySearch() {
		MutableObjectArray<String> mutable = sorted(MutableObjectArray.valueOf("b", "a", "b", "a", "b", "a"));
		ObjectArray<String> sorted = ObjectArray.copyOf(mutable);
		mutable.set(0, "b");
		assertEquals("a", sorted.get(0));
		ObjectArray<String> unsorted = ObjectArray.copyOf("b", "a", "a", "b", "b");
		// New String instances check that search uses equals; null must not be found, since
		// neither array contains it.
		assertSearch(unsorted, sorted, new String("a"), new String("b"), (Object) null);
		// A Character 'a' is not equal to the String "a", so it must not be found.
		assertFalse(unsorted.contains('a'));
		assertEquals(-1, unsorted.lastIndexOf(new StringBuilder("a")));

		// Sorting with reverseOrder puts "b" before "a", so under that comparator lo is "b" and hi
		// is "a", and the unsorted input is built as [a, b, b, a, a] to match the [hi, lo, lo, hi,
		// hi] layout.
		MutableObjectArray<String> reversed = MutableObjectArray.valueOf("a", "b", "a", "b", "a", "b");
		reversed.sort(Comparator.reverseOrder());
		assertSearch(ObjectArray.copyOf("a", "b", "b", "a", "a"), ObjectArray.copyOf(reversed), "b", "a");
	}

	@Test
	void immutableViewsOfEveryFamily() {
		// Every family gets five elements, the size assertViews relies on for its offsets and
		// lengths.
		assertViews(BooleanArray.copyOf(true, false, true, false, true));
		assertViews(ByteArray.copyOf(new byte[] { 1, 2, 3, 4, 5 }));
		assertViews(CharArray.copyOf('a', 'b', 'c', 'd', 'e'));
		assertViews(ShortArray.copyOf(new short[] { 1, 2, 3, 4, 5 }));
		assertViews(IntArray.copyOf(1, 2, 3, 4, 5));
		assertViews(LongArray.copyOf(1, 2, 3, 4, 5));
		assertViews(FloatArray.copyOf(1, 2, 3, 4, 5));
		assertViews(DoubleArray.copyOf(1, 2, 3, 4, 5));
		assertViews(ObjectArray.copyOf("a", "b", "c", "d", "e"));
	}

	@Test
	void serializationOfEveryFamily() throws Exception {
		// Every input is a sorted copy, so the characteristics compared in assertSerializes
		// include SORTED for each family.
		assertSerializes(BooleanArray.copyOf(sorted(MutableBooleanArray.valueOf(true, false, true))));
		assertSerializes(ByteArray.copyOf(sorted(MutableByteArray.valueOf(new byte[] { 3, 1, 2 }))));
		assertSerializes(CharArray.copyOf(sorted(MutableCharArray.valueOf('c', 'a', 'b'))));
		assertSerializes(ShortArray.copyOf(sorted(MutableShortArray.valueOf(new short[] { 3, 1, 2 }))));
		assertSerializes(IntArray.copyOf(sorted(MutableIntArray.valueOf(3, 1, 2))));
		assertSerializes(LongArray.copyOf(sorted(MutableLongArray.valueOf(3, 1, 2))));
		assertSerializes(FloatArray.copyOf(sorted(MutableFloatArray.valueOf(3, 1, 2))));
		assertSerializes(DoubleArray.copyOf(sorted(MutableDoubleArray.valueOf(3, 1, 2))));
		assertSerializes(ObjectArray.copyOf(sorted(MutableObjectArray.valueOf("c", "a", "b"))));
		MutableObjectArray<String> reversed = MutableObjectArray.valueOf("a", "c", "b");
		reversed.sort(Comparator.reverseOrder());
		ObjectArray<String> withComparator = ObjectArray.copyOf(reversed);
		assertSerializes(withComparator);
		// The comparator and the String component type must survive a round trip; the comparator
		// read back must equal Comparator.reverseOrder().
		assertEquals(Comparator.reverseOrder(), roundTrip(withComparator).getComparator());
		assertEquals(String.class, roundTrip(withComparator).getComponentType());
	}

	@Test
	void issue7EqualsAndCrossFamilyCopies() {
		// Two separate String instances with the same text must make the one-element arrays equal.
		assertTrue(ObjectArray.copyOf(new String("a")).equals(ObjectArray.copyOf(new String("a"))));
		// An IntArray copied from the LongArray view (1, 3) holds the two values 2 and 3.
		assertArrayEquals(new int[] { 2, 3 }, IntArray.copyOf(LongArray.copyOf(1L, 2L, 3L).subArray(1, 3)).toArray());
		// An IntArray view and an ObjectArray of the same Integers must be equal in both
		// directions and share a hash code, while a differing element breaks equality on either
		// side.
		IntArray view = IntArray.copyOf(1, 2, 3).offset(1);
		ObjectArray<Integer> boxed = ObjectArray.copyOf(2, 3);
		assertEquals(boxed, view);
		assertEquals(view, boxed);
		assertEquals(boxed.hashCode(), view.hashCode());
		assertNotEquals(ObjectArray.copyOf(2, 4), view);
		assertNotEquals(view, ObjectArray.copyOf(2, 4));
	}

}
