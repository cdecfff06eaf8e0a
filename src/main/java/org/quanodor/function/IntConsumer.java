package org.quanodor.function;

/**
 * Package alias of {@link java.util.function.IntConsumer}.
 */
@FunctionalInterface
public interface IntConsumer extends java.util.function.IntConsumer {
}
