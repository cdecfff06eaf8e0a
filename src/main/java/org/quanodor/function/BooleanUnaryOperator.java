package org.quanodor.function;

/**
 * An operation on a single {@code boolean} operand that produces a {@code boolean} result.
 */
@FunctionalInterface
public interface BooleanUnaryOperator {
	boolean applyAsBoolean(boolean operand);
}
