/*
 * Tests the list-backed arrays from ArrayBridge at read-only, mutable and dynamic levels. Reads,
 * searches, writes, sorts, inserts and removals must act directly on the wrapped list, and
 * searches on views report indices from the view start. A roundTrip helper passes values through
 * Java object streams to check that arrays and views come back equal, with views reduced to their
 * own range. Further tests check index bounds, how the SORTED and NONNULL flags follow writes, and
 * that asList gives a live view that rejects changes.
 */
package org.quanodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quanodor.ArrayCharacteristics.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ListArraysTest {

	/**
	 * Wrapped in ArrayList so the bridged arrays can write into it.
	 */
	private static List<String> list(String... values) {
		return new ArrayList<>(List.of(values));
	}

	/**
	 * Writes the object to an in-memory serialization stream and reads it back; the unchecked cast
	 * returns the caller's type.
	 */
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

	@Test
	void immutableListArrayWrapsListForReadsSearchAndSerialization() throws Exception {
		List<String> list = list("a", "b", "a", "b", "c");
		ObjectArray<String> array = ArrayBridge.asArray(list);
		assertEquals(5, array.length());
		assertEquals("b", array.get(1));
		assertEquals("[a, b, a, b, c]", array.toString());
		// Equality and hash code match an array-backed copy from both sides, so they depend only
		// on the elements.
		assertEquals(ObjectArray.copyOf("a", "b", "a", "b", "c"), array);
		assertEquals(array, ObjectArray.copyOf("a", "b", "a", "b", "c"));
		assertEquals(ObjectArray.copyOf("a", "b", "a", "b", "c").hashCode(), array.hashCode());
		// The wrapper reads the list live: a change made directly to the list shows through get.
		list.set(4, "d");
		assertEquals("d", array.get(4));

		assertTrue(array.contains("d"));
		assertFalse(array.contains("x"));
		assertEquals(1, array.indexOf("b"));
		assertEquals(3, array.lastIndexOf("b"));
		assertEquals(-1, array.indexOf("x"));

		// The view covers b, a, b at list indices 1 to 3. Its searches count from its own start,
		// so the b at list index 3 is reported as 2.
		ObjectArray<String> view = array.subArray(1, 4);
		assertEquals("[b, a, b]", view.toString());
		assertEquals(0, view.indexOf("b"));
		assertEquals(2, view.lastIndexOf("b"));
		assertEquals(1, view.indexOf("a"));
		assertEquals(1, view.lastIndexOf("a"));
		assertFalse(view.contains("d"));
		assertEquals(-1, view.indexOf("d"));

		assertEquals(array, roundTrip(array));
		// A serialized view comes back holding only its three elements, with length 3 rather than
		// the list's 5.
		ObjectArray<String> back = roundTrip(view);
		assertEquals(ObjectArray.copyOf("b", "a", "b"), back);
		assertEquals(3, back.length());
	}

	@Test
	void mutableListArrayWritesSortsAndSearchesTheList() throws Exception {
		List<String> list = list("c", "b", "e", "b", "a");
		MutableObjectArray<String> array = ArrayBridge.asMutableArray(list);
		assertEquals("[c, b, e, b, a]", array.toString());
		assertEquals(ObjectArray.copyOf("c", "b", "e", "b", "a"), array);
		assertEquals(3, array.lastIndexOf("b"));

		assertEquals("c", array.set(0, "d"));
		assertEquals("d", list.get(0));
		// view covers list indices 1 to 3, so view.set(1, ...) replaces e at list index 2.
		MutableObjectArray<String> view = array.subArray(1, 4);
		assertEquals(2, view.lastIndexOf("b"));
		assertEquals("e", view.set(1, "f"));
		assertEquals(List.of("d", "b", "f", "b", "a"), list);

		// Sorting the view reorders only list indices 1 to 3, turning b, f, b into b, b, f; d and
		// a outside it stay put.
		view.sort();
		assertEquals(List.of("d", "b", "b", "f", "a"), list);
		assertTrue(view.hasCharacteristics(SORTED));
		assertEquals(0, view.indexOf("b"));
		assertEquals(1, view.lastIndexOf("b"));
		assertEquals(2, view.indexOf("f"));
		assertFalse(view.contains("a"));

		// The whole list sorts to a, b, b, d, f. The view still covers indices 1 to 3, and setAll
		// below overwrites exactly those three.
		array.sort();
		assertEquals(List.of("a", "b", "b", "d", "f"), list);
		assertTrue(array.hasCharacteristics(SORTED));
		assertEquals(1, array.indexOf("b"));
		assertEquals(2, array.lastIndexOf("b"));
		assertEquals(4, array.indexOf("f"));
		assertEquals(-1, array.indexOf("c"));

		view.setAll(ObjectArray.copyOf("x", "y", "z"));
		assertEquals(List.of("a", "x", "y", "z", "f"), list);

		// The round trip gives an equal mutable array that accepts set. view.length(2) narrows the
		// view to its first two elements, x and y.
		MutableObjectArray<String> back = roundTrip(array);
		assertEquals(array, back);
		back.set(0, "q");
		assertEquals("q", back.get(0));
		assertEquals(ObjectArray.copyOf("x", "y"), roundTrip(view.length(2)));
	}

	@Test
	void dynamicListArrayAddsAndRemovesThroughTheList() throws Exception {
		List<String> list = list("a", "b", "c");
		DynamicObjectArray<String> array = ArrayBridge.asDynamicArray(list);
		assertEquals("[a, b, c]", array.toString());
		assertEquals(ObjectArray.copyOf("a", "b", "c"), array);
		assertEquals(2, array.indexOf("c"));
		// Trace of the list: set gives a, x, c; add appends d; add(0) puts z first; addAll appends
		// e and f; addAll(1) inserts g, giving the asserted eight elements.
		assertEquals("b", array.set(1, "x"));
		array.add("d");
		array.add(0, "z");
		array.addAll(ObjectArray.copyOf("e", "f"));
		array.addAll(1, ObjectArray.copyOf("g"));
		assertEquals(List.of("z", "g", "a", "x", "c", "d", "e", "f"), list);
		assertEquals(8, array.length());
		// remove(Object) reports whether anything was removed, and remove(int) returns the
		// element. After these calls and removeAll of e and g the list is a, c, d, f, and
		// retainAll then drops d.
		assertTrue(array.remove("x"));
		assertFalse(array.remove("q"));
		assertEquals("z", array.remove(0));
		assertTrue(array.removeAll(ObjectArray.copyOf("e", "g")));
		assertTrue(array.retainAll(ObjectArray.copyOf("a", "c", "f")));
		assertEquals(List.of("a", "c", "f"), list);
		assertEquals("[a, c, f]", array.toString());

		// view starts as just c at list index 1. Elements added through it go into the list inside
		// the view's range and grow both the view and the parent array.
		DynamicObjectArray<String> view = array.subArray(1, 2);
		assertEquals(0, view.indexOf("c"));
		view.add("p");
		view.add(0, "o");
		view.addAll(ObjectArray.copyOf("q", "r"));
		assertEquals(List.of("a", "o", "c", "p", "q", "r", "f"), list);
		assertEquals(5, view.length());
		assertEquals(7, array.length());
		assertEquals(4, view.lastIndexOf("r"));
		assertTrue(view.remove("p"));
		assertEquals("o", view.remove(0));
		// removeAll and retainAll act only inside the view. f lies after it and survives, while q
		// is removed by removeAll and r by retainAll, leaving just c.
		assertTrue(view.removeAll(ObjectArray.copyOf("q", "f")));
		assertTrue(view.retainAll(ObjectArray.copyOf("c", "a")));
		assertEquals(List.of("a", "c", "f"), list);
		assertEquals("[c]", view.toString());
		assertEquals("[a, c, f]", array.toString());

		DynamicObjectArray<String> back = roundTrip(array);
		assertEquals(array, back);
		back.add("g");
		assertEquals("[a, c, f, g]", back.toString());
		// offset(1) is a view from index 1 to the end, so its round trip yields c and f.
		assertEquals(ObjectArray.copyOf("c", "f"), roundTrip(array.offset(1)));
	}

	@Test
	void issue7ViewIndicesCountFromTheViewStart() {
		List<String> list = list("a", "b", "c", "d", "e");
		// This view starts at list index 2 and holds c, d, e. Its searches return positions within
		// the view, and a, which lies before its start, is not found.
		ObjectArray<String> view = ArrayBridge.asArray(list).offset(2);
		assertEquals(0, view.indexOf("c"));
		assertEquals(2, view.lastIndexOf("e"));
		assertEquals(-1, view.lastIndexOf("a"));

		DynamicObjectArray<String> dynamicView = ArrayBridge.asDynamicArray(list).offset(2);
		// b lies before the view, so remove returns false and the list keeps it; d is inside the
		// view and is removed.
		assertFalse(dynamicView.remove("b"));
		assertTrue(dynamicView.remove("d"));
		assertEquals(List.of("a", "b", "c", "e"), list);
		assertEquals("[c, e]", dynamicView.toString());

		MutableObjectArray<String> target = MutableObjectArray.valueOf("p", "q");
		// setAll copies from the source view's own start, so target gets b and c rather than a and
		// b.
		target.setAll(ArrayBridge.asArray(list("a", "b", "c", "d")).subArray(1, 3));
		assertEquals(ObjectArray.copyOf("b", "c"), target);
	}

	@Test
	void badIndicesGiveIndexOutOfBounds() {
		ObjectArray<String> array = ArrayBridge.asArray(list("a", "b", "c", "d"));
		assertThrows(IndexOutOfBoundsException.class, () -> array.get(-1));
		assertThrows(IndexOutOfBoundsException.class, () -> array.get(4));
		assertThrows(IndexOutOfBoundsException.class, () -> array.subArray(1, 3).get(2));
		// A start after the end, or a subArray reaching past a view's own length, is rejected even
		// where the backing list is longer.
		assertThrows(IndexOutOfBoundsException.class, () -> array.subArray(2, 1));
		assertThrows(IndexOutOfBoundsException.class, () -> array.subArray(1, 3).subArray(0, 3));
		assertThrows(IndexOutOfBoundsException.class, () -> array.offset(5));
		assertThrows(IndexOutOfBoundsException.class, () -> array.length(5));

		MutableObjectArray<String> mutable = ArrayBridge.asMutableArray(list("a", "b", "c"));
		assertThrows(IndexOutOfBoundsException.class, () -> mutable.set(3, "x"));
		assertThrows(IndexOutOfBoundsException.class, () -> mutable.offset(1).set(2, "x"));
		// setAll needs a source of the same length, so copying one element into three is refused.
		assertThrows(IllegalArgumentException.class, () -> mutable.setAll(ObjectArray.copyOf("x")));

		List<String> list = list("a", "b", "c");
		DynamicObjectArray<String> dynamic = ArrayBridge.asDynamicArray(list);
		DynamicObjectArray<String> view = dynamic.subArray(0, 2);
		// On a two-element view, insertion positions run 0 to 2 and removal positions 0 to 1. Each
		// failing call leaves the list unchanged, as the last assertion checks.
		assertThrows(IndexOutOfBoundsException.class, () -> view.add(3, "x"));
		assertThrows(IndexOutOfBoundsException.class, () -> view.addAll(-1, ObjectArray.copyOf("x")));
		assertThrows(IndexOutOfBoundsException.class, () -> view.remove(2));
		assertThrows(IndexOutOfBoundsException.class, () -> dynamic.iterator(4));
		assertEquals(List.of("a", "b", "c"), list);
	}

	@Test
	void levelsAndSortedStateFollowWrites() {
		assertFalse(ArrayBridge.asArray(list("a")).hasCharacteristics(MUTABLE));
		assertTrue(ArrayBridge.asMutableArray(list("a")).hasCharacteristics(MUTABLE));
		assertFalse(ArrayBridge.asMutableArray(list("a")).hasCharacteristics(DYNAMIC));
		assertTrue(ArrayBridge.asDynamicArray(list("a")).hasCharacteristics(MUTABLE | DYNAMIC));

		MutableObjectArray<String> array = ArrayBridge.asMutableArray(list("a", "b", "c", "d"));
		// After the sort, a write through a view makes the list a, b, a, d. SORTED must then be
		// cleared, and lastIndexOf finds the second a at 2.
		array.sort();
		array.subArray(1, 3).set(1, "a");
		assertFalse(array.hasCharacteristics(SORTED));
		assertEquals(0, array.indexOf("a"));
		assertEquals(2, array.lastIndexOf("a"));
		// NONNULL is set by hand through doAction, and writing null through an iterator must clear
		// it.
		array.doAction(c -> c.addCharacteristics(NONNULL));
		ArrayIterator<String> each = array.iterator();
		each.next();
		each.set(null);
		assertFalse(array.hasCharacteristics(NONNULL));
		MutableObjectArray<String> three = ArrayBridge.asMutableArray(list("a", "b", "c"));
		three.sort();
		// replaceAll on the middle gives a, z, c. With SORTED cleared, contains still finds c,
		// whereas a binary search on a, z, c would step left of z and miss it.
		three.subArray(1, 2).replaceAll(s -> "z");
		assertFalse(three.hasCharacteristics(SORTED));
		assertTrue(three.contains("c"));

		DynamicObjectArray<String> dynamic = ArrayBridge.asDynamicArray(list("b", "d"));
		// Appending a to the sorted b, d leaves b, d, a, so SORTED is dropped and indexOf finds a
		// at 2.
		dynamic.sort();
		dynamic.add("a");
		assertFalse(dynamic.hasCharacteristics(SORTED));
		assertEquals(2, dynamic.indexOf("a"));
		assertTrue(dynamic.remove("a"));
		dynamic.sort();
		ArrayIterator<String> it = dynamic.subArray(1, 2).iterator();
		it.next();
		it.set("a");
		assertFalse(dynamic.hasCharacteristics(SORTED));
		assertTrue(dynamic.contains("a"));
		DynamicObjectArray<String> grown = ArrayBridge.asDynamicArray(list("b", "d"));
		grown.sort();
		// subArray(2, 2) is an empty view at the list's end, so adding through its iterator
		// appends a.
		grown.subArray(2, 2).iterator().add("a");
		assertFalse(grown.hasCharacteristics(SORTED));
		assertTrue(grown.contains("a"));
		grown.doAction(c -> c.addCharacteristics(NONNULL));
		// it starts at index 0 of grown, so add(null) inserts at the front and clears NONNULL.
		// previous then returns that null, and setting null again after NONNULL is restored clears
		// the flag once more.
		it = grown.iterator();
		it.add(null);
		assertFalse(grown.hasCharacteristics(NONNULL));
		grown.doAction(c -> c.addCharacteristics(NONNULL));
		it.previous();
		it.set(null);
		assertFalse(grown.hasCharacteristics(NONNULL));
	}

	@Test
	void asListIsAReadOnlyViewOfTheArray() {
		MutableObjectArray<String> array = MutableObjectArray.valueOf("a", "b", "c", "d");
		// asList of a view is live, so a write through the array shows in the list. The list's
		// add, set, remove and clear all throw, and the array keeps its contents.
		List<String> view = ArrayBridge.asList(array.subArray(1, 3));
		assertEquals(List.of("b", "c"), view);
		array.set(1, "x");
		assertEquals("x", view.get(0));
		assertThrows(IndexOutOfBoundsException.class, () -> view.get(2));
		assertThrows(UnsupportedOperationException.class, () -> view.add("y"));
		assertThrows(UnsupportedOperationException.class, () -> view.set(0, "y"));
		assertThrows(UnsupportedOperationException.class, () -> view.remove(0));
		assertThrows(UnsupportedOperationException.class, () -> view.clear());
		assertEquals(ObjectArray.copyOf("a", "x", "c", "d"), array);
	}
}
