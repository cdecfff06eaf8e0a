package org.quanodor.function;

/**
 * Package alias of {@link java.util.function.IntUnaryOperator}.
 */
@FunctionalInterface
public interface IntUnaryOperator extends java.util.function.IntUnaryOperator {
}
