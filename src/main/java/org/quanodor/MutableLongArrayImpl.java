/*
 * Keeps a mutable view over a window of a long[] (offset and length) and keeps its characteristic
 * bits in step with each write instead of rescanning the values. setLong, set, setAll and the
 * iterator store into the shared elements array; while SORTED holds, only the neighbours of the
 * written slot are compared. Views made by offset, length and subArray share that array and pass
 * the same checks up to their parent. Characteristic changes go through an ArrayContext, which
 * doAction hands to an action and detaches until the action ends. Serialization goes through a
 * proxy that writes only the window's values and rebuilds an array at offset 0.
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
 * Implementation of {@code MutableLongArray}.
 */
class MutableLongArrayImpl extends LongArrayImpl implements MutableLongArray, MutableArrayCharacteristics {

    /**
     * getArrayContext hands this out, and characteristics(int) uses it to store new bits. doAction
     * sets it to null while an action runs and restores it afterwards, which is how nested actions
     * and outside changes to the bits are refused.
     */
    transient ArrayContext context = new ArrayContextImpl();

    MutableLongArrayImpl(@Nonnull long[] array, int offset, int length, int characteristics, boolean copy) {
        super(array, offset, length, characteristics, copy);
    }

    /**
     * Sub-views override this to return null whenever their parent's context is detached, so an
     * action running on a parent also blocks its views.
     */
    protected ArrayContext getArrayContext() {
        return context;
    }

    /**
     * Called after elements[elementIndex] has been written, with an absolute index into elements.
     * Only the neighbours inside this view are compared, so no rescan is needed. Example: {1, 3,
     * 5} with the middle set to 6 clears SORTED and DISTINCT; set to 5 it clears only DISTINCT.
     */
    protected void updateCharacteristics(int elementIndex, long value) {
        assert hasCharacteristics(SORTED);

        // A misordered neighbour clears SORTED and DISTINCT, an equal neighbour clears DISTINCT.
        if (length > 1) {
            // Testing elementIndex > offset keeps the left comparison inside this view, so the
            // first slot of a view is never compared with an element outside it.
            if (elementIndex > offset) {
                if (value < elements[elementIndex - 1]) {
                    removeCharacteristics(SORTED | DISTINCT);
                } else if (value == elements[elementIndex - 1]) {
                    removeCharacteristics(DISTINCT);
                }
            }

            // offset + length - 1 is the view's last absolute slot, which has no right neighbour
            // to check.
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
     * Compares only the two ends of a block of len elements written at elementIndex. The block's
     * inner order is taken from the characteristics adopted just before. The second check is
     * skipped once the first has cleared SORTED, because the single-value overload asserts SORTED.
     * Nothing is compared unless this view is longer than the block.
     */
    protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Long> array) {
        assert hasCharacteristics(SORTED);

        int len = array.length();

        if (length > len) {
            if (len > 0) {
                updateCharacteristics(elementIndex, elements[elementIndex]);
            }

            if (len > 1 && hasCharacteristics(SORTED)) {
                updateCharacteristics(elementIndex + len - 1, elements[elementIndex + len - 1]);
            }
        }
    }

    /**
     * Returns the current bits unchanged when the request equals them or when no context is
     * attached, as during doAction. Otherwise the context stores
     * filterCharacteristics(characteristics) and returns that value, which can differ from the
     * argument.
     */
    @Override
    public int characteristics(int characteristics) {
        if (characteristics != this.characteristics) {
            ArrayContext context = getArrayContext();

            if (context != null) {
                return context.characteristics(characteristics);
            }
        }

        return this.characteristics;
    }

    @Override
    protected int filterCharacteristics(int characteristics) {
        // NONNULL and MUTABLE stay set for long elements whatever value is requested.
        return characteristics | NONNULL | MUTABLE;
    }

    /**
     * The context is captured before the field is cleared. Inside run, a nested doAction therefore
     * throws IllegalStateException, and characteristics(int) leaves the bits unchanged unless the
     * action uses the context it was given. The finally block restores the field even when run
     * throws.
     */
    @Override
    public final <T> T doAction(@Nonnull ArrayAction<T> action) {
        ArrayContext context = getArrayContext();

        if (context == null) {
            throw new IllegalStateException();
        }

        try {
            this.context = null;
            return action.run(context);
        } finally {
            this.context = context;
        }
    }

    /**
     * Every bit held is passed to removeCharacteristics before the raw array is exposed, because
     * direct writes to it bypass the neighbour checks in setLong. The whole backing array is
     * returned, not just the offset..offset+length window.
     */
    @Override
    public long[] array() {
        removeCharacteristics(characteristics);

        return elements;
    }

    /**
     * Boxed entry point: it calls Tripwire.trip when Tripwire is enabled, then unboxes into
     * setLong, so a null argument throws NullPointerException there.
     */
    @Override
    public Long set(int index, Long object) {
        if (Tripwire.ENABLED) {
            Tripwire.trip(getClass());
        }

        return setLong(index, object);
    }

    @Override
    public long setLong(int index, long value) {
        rangeCheck(index);

        // rangeCheck validates the view-relative index before it is turned into an absolute slot
        // of elements.
        int elementIndex = offset + index;
        long oldValue = elements[elementIndex];
        elements[elementIndex] = value;

        // Only a sorted view needs its neighbours checked, and updateCharacteristics asserts
        // SORTED.
        if (hasCharacteristics(SORTED)) {
            updateCharacteristics(elementIndex, value);
        }

        return oldValue;
    }

    /**
     * Lengths must match, or IllegalArgumentException is thrown before anything is copied; for
     * example, a 3-element source and a 4-element view give a message naming 3 and 4. After the
     * copy, the source's bits are adopted through characteristics(int), which changes nothing
     * while an action holds the context.
     */
    @Override
    public void setAll(@Nonnull Array<? extends Long> array) {
        int lengthDiff = array.length() - length;

        if (lengthDiff == 0) {
            System.arraycopy(UnsafeArray.longReadAccess(array), array.offset(), elements, offset, length);

            characteristics(array.characteristics());

            if (hasCharacteristics(SORTED)) {
                updateCharacteristics(offset, array);
            }
        } else {
            throw new IllegalArgumentException(String.format("Array length (%d)"
                    + " not equal to length of this array (%d).", array.length(), length));
        }
    }

    @Override
    public void sort() {
        // Sorting is skipped when SORTED is already set. The range is offset inclusive to offset +
        // length exclusive.
        if (!hasCharacteristics(SORTED)) {
            java.util.Arrays.sort(elements, offset, offset + length);

            addCharacteristics(SORTED);
        }
    }

    @Override
    public void parallelSort() {
        // Same decision as sort, but through Arrays.parallelSort; SORTED is added only after the
        // call returns.
        if (!hasCharacteristics(SORTED)) {
            java.util.Arrays.parallelSort(elements, offset, offset + length);

            addCharacteristics(SORTED);
        }
    }

    /**
     * Gives an action the raw backing array and write access to the bits. Writes pass through
     * filterCharacteristics, so NONNULL and MUTABLE cannot be dropped this way.
     */
    private class ArrayContextImpl implements ArrayContext {
        @Override
        public Object array() {
            return elements;
        }

        @Override
        public int characteristics(int newCharacteristics) {
            MutableLongArrayImpl.this.characteristics = filterCharacteristics(newCharacteristics);
            return MutableLongArrayImpl.this.characteristics;
        }

        @Override
        public int characteristics() {
            return MutableLongArrayImpl.this.characteristics;
        }
    }

    /**
     * A view that shares the parent's elements array (copy is false) and starts from the parent's
     * bits at creation, then keeps its own offset, length and bits. A view of a view holds only
     * its immediate parent, so neighbour checks climb the chain one level at a time.
     */
    private static class SubMutableLongArrayImpl extends MutableLongArrayImpl {
        final MutableLongArrayImpl parent;

        SubMutableLongArrayImpl(@Nonnull MutableLongArrayImpl parent, int offset, int length) {
            super(parent.elements, offset, length, parent.characteristics, false);
            this.parent = parent;
        }

        @Override
        protected ArrayContext getArrayContext() {
            // For a chain of views this is null as soon as any ancestor is inside doAction.
            return parent.getArrayContext() == null ? null : context;
        }

        @Override
        protected void updateCharacteristics(int elementIndex, long value) {
            // This view's check runs first, then the parent's with the same absolute index, so the
            // parent also sees neighbours outside the view. Example: parent {1, 3, 5, 7} and view
            // subArray(1, 3) = {3, 5}. Setting view index 1 to 8 keeps the view SORTED, since only
            // 3 lies to its left inside the view, but the parent compares 8 with 7 and loses
            // SORTED and DISTINCT.
            super.updateCharacteristics(elementIndex, value);

            if (parent.hasCharacteristics(SORTED)) {
                parent.updateCharacteristics(elementIndex, value);
            }
        }

        @Override
        protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Long> array) {
            super.updateCharacteristics(elementIndex, array);

            if (parent.hasCharacteristics(SORTED)) {
                parent.updateCharacteristics(elementIndex, array);
            }
        }

        @Override
        public int characteristics(int characteristics) {
            // The requested bits go to the parent's retainCharacteristics before this view applies
            // them to itself.
            parent.retainCharacteristics(characteristics);
            return super.characteristics(characteristics);
        }
    }

    @Override
    public MutableLongArray offset(int offset) {
        // offset is relative to this view. On a view at absolute offset 1 with length 5, offset(2)
        // gives absolute offset 3 and length 3.
        if (offset == 0) {
            return this;
        }

        int newOffset = this.offset + offset;
        int newLength = length - offset;

        subArrayCheck(newOffset, newLength);

        return new SubMutableLongArrayImpl(this, newOffset, newLength);
    }

    @Override
    public MutableLongArray length(int length) {
        if (this.length == length) {
            return this;
        }

        // Keeps this view's start and changes only the length; subArrayCheck receives the absolute
        // offset.
        subArrayCheck(offset, length);

        return new SubMutableLongArrayImpl(this, offset, length);
    }

    @Override
    public MutableLongArray subArray(int fromIndex, int toIndex) {
        int newOffset = offset + fromIndex;
        int newLength = toIndex - fromIndex;

        // Both indexes are view-relative. The full range returns this array; any other range is
        // checked and becomes a view whose parent is this array.
        if (newOffset == offset && newLength == length) {
            return this;
        }

        subArrayCheck(newOffset, newLength);

        return new SubMutableLongArrayImpl(this, newOffset, newLength);
    }

    /**
     * index is an absolute slot in elements. lastIndex stays -1 until next or previous has
     * returned a value, then records that slot for setLong.
     */
    private class ArrayIteratorImpl implements ArrayIterator.OfLong {

        int index, lastIndex = -1;

        ArrayIteratorImpl() {
            this(0);
        }

        ArrayIteratorImpl(int index) {
            // The view-relative start is turned into an absolute slot here; iterator(int) has
            // already rejected starts past length.
            this.index = offset + index;
        }

        @Override
        public boolean hasNext() {
            return index < offset + length;
        }

        @Override
        public long nextLong() {
            int i = index;

            if (i >= offset + length) {
                throw new NoSuchElementException();
            }

            assert i < elements.length;
            // The cursor moves past the slot it returns, so calling previousLong right after
            // nextLong returns the same element again.
            index = i + 1;
            return elements[lastIndex = i];
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasPrevious() {
            return index > offset;
        }

        @Override
        public long previousLong() {
            int i = index - 1;

            if (i < offset) {
                throw new NoSuchElementException();
            }

            assert i < elements.length;
            index = i;
            return elements[lastIndex = i];
        }

        @Override
        public int nextIndex() {
            // Turns the absolute cursor back into a view position; for example, offset 2 and index
            // 4 give 2.
            return index - offset;
        }

        @Override
        public int previousIndex() {
            return index - offset - 1;
        }

        @Override
        public void setLong(long value) {
            // Writes through the boxed set, so Tripwire is reported when enabled and the checks in
            // setLong apply. lastIndex is kept, so repeated calls rewrite the same slot.
            if (lastIndex < 0) {
                throw new IllegalStateException();
            }

            assert lastIndex < offset + length && lastIndex < elements.length;
            // lastIndex is an index into elements; set() expects an index relative to offset
            MutableLongArrayImpl.this.set(lastIndex - offset, value);
        }

        @Override
        public void addLong(long value) {
            throw new UnsupportedOperationException();
        }

    }

    @Override
    public ArrayIterator.OfLong iterator() {
        return new ArrayIteratorImpl();
    }

    @Override
    public ArrayIterator.OfLong iterator(int index) {
        // An index equal to length is accepted and gives a cursor at the end, where hasNext is
        // false and previousLong returns the last element.
        if (index > length) {
            throw new IndexOutOfBoundsException();
        }

        return new ArrayIteratorImpl(index);
    }

    @Override
    Object writeReplace() {
        return new SerializationProxy(this);
    }

    /**
     * A stream that carries this class directly is rejected, so instances come back only through
     * the proxy's readResolve.
     */
    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        throw new InvalidObjectException("Proxy required");
    }

    /**
     * offset and elements are transient. writeObject sends the default fields and then only the
     * window's values, and readObject builds a compact array from them. A view at offset 2 with
     * length 3 therefore comes back as a standalone 3-element array at offset 0, without its
     * parent.
     */
    private static class SerializationProxy implements Serializable {
        static final long serialVersionUID = -645318356193996199L;

        transient int offset;
        final int length;
        final int characteristics;

        transient long[] elements;

        SerializationProxy(MutableLongArrayImpl array) {
            offset = array.offset;
            length = array.length;
            characteristics = array.characteristics;

            elements = array.elements;
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();

            for (int i = 0; i < length; i++) {
                s.writeLong(elements[offset + i]);
            }
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();

            elements = new long[length];

            for (int i = 0; i < length; i++) {
                elements[i] = s.readLong();
            }
        }

        private Object readResolve() {
            // With copy false, the newly read array becomes the backing array; the bits are
            // restored as written, and the field initializer creates a fresh context.
            return new MutableLongArrayImpl(elements, 0, length, characteristics, false);
        }
    }
}
