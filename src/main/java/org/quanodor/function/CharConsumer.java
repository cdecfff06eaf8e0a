package org.quanodor.function;

/**
 * An operation that accepts a single {@code char} argument and returns no result.
 */
@FunctionalInterface
public interface CharConsumer {
	void accept(char value);
}
