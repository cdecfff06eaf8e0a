package org.quanodor.function;

/**
 * An operation that accepts a single {@code boolean} argument and returns no result.
 */
@FunctionalInterface
public interface BooleanConsumer {
	void accept(boolean value);
}
