/*
 * Implements a mutable boolean array over a boolean[] window and keeps its characteristic bits up
 * to date as elements are written. Every change to those bits goes through an ArrayContext.
 * doAction hands that context to an action and detaches it meanwhile, so inside the action the
 * bits move only when the action sets them. Writes keep SORTED and DISTINCT accurate by comparing
 * each written value with its neighbours. offset, length and subArray return subviews built on the
 * parent's elements, and these pass narrowed bits and neighbour checks on to their parent.
 */
package org.quanodor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

class MutableBooleanArrayImpl extends BooleanArrayImpl implements MutableBooleanArray, MutableArrayCharacteristics {
    /**
     * Transient and set per instance by the field initializer. It is null only while doAction
     * runs, which is how the other methods detect an action in progress.
     */
    transient ArrayContext context = new ArrayContextImpl();

    MutableBooleanArrayImpl(@Nonnull boolean[] array,
            int offset, int length, int characteristics, boolean copy) {
        super(array, offset, length, characteristics, copy);
    }

    protected ArrayContext getArrayContext() {
        return context;
    }

    /**
     * Called only with SORTED set and after the element is written. The new value is compared
     * with its neighbours inside this view. A false right of a true, or a true left of a false,
     * clears SORTED and DISTINCT; an equal neighbour clears only DISTINCT. Example: [true, false]
     * with index 1 set to false clears SORTED and DISTINCT.
     */
    protected void updateCharacteristics(int elementIndex, boolean value) {
        assert hasCharacteristics(SORTED);
        // A view of zero or one element is always sorted and distinct, so there is nothing to
        // compare.
        if (length <= 1) {
            return;
        }
        // Neighbours outside this view are not looked at here; subviews pass the call on to their
        // parent for that.
        if (elementIndex > offset) {
            if (!value && elements[elementIndex - 1]) {
                removeCharacteristics(SORTED | DISTINCT);
            } else if (value == elements[elementIndex - 1]) {
                removeCharacteristics(DISTINCT);
            }
        }
        if (elementIndex < offset + length - 1) {
            if (value && !elements[elementIndex + 1]) {
                removeCharacteristics(SORTED | DISTINCT);
            } else if (value == elements[elementIndex + 1]) {
                removeCharacteristics(DISTINCT);
            }
        }
    }

    protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Boolean> array) {
        assert hasCharacteristics(SORTED);
        int len = array.length();
        // When the written range covers the whole view there are no neighbours left to check.
        // setAll always hits this case, since it requires equal lengths.
        if (length <= len) {
            return;
        }
        // Only the first and last written elements are compared with their outside neighbours; the
        // interior's order comes from the characteristics already copied from the source.
        if (len > 0) {
            updateCharacteristics(elementIndex, elements[elementIndex]);
        }
        // The second check is skipped once the first has cleared SORTED.
        if (len > 1 && hasCharacteristics(SORTED)) {
            updateCharacteristics(elementIndex + len - 1, elements[elementIndex + len - 1]);
        }
    }

    @Override
    public int characteristics(int characteristics) {
        // An unchanged value or a detached context leaves the bits as they are; otherwise the
        // context applies filterCharacteristics and stores the result.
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
        // NONNULL and MUTABLE are always set, whatever is passed.
        return characteristics | NONNULL | MUTABLE;
    }

    @Override
    public final <T> T doAction(@Nonnull ArrayAction<T> action) {
        ArrayContext context = getArrayContext();
        // A null context means an action is already running on this array or, for a subview, on
        // its parent, so nesting is refused.
        if (context == null) {
            throw new IllegalStateException();
        }
        try {
            // With context null, characteristics(int) ignores every change, so set, sort and
            // array() leave the bits alone until the finally block restores the context, even if
            // the action throws.
            this.context = null;
            return action.run(context);
        } finally {
            this.context = context;
        }
    }

    @Override
    public boolean[] array() {
        // Outside doAction, handing out the backing array clears every bit. filterCharacteristics
        // then puts back NONNULL and MUTABLE, leaving only those two.
        removeCharacteristics(characteristics);
        return elements;
    }

    @Override
    public Boolean set(int index, Boolean object) {
        if (Tripwire.ENABLED) {
            Tripwire.trip(getClass());
        }
        // Because of unboxing, a null element throws NullPointerException; the old value comes
        // back boxed.
        return setBoolean(index, object);
    }

    @Override
    public boolean setBoolean(int index, boolean value) {
        rangeCheck(index);
        int elementIndex = offset + index;
        boolean oldValue = elements[elementIndex];
        elements[elementIndex] = value;
        // Neighbour checks run only while SORTED is set, and a write never adds bits back.
        if (hasCharacteristics(SORTED)) {
            updateCharacteristics(elementIndex, value);
        }
        return oldValue;
    }

    @Override
    public void setAll(@Nonnull Array<? extends Boolean> array) {
        int lengthDiff = array.length() - length;
        // Equal lengths are required, and a mismatch throws before anything is written.
        if (lengthDiff == 0) {
            // booleanReadAccess supplies the source values, which are read from the source's own
            // offset into this view's offset.
            System.arraycopy(UnsafeArray.booleanReadAccess(array),
                    array.offset(), elements, offset, length);
            // The bits are replaced by the source's, with NONNULL and MUTABLE forced back by
            // filterCharacteristics; a SORTED source then only needs its edges checked.
            characteristics(array.characteristics());
            if (hasCharacteristics(SORTED)) {
                updateCharacteristics(offset, array);
            }
        } else {
            throw new IllegalArgumentException(
                    String.format("Array length (%d) not equal to length of this array (%d).",
                            array.length(), length));
        }
    }

    @Override
    public void sort() {
        // Skipped when SORTED is already set; afterwards SORTED is added through the context.
        if (!hasCharacteristics(SORTED)) {
            Arrays.sort(elements, offset, offset + length);
            addCharacteristics(SORTED);
        }
    }

    @Override
    public void parallelSort() {
        if (!hasCharacteristics(SORTED)) {
            Arrays.parallelSort(elements, offset, offset + length);
            addCharacteristics(SORTED);
        }
    }

    private class ArrayContextImpl implements ArrayContext {
        @Override
        public Object array() {
            return elements;
        }

        @Override
        public int characteristics(int newCharacteristics) {
            // This is the only write to the characteristics field in this class, so
            // filterCharacteristics applies to every change.
            characteristics = filterCharacteristics(newCharacteristics);
            return characteristics;
        }

        @Override
        public int characteristics() {
            return characteristics;
        }
    }

    /**
     * A view over part of a parent array. Its offset is already absolute in the parent's elements,
     * so element indexes go to the parent unchanged.
     */
    private static class SubMutableBooleanArrayImpl extends MutableBooleanArrayImpl {
        final MutableBooleanArrayImpl parent;

        SubMutableBooleanArrayImpl(@Nonnull MutableBooleanArrayImpl parent, int offset, int length) {
            super(parent.elements, offset, length, parent.characteristics, false);
            this.parent = parent;
        }

        @Override
        protected ArrayContext getArrayContext() {
            // The view has its own context but is treated as detached while the parent is inside
            // doAction.
            return parent.getArrayContext() == null ? null : context;
        }

        @Override
        protected void updateCharacteristics(int elementIndex, boolean value) {
            super.updateCharacteristics(elementIndex, value);
            // After checking inside its own bounds, the view repeats the check with the parent's
            // wider bounds, which can see neighbours just outside the view.
            if (parent.hasCharacteristics(SORTED)) {
                parent.updateCharacteristics(elementIndex, value);
            }
        }

        @Override
        protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Boolean> array) {
            super.updateCharacteristics(elementIndex, array);
            if (parent.hasCharacteristics(SORTED)) {
                parent.updateCharacteristics(elementIndex, array);
            }
        }

        @Override
        public int characteristics(int characteristics) {
            // Any bit the view drops is also dropped from the parent, but bits the view gains,
            // such as SORTED after sort(), are not added to the parent.
            parent.retainCharacteristics(characteristics);
            return super.characteristics(characteristics);
        }
    }

    @Override
    public MutableBooleanArray offset(int offset) {
        if (offset == 0) {
            return this;
        }
        // Offsets are absolute: offset 2 and length 5 with offset(3) gives a subview at offset 5
        // of length 2, whose parent is this array.
        int newOffset = this.offset + offset;
        int newLength = length - offset;
        subArrayCheck(newOffset, newLength);
        return new SubMutableBooleanArrayImpl(this, newOffset, newLength);
    }

    @Override
    public MutableBooleanArray length(int length) {
        if (this.length == length) {
            return this;
        }
        subArrayCheck(offset, length);
        return new SubMutableBooleanArrayImpl(this, offset, length);
    }

    @Override
    public MutableBooleanArray subArray(int fromIndex, int toIndex) {
        int newOffset = offset + fromIndex;
        int newLength = toIndex - fromIndex;
        if (newOffset == offset && newLength == length) {
            return this;
        }
        subArrayCheck(newOffset, newLength);
        return new SubMutableBooleanArrayImpl(this, newOffset, newLength);
    }

    private class ArrayIteratorImpl implements ArrayIterator.OfBoolean {
        /**
         * index is an absolute position in elements. lastIndex, also absolute, stays -1 until next
         * or previous returns an element and is not reset by a write, so setBoolean may be
         * repeated.
         */
        int index;
        int lastIndex = -1;

        ArrayIteratorImpl() {
            this(0);
        }

        ArrayIteratorImpl(int index) {
            this.index = MutableBooleanArrayImpl.this.offset + index;
        }

        @Override
        public boolean hasNext() {
            return index < offset + length;
        }

        @Override
        public boolean nextBoolean() {
            int i = index;
            if (i >= offset + length) {
                throw new NoSuchElementException();
            }
            assert i < elements.length;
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
        public boolean previousBoolean() {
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
            return index - offset;
        }

        @Override
        public int previousIndex() {
            return index - offset - 1;
        }

        @Override
        public void setBoolean(boolean value) {
            if (lastIndex < 0) {
                throw new IllegalStateException();
            }
            assert lastIndex < offset + length && lastIndex < elements.length;
            // lastIndex is an index into the backing array, set() expects one relative to offset
            MutableBooleanArrayImpl.this.set(lastIndex - offset, value);
        }

        @Override
        public void addBoolean(boolean value) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public ArrayIterator.OfBoolean iterator() {
        return new ArrayIteratorImpl();
    }

    @Override
    public ArrayIterator.OfBoolean iterator(int index) {
        // An index equal to length is accepted and places the cursor after the last element.
        if (index > length) {
            throw new IndexOutOfBoundsException();
        }
        return new ArrayIteratorImpl(index);
    }

    @Override
    Object writeReplace() {
        return new SerializationProxy(this);
    }

    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        throw new InvalidObjectException("Proxy required");
    }

    private static class SerializationProxy implements Serializable {
        static final long serialVersionUID = -4560912380643845403L;
        /**
         * offset is not written, because the values come back in a new array starting at 0.
         */
        transient int offset;
        final int length;
        final int characteristics;
        transient boolean[] elements;

        SerializationProxy(MutableBooleanArrayImpl array) {
            offset = array.offset;
            length = array.length;
            characteristics = array.characteristics;
            elements = array.elements;
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
            // Only the view's length values are written, one boolean each, after length and
            // characteristics.
            for (int i = 0; i < length; i++) {
                s.writeBoolean(elements[offset + i]);
            }
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            elements = new boolean[length];
            for (int i = 0; i < length; i++) {
                elements[i] = s.readBoolean();
            }
        }

        private Object readResolve() {
            // The result is a standalone array, so a subview loses its link to the parent.
            return new MutableBooleanArrayImpl(elements, 0, length, characteristics, false);
        }
    }
}
