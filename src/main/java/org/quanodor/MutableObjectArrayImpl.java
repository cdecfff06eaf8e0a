/*
 * Keeps a mutable view over a window of an Object[] and keeps its characteristic bits, together
 * with the comparator that SORTED refers to, in step with each write. set, setAll and the iterator
 * store into the shared elements array; a null element drops NONNULL, and while SORTED holds the
 * written slot's neighbours are compared using the stored comparator or natural ordering. The sort
 * methods order the window and record the comparator they used, and skip the work when SORTED
 * already refers to that order. Views from offset, length and subArray share the array, pass
 * neighbour checks up to their parent, and reset the parent's order when they sort. Bit changes
 * pass through an ArrayContext that doAction detaches while an action runs, and serialization uses
 * a proxy that writes only the window.
 */
package org.quanodor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of {@code MutableObjectArray}.
 *
 * @param <E> The element type.
 *
 * @see MutableObjectArray
 */
class MutableObjectArrayImpl<E> extends ObjectArrayImpl<E>
        implements MutableObjectArray<E>, MutableArrayCharacteristics {

    /**
     * Used by characteristics(int) to store bits. doAction nulls it for the length of an action
     * and restores it in a finally block.
     */
    transient ArrayContext context = new ArrayContextImpl();

    MutableObjectArrayImpl(@Nonnull Object[] array, int offset, int length, int characteristics,
            @Nullable Comparator<? super E> comparator, boolean copy) {
        super(array, offset, length, characteristics, comparator, copy);
    }

    /**
     * Sub-views return null here while any ancestor's context is detached.
     */
    protected ArrayContext getArrayContext() {
        return context;
    }

    /**
     * Called after the write, with an absolute index. The stored comparator is used. Without one,
     * natural ordering is used for Comparable objects. Only neighbours inside this view are
     * compared. Example: {"a", "c", "e"} with the middle set to "f" clears SORTED and DISTINCT; set to "e"
     * it clears only DISTINCT.
     */
    protected void updateCharacteristics(int elementIndex, E object) {
        assert hasCharacteristics(SORTED);

        // A misordered neighbour clears SORTED and DISTINCT, an equal neighbour clears DISTINCT.
        if (length > 1) {
            // c stays null when there is no comparator and the new element is not Comparable; in
            // that case no neighbour is compared.
            Comparator<Object> c = null;

            if (comparator == null) {
                // A null object is never an instance of Comparable, so storing null without a
                // comparator also clears SORTED and DISTINCT.
                if (object instanceof Comparable) {
                    c = Arrays.NATURAL_ORDER_COMPARATOR;
                } else {
                    // Without a comparator a non-comparable element cannot be ordered.
                    removeCharacteristics(SORTED | DISTINCT);
                }
            } else {
                // The stored comparator is widened with an unchecked cast so that it can compare
                // the raw Object slots.
                c = (Comparator<Object>) comparator;
            }

            if (c != null) {
                // The bounds keep both comparisons inside this view: the first slot gets no left
                // check and the last slot no right check.
                if (elementIndex > offset) {
                    if (c.compare(object, elements[elementIndex - 1]) < 0) {
                        removeCharacteristics(SORTED | DISTINCT);
                    } else if (c.compare(object, elements[elementIndex - 1]) == 0) {
                        removeCharacteristics(DISTINCT);
                    }
                }

                if (elementIndex < offset + length - 1) {
                    if (c.compare(object, elements[elementIndex + 1]) > 0) {
                        removeCharacteristics(SORTED | DISTINCT);
                    } else if (c.compare(object, elements[elementIndex + 1]) == 0) {
                        removeCharacteristics(DISTINCT);
                    }
                }
            }
        }
    }

    /**
     * Compares only the ends of a block of len elements written at elementIndex, reading them back
     * from elements. The second end is skipped once SORTED is gone, because the single-element
     * overload asserts it. Nothing runs unless this view is longer than the block.
     */
    protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends E> array) {
        assert hasCharacteristics(SORTED);

        int len = array.length();

        if (length > len) {
            if (len > 0) {
                updateCharacteristics(elementIndex, (E) elements[elementIndex]);
            }

            if (len > 1 && hasCharacteristics(SORTED)) {
                updateCharacteristics(elementIndex + len - 1, (E) elements[elementIndex + len - 1]);
            }
        }
    }

    /**
     * Unchanged or context-less requests return the current bits. Otherwise the context stores the
     * filtered value and returns it, so MUTABLE is always set in the result.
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
        // Only MUTABLE is forced, so NONNULL can be cleared when a null is stored.
        return characteristics | MUTABLE;
    }

    @Override
    public final <T> T doAction(@Nonnull ArrayAction<T> action) {
        // While run executes, the field is null, so a nested doAction throws IllegalStateException
        // and characteristics(int) cannot change the bits except through the context passed in;
        // the finally block restores the field even if run throws.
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
    public Object[] array() {
        // Every bit held goes to removeCharacteristics before the raw backing array is returned,
        // because direct writes to it bypass the checks in set. The comparator field is not
        // touched.
        removeCharacteristics(characteristics);
        return elements;
    }
    /**
     * Records which order SORTED refers to. Null means natural ordering.
     */
    protected void setComparator(@Nullable Comparator<? super E> comparator) {
        this.comparator = comparator;
    }

    @Override
    @CheckForNull
    public E set(int index, @Nullable E object) {
        rangeCheck(index);

        int elementIndex = offset + index;

        E oldObject = (E) elements[elementIndex];
        elements[elementIndex] = object;

        // A null element clears the non-null characteristic
        if (object == null) {
            removeCharacteristics(NONNULL);
        }

        if (hasCharacteristics(SORTED)) {
            updateCharacteristics(elementIndex, object);
        }

        return oldObject;
    }

    @Override
    public void setAll(@Nonnull Array<? extends E> array) {
        // Lengths must match or IllegalArgumentException is thrown before copying. Only the
        // element references are copied, and the source's bits are then adopted through
        // characteristics(int); the stored comparator is kept as it was.
        int lengthDiff = array.length() - length;

        if (lengthDiff == 0) {
            System.arraycopy(UnsafeArray.readAccess(array), array.offset(), elements, offset, length);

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
        // Skip re-sorting if already sorted in natural ordering.
        if (!hasCharacteristics(SORTED) || !Objects.equals(comparator, null)) {
            // The natural-order comparator comes from this package's Arrays, so java.util.Arrays
            // is written out in full. That sort is stable, so equal elements keep their relative
            // order. Example: a second sort() does nothing, but after sort(c) with a non-null c,
            // sort() sorts again by natural order.
            java.util.Arrays.sort(elements, offset, offset + length, Arrays.NATURAL_ORDER_COMPARATOR);
            // SORTED now refers to natural ordering, so any earlier comparator is cleared with it.
            setComparator(null);

            addCharacteristics(SORTED);
        }
    }

    @Override
    public void parallelSort() {
        // Skip re-sorting if already sorted in natural ordering.
        if (!hasCharacteristics(SORTED) || !Objects.equals(comparator, null)) {
            java.util.Arrays.parallelSort(elements, offset, offset + length, Arrays.NATURAL_ORDER_COMPARATOR);
            setComparator(null);

            addCharacteristics(SORTED);
        }
    }

    @Override
    public void sort(Comparator<? super E> comparator) {
        // Sorts again unless SORTED already holds for an equal comparator; Objects.equals treats
        // two nulls as equal. A null argument makes java.util.Arrays use natural ordering, so
        // sort(null) right after sort() is skipped.
        if (!hasCharacteristics(SORTED) || !Objects.equals(this.comparator, comparator)) {
            java.util.Arrays.sort(elements, offset, offset + length, (Comparator<Object>) comparator);
            setComparator(comparator);

            addCharacteristics(SORTED);
        }
    }

    @Override
    public void parallelSort(Comparator<? super E> comparator) {
        // Parallel counterpart of sort(Comparator), with the same skip test and the same recorded
        // comparator.
        if (!hasCharacteristics(SORTED) || !Objects.equals(this.comparator, comparator)) {
            java.util.Arrays.parallelSort(elements, offset, offset + length, (Comparator<Object>) comparator);
            setComparator(comparator);

            addCharacteristics(SORTED);
        }
    }

    /**
     * Gives an action the raw backing array and write access to the bits. filterCharacteristics
     * forces only MUTABLE here, so NONNULL can be set or cleared through this context.
     */
    private class ArrayContextImpl implements ArrayContext {
        @Override
        public Object array() {
            return elements;
        }

        @Override
        public int characteristics(int newCharacteristics) {
            MutableObjectArrayImpl.this.characteristics = filterCharacteristics(newCharacteristics);
            return MutableObjectArrayImpl.this.characteristics;
        }

        @Override
        public int characteristics() {
            return MutableObjectArrayImpl.this.characteristics;
        }
    }

    /**
     * A view that shares the parent's elements and starts from the parent's bits and comparator.
     * All four sort methods end in setComparator, so sorting a view through any of them also
     * resets the parent's order.
     */
    private static class SubMutableObjectArrayImpl<E> extends MutableObjectArrayImpl<E> {
        final MutableObjectArrayImpl<E> parent;

        SubMutableObjectArrayImpl(@Nonnull MutableObjectArrayImpl<E> parent, int offset, int length) {
            super(parent.elements, offset, length, parent.characteristics, parent.comparator, false);
            this.parent = parent;
        }

        @Override
        protected ArrayContext getArrayContext() {
            return parent.getArrayContext() == null ? null : context;
        }

        @Override
        protected void updateCharacteristics(int elementIndex, E object) {
            // The parent repeats the check with the same absolute index, so it sees neighbours
            // outside the view. Example: parent {"a", "c", "e", "g"} and view subArray(1, 3) =
            // {"c", "e"}. Setting view index 1 to "h" leaves the view SORTED, but the parent
            // compares "h" with "g" and loses SORTED and DISTINCT.
            super.updateCharacteristics(elementIndex, object);

            if (parent.hasCharacteristics(SORTED)) {
                parent.updateCharacteristics(elementIndex, object);
            }
        }

        @Override
        protected void updateCharacteristics(int elementIndex, @Nonnull Array<? extends E> array) {
            super.updateCharacteristics(elementIndex, array);

            if (parent.hasCharacteristics(SORTED)) {
                parent.updateCharacteristics(elementIndex, array);
            }
        }

        @Override
        protected void setComparator(@Nullable Comparator<? super E> comparator) {
            // Sorting a view reorders only part of the parent's shared elements. The parent can
            // then no longer count as sorted, so its SORTED bit and comparator are cleared.
            super.setComparator(comparator);
            parent.removeCharacteristics(SORTED);
            parent.setComparator(null);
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
    public MutableObjectArray<E> offset(int offset) {
        // A zero offset returns this array. Otherwise the offset is added to this view's absolute
        // offset; for example, a view at 1 with length 5 and offset(2) gives offset 3 and length
        // 3.
        if (offset == 0) {
            return this;
        }

        int newOffset = this.offset + offset;
        int newLength = length - offset;

        subArrayCheck(newOffset, newLength);

        return new SubMutableObjectArrayImpl<E>(this, newOffset, newLength);
    }

    @Override
    public MutableObjectArray<E> length(int length) {
        if (this.length == length) {
            return this;
        }

        subArrayCheck(offset, length);

        return new SubMutableObjectArrayImpl<E>(this, offset, length);
    }

    @Override
    public MutableObjectArray<E> subArray(int fromIndex, int toIndex) {
        int newOffset = offset + fromIndex;
        int newLength = toIndex - fromIndex;

        // The indexes are view-relative, and the full range returns this array instead of a new
        // view.
        if (newOffset == offset && newLength == length) {
            return this;
        }

        subArrayCheck(newOffset, newLength);

        return new SubMutableObjectArrayImpl<E>(this, newOffset, newLength);
    }

    /**
     * index is an absolute slot in elements, and lastIndex is -1 until next or previous returns an
     * element.
     */
    private class ArrayIteratorImpl implements ArrayIterator<E> {

        int index, lastIndex = -1;

        ArrayIteratorImpl() {
            this(0);
        }

        ArrayIteratorImpl(int index) {
            this.index = offset + index;
        }

        @Override
        public boolean hasNext() {
            return index < offset + length;
        }

        @Override
        public E next() {
            int i = index;

            if (i >= offset + length) {
                throw new NoSuchElementException();
            }

            assert i < elements.length;
            index = i + 1;
            return (E) elements[lastIndex = i];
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
        public E previous() {
            int i = index - 1;

            if (i < offset) {
                throw new NoSuchElementException();
            }

            assert i < elements.length;
            index = i;
            return (E) elements[lastIndex = i];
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
        public void set(E object) {
            // Writes through the outer set, so storing null also clears NONNULL and a sorted view
            // checks neighbours; lastIndex is kept, so repeated calls rewrite the same slot.
            if (lastIndex < 0) {
                throw new IllegalStateException();
            }

            assert lastIndex < offset + length && lastIndex < elements.length;
            // lastIndex is an index into elements; set() expects an index relative to offset
            MutableObjectArrayImpl.this.set(lastIndex - offset, object);
        }

        @Override
        public void add(E value) {
            throw new UnsupportedOperationException();
        }

    }

    @Override
    public ArrayIterator<E> iterator() {
        return new ArrayIteratorImpl();
    }

    @Override
    public ArrayIterator<E> iterator(int index) {
        // An index equal to length gives a cursor at the end, where hasNext is false and previous
        // returns the last element.
        if (index > length) {
            throw new IndexOutOfBoundsException();
        }

        return new ArrayIteratorImpl(index);
    }

    @Override
    Object writeReplace() {
        return new SerializationProxy<>(this);
    }

    /**
     * A stream that carries this class directly is rejected, so instances come back only through
     * the proxy.
     */
    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        throw new InvalidObjectException("Proxy required");
    }

    /**
     * Besides length and bits, the comparator and cls go through default serialization. cls is the
     * runtime component type of the backing array, so a String[]-backed array is rebuilt as
     * String[]. Each window element is then written with writeObject, starting at the transient
     * offset.
     */
    private static class SerializationProxy<E> implements Serializable {
        static final long serialVersionUID = 291623392563940252L;

        transient int offset;
        final int length;
        final int characteristics;
        final Comparator<? super E> comparator;

        final Class<?> cls;

        transient Object elements[];

        SerializationProxy(MutableObjectArrayImpl<E> array) {
            offset = array.offset;
            length = array.length;
            characteristics = array.characteristics;
            comparator = array.comparator;

            elements = array.elements;

            cls = elements.getClass().getComponentType();
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();

            for (int i = 0; i < length; i++) {
                s.writeObject(elements[offset + i]);
            }
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();

            // newInstance makes an array of the recorded component type, so an element read back
            // that does not fit it makes the store throw ArrayStoreException.
            elements = (Object[]) java.lang.reflect.Array.newInstance(cls, length);

            for (int i = 0; i < length; i++) {
                elements[i] = s.readObject();
            }
        }

        private Object readResolve() {
            // The rebuilt array starts at offset 0 and becomes the backing array directly (copy is
            // false), with the bits and comparator as written.
            return new MutableObjectArrayImpl<E>(elements, 0, length, characteristics, comparator, false);
        }
    }
}
