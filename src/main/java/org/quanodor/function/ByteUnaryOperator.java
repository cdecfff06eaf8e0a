package org.quanodor.function;

/**
 * An operation on a single {@code byte} operand that produces a {@code byte} result.
 */
@FunctionalInterface
public interface ByteUnaryOperator {
	byte applyAsByte(byte operand);
}
