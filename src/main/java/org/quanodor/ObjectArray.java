/*
 * A read-only array of references with static factories. copyOf takes a private copy,
 * unsafeValueOf wraps the caller's array in place, and emptyArray returns one shared empty
 * instance. All of them build through Arrays.newArray.
 */
package org.quanodor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public interface ObjectArray<E> extends Array<E> {

	@SuppressWarnings("unchecked")
	public static <E> ObjectArray<E> emptyArray() {
		return EMPTY;
	}

	public static <E> ObjectArray<E> copyOf(@Nonnull Array<E> array) {
		// The copy flag is set only when the source is mutable and exposes its backing array
		// directly. The source's offset, flags and comparator are passed along.
		return Arrays.newArray(UnsafeArray.readAccess(array), array.offset(), array.length(),
				array.characteristics(), array.getComparator(),
				array.hasCharacteristics(MUTABLE) && UnsafeArray.hasDirectAccess(array, Object.class));
	}

	@SafeVarargs
	public static <E> ObjectArray<E> copyOf(@Nonnull E... array) {
		return copyOf(array, 0, array.length);
	}

	public static <E> ObjectArray<E> copyOf(@Nonnull E[] array, int offset, int length) {
		return Arrays.newArray(array, offset, length, 0, null, true);
	}

	@SafeVarargs
	public static <E> ObjectArray<E> unsafeValueOf(@Nonnull E... array) {
		return unsafeValueOf(array, 0, array.length);
	}

	public static <E> ObjectArray<E> unsafeValueOf(@Nonnull E[] array, int offset, int length) {
		// No copy is made, so later writes to the caller's array show through. The result starts
		// with no flags and no comparator.
		return Arrays.newArray(array, offset, length, 0, null, false);
	}

	@Override
	@Nullable
	E get(int index);

	@Nonnull
	E getNonnull(int index);

	Object[] toArray();

	<T> T[] toArray(@Nonnull T[] array);

	ObjectArray<E> offset(int offset);

	ObjectArray<E> length(int length);

	ObjectArray<E> subArray(int fromIndex, int toIndex);

	public static final ObjectArray EMPTY = unsafeValueOf();

}
