/*
 * Implements a mutable byte array as a window (offset, length) over a shared byte[] plus a
 * characteristics bit set. Writes clear SORTED and DISTINCT when a new value breaks order with its
 * neighbours, and sort sets SORTED again. Views made by offset, length and subArray share the
 * elements, start with the parent's bits and pass bit changes up to it. characteristics(int)
 * changes bits only through an ArrayContext, which doAction lends out and withholds meanwhile.
 * Serialization goes through a proxy that writes only the window.
 */
package org.quanodor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

class MutableByteArrayImpl extends ByteArrayImpl implements MutableByteArray, MutableArrayCharacteristics {
    /**
     * Only length and characteristics go through default serialization, because offset and
     * elements are transient. writeObject then streams the length visible bytes starting at
     * offset, so a view writes its own window and not the whole shared backing array.
     */
    private static class SerializationProxy implements Serializable {
        static final long serialVersionUID = 8314066918677638792L;

        transient int offset;
        final int length;
        final int characteristics;
        transient byte[] elements;

        SerializationProxy(MutableByteArrayImpl array) {
            this.offset = array.offset;
            this.length = array.length;
            this.characteristics = array.characteristics;
            this.elements = array.elements;
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();

            for (int i = 0; i < length; ++i) {
                s.writeByte(elements[offset + i]);
            }
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();

            // Exactly length bytes are allocated, so the result starts at offset 0: a view with
            // offset 4 and length 3 comes back as a three-byte array. A negative length from the
            // stream fails here with NegativeArraySizeException.
            elements = new byte[length];
            for (int i = 0; i < length; ++i) {
                elements[i] = s.readByte();
            }
        }

        /**
         * Replaces the proxy with a standalone array over the bytes just read, keeping the
         * characteristics but no parent link; false is passed for copy.
         */
        private Object readResolve() {
            return new MutableByteArrayImpl(elements, 0, length, characteristics, false);
        }
    }

    /**
     * index is an absolute position in elements between offset and offset + length. lastIndex is
     * the absolute position of the element last returned by nextByte or previousByte, and is -1
     * before any.
     */
    private final class ArrayIteratorImpl implements ArrayIterator.OfByte {
        int index;
        int lastIndex = -1;

        ArrayIteratorImpl() {
            this(0);
        }

        ArrayIteratorImpl(int index) {
            // Turns the relative start into an absolute position: offset 5 and index 2 start the
            // cursor before elements[7].
            this.index = MutableByteArrayImpl.this.offset + index;
        }

        @Override
        public boolean hasNext() {
            return index < MutableByteArrayImpl.this.offset + MutableByteArrayImpl.this.length;
        }

        @Override
        public byte nextByte() {
            final int i = index;
            if (i >= MutableByteArrayImpl.this.offset + MutableByteArrayImpl.this.length) {
                throw new NoSuchElementException();
            }

            assert (i < elements.length);

            index = i + 1;
            return elements[lastIndex = i];
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasPrevious() {
            return index > MutableByteArrayImpl.this.offset;
        }

        @Override
        public byte previousByte() {
            final int i = index - 1;
            if (i < MutableByteArrayImpl.this.offset) {
                throw new NoSuchElementException();
            }

            assert (i < elements.length);

            index = i;
            return elements[lastIndex = i];
        }

        @Override
        public int nextIndex() {
            // Converts back to a relative index: with offset 5 and index 7, nextIndex is 2 and
            // previousIndex is 1.
            return index - MutableByteArrayImpl.this.offset;
        }

        @Override
        public int previousIndex() {
            return index - MutableByteArrayImpl.this.offset - 1;
        }

        @Override
        public void setByte(byte e) {
            // Throws until nextByte or previousByte has returned an element. lastIndex is never
            // reset, so repeated calls overwrite the same element. The write goes through the
            // boxed set(), so Tripwire may trip and SORTED is re-checked as for setByte.
            if (lastIndex < 0) {
                throw new IllegalStateException();
            }

            assert (lastIndex < offset + length);
            assert (lastIndex < elements.length);

            // lastIndex is an index into the backing array, set() expects one relative to this array
            MutableByteArrayImpl.this.set(lastIndex - MutableByteArrayImpl.this.offset, e);
        }

        @Override
        public void addByte(byte e) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The field is transient but rebuilt by its initializer on every construction, including the
     * one in the proxy's readResolve. doAction sets it to null while an action runs.
     */
    transient ArrayContext context = new ArrayContextImpl();

    MutableByteArrayImpl(@Nonnull byte[] array, int offset, int length, int characteristics, boolean copy) {
        super(array, offset, length, characteristics, copy);
    }

    protected ArrayContext getArrayContext() {
        return context;
    }

    // Drops characteristics the new element breaks with respect to its neighbours.
    protected void updateCharacteristics(int elementIndex, byte element) {
        // Reached only while SORTED is set. elementIndex is absolute, and neighbours are compared
        // only inside this window: with offset 2 and length 3, a write at elements[2] is compared
        // with elements[3] but never with elements[1].
        assert (hasCharacteristics(SORTED));

        // In a sorted window equal values are adjacent, so checking the two neighbours catches
        // both a break in order and a new duplicate. A one-element window has no neighbours.
        if (length > 1) {
            if (elementIndex > offset) {
                // byte comparison is signed (-128 to 127). A smaller left neighbour clears SORTED
                // and DISTINCT; an equal one clears only DISTINCT.
                if (element < elements[elementIndex - 1]) {
                    removeCharacteristics(SORTED | DISTINCT);
                } else if (element == elements[elementIndex - 1]) {
                    removeCharacteristics(DISTINCT);
                }
            }

            // Example with window [1, 5, 9] and a new middle value: 7 keeps both flags. 9 equals
            // the right neighbour, so only DISTINCT goes. 10 exceeds 9, so both flags go.
            if (elementIndex < offset + length - 1) {
                if (element > elements[elementIndex + 1]) {
                    removeCharacteristics(SORTED | DISTINCT);
                } else if (element == elements[elementIndex + 1]) {
                    removeCharacteristics(DISTINCT);
                }
            }
        }
    }

    protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Byte> elements) {
        assert (hasCharacteristics(SORTED));

        int len = elements.length();

        // Only the first and last positions of a block shorter than the window are compared,
        // reading this.elements, since the parameter supplies just the length. setAll requires
        // equal lengths, so its call leaves the bits as copied.
        if (length > len) {
            if (len > 0) {
                updateCharacteristics(elementIndex, this.elements[elementIndex]);
            }

            // Skipped once the first check has cleared SORTED, which keeps the assert in the
            // single-element overload true.
            if (len > 1 && hasCharacteristics(SORTED)) {
                updateCharacteristics(elementIndex + len - 1, this.elements[elementIndex + len - 1]);
            }
        }
    }

    /**
     * Returns the current bits unchanged when the request equals them or when there is no context,
     * as during doAction or for a view whose parent's context is lent out. Otherwise the context
     * stores the filtered value, so a request for SORTED yields SORTED | NONNULL | MUTABLE.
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
        // NONNULL and MUTABLE are always set on this type, whatever value is requested.
        return characteristics | NONNULL | MUTABLE;
    }

    /**
     * While the action runs the field is null. A nested doAction therefore throws
     * IllegalStateException, and characteristics(int) only reports the bits, so the action changes
     * them through the context it receives. The finally block restores the context even when the
     * action throws.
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

    @Override
    public byte[] array() {
        // Every set bit is dropped because the caller can now change elements without these
        // checks. The whole shared backing array is returned, so a view's elements begin at its
        // offset in it.
        removeCharacteristics(characteristics);
        return elements;
    }

    @Override
    public Byte set(int index, Byte e) {
        if (Tripwire.ENABLED) {
            Tripwire.trip(getClass());
        }

        return setByte(index, e);
    }

    @Override
    public byte setByte(int index, byte e) {
        rangeCheck(index);

        int elementIndex = offset + index;
        byte oldValue = elements[elementIndex];
        elements[elementIndex] = e;

        // Only a set SORTED flag is re-checked. A write never turns the flag back on.
        if (hasCharacteristics(SORTED)) {
            updateCharacteristics(elementIndex, e);
        }

        return oldValue;
    }

    @Override
    public void setAll(@Nonnull Array<? extends Byte> array) {
        // Copies into this window, then requests the source's bits through characteristics(int).
        // With a context, this array takes them filtered; without one, its bits stay as they were.
        // A length mismatch throws before anything changes.
        final int lengthDiff = array.length() - length;
        if (lengthDiff == 0) {
            System.arraycopy(UnsafeArray.byteReadAccess(array), array.offset(), elements, offset, length);
            characteristics(array.characteristics());
            if (hasCharacteristics(SORTED)) {
                updateCharacteristics(offset, array);
            }
        } else {
            throw new IllegalArgumentException(String.format(
                    "Array length (%d) not equal to length of this array (%d).",
                    array.length(),
                    length));
        }
    }

    @Override
    public void sort() {
        // The sort is skipped when SORTED is already set, and SORTED is set once the sort
        // finishes.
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

    private class ArrayContextImpl implements ArrayContext {
        @Override
        public Object array() {
            return elements;
        }

        @Override
        public int characteristics(int characteristics) {
            MutableByteArrayImpl.this.characteristics = filterCharacteristics(characteristics);
            return MutableByteArrayImpl.this.characteristics;
        }

        @Override
        public int characteristics() {
            return MutableByteArrayImpl.this.characteristics;
        }
    }

    private static class SubMutableByteArrayImpl extends MutableByteArrayImpl {
        final MutableByteArrayImpl parent;

        SubMutableByteArrayImpl(@Nonnull MutableByteArrayImpl array, int offset, int length) {
            super(
                    array.elements,
                    offset,
                    length,
                    array.characteristics,
                    false);
            this.parent = array;
        }

        @Override
        protected ArrayContext getArrayContext() {
            return parent.getArrayContext() == null ? null : context;
        }

        @Override
        protected void updateCharacteristics(int elementIndex, byte element) {
            super.updateCharacteristics(elementIndex, element);
            // The parent is only updated while it has SORTED itself: a sorted view may lie in an
            // unsorted parent.
            if (parent.hasCharacteristics(SORTED)) {
                // The parent compares against its own, possibly wider, window. Take parent [1, 2,
                // 3, 4] and a view over [2, 3]: writing 5 at the view's last position keeps the
                // view SORTED but clears SORTED and DISTINCT on the parent, whose next element 4
                // is smaller.
                parent.updateCharacteristics(elementIndex, element);
            }
        }

        @Override
        protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends Byte> elements) {
            super.updateCharacteristics(elementIndex, elements);
            if (parent.hasCharacteristics(SORTED)) {
                parent.updateCharacteristics(elementIndex, elements);
            }
        }

        @Override
        public int characteristics(int characteristics) {
            parent.retainCharacteristics(characteristics);
            return super.characteristics(characteristics);
        }
    }

    @Override
    public MutableByteArray offset(int offset) {
        if (offset == 0) {
            return this;
        }

        // The argument is relative: a window with offset 2 and length 5 asked for offset(3)
        // becomes a view with offset 5 and length 2 over the same elements.
        int newOffset = this.offset + offset;
        int newLength = this.length - offset;
        subArrayCheck(newOffset, newLength);
        return new SubMutableByteArrayImpl(this, newOffset, newLength);
    }

    @Override
    public MutableByteArray length(int length) {
        if (this.length == length) {
            return this;
        }

        subArrayCheck(offset, length);
        return new SubMutableByteArrayImpl(this, offset, length);
    }

    @Override
    public MutableByteArray subArray(int fromIndex, int toIndex) {
        // Indices are relative and toIndex is exclusive: with offset 2, subArray(1, 4) gives a
        // view at offset 3 with length 3.
        int newOffset = this.offset + fromIndex;
        int newLength = toIndex - fromIndex;
        if (newOffset == offset && newLength == length) {
            return this;
        }
        subArrayCheck(newOffset, newLength);
        return new SubMutableByteArrayImpl(this, newOffset, newLength);
    }

    @Override
    public ArrayIterator.OfByte iterator() {
        return new ArrayIteratorImpl();
    }

    @Override
    public ArrayIterator.OfByte iterator(int index) {
        // index may equal length, which places the cursor after the last element for walking
        // backwards.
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
}
