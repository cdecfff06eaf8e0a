package org.quanodor.function;

/**
 * An operation that accepts a single {@code byte} argument and returns no result.
 */
@FunctionalInterface
public interface ByteConsumer {
	void accept(byte value);
}
