/*
 * Defines a read-only array of long values. Its static factories all end in Arrays.newArray with a
 * start offset, a length, characteristics and a final boolean flag. Besides the boxed Array view,
 * it adds primitive lookups and conversions and narrows the slicing methods to return LongArray.
 * Its spliterator and streams come from the Arrays helpers.
 */
package org.quanodor;

import java.util.Spliterator;
import java.util.function.LongConsumer;
import java.util.stream.LongStream;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public interface LongArray extends Array<Long> {
    /**
     * Built by unsafeValueOf with no arguments, so it rests on a zero-length long[].
     */
    LongArray EMPTY = unsafeValueOf();

    /**
     * The last argument is true only when the source has MUTABLE and direct long access;
     * otherwise it is false.
     */
    public static LongArray copyOf(@Nonnull Array<? extends Number> array) {
            return Arrays.newArray(
                    UnsafeArray.longReadAccess(array), array.offset(), array.length(), array.characteristics(),
                    array.hasCharacteristics(MUTABLE) && UnsafeArray.hasDirectAccess(array, long.class));
    }

    public static LongArray copyOf(@Nonnull long... array) {
        return copyOf(array, 0, array.length);
    }

    public static LongArray copyOf(@Nonnull long[] array, int offset, int length) {
        // The long[] factories pass 0 characteristics; copyOf passes true as the final flag and
        // unsafeValueOf passes false.
        return Arrays.newArray(array, offset, length, 0, true);
    }

    public static LongArray unsafeValueOf(@Nonnull long... array) {
        return unsafeValueOf(array, 0, array.length);
    }

    public static LongArray unsafeValueOf(@Nonnull long[] array, int offset, int length) {
        return Arrays.newArray(array, offset, length, 0, false);
    }

    long getLong(int index);

    boolean containsLong(long value);

    int indexOfLong(long value);

    int lastIndexOfLong(long value);

    void forEachLong(@Nonnull LongConsumer consumer);

    long[] toArray();

    long[] toArray(@Nonnull long[] array);

    LongArray offset(int offset);

    LongArray length(int length);

    LongArray subArray(int fromIndex, int toIndex);

    ArrayIterator.OfLong iterator();

    ArrayIterator.OfLong iterator(int index);

    default Spliterator.OfLong spliterator() {
        return Arrays.spliterator(this);
    }

    default LongStream longStream() {
        return Arrays.longStream(this);
    }

    default LongStream longParallelStream() {
        return Arrays.longParallelStream(this);
    }

}
