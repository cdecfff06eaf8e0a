package org.quanodor.function;

/**
 * A predicate of one {@code float} argument.
 */
@FunctionalInterface
public interface FloatPredicate {
	boolean test(float value);
}
