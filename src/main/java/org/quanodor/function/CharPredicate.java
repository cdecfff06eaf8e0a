package org.quanodor.function;

/**
 * A predicate of one {@code char} argument.
 */
@FunctionalInterface
public interface CharPredicate {
	boolean test(char value);
}
