package org.quanodor.function;

/**
 * An operation that accepts a single {@code float} argument and returns no result.
 */
@FunctionalInterface
public interface FloatConsumer {
	void accept(float value);
}
