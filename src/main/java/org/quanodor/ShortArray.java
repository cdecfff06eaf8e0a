/*
 * A read-only array of primitive shorts with static factories. copyOf takes a private copy,
 * unsafeValueOf wraps the caller's array in place, and EMPTY is one shared empty instance. The
 * short-typed accessors read elements without boxing them to Short.
 */
package org.quanodor;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import org.quanodor.function.ShortConsumer;

@Immutable
public interface ShortArray extends Array<Short> {

	public static ShortArray copyOf(@Nonnull Array<? extends Number> array) {
		// The source is read through its short storage. The copy flag is set only when the source
		// is mutable and has direct short access.
		return Arrays.newArray(UnsafeArray.shortReadAccess(array), array.offset(), array.length(),
				array.characteristics(),
				array.hasCharacteristics(MUTABLE) && UnsafeArray.hasDirectAccess(array, short.class));
	}

	public static ShortArray copyOf(@Nonnull short... array) {
		return copyOf(array, 0, array.length);
	}

	public static ShortArray copyOf(@Nonnull short[] array, int offset, int length) {
		return Arrays.newArray(array, offset, length, 0, true);
	}

	public static ShortArray unsafeValueOf(@Nonnull short... array) {
		return unsafeValueOf(array, 0, array.length);
	}

	public static ShortArray unsafeValueOf(@Nonnull short[] array, int offset, int length) {
		// No copy is made, so later writes to the caller's array show through. The result starts
		// with no flags set.
		return Arrays.newArray(array, offset, length, 0, false);
	}

	short getShort(int index);

	boolean containsShort(short value);

	int indexOfShort(short value);

	int lastIndexOfShort(short value);

	void forEachShort(@Nonnull ShortConsumer consumer);

	short[] toArray();

	short[] toArray(@Nonnull short[] array);

	ShortArray offset(int offset);

	ShortArray length(int length);

	ShortArray subArray(int fromIndex, int toIndex);

	ArrayIterator.OfShort iterator();

	ArrayIterator.OfShort iterator(int index);

	public static final ShortArray EMPTY = unsafeValueOf();

}
