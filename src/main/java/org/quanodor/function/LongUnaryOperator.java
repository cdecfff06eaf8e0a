package org.quanodor.function;

/**
 * Package alias of {@link java.util.function.LongUnaryOperator}.
 */
@FunctionalInterface
public interface LongUnaryOperator extends java.util.function.LongUnaryOperator {
}
