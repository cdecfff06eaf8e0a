package org.quanodor.function;

/**
 * An operation on a single {@code short} operand that produces a {@code short} result.
 */
@FunctionalInterface
public interface ShortUnaryOperator {
	short applyAsShort(short operand);
}
