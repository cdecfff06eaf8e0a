package org.quanodor.function;

/**
 * A predicate of one {@code short} argument.
 */
@FunctionalInterface
public interface ShortPredicate {
	boolean test(short value);
}
