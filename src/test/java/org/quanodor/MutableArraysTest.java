/*
 * Tests the fixed-size mutable arrays for each element kind: setters that return the old value,
 * replaceAll, setAll, range and whole sorts, access to the backing array, and the doAction
 * context. checkMutable runs one sequence of writes and sorts over a four-element array, using an
 * unsorted and a sorted sample of the same values. checkCharacteristics follows the SORTED flag
 * through writes on the array and its subArray views. checkSerialization checks that arrays and
 * views keep their contents and flags through a serialization round trip. Each per-type test
 * builds its own inputs and calls these helpers.
 */
package org.quanodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quanodor.ArrayCharacteristics.DISTINCT;
import static org.quanodor.ArrayCharacteristics.DYNAMIC;
import static org.quanodor.ArrayCharacteristics.MUTABLE;
import static org.quanodor.ArrayCharacteristics.NONNULL;
import static org.quanodor.ArrayCharacteristics.SORTED;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;

import org.junit.jupiter.api.Test;

class MutableArraysTest {

	/**
	 * unsorted and sorted must hold the same four values. Callers pass unsorted as an offset(1)
	 * view of a five-element array, so setAll has to read from the source view's start. In the int
	 * case unsorted is 3, 1, 4, 2 and sorted is 1, 2, 3, 4.
	 */
	private static <E> void checkMutable(MutableArray<E> a, MutableArray<E> copyOfView, Array<? extends E> unsorted,
			Array<? extends E> sorted) {
		assertEquals(a.subArray(1, 3), copyOfView);
		E second = a.get(1);
		// copyOfView is a separate copy, so writing into it must leave a's second element
		// unchanged.
		copyOfView.set(0, copyOfView.get(1));
		assertEquals(second, a.get(1));

		a.setAll(unsorted);
		assertEquals(unsorted, a);
		// setAll takes only a source of equal length, so a two-element slice is refused.
		assertThrows(IllegalArgumentException.class, () -> a.setAll(sorted.subArray(1, 3)));
		MutableArray<E> tail = a.subArray(2, 4);
		// Only indices 2 and 3 are sorted. For ints, 4, 2 becomes 2, 4, which are sorted's values
		// at 1 and 3, while indices 0 and 1 keep 3 and 1.
		tail.sort();
		assertEquals(unsorted.get(0), a.get(0));
		assertEquals(unsorted.get(1), a.get(1));
		assertEquals(sorted.get(1), a.get(2));
		assertEquals(sorted.get(3), a.get(3));
		a.sort();
		assertEquals(sorted, a);
		a.setAll(unsorted);
		a.parallelSort();
		assertEquals(sorted, a);

		E first = a.get(0);
		E last = a.get(3);
		// set returns the value it replaced.
		assertEquals(first, a.set(0, last));
		assertEquals(last, a.get(0));
		assertThrows(IndexOutOfBoundsException.class, () -> a.set(4, first));
		assertThrows(IndexOutOfBoundsException.class, () -> a.set(-1, first));
		// A view's index is checked against the view's length of 2, not against a's length of 4.
		assertThrows(IndexOutOfBoundsException.class, () -> a.subArray(1, 3).set(2, first));
		a.replaceAll(e -> first);
		for (int i = 0; i < 4; i++) {
			assertEquals(first, a.get(i));
		}

		// array() hands out the storage itself. A reflective write at offset()+1 shows up in
		// get(1), and doAction's context returns the same object.
		Object backing = a.array();
		java.lang.reflect.Array.set(backing, a.offset() + 1, last);
		assertEquals(last, a.get(1));
		MutableArray<E> view = a.subArray(1, 3);
		// doAction may not be entered again while it runs, whether on the same array or through a
		// view of it; both nestings throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> a.doAction(c -> a.doAction(ArrayContext::array)));
		assertThrows(IllegalStateException.class, () -> a.doAction(c -> view.doAction(ArrayContext::array)));
		assertSame(backing, a.doAction(ArrayContext::array));
	}

	/**
	 * Follows SORTED through writes on a fresh four-element array; for ints it sorts to 1, 2, 3, 4
	 * with low 1 and high 4. primitive says whether NONNULL is expected from the start.
	 */
	private static <E> void checkCharacteristics(MutableArray<E> a, boolean primitive) {
		assertTrue(a.hasCharacteristics(MUTABLE));
		assertFalse(a.hasCharacteristics(DYNAMIC));
		assertEquals(primitive, a.hasCharacteristics(NONNULL));
		assertFalse(a.hasCharacteristics(SORTED));
		a.sort();
		assertTrue(a.hasCharacteristics(SORTED));

		E low = a.get(0);
		E high = a.get(3);
		// Writing low at 1 and high at 3 keeps 1, 1, 3, 4 in order, so SORTED survives. Writing
		// high at 0 gives 4, 1, 3, 4 and clears it.
		a.set(1, low);
		a.set(3, high);
		assertTrue(a.hasCharacteristics(SORTED));
		a.set(0, high);
		assertFalse(a.hasCharacteristics(SORTED));
		a.set(0, low);
		a.sort();
		// A write through a view that breaks the order clears SORTED both on the view and on a.
		MutableArray<E> front = a.subArray(0, 3);
		front.set(0, high);
		assertFalse(front.hasCharacteristics(SORTED));
		assertFalse(a.hasCharacteristics(SORTED));
		a.set(0, low);
		a.sort();
		// A one-element view counts as sorted whatever it holds, but the write still leaves a
		// unsorted.
		MutableArray<E> head = a.subArray(0, 1);
		head.set(0, high);
		assertTrue(head.hasCharacteristics(SORTED));
		assertFalse(a.hasCharacteristics(SORTED));
		a.set(0, low);
		a.sort();
		// setAll copies high from index 3 into index 0 through the one-element view, again leaving
		// the view sorted and a unsorted.
		head.setAll(a.subArray(3, 4));
		assertEquals(high, a.get(0));
		assertTrue(head.hasCharacteristics(SORTED));
		assertFalse(a.hasCharacteristics(SORTED));
		MutableArray<E> middle = a.subArray(1, 3);
		// Rewriting a view's element with its own value keeps the view sorted. a stays unsorted
		// because index 0 still holds high.
		middle.sort();
		middle.set(0, middle.get(0));
		assertTrue(middle.hasCharacteristics(SORTED));
		assertFalse(a.hasCharacteristics(SORTED));
		a.set(0, low);
		a.set(1, high);
		a.set(2, high);
		a.sort();
		// For ints, a is 1, 4, 4, 4 here. Copying indices 0 and 1 over 2 and 3 gives 1, 4, 1, 4,
		// which is out of order.
		a.subArray(2, 4).setAll(a.subArray(0, 2));
		assertEquals(low, a.get(2));
		assertFalse(a.hasCharacteristics(SORTED));

		a.set(0, low);
		a.sort();
		// Calling array() on its own drops SORTED but leaves MUTABLE set.
		a.array();
		assertFalse(a.hasCharacteristics(SORTED));
		assertTrue(a.hasCharacteristics(MUTABLE));
		// Flags can be added, retained or removed inside doAction. Retaining SORTED | MUTABLE
		// drops DISTINCT but keeps NONNULL on primitive arrays, as the expected values show.
		a.doAction(c -> c.addCharacteristics(SORTED | DISTINCT));
		assertTrue(a.hasCharacteristics(SORTED | DISTINCT));
		assertEquals(a.characteristics(), (int) a.doAction(c -> c.characteristics()));
		a.doAction(c -> c.retainCharacteristics(SORTED | MUTABLE));
		assertEquals(primitive ? NONNULL | MUTABLE | SORTED : MUTABLE | SORTED, a.characteristics());
		a.doAction(c -> c.removeCharacteristics(SORTED));
		assertEquals(primitive ? NONNULL | MUTABLE : MUTABLE, a.characteristics());
	}

	/**
	 * Serializes through an in-memory object stream and reads the result back.
	 */
	private static Object roundTrip(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return in.readObject();
		}
	}

	/**
	 * Sorts first so the round trip must carry SORTED, then checks the original's flags again
	 * after writing. The view serializes as its two elements with the view's own flags.
	 */
	private static void checkSerialization(MutableArray<?> a) throws Exception {
		a.sort();
		int characteristics = a.characteristics();
		Array<?> back = (Array<?>) roundTrip(a);
		assertTrue(back instanceof MutableArray);
		assertEquals(a, back);
		assertEquals(characteristics, back.characteristics());
		assertEquals(characteristics, a.characteristics());
		assertTrue(back.hasCharacteristics(SORTED));

		MutableArray<?> view = a.subArray(1, 3);
		characteristics = view.characteristics();
		Array<?> backView = (Array<?>) roundTrip(view);
		assertEquals(2, backView.length());
		assertEquals(view, backView);
		assertEquals(characteristics, backView.characteristics());
	}

	@Test
	void booleanMutableArray() {
		MutableBooleanArray a = MutableBooleanArray.valueOf(true, false, true, false);
		// Trace: true, false, true, false; setBoolean(1, true) returns false. The view's index 1
		// is a's index 2, so it returns true and writes false. Negating T, T, F, F gives F, F, T,
		// T.
		assertFalse(a.setBoolean(1, true));
		assertTrue(a.subArray(1, 3).setBoolean(1, false));
		a.replaceAllBoolean(v -> !v);
		assertEquals(BooleanArray.copyOf(false, false, true, true), a);
		// After offset(1) the unsorted sample is true, false, true, false, and sorting it gives
		// the sorted sample false, false, true, true.
		checkMutable(a, MutableBooleanArray.copyOf(a.subArray(1, 3)),
				BooleanArray.copyOf(false, true, false, true, false).offset(1), BooleanArray.copyOf(false, false, true, true));
	}

	@Test
	void byteMutableArray() {
		MutableByteArray a = MutableByteArray.valueOf(new byte[] {3, 1, 4, 2});
		// 3, 1, 4, 2 becomes 3, 5, 4, 2, then 3, 5, 6, 2 through the view's index 1, and doubling
		// gives 6, 10, 12, 4.
		assertEquals(1, a.setByte(1, (byte) 5));
		assertEquals(4, a.subArray(1, 3).setByte(1, (byte) 6));
		a.replaceAllByte(v -> (byte) (v * 2));
		assertEquals(ByteArray.copyOf(new byte[] {6, 10, 12, 4}), a);
		checkMutable(a, MutableByteArray.copyOf(a.subArray(1, 3)),
				ByteArray.copyOf(new byte[] {0, 3, 1, 4, 2}).offset(1), ByteArray.copyOf(new byte[] {1, 2, 3, 4}));
	}

	@Test
	void charMutableArray() {
		MutableCharArray a = MutableCharArray.valueOf('c', 'a', 'd', 'b');
		// c, a, d, b becomes c, e, d, b and then c, e, f, b; uppercasing gives C, E, F, B.
		assertEquals('a', a.setChar(1, 'e'));
		assertEquals('d', a.subArray(1, 3).setChar(1, 'f'));
		a.replaceAllChar(Character::toUpperCase);
		assertEquals(CharArray.copyOf('C', 'E', 'F', 'B'), a);
		checkMutable(a, MutableCharArray.copyOf(a.subArray(1, 3)),
				CharArray.copyOf('x', 'c', 'a', 'd', 'b').offset(1), CharArray.copyOf('a', 'b', 'c', 'd'));
	}

	@Test
	void shortMutableArray() {
		MutableShortArray a = MutableShortArray.valueOf(new short[] {3, 1, 4, 2});
		assertEquals(1, a.setShort(1, (short) 5));
		assertEquals(4, a.subArray(1, 3).setShort(1, (short) 6));
		a.replaceAllShort(v -> (short) (v * 2));
		assertEquals(ShortArray.copyOf(new short[] {6, 10, 12, 4}), a);
		checkMutable(a, MutableShortArray.copyOf(a.subArray(1, 3)),
				ShortArray.copyOf(new short[] {0, 3, 1, 4, 2}).offset(1), ShortArray.copyOf(new short[] {1, 2, 3, 4}));
	}

	@Test
	void intMutableArray() {
		MutableIntArray a = MutableIntArray.valueOf(3, 1, 4, 2);
		assertEquals(1, a.setInt(1, 5));
		assertEquals(4, a.subArray(1, 3).setInt(1, 6));
		a.replaceAllInt(v -> v * 2);
		assertEquals(IntArray.copyOf(6, 10, 12, 4), a);
		checkMutable(a, MutableIntArray.copyOf(a.subArray(1, 3)),
				IntArray.copyOf(0, 3, 1, 4, 2).offset(1), IntArray.copyOf(1, 2, 3, 4));
	}

	@Test
	void longMutableArray() {
		MutableLongArray a = MutableLongArray.valueOf(3, 1, 4, 2);
		assertEquals(1, a.setLong(1, 5));
		assertEquals(4, a.subArray(1, 3).setLong(1, 6));
		a.replaceAllLong(v -> v * 2);
		assertEquals(LongArray.copyOf(6, 10, 12, 4), a);
		checkMutable(a, MutableLongArray.copyOf(a.subArray(1, 3)),
				LongArray.copyOf(0, 3, 1, 4, 2).offset(1), LongArray.copyOf(1, 2, 3, 4));
	}

	@Test
	void floatMutableArray() {
		MutableFloatArray a = MutableFloatArray.valueOf(3, 1, 4, 2);
		assertEquals(1f, a.setFloat(1, 5));
		assertEquals(4f, a.subArray(1, 3).setFloat(1, 6));
		a.replaceAllFloat(v -> v * 2);
		assertEquals(FloatArray.copyOf(6, 10, 12, 4), a);
		checkMutable(a, MutableFloatArray.copyOf(a.subArray(1, 3)),
				FloatArray.copyOf(0, 3, 1, 4, 2).offset(1), FloatArray.copyOf(1, 2, 3, 4));
	}

	@Test
	void doubleMutableArray() {
		MutableDoubleArray a = MutableDoubleArray.valueOf(3, 1, 4, 2);
		assertEquals(1d, a.setDouble(1, 5));
		assertEquals(4d, a.subArray(1, 3).setDouble(1, 6));
		a.replaceAllDouble(v -> v * 2);
		assertEquals(DoubleArray.copyOf(6, 10, 12, 4), a);
		checkMutable(a, MutableDoubleArray.copyOf(a.subArray(1, 3)),
				DoubleArray.copyOf(0, 3, 1, 4, 2).offset(1), DoubleArray.copyOf(1, 2, 3, 4));
	}

	@Test
	void objectMutableArray() {
		MutableObjectArray<String> a = MutableObjectArray.valueOf("c", "a", "d", "b");
		assertEquals("a", a.set(1, "e"));
		assertEquals("d", a.subArray(1, 3).set(1, "f"));
		assertEquals(ObjectArray.copyOf("c", "e", "f", "b"), a);
		checkMutable(a, MutableObjectArray.copyOf(a.subArray(1, 3)),
				ObjectArray.copyOf("x", "c", "a", "d", "b").offset(1), ObjectArray.copyOf("a", "b", "c", "d"));

		a.setAll(ObjectArray.copyOf("c", "a", "d", "b"));
		// A sort with a comparator orders by that comparator, while sort() and parallelSort()
		// without one use natural order.
		a.sort(Comparator.reverseOrder());
		assertEquals(ObjectArray.copyOf("d", "c", "b", "a"), a);
		a.sort();
		assertEquals(ObjectArray.copyOf("a", "b", "c", "d"), a);
		a.parallelSort(Comparator.reverseOrder());
		assertEquals(ObjectArray.copyOf("d", "c", "b", "a"), a);
		a.parallelSort();
		assertEquals(ObjectArray.copyOf("a", "b", "c", "d"), a);
	}

	@Test
	void booleanCharacteristics() {
		// Every kind except Object expects NONNULL from the start.
		checkCharacteristics(MutableBooleanArray.valueOf(true, false, true, false), true);
	}

	@Test
	void byteCharacteristics() {
		checkCharacteristics(MutableByteArray.valueOf(new byte[] {3, 1, 4, 2}), true);
	}

	@Test
	void charCharacteristics() {
		checkCharacteristics(MutableCharArray.valueOf('c', 'a', 'd', 'b'), true);
	}

	@Test
	void shortCharacteristics() {
		checkCharacteristics(MutableShortArray.valueOf(new short[] {3, 1, 4, 2}), true);
	}

	@Test
	void intCharacteristics() {
		checkCharacteristics(MutableIntArray.valueOf(3, 1, 4, 2), true);
	}

	@Test
	void longCharacteristics() {
		checkCharacteristics(MutableLongArray.valueOf(3, 1, 4, 2), true);
	}

	@Test
	void floatCharacteristics() {
		checkCharacteristics(MutableFloatArray.valueOf(3, 1, 4, 2), true);
	}

	@Test
	void doubleCharacteristics() {
		checkCharacteristics(MutableDoubleArray.valueOf(3, 1, 4, 2), true);
	}

	@Test
	void objectCharacteristics() {
		checkCharacteristics(MutableObjectArray.valueOf("c", "a", "d", "b"), false);

		// Trace: sorted, the array is a, b, c, d, and null at 1 clears SORTED. After b is
		// restored, the reverse sort gives d, c, b, a with SORTED set. Sorting the middle
		// naturally then gives d, b, c, a, which is in neither order.
		MutableObjectArray<String> a = MutableObjectArray.valueOf("c", "a", "d", "b");
		a.sort();
		a.set(1, null);
		assertFalse(a.hasCharacteristics(SORTED));
		a.set(1, "b");
		a.sort(Comparator.reverseOrder());
		assertTrue(a.hasCharacteristics(SORTED));
		a.subArray(1, 3).sort();
		assertFalse(a.hasCharacteristics(SORTED));
	}

	@Test
	void booleanSerialization() throws Exception {
		checkSerialization(MutableBooleanArray.valueOf(true, false, true, false));
	}

	@Test
	void byteSerialization() throws Exception {
		checkSerialization(MutableByteArray.valueOf(new byte[] {3, 1, 4, 2}));
	}

	@Test
	void charSerialization() throws Exception {
		checkSerialization(MutableCharArray.valueOf('c', 'a', 'd', 'b'));
	}

	@Test
	void shortSerialization() throws Exception {
		checkSerialization(MutableShortArray.valueOf(new short[] {3, 1, 4, 2}));
	}

	@Test
	void intSerialization() throws Exception {
		checkSerialization(MutableIntArray.valueOf(3, 1, 4, 2));
	}

	@Test
	void longSerialization() throws Exception {
		checkSerialization(MutableLongArray.valueOf(3, 1, 4, 2));
	}

	@Test
	void floatSerialization() throws Exception {
		checkSerialization(MutableFloatArray.valueOf(3, 1, 4, 2));
	}

	@Test
	void doubleSerialization() throws Exception {
		checkSerialization(MutableDoubleArray.valueOf(3, 1, 4, 2));
	}

	@Test
	void objectSerialization() throws Exception {
		checkSerialization(MutableObjectArray.valueOf("c", "a", "d", "b"));

		// A reverse-sorted array serializes with its comparator. The read-back copy returns the
		// same Comparator.reverseOrder() instance from getComparator and stays SORTED.
		MutableObjectArray<String> a = MutableObjectArray.valueOf("c", "a", "d", "b");
		a.sort(Comparator.reverseOrder());
		ObjectArray<?> back = (ObjectArray<?>) roundTrip(a);
		assertEquals(ObjectArray.copyOf("d", "c", "b", "a"), back);
		assertSame(Comparator.reverseOrder(), back.getComparator());
		assertTrue(back.hasCharacteristics(SORTED));
	}
}
