package org.quanodor.function;

/**
 * A predicate of one {@code byte} argument.
 */
@FunctionalInterface
public interface BytePredicate {
	boolean test(byte value);
}
