package org.quanodor.function;

/**
 * Package alias of {@link java.util.function.IntPredicate}.
 */
@FunctionalInterface
public interface IntPredicate extends java.util.function.IntPredicate {
}
