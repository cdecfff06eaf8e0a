package org.quanodor.function;

/**
 * Package alias of {@link java.util.function.DoublePredicate}.
 */
@FunctionalInterface
public interface DoublePredicate extends java.util.function.DoublePredicate {
}
