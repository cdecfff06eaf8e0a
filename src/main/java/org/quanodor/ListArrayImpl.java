/*
 * Presents a window of a java.util.List, starting at offset and running for length elements, as a
 * read-only ObjectArray. Every lookup adds offset to an index that is relative to the window. When
 * the SORTED bit is set, contains, indexOf and lastIndexOf switch to binary searches through the
 * shared Arrays helpers. The offset, length and subArray calls never copy elements: each builds
 * another view over the same list, or returns this when the window is unchanged. Serialization
 * goes through a proxy that writes only the windowed elements and restores them as a view starting
 * at 0.
 */
package org.quanodor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
class ListArrayImpl<E> implements ObjectArray<E>, UnsafeArray<E>, Serializable {
    /**
     * Transient because serialization copies only the window through SerializationProxy instead of
     * writing the whole list.
     */
    transient List<E> elements;
    final int offset;
    int length;
    int characteristics;
    Comparator<? super E> comparator;

    ListArrayImpl(@Nonnull List<E> list, int offset, int length, int characteristics,
            @Nullable Comparator<? super E> comparator) {
        Objects.requireNonNull(list);
        // The bound is written as list.size() - offset rather than offset + length so that large
        // values cannot overflow. With offset 2, length 3 and a list of size 4, 3 > 2 throws.
        if (offset < 0 || length < 0 || length > list.size() - offset) {
            throw new IndexOutOfBoundsException();
        }
        this.elements = list;
        this.offset = offset;
        this.length = length;
        // MUTABLE and DYNAMIC are always cleared, and an empty view also gets NONNULL, SORTED and
        // DISTINCT (25). For example, 15 becomes 9, or 25 when length is 0.
        this.characteristics = filterCharacteristics(characteristics) | (length > 0 ? 0 : NONNULL | SORTED | DISTINCT);
        this.comparator = comparator;
    }

    /**
     * The index is relative to the window and is checked against length only; callers add offset
     * afterwards.
     */
    final void rangeCheck(int index) {
        Arrays.rangeCheck(length, index);
    }

    final void subArrayCheck(int offset, int length) {
        Arrays.subArrayCheck(this.offset, this.length, offset, length);
    }

    @Override
    public Class<? super E> getComponentType() {
        return Object.class;
    }

    @Override
    public @CheckForNull Comparator<? super E> getComparator() {
        return comparator;
    }

    /**
     * Called from the constructor, so an override decides which bits every new view keeps,
     * including the views made by offset, length and subArray.
     */
    protected int filterCharacteristics(int characteristics) {
        return characteristics & ~(MUTABLE | DYNAMIC);
    }

    @Override
    public final int characteristics() {
        return characteristics;
    }

    @Override
    public final int offset() {
        return offset;
    }

    @Override
    public final int length() {
        return length;
    }

    @Override
    public final boolean isEmpty() {
        return length == 0;
    }

    @Override
    public @Nullable E get(int index) {
        rangeCheck(index);
        return elements.get(offset + index);
    }

    @Override
    public @Nonnull E getNonnull(int index) {
        rangeCheck(index);
        @Nullable
        E value = elements.get(offset + index);
        // A null stored in the window fails here with NullPointerException instead of being
        // returned.
        return Objects.requireNonNull(value, "Assertion error, nonnull reference expected.");
    }

    @Override
    public boolean contains(Object object) {
        // With SORTED set, the lookup is a binary search. A null with no comparator is
        // reported absent instead of being searched.
        if (hasCharacteristics(SORTED)) {
            Comparator<? super E> comparator = getComparator();
            return !(object == null && comparator == null) && Arrays.binarySearch(this, object, comparator) >= 0;
        } else {
            // On the unsorted path, a linear scan with Objects.equals means a null argument
            // matches a stored null.
            int endIndex = offset + length;
            for (int i = offset; i < endIndex; i++) {
                if (Objects.equals(elements.get(i), object)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(@Nonnull Array<?> array) {
        ArrayIterator<?> iterator = array.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            if (!contains(o)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int indexOf(Object object) {
        if (hasCharacteristics(SORTED)) {
            Comparator<? super E> comparator = getComparator();
            if (object == null && comparator == null) {
                return -1;
            }
            // A binary search hit can be any one of a run of equal elements, so it is handed to
            // binarySearchFirst to pick the index returned; a miss falls through to -1.
            int index = Arrays.binarySearch(this, object, comparator);
            if (index >= 0) {
                return Arrays.binarySearchFirst(this, index, comparator);
            }
        } else {
            int endIndex = offset + length;
            // A ListIterator started at offset avoids a fresh get per position, which matters for
            // lists without random access. Indexes returned are relative: with offset 3, a match
            // at list index 5 returns 2.
            ListIterator<E> it = elements.listIterator(offset);
            for (int i = offset; i < endIndex; i++) {
                if (Objects.equals(it.next(), object)) {
                    return i - offset;
                }
            }
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object object) {
        if (hasCharacteristics(SORTED)) {
            Comparator<? super E> comparator = getComparator();
            if (object == null && comparator == null) {
                return -1;
            }
            // As in indexOf, but the hit is handed to binarySearchLast instead.
            int index = Arrays.binarySearch(this, object, comparator);
            if (index >= 0) {
                return Arrays.binarySearchLast(this, index, comparator);
            }
        } else {
            int startIndex = offset;
            int endIndex = offset + length;
            // The iterator starts just past the window's last element and moves backwards, so the
            // first match found is the last one.
            ListIterator<E> it = elements.listIterator(endIndex);
            for (int i = endIndex - 1; i >= startIndex; i--) {
                if (Objects.equals(it.previous(), object)) {
                    return i - offset;
                }
            }
        }
        return -1;
    }

    @Override
    public Object[] toArray() {
        return elements.subList(offset, offset + length).toArray();
    }

    @Override
    public <T> T[] toArray(@Nonnull T[] array) {
        Objects.requireNonNull(array);
        return elements.subList(offset, offset + length).toArray(array);
    }

    @Override
    public void forEach(@Nonnull Consumer<? super E> consumer) {
        Objects.requireNonNull(consumer);
        elements.subList(offset, offset + length).forEach(consumer);
    }

    @Override
    public ObjectArray<E> offset(int offset) {
        if (offset == 0) {
            return this;
        }
        // Shifts the start and shortens the view by the same amount: offset 2 and length 5 with
        // offset(3) gives offset 5 and length 2. The current characteristics are passed on and
        // filtered again by the constructor.
        int newOffset = this.offset + offset;
        int newLength = length - offset;
        subArrayCheck(newOffset, newLength);
        return new ListArrayImpl<>(elements, newOffset, newLength, characteristics, comparator);
    }

    @Override
    public ObjectArray<E> length(int length) {
        if (this.length == length) {
            return this;
        }
        subArrayCheck(offset, length);
        return new ListArrayImpl<>(elements, offset, length, characteristics, comparator);
    }

    @Override
    public ObjectArray<E> subArray(int fromIndex, int toIndex) {
        // fromIndex and toIndex are relative to this window: with offset 4, subArray(1, 3) gives
        // offset 5 and length 2.
        int newOffset = offset + fromIndex;
        int newLength = toIndex - fromIndex;
        if (newOffset == offset && newLength == length) {
            return this;
        }
        subArrayCheck(newOffset, newLength);
        return new ListArrayImpl<>(elements, newOffset, newLength, characteristics, comparator);
    }

    /**
     * Adapts a ListIterator over the window's subList, so nextIndex and previousIndex are already
     * relative to the window; remove, set and add always throw.
     */
    private class ArrayIteratorImpl implements ArrayIterator<E> {
        final ListIterator<E> iterator;

        ArrayIteratorImpl(ListIterator<E> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public E next() {
            return iterator.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasPrevious() {
            return iterator.hasPrevious();
        }

        @Override
        public E previous() {
            return iterator.previous();
        }

        @Override
        public int nextIndex() {
            return iterator.nextIndex();
        }

        @Override
        public int previousIndex() {
            return iterator.previousIndex();
        }

        @Override
        public void set(E reference) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(E reference) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public ArrayIterator<E> iterator() {
        return new ArrayIteratorImpl(elements.subList(offset, offset + length).listIterator());
    }

    @Override
    public ArrayIterator<E> iterator(int index) {
        // index is relative to the window; the subList's listIterator rejects values outside 0 to
        // length.
        return new ArrayIteratorImpl(elements.subList(offset, offset + length).listIterator(index));
    }

    @Override
    public String toString() {
        final int iMax = offset + length - 1;
        // iMax - offset equals length - 1, so this tests for an empty view.
        if (iMax - offset == -1)
            return "[]";
        StringBuilder b = new StringBuilder();
        b.append('[');
        // The loop exits only through the return once the last element is appended, giving text in
        // the form [a, b].
        for (Iterator<E> it = iterator();;) {
            b.append(it.next());
            if (!it.hasNext())
                return b.append(']').toString();
            b.append(", ");
        }
    }

    @Override
    public int hashCode() {
        int result = 1;
        for (Iterator<E> it = iterator(); it.hasNext();) {
            Object element = it.next();
            // Uses the same 31-based formula as java.util.List.hashCode, with null counting as 0.
            result = 31 * result + (element == null ? 0 : element.hashCode());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Any Array can be equal, not only another view; Arrays.equals decides the comparison.
        return (obj == this || (obj instanceof Array && Arrays.equals(this, (Array<?>) obj)));
    }

    /**
     * Serialization writes a SerializationProxy in place of this object.
     */
    Object writeReplace() {
        return new SerializationProxy<>(this);
    }

    /**
     * A stream that holds this class directly, rather than the proxy, is rejected.
     */
    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        throw new InvalidObjectException("Proxy required");
    }

    private static class SerializationProxy<E> implements Serializable {
        static final long serialVersionUID = -6316889894958073614L;
        /**
         * offset is not written, because the copied elements always start at 0 when read back.
         */
        transient int offset;
        final int length;
        final int characteristics;
        final Comparator<? super E> comparator;
        transient List<E> elements;

        SerializationProxy(ListArrayImpl<E> array) {
            offset = array.offset;
            length = array.length;
            characteristics = array.characteristics;
            comparator = array.comparator;
            elements = array.elements;
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            // defaultWriteObject writes length, characteristics and comparator, so the comparator
            // must itself be serializable. The window is then written as a fresh ArrayList holding
            // only those elements.
            s.defaultWriteObject();
            s.writeObject(new ArrayList<>(elements.subList(offset, offset + length)));
        }

        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            elements = (List<E>) s.readObject();
        }

        private Object readResolve() {
            // Rebuilds through the constructor, which checks length against the list read back and
            // filters the characteristics again.
            return new ListArrayImpl<>(elements, 0, length, characteristics, comparator);
        }
    }
}
