package org.quanodor.function;

/**
 * Package alias of {@link java.util.function.LongPredicate}.
 */
@FunctionalInterface
public interface LongPredicate extends java.util.function.LongPredicate {
}
