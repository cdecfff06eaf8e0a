package org.quanodor.function;

/**
 * A predicate of one {@code boolean} argument.
 */
@FunctionalInterface
public interface BooleanPredicate {
	boolean test(boolean value);
}
