package org.quanodor.function;

/**
 * Package alias of {@link java.util.function.DoubleUnaryOperator}.
 */
@FunctionalInterface
public interface DoubleUnaryOperator extends java.util.function.DoubleUnaryOperator {
}
