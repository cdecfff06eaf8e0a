/*
 * Wraps the range [offset, offset + length) of a double array as a writable array and keeps its
 * SORTED and DISTINCT flags in step with writes. Writes compare the changed elements with their
 * neighbours and clear any flag they break, while sort and parallelSort add SORTED. doAction gives
 * an action the context that reaches the raw elements and flags, and keeps the context field null
 * until the action returns, so a second action on the same array is refused. Sub-arrays share the
 * parent's elements, pass flag changes up to the parent and refuse actions while the parent runs
 * one. Serialization writes only the range, through a proxy.
 */
package org.quanodor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * The implementation of {@link MutableDoubleArray}.
 *
 * Implementation note: this class must not be final as {@link
 * #subArray(int, int)} relies on overriding some methods, see {@link
 * SubMutableDoubleArrayImpl}.
 */
class MutableDoubleArrayImpl extends DoubleArrayImpl
    implements MutableDoubleArray, MutableArrayCharacteristics {

    /**
     * Context granting direct access to the elements.
     *
     * {@link #context} == {@code null} while an action is running.
     */
    transient ArrayContext context;

    /**
     * Each instance gets its own context, sub-arrays included, and it is created only after the
     * superclass has set up elements, offset and length.
     */
    MutableDoubleArrayImpl(
        final @Nonnull double[] array,
        final int offset,
        final int length,
        final int characteristics,
        final boolean copy) {

        super(array, offset, length, characteristics, copy);
        this.context = new ArrayContextImpl();
    }

    /**
     * Callers treat null as "an action is running". Sub-arrays override this so it also returns
     * null while their parent runs an action.
     */
    protected ArrayContext getArrayContext() {
        return context;
    }

    // Characteristic flags: SORTED, DISTINCT.
    protected void updateCharacteristics(
        final int elementIndex,
        final double value) {

        // Callers check SORTED first; neighbour comparisons only say something about sorted data.
        assert hasCharacteristics(SORTED);

        // elementIndex indexes elements directly, not the range, and only the nearest neighbours
        // inside the range are compared. Example: elements {1, 2, 3}, offset 0, length 3. Writing
        // 5 at index 1 passes the left check (2), but 5 > 3 on the right clears SORTED and
        // DISTINCT. Writing 2 there instead matches the left neighbour and clears only DISTINCT.
        // Flags are never added back here, and a one-element range has no neighbours to check.
        if (length > 1) {
            // Check on the left.
            if (elementIndex > offset) {
                if (value < elements[elementIndex - 1]) {
                    // A value smaller than its left neighbour breaks the order; this clears both
                    // SORTED and DISTINCT.
                    removeCharacteristics(SORTED | DISTINCT);
                } else if (value == elements[elementIndex - 1]) {
                    removeCharacteristics(DISTINCT);
                }
            }
            // Check on the right.
            if (elementIndex < offset + length - 1) {
                if (value > elements[elementIndex + 1]) {
                    removeCharacteristics(SORTED | DISTINCT);
                } else if (value == elements[elementIndex + 1]) {
                    removeCharacteristics(DISTINCT);
                }
            }
        }
    }

    /**
     * Checks only the two ends of a block of len elements placed at elementIndex, with the order
     * inside the block taken from the source. This runs only when the block is shorter than this
     * range. Example: with length 5, a block of 2 at offset + 1 checks elements offset + 1 and
     * offset + 2 against their neighbours.
     */
    protected void updateCharacteristics(
        final int elementIndex,
        final @Nonnull Array<? extends Double> array) {

        assert hasCharacteristics(SORTED);

        final int len = array.length();

        if (length > len) {
            if (len > 0) updateCharacteristics(elementIndex, elements[elementIndex]);
            // The second end is skipped once the first has cleared SORTED, because the
            // single-element check asserts that SORTED is still set.
            if (len > 1 && this.hasCharacteristics(SORTED)) updateCharacteristics(elementIndex + len - 1, elements[elementIndex + len - 1]);
        }
    }

    /**
     * A request equal to the current flags returns at once. Any other request goes through the
     * context. While an action holds the context it is null, so the request is ignored and the
     * unchanged flags are returned, and the action must change flags through the context it was
     * given.
     */
    @Override
    public int characteristics(final int characteristics) {
        if (characteristics != this.characteristics) {
            final ArrayContext context = this.getArrayContext();
            if (context != null) return context.characteristics(characteristics);
        }
        return this.characteristics;
    }

    /**
     * NONNULL and MUTABLE are always added, since a primitive double cannot be null and this array
     * accepts writes.
     */
    @Override
    protected int filterCharacteristics(final int characteristics) {
        return characteristics | NONNULL | MUTABLE;
    }

    /**
     * A null context means an action is already running on this array or, for a sub-array, on an
     * ancestor, and it throws IllegalStateException. The finally block restores the context even
     * if the action throws; without it the array would refuse every later action and flag change.
     */
    @Override
    public final <T> T doAction(final @Nonnull ArrayAction<T> action) {
        final ArrayContext context = this.getArrayContext();
        if (context == null) throw new IllegalStateException();

        try {
            this.context = null;
            return action.run(context);
        } finally {
            this.context = context;
        }
    }

    /**
     * Returns the live backing array, not only the range, which callers can write without going
     * through setDouble, so every flag currently set is removed first.
     */
    @Override
    public double[] array() {
        removeCharacteristics(characteristics);
        return elements;
    }

    /**
     * A null object throws NullPointerException when it is unboxed for setDouble.
     */
    @Override
    public Double set(final int index, final Double object) {
        if (Tripwire.ENABLED) Tripwire.trip(getClass());
        return setDouble(index, object);
    }

    @Override
    public double setDouble(final int index, final double value) {
        rangeCheck(index);

        // Turns a range index into an index in the shared elements array; with offset 3, index 2
        // writes elements[5].
        final int elementIndex = offset + index;
        final double oldValue = elements[elementIndex];
        elements[elementIndex] = value;

        // Nothing is updated once SORTED is gone.
        if (this.hasCharacteristics(SORTED)) updateCharacteristics(elementIndex, value);
        return oldValue;
    }

    /**
     * Copies the source over this range only when both lengths match; otherwise it throws
     * IllegalArgumentException naming both lengths.
     */
    @Override
    public void setAll(final @Nonnull Array<? extends Double> array) {
        final int lengthDiff = array.length() - length;

        if (lengthDiff == 0) {
            System.arraycopy(
                UnsafeArray.doubleReadAccess(array),
                array.offset(),
                elements,
                offset,
                length);

            // Takes on the source's flags through the context, with NONNULL and MUTABLE forced on,
            // and a sub-array also passes them to its parent. While an action runs, the flags stay
            // as they were.
            characteristics(array.characteristics());

            // If the adopted flags include SORTED, the ends of the copied block are checked
            // against the surrounding elements.
            if (this.hasCharacteristics(SORTED)) updateCharacteristics(offset, array);

        } else {
            throw new IllegalArgumentException(
                String.format(
                    "Array length (%d) not equal to length of this array (%d).",
                    array.length(),
                    length));
        }
    }

    /**
     * Sorts only the range; Arrays.sort puts -0.0 before 0.0 and NaN values last.
     */
    @Override
    public void sort() {
        // Already sorted data is not re-sorted. Only SORTED is added; distinctness is left as is.
        if (!hasCharacteristics(SORTED)) {
            java.util.Arrays.sort(elements, offset, offset + length);
            addCharacteristics(SORTED);
        }
    }

    @Override
    public void parallelSort() {
        if (!hasCharacteristics(SORTED)) {
            java.util.Arrays.parallelSort(elements, offset, offset + length);
            addCharacteristics(SORTED);
        }
    }

    private class ArrayContextImpl
        implements ArrayContext {

        /**
         * Returns the entire backing array, so an action has to add offset itself to stay inside
         * this array's range.
         */
        @Override
        public Object array() {
            return elements;
        }

        @Override
        public int characteristics(final int newCharacteristics) {
            // Writes the field directly, so an action can change characteristics while the outer
            // context is null; NONNULL and MUTABLE are always forced on.
            characteristics = filterCharacteristics(newCharacteristics);
            return characteristics;
        }

        @Override
        public int characteristics() {
            return characteristics;
        }
    }

    /**
     * {@link Array} implementation that is a sub-array of another
     * {@link MutableDoubleArrayImpl}.
     *
     * @see MutableDoubleArrayImpl#subArray(int, int)
     */
    private static class SubMutableDoubleArrayImpl
        extends MutableDoubleArrayImpl {

        /**
         * The array this one was cut from; context checks and flag updates are passed up to it.
         */
        final MutableDoubleArrayImpl parent;

        SubMutableDoubleArrayImpl(
            final @Nonnull MutableDoubleArrayImpl parent,
            final int offset,
            final int length) {

            // Shares the parent's elements without copying and starts from the parent's flags.
            // offset is already an index into elements, not into the parent's range.
            super(parent.elements, offset, length, parent.characteristics, false);
            this.parent = parent;
        }

        /**
         * The parent applies the same rule to its own parent, so an action anywhere up the chain
         * blocks actions here over the same elements.
         */
        @Override
        protected ArrayContext getArrayContext() {
            return parent.getArrayContext() == null ? null : this.context;
        }

        @Override
        protected void updateCharacteristics(
            final int elementIndex,
            final double value) {

            super.updateCharacteristics(elementIndex, value);
            // The parent's range is wider, so a write that keeps this sub-array sorted can still
            // break the parent. Example: parent {1, 2, 3, 4} and offset(1) over {2, 3, 4}. Writing
            // 0 at sub index 0 has no left neighbour in the sub-array, but the parent sees 1 > 0
            // and clears its SORTED and DISTINCT. elementIndex is absolute, so the parent can use
            // it as it is.
            if (parent.hasCharacteristics(SORTED)) parent.updateCharacteristics(elementIndex, value);
        }

        @Override
        protected void updateCharacteristics(
            final int elementIndex,
            final @Nonnull Array<? extends Double> array) {

            super.updateCharacteristics(elementIndex, array);
            // Copied blocks are checked against the parent's wider range in the same way.
            if (parent.hasCharacteristics(SORTED)) parent.updateCharacteristics(elementIndex, array);
        }

        @Override
        public int characteristics(final int characteristics) {
            // The parent receives the requested flags even when this array's own context is
            // refused.
            parent.retainCharacteristics(characteristics);
            return super.characteristics(characteristics);
        }
    }

    // Subranges: MutableDoubleArray implementations

    @Override
    public MutableDoubleArray offset(final int offset) {
        // A shift of zero returns this array itself. Offsets add up: offset 2 and length 10
        // shifted by 3 give offset 5 and length 7, which subArrayCheck tests before the sub-array
        // is built.
        if (offset == 0) return this;
        final int newOffset = this.offset + offset;
        final int newLength = length - offset;
        subArrayCheck(newOffset, newLength);
        return new SubMutableDoubleArrayImpl(this, newOffset, newLength);
    }

    @Override
    public MutableDoubleArray length(final int length) {
        if (this.length == length) return this;
        subArrayCheck(offset, length);
        return new SubMutableDoubleArrayImpl(this, offset, length);
    }

    @Override
    public MutableDoubleArray subArray(final int fromIndex, final int toIndex) {
        // fromIndex and toIndex are relative to this range: with offset 4, subArray(2, 5) gives
        // offset 6 and length 3. Asking for the full range returns this array itself.
        final int newOffset = offset + fromIndex;
        final int newLength = toIndex - fromIndex;
        if (newOffset == offset && newLength == length) return this;
        subArrayCheck(newOffset, newLength);
        return new SubMutableDoubleArrayImpl(this, newOffset, newLength);
    }

    // END Subranges

    // Iterator

    private class ArrayIteratorImpl
        implements ArrayIterator.OfDouble {

        /**
         * index is the absolute position in elements of the next element. lastIndex is the
         * absolute position last returned by a next or previous call, and -1 until then.
         */
        int index;
        int lastIndex;

        ArrayIteratorImpl() {
            this(0);
        }

        /**
         * A start index equal to length puts the cursor at the end, where hasNext is false.
         */
        ArrayIteratorImpl(final int index) {
            this.index     = offset + index;
            this.lastIndex = -1;
        }

        @Override
        public boolean hasNext() {
            return index < offset + length;
        }

        @Override
        public double nextDouble() {
            final int i = index;
            if (i >= offset + length) throw new NoSuchElementException();
            assert (i < elements.length);
            index = i + 1;
            // lastIndex stays set after a write, so the same element can be written several times
            // in a row.
            return elements[lastIndex = i];
        }

        @Override
        public void remove() {
            // The length is fixed, so elements can be neither removed nor added.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasPrevious() {
            return index > offset;
        }

        /**
         * Going back returns the element just before the cursor, which is the one a preceding next
         * returned.
         */
        @Override
        public double previousDouble() {
            final int i = index - 1;
            if (i < offset) throw new NoSuchElementException();
            assert (i < elements.length);
            index = i;
            return elements[lastIndex = i];
        }

        @Override
        public int nextIndex() {
            return index - offset;
        }

        @Override
        public int previousIndex() {
            return index - offset - 1;
        }

        @Override
        public void setDouble(final double value) {
            // Fails until next or previous has returned an element.
            if (lastIndex < 0) throw new IllegalStateException();
            assert (lastIndex < offset + length);
            assert (lastIndex < elements.length);
            // The absolute index is turned back into a range index, so bounds checks and flag
            // updates apply as for any other write.
            MutableDoubleArrayImpl.this.set(lastIndex - offset, value); // for filtration by sub-classes
        }

        @Override
        public void addDouble(final double value) {
            throw new UnsupportedOperationException();
        }
    }

    // END Iterator

    // ElementIterable

    @Override
    public ArrayIterator.OfDouble iterator() {
        return new ArrayIteratorImpl();
    }

    @Override
    public ArrayIterator.OfDouble iterator(final int index) {
        // index == length is accepted and gives an iterator at the end; larger values throw.
        if (index > length) throw new IndexOutOfBoundsException();
        return new ArrayIteratorImpl(index);
    }

    // END ElementIterable

    // Serialization

    @Override
    Object writeReplace() {
        // A proxy is written instead, so a sub-array is serialized as a standalone array holding
        // only its range.
        return new SerializationProxy(this);
    }

    /**
     * Rejects direct deserialization; a serialization proxy is required.
     */
    private void readObject(final ObjectInputStream s) throws InvalidObjectException {
        // Rejects streams that carry this class directly rather than the proxy.
        throw new InvalidObjectException("Proxy required");
    }

    /**
     * Serialization proxy for {@link MutableDoubleArrayImpl}.
     * Only the elements within the range are written; they are read
     * back into a new array starting at offset 0.
     */
    private static class SerializationProxy
        implements Serializable {

        static final long serialVersionUID = -766062994654810934L;

        /**
         * offset and elements are transient, so defaultWriteObject writes only length and
         * characteristics, and writeObject then streams the range after them.
         */
        transient int offset;

        final int length;

        final int characteristics;

        transient double[] elements;

        SerializationProxy(final MutableDoubleArrayImpl array) {
            offset          = array.offset;
            length          = array.length;
            characteristics = array.characteristics;
            elements        = array.elements;
        }

        private void writeObject(final ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();

            // Writes exactly length doubles starting at offset; elements outside the range are not
            // written.
            for (int i = 0; i < length; ++i) s.writeDouble(elements[offset + i]);
        }

        private void readObject(final ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();

            // Reads into a fresh array of exactly length elements, which is why the restored array
            // starts at offset 0.
            elements = new double[length];
            for (int i = 0; i < length; ++i) elements[i] = s.readDouble();
        }

        private Object readResolve() {
            // The result is always a top-level array with offset 0, even when a sub-array was
            // written, and it keeps the flags recorded when it was written.
            return new MutableDoubleArrayImpl(elements, 0, length, characteristics, false);
        }
    }

    // END Serialization
}
