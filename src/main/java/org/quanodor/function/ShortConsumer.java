package org.quanodor.function;

/**
 * An operation that accepts a single {@code short} argument and returns no result.
 */
@FunctionalInterface
public interface ShortConsumer {
	void accept(short value);
}
