package org.quanodor.function;

/**
 * Package alias of {@link java.util.function.LongConsumer}.
 */
@FunctionalInterface
public interface LongConsumer extends java.util.function.LongConsumer {
}
