/*
 * Exercises the growable arrays for each primitive type and for objects: adding, removing,
 * distinct, bulk add, remove and retain, setAll, compact and clear, both on a whole array and
 * through subArray views that write into their parent. The generic driver run covers the boxed API
 * for any element type through an IntFunction from ints to elements, while the per-type tests call
 * the primitive methods. Further helpers check that characteristics follow distinct, sort and
 * adds, that a structural change on a parent makes its views and iterators throw, and that
 * serialization keeps only a view's own range.
 */
package org.quanodor;

import static org.junit.jupiter.api.Assertions.*;
import static org.quanodor.ArrayCharacteristics.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class DynamicArraysTest {

	@SuppressWarnings("unchecked")
	private static <T> T roundTrip(T object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		}
	}

	private static <E> void is(Array<E> a, IntFunction<E> e, int... values) {
		// Compares with the List toString of the mapped values, so expectations are written as
		// ints for every element type.
		assertEquals(IntStream.of(values).mapToObj(e).collect(Collectors.toList()).toString(), a.toString());
	}

	private static <E> DynamicArray<E> of(Supplier<? extends DynamicArray<E>> make, IntFunction<E> e, int... values) {
		// Builds by repeated add, so the contents arrive through the growing path.
		DynamicArray<E> a = make.get();
		for (int value : values) {
			a.add(e.apply(value));
		}
		return a;
	}

	@SuppressWarnings("unchecked")
	private static <E> void run(Supplier<? extends DynamicArray<E>> make, IntFunction<E> e) {
		DynamicArray<E> a = make.get();
		// Adds 1, 2, 3, 4 three times; 9 is then inserted at index 0.
		for (int i = 0; i < 12; i++) {
			a.add(e.apply(i % 4 + 1));
		}
		a.add(0, e.apply(9));
		is(a, e, 9, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4);
		assertEquals(e.apply(9), a.remove(0));
		// remove(E) drops only the first 1 and removeIf drops every 4, leaving 2, 3, 1, 2, 3, 1,
		// 2, 3.
		assertTrue(a.remove(e.apply(1)));
		assertFalse(a.remove(e.apply(7)));
		assertTrue(a.removeIf(x -> x.equals(e.apply(4))));
		is(a, e, 2, 3, 1, 2, 3, 1, 2, 3);
		// distinct keeps one of each value in ascending order.
		a.distinct();
		is(a, e, 1, 2, 3);
		// key is [5, 2].offset(1), that is [2]: removeAll leaves [1, 3], addAll appends 2 and
		// addAll(1, key) inserts another, giving 1, 2, 3, 2.
		DynamicArray<E> key = of(make, e, 5, 2).offset(1);
		assertTrue(a.removeAll(key));
		a.addAll(key);
		a.addAll(1, key);
		is(a, e, 1, 2, 3, 2);
		// retainAll keeps 2, 3, 2; removing key leaves [3], and the second removeAll finds nothing
		// and returns false.
		assertTrue(a.retainAll(ObjectArray.copyOf(e.apply(2), e.apply(3))));
		assertTrue(a.removeAll(key));
		assertFalse(a.removeAll(key));
		is(a, e, 3);
		a.setAll(of(make, e, 0, 4, 5).offset(1));
		is(a, e, 4, 5);
		// compact shrinks the backing array to the two elements.
		a.compact();
		assertEquals(2, java.lang.reflect.Array.getLength(a.array()));
		a.addAll(0, of(make, e, 1, 2, 3));
		is(a, e, 1, 2, 3, 4, 5);
		a.clear();
		assertTrue(a.isEmpty());

		// v covers p's 2 and 3; every change through v shifts p's tail, so after the adds v is 8,
		// 9, 2, 3, 7, 6, 6, 6 between p's 1 and 4.
		DynamicArray<E> p = of(make, e, 1, 2, 3, 4, 5), v = p.subArray(1, 3);
		v.add(e.apply(7));
		v.add(0, e.apply(8));
		v.addAll(of(make, e, 6, 6, 6));
		v.addAll(1, of(make, e, 9));
		is(v, e, 8, 9, 2, 3, 7, 6, 6, 6);
		is(p, e, 1, 8, 9, 2, 3, 7, 6, 6, 6, 4, 5);
		// Removing 8, 7, 9 and 3 through v leaves v as 2, 6, 6, 6 and p as 1, 2, 6, 6, 6, 4, 5.
		assertEquals(e.apply(8), v.remove(0));
		assertTrue(v.remove(e.apply(7)));
		assertTrue(v.removeIf(x -> x.equals(e.apply(9))));
		assertTrue(v.removeAll(of(make, e, 3)));
		is(p, e, 1, 2, 6, 6, 6, 4, 5);
		// retainAll leaves v as [2]; setAll replaces v's range with 3, 3, 2 inside p, and distinct
		// reduces it to 2, 3.
		assertTrue(v.retainAll(of(make, e, 2, 1)));
		v.setAll(of(make, e, 3, 3, 2));
		is(p, e, 1, 3, 3, 2, 4, 5);
		v.distinct();
		is(v, e, 2, 3);
		is(p, e, 1, 2, 3, 4, 5);
		// Clearing v moves 4 and 5 down to p's slots 1 and 2; with reserved-element clearing on,
		// slot 3 no longer holds the old 4.
		v.setClearReservedElements(true);
		v.clear();
		is(p, e, 1, 4, 5);
		assertNotEquals(e.apply(4), java.lang.reflect.Array.get(p.array(), 3));
		// Compacting through the view trims the shared backing array to p's length of 3.
		v.compact();
		assertEquals(3, java.lang.reflect.Array.getLength(p.array()));
	}

	@Test
	void dynamicBooleanArrayAddsAndRemoves() {
		assertThrows(IllegalArgumentException.class, () -> DynamicBooleanArray.newInstance(-1));
		DynamicBooleanArray a = DynamicBooleanArray.newInstance();
		// Adds true for i = 0, 3, 6 and 9; inserting false at 0 and true at 1 gives 13 elements.
		for (int i = 0; i < 11; i++) {
			a.addBoolean(i % 3 == 0);
		}
		a.addBoolean(0, false);
		a.add(1, true);
		assertEquals(13, a.length());
		// booleanRemove(1) and remove(1) remove by index, each returning the true found there;
		// removeBoolean(true) and remove(Boolean.FALSE) then drop the first true and the first
		// false.
		assertTrue(a.booleanRemove(1));
		assertTrue(a.remove(1));
		assertTrue(a.removeBoolean(true));
		assertTrue(a.remove(Boolean.FALSE));
		assertEquals("[false, false, false, false, true, false, false, true, false]", a.toString());
		// Removing every false leaves [true, true]; the two addAll calls then give true, false,
		// true, true, false.
		assertTrue(a.removeIfBoolean(b -> !b));
		a.addAll(BooleanArray.copyOf(false));
		a.addAll(1, BooleanArray.copyOf(false, true));
		assertEquals("[true, false, true, true, false]", a.toString());
		a.distinct();
		// distinct orders false before true.
		assertEquals("[false, true]", a.toString());
		assertTrue(a.removeAll(BooleanArray.copyOf(true)));
		a.setAll(BooleanArray.copyOf(true, false, true));
		assertTrue(a.retainAll(ObjectArray.copyOf(true)));
		assertEquals("[true, true]", a.toString());
		assertTrue(a.removeIf(b -> b));
		assertTrue(a.isEmpty());

		// v covers p's middle false, false; the adds put true at v's front and true, false at its
		// end, all inside p before p's last true.
		DynamicBooleanArray p = DynamicBooleanArray.valueOf(true, false, false, true), v = p.subArray(1, 3);
		v.add(true);
		v.addBoolean(0, true);
		v.addAll(BooleanArray.copyOf(false));
		assertEquals("[true, true, false, false, true, false, true]", p.toString());
		assertTrue(v.booleanRemove(0));
		assertTrue(v.removeBoolean(true));
		v.distinct();
		assertEquals("[true, false, true]", p.toString());
		v.setClearReservedElements(true);
		v.clear();
		// After clearing v, p is [true, true], and its freed slot 2, which held true, reads false.
		assertFalse(p.array()[2]);
		v.compact();
		assertEquals(2, p.array().length);
		// copyOf of an ObjectArray view over [true, true] compares equal to p.
		assertEquals(p, DynamicBooleanArray.copyOf(ObjectArray.copyOf(false, true, true).offset(1)));
	}

	@Test
	void dynamicByteArrayAddsAndRemoves() {
		run(DynamicByteArray::newInstance, i -> (byte) i);
		assertThrows(IllegalArgumentException.class, () -> DynamicByteArray.newInstance(-1));
		DynamicByteArray a = DynamicByteArray.valueOf(new byte[] {5, 1, 2});
		a.addByte((byte) 3);
		a.addByte(0, (byte) 0);
		assertEquals(5, a.byteRemove(1));
		assertTrue(a.removeByte((byte) 3));
		assertTrue(a.removeIfByte(x -> x == 2));
		// copyOf converts the IntArray view [0, 1] to bytes; the removals reduced a to the same
		// [0, 1].
		assertEquals(a, DynamicByteArray.copyOf(IntArray.copyOf(9, 0, 1).offset(1)));
	}

	@Test
	void dynamicCharArrayAddsAndRemoves() {
		run(DynamicCharArray::newInstance, i -> (char) ('a' + i));
		assertThrows(IllegalArgumentException.class, () -> DynamicCharArray.newInstance(-1));
		DynamicCharArray a = DynamicCharArray.valueOf('f', 'b', 'c');
		a.addChar('d');
		a.addChar(0, 'a');
		assertEquals('f', a.charRemove(1));
		assertTrue(a.removeChar('d'));
		assertTrue(a.removeIfChar(x -> x == 'c'));
		assertEquals(a, DynamicCharArray.copyOf(ObjectArray.copyOf('z', 'a', 'b').offset(1)));
	}

	@Test
	void dynamicShortArrayAddsAndRemoves() {
		run(DynamicShortArray::newInstance, i -> (short) i);
		assertThrows(IllegalArgumentException.class, () -> DynamicShortArray.newInstance(-1));
		DynamicShortArray a = DynamicShortArray.valueOf(new short[] {5, 1, 2});
		a.addShort((short) 3);
		a.addShort(0, (short) 0);
		assertEquals(5, a.shortRemove(1));
		assertTrue(a.removeShort((short) 3));
		assertTrue(a.removeIfShort(x -> x == 2));
		assertEquals(a, DynamicShortArray.copyOf(IntArray.copyOf(9, 0, 1).offset(1)));
	}

	@Test
	void dynamicIntArrayRunsTheDynamicJobs() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> DynamicIntArray.newInstance(-1));
		DynamicIntArray a = DynamicIntArray.newInstance();
		for (int i = 0; i < 12; i++) {
			a.addInt(i % 4);
		}
		a.addInt(0, 9);
		a.addAll(IntArray.copyOf(7, 8));
		a.addAll(1, IntArray.copyOf(6));
		// Inserting 9 at 0 and 6 at 1 around the twelve added values fixes the start; 7 and 8 sit
		// at the end.
		assertEquals("[9, 6, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 7, 8]", a.toString());
		assertEquals(9, a.intRemove(0));
		assertTrue(a.removeInt(6));
		assertFalse(a.removeInt(5));
		assertTrue(a.removeAll(IntArray.copyOf(0, 7)));
		// After removing 0 and 7, retainAll drops the 8 and removeIfInt the 2s.
		assertTrue(a.retainAll(IntArray.copyOf(1, 2, 3)));
		assertTrue(a.removeIfInt(x -> x == 2));
		assertEquals("[1, 3, 1, 3, 1, 3]", a.toString());
		a.distinct();
		assertEquals("[1, 3]", a.toString());
		a.addInt(5);
		assertTrue(a.removeInt(3));
		// setInt replaces the 1 just returned; addInt inserts 4 before the cursor, so the next
		// call returns 5, and remove drops it, leaving [2, 4].
		ArrayIterator.OfInt it = a.iterator();
		assertEquals(1, it.nextInt());
		it.setInt(2);
		it.addInt(4);
		assertEquals(5, it.nextInt());
		it.remove();
		assertEquals("[2, 4]", a.toString());
		a.setAll(IntArray.copyOf(6, 7, 8));
		a.setClearReservedElements(true);
		// With clearing on, removing 8 zeroes its now unused slot 2.
		a.intRemove(2);
		assertEquals(0, a.array()[2]);
		a.clear();
		a.compact();
		assertEquals(0, a.array().length);

		// v covers 2 and 3, so its adds land in p between 1 and 4.
		DynamicIntArray p = DynamicIntArray.valueOf(1, 2, 3, 4), v = p.subArray(1, 3);
		v.addInt(9);
		v.addInt(0, 8);
		assertEquals("[1, 8, 2, 3, 9, 4]", p.toString());
		assertEquals(8, v.intRemove(0));
		assertEquals("[1, 2, 3, 9, 4]", p.toString());
		assertEquals(p, roundTrip(p));
		// copyOf accepts a LongArray view and converts its 1, 2, 3, 9, 4 to ints.
		assertEquals(p, DynamicIntArray.copyOf(LongArray.copyOf(0, 1, 2, 3, 9, 4).offset(1)));
	}

	@Test
	void dynamicLongArrayAddsAndRemoves() {
		run(DynamicLongArray::newInstance, i -> (long) i);
		assertThrows(IllegalArgumentException.class, () -> DynamicLongArray.newInstance(-1));
		DynamicLongArray a = DynamicLongArray.valueOf(5, 1, 2);
		a.addLong(3);
		a.addLong(0, 0);
		assertEquals(5, a.longRemove(1));
		assertTrue(a.removeLong(3));
		assertTrue(a.removeIfLong(x -> x == 2));
		assertEquals(a, DynamicLongArray.copyOf(IntArray.copyOf(9, 0, 1).offset(1)));
	}

	@Test
	void dynamicFloatArrayAddsAndRemoves() {
		run(DynamicFloatArray::newInstance, i -> (float) i);
		assertThrows(IllegalArgumentException.class, () -> DynamicFloatArray.newInstance(-1));
		DynamicFloatArray a = DynamicFloatArray.valueOf(5, 1, 2);
		a.addFloat(3);
		a.addFloat(0, 0);
		assertEquals(5, a.floatRemove(1));
		assertTrue(a.removeFloat(3));
		assertTrue(a.removeIfFloat(x -> x == 2));
		assertEquals(a, DynamicFloatArray.copyOf(IntArray.copyOf(9, 0, 1).offset(1)));
	}

	@Test
	void dynamicDoubleArrayAddsAndRemoves() {
		run(DynamicDoubleArray::newInstance, i -> (double) i);
		assertThrows(IllegalArgumentException.class, () -> DynamicDoubleArray.newInstance(-1));
		DynamicDoubleArray a = DynamicDoubleArray.valueOf(5, 1, 2);
		a.addDouble(3);
		a.addDouble(0, 0);
		assertEquals(5, a.doubleRemove(1));
		assertTrue(a.removeDouble(3));
		assertTrue(a.removeIfDouble(x -> x == 2));
		assertEquals(a, DynamicDoubleArray.copyOf(IntArray.copyOf(9, 0, 1).offset(1)));
	}

	@Test
	void dynamicObjectArrayAddsAndRemoves() {
		run(DynamicObjectArray::newInstance, i -> "s" + i);
		assertThrows(IllegalArgumentException.class, () -> DynamicObjectArray.newInstance(-1));
		assertThrows(IllegalArgumentException.class, () -> DynamicObjectArray.newInstance(String.class, -1));
		DynamicObjectArray<String> a = DynamicObjectArray.valueOf("b", "a", "c", "a");
		// distinct with a reverse comparator sorts descending and sets SORTED and DISTINCT; adding
		// d after a breaks that order, and a null clears NONNULL.
		a.distinct(Comparator.reverseOrder());
		assertEquals("[c, b, a]", a.toString());
		assertTrue(a.hasCharacteristics(SORTED | DISTINCT));
		a.add("d");
		assertFalse(a.hasCharacteristics(SORTED));
		a.add(null);
		assertFalse(a.hasCharacteristics(NONNULL));
		// copyOf boxes the IntArray view's 1 and 2 to Integer, matching valueOf(1, 2).
		assertEquals(DynamicObjectArray.valueOf(1, 2), DynamicObjectArray.copyOf(IntArray.copyOf(0, 1, 2).offset(1)));
	}

	/**
	 * With ints 3, 1, 3, 2: distinct gives 1, 2, 3; adding the top 3 keeps SORTED but makes a
	 * duplicate; adding 0 at the end breaks SORTED.
	 */
	private static <E> void flags(DynamicArray<E> a, E low, E top) {
		assertTrue(a.hasCharacteristics(MUTABLE | DYNAMIC));
		assertTrue(a.subArray(1, 2).hasCharacteristics(MUTABLE | DYNAMIC));
		assertFalse(a.hasCharacteristics(SORTED));
		a.distinct();
		assertTrue(a.hasCharacteristics(SORTED | DISTINCT));
		a.add(top);
		assertTrue(a.hasCharacteristics(SORTED));
		assertFalse(a.hasCharacteristics(DISTINCT));
		a.add(low);
		assertFalse(a.hasCharacteristics(SORTED));
		a.sort();
		// length(2).length(1) is the view [0] of the sorted 0, 1, 2, 3, 3; adding 3 through it
		// lands at index 1 of a, so the parent loses SORTED.
		a.length(2).length(1).add(top);
		assertFalse(a.hasCharacteristics(SORTED));
		a.sort();
		// Inserting a sorted copy of the first two elements before a's last element breaks the
		// parent's order, so SORTED must be cleared even though the inserted part is itself
		// sorted.
		MutableObjectArray<E> sorted = MutableObjectArray.copyOf(a.length(2));
		sorted.sort();
		a.addAll(a.length() - 1, sorted);
		assertFalse(a.hasCharacteristics(SORTED));
	}

	@Test
	void dynamicCharacteristicsFollowDistinctAndAdds() {
		flags(DynamicBooleanArray.valueOf(true, false, true), false, true);
		flags(DynamicByteArray.valueOf(new byte[] {3, 1, 3, 2}), (byte) 0, (byte) 3);
		flags(DynamicCharArray.valueOf('c', 'a', 'c', 'b'), '0', 'c');
		flags(DynamicShortArray.valueOf(new short[] {3, 1, 3, 2}), (short) 0, (short) 3);
		flags(DynamicIntArray.valueOf(3, 1, 3, 2), 0, 3);
		flags(DynamicLongArray.valueOf(3, 1, 3, 2), 0L, 3L);
		flags(DynamicFloatArray.valueOf(3, 1, 3, 2), 0f, 3f);
		flags(DynamicDoubleArray.valueOf(3, 1, 3, 2), 0d, 3d);
		flags(DynamicObjectArray.valueOf("c", "a", "c", "b"), "0", "c");
	}

	private static <E> void stale(DynamicArray<E> a, E x) {
		// v is a view of a view, covering only a's element 2.
		DynamicArray<E> v = a.subArray(1, 3).subArray(1, 2);
		ArrayIterator<E> it = a.iterator(), inView = v.iterator();
		it.next();
		// One add on a makes v and both iterators stale, for reads and writes alike.
		a.add(x);
		assertThrows(ConcurrentModificationException.class, () -> v.get(0));
		assertThrows(ConcurrentModificationException.class, inView::next);
		assertThrows(ConcurrentModificationException.class, () -> v.add(x));
		assertThrows(ConcurrentModificationException.class, it::next);
		a.add(x);
		DynamicArray<E> w = a.subArray(0, 1);
		// compact changes neither an element nor the length, yet it still makes w stale.
		a.compact();
		assertThrows(ConcurrentModificationException.class, () -> w.set(0, x));
	}

	@Test
	void staleViewsAndIteratorsThrowConcurrentModification() {
		stale(DynamicBooleanArray.valueOf(true, false, true), true);
		stale(DynamicByteArray.valueOf(new byte[] {1, 2, 3}), (byte) 4);
		stale(DynamicCharArray.valueOf('a', 'b', 'c'), 'd');
		stale(DynamicShortArray.valueOf(new short[] {1, 2, 3}), (short) 4);
		stale(DynamicIntArray.valueOf(1, 2, 3), 4);
		stale(DynamicLongArray.valueOf(1, 2, 3), 4L);
		stale(DynamicFloatArray.valueOf(1, 2, 3), 4f);
		stale(DynamicDoubleArray.valueOf(1, 2, 3), 4d);
		stale(DynamicObjectArray.valueOf("a", "b", "c"), "d");
	}

	private static <E> void serial(DynamicArray<E> a) throws Exception {
		// Sorted first, so the recorded characteristics include SORTED, which must survive the
		// trip.
		a.sort();
		int characteristics = a.characteristics();
		// The view is serialized on its own; its copy holds only the view's two elements.
		DynamicArray<E> back = roundTrip(a), view = a.subArray(1, 3), viewBack = roundTrip(view);
		assertEquals(a, back);
		assertEquals(characteristics, back.characteristics());
		// Serializing must leave the original's characteristics unchanged.
		assertEquals(characteristics, a.characteristics());
		assertEquals(2, viewBack.length());
		assertEquals(view, viewBack);
	}

	@Test
	void dynamicArraysSerializeTheirOwnRange() throws Exception {
		serial(DynamicBooleanArray.valueOf(true, false, true));
		serial(DynamicByteArray.valueOf(new byte[] {3, 1, 2}));
		serial(DynamicCharArray.valueOf('c', 'a', 'b'));
		serial(DynamicShortArray.valueOf(new short[] {3, 1, 2}));
		serial(DynamicIntArray.valueOf(3, 1, 2));
		serial(DynamicLongArray.valueOf(3, 1, 2));
		serial(DynamicFloatArray.valueOf(3, 1, 2));
		serial(DynamicDoubleArray.valueOf(3, 1, 2));
		serial(DynamicObjectArray.valueOf("c", "a", "b"));
	}

	@Test
	void viewIteratorsWriteTheViewsOwnSlots() {
		// The view covers 2, 3, 4; setByte writes the slot of the element just returned.
		DynamicByteArray bytes = DynamicByteArray.valueOf(new byte[] {1, 2, 3, 4, 5, 6}).subArray(1, 4);
		ArrayIterator.OfByte each = bytes.iterator();
		assertEquals(2, each.nextByte());
		each.setByte((byte) 9);
		assertEquals("[9, 3, 4]", bytes.toString());

		DynamicObjectArray<String> p = DynamicObjectArray.valueOf("a", "b", "c", "d", "e"), v = p.subArray(1, 4);
		ArrayIterator<String> it = v.iterator();
		assertEquals("b", it.next());
		// remove drops b from v and p; set replaces c with x and add inserts y before the cursor,
		// so p becomes a, x, y, d, e.
		it.remove();
		assertEquals("[c, d]", v.toString());
		assertEquals("c", it.next());
		it.set("x");
		it.add("y");
		assertEquals("d", it.next());
		assertEquals("[a, x, y, d, e]", p.toString());
		// removeIf through v takes y and d out of p and leaves a and e, which lie outside the
		// view.
		assertTrue(v.removeIf(s -> !s.equals("x")));
		assertEquals("[x]", v.toString());
		assertEquals("[a, x, e]", p.toString());
	}
}
