package org.quanodor.function;

/**
 * An operation on a single {@code char} operand that produces a {@code char} result.
 */
@FunctionalInterface
public interface CharUnaryOperator {
	char applyAsChar(char operand);
}
