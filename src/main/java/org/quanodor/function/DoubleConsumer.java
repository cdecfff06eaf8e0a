package org.quanodor.function;

/**
 * Package alias of {@link java.util.function.DoubleConsumer}.
 */
@FunctionalInterface
public interface DoubleConsumer extends java.util.function.DoubleConsumer {
}
