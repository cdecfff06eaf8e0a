package org.quanodor.function;

/**
 * An operation on a single {@code float} operand that produces a {@code float} result.
 */
@FunctionalInterface
public interface FloatUnaryOperator {
	float applyAsFloat(float operand);
}
