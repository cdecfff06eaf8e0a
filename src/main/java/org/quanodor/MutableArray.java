/*
 * Extends the read-only Array with writes: single set, bulk setAll, raw access to the backing
 * array, sorting and doAction. Its offset, length and subArray return mutable views.
 */
package org.quanodor;

import java.util.Objects;
import java.util.function.UnaryOperator;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public interface MutableArray<E> extends Array<E> {
    Object array();

    @CheckForNull
    E set(int index, E element);

    void setAll(@Nonnull Array<? extends E> array);

    <T> T doAction(@Nonnull ArrayAction<T> action);

    default void replaceAll(@Nonnull UnaryOperator<E> operator) {
        Objects.requireNonNull(operator);
        ArrayIterator<E> it = iterator();
        while (it.hasNext()) {
            // Each result is written through the iterator's set right after next, so the iterator
            // must support set.
            it.set(operator.apply(it.next()));
        }
    }

    MutableArray<E> offset(int offset);

    MutableArray<E> length(int length);

    MutableArray<E> subArray(int fromIndex, int toIndex);

    void sort();

    void parallelSort();
}
