package org.quanodor;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * An interface for arrays whose backing data array may be exposed directly.
 */
interface UnsafeArray<E> extends Array<E> {

    /**
     * Checks whether the {@code Array} has direct access to the data.
     *
     * @param array array to check.
     * @param desiredType type to accept.
     * @return true if direct access to the data, using {@link #unsafeArray},
     * will be possible.
     */
    static boolean hasDirectAccess(Array<?> array, Class<?> desiredType) {
        // Both conditions are required: the implementation must expose its data, and the component
        // type must fit. For primitives, isAssignableFrom holds only for the same primitive class,
        // so a desired long.class rejects an int component.
        return array instanceof UnsafeArray && ((UnsafeArray<?>) array).hasDirectAccess()
            && desiredType.isAssignableFrom(array.getComponentType());
    }

    /**
     * Access an array as raw boolean array.
     * @param array array to access
     * @return a boolean array representing the same elements, either direct or
     * a copy, which holds element i at index {@code array.offset() + i}
     */
    @Nonnull
    static boolean[] booleanReadAccess(Array<? extends Boolean> array) {
        // The fast path applies only to an exact boolean component type. The direct branch returns
        // the backing array itself, so writes to the result change the Array. The cast throws
        // ClassCastException if the data is not a boolean[].
        if (array.getComponentType() == Boolean.TYPE && array instanceof UnsafeArray && ((UnsafeArray<?>) array).hasDirectAccess()) {
            return (boolean[]) ((UnsafeArray<?>) array).unsafeArray();
        }
        // Other arrays are copied through the iterator, unboxing each element, so a null element
        // throws NullPointerException. The loop runs exactly length() times, and element i lands at
        // array.offset() + i, where the callers read it.
        boolean[] result = new boolean[array.offset() + array.length()];
        int len = array.length();
        Iterator<? extends Boolean> itx = array.iterator();
        for (int i = 0; i < len; i++) {
            result[array.offset() + i] = itx.next();
        }
        return result;
    }

    /**
     * Access an array as raw byte array.
     * @param array array to access
     * @return a byte array representing the same elements, either direct or
     * a copy, which holds element i at index {@code array.offset() + i}
     */
    @Nonnull
    static byte[] byteReadAccess(Array<? extends Number> array) {
        if (array.getComponentType() == Byte.TYPE && array instanceof UnsafeArray && ((UnsafeArray<?>) array).hasDirectAccess()) {
            return (byte[]) ((UnsafeArray<?>) array).unsafeArray();
        }
        byte[] result = new byte[array.offset() + array.length()];
        int len = array.length();
        Iterator<? extends Number> itx = array.iterator();
        for (int i = 0; i < len; i++) {
            // byteValue narrows, so an Integer 300 becomes 44 (300 - 256).
            result[array.offset() + i] = itx.next().byteValue();
        }
        return result;
    }

    /**
     * Access an array as raw char array.
     * @param array array to access
     * @return a char array representing the same elements, either direct or
     * a copy, which holds element i at index {@code array.offset() + i}
     */
    @Nonnull
    static char[] charReadAccess(Array<? extends Character> array) {
        if (array.getComponentType() == Character.TYPE && array instanceof UnsafeArray && ((UnsafeArray<?>) array).hasDirectAccess()) {
            return (char[]) ((UnsafeArray<?>) array).unsafeArray();
        }
        char[] result = new char[array.offset() + array.length()];
        int len = array.length();
        Iterator<? extends Character> itx = array.iterator();
        for (int i = 0; i < len; i++) {
            result[array.offset() + i] = itx.next();
        }
        return result;
    }

    /**
     * Access an array as raw short array.
     * @param array array to access
     * @return a short array representing the same elements, either direct or
     * a copy, which holds element i at index {@code array.offset() + i}
     */
    @Nonnull
    static short[] shortReadAccess(Array<? extends Number> array) {
        if (array.getComponentType() == Short.TYPE && array instanceof UnsafeArray && ((UnsafeArray<?>) array).hasDirectAccess()) {
            return (short[]) ((UnsafeArray<?>) array).unsafeArray();
        }
        short[] result = new short[array.offset() + array.length()];
        int len = array.length();
        Iterator<? extends Number> itx = array.iterator();
        for (int i = 0; i < len; i++) {
            // shortValue narrows, so 70000 becomes 4464 (70000 - 65536).
            result[array.offset() + i] = itx.next().shortValue();
        }
        return result;
    }

    /**
     * Access an array as raw integer array.
     * @param array array to access
     * @return an integer array representing the same elements, either direct or
     * a copy, which holds element i at index {@code array.offset() + i}
     */
    @Nonnull
    static int[] intReadAccess(Array<? extends Number> array) {
        if (array.getComponentType() == Integer.TYPE && array instanceof UnsafeArray && ((UnsafeArray<?>) array).hasDirectAccess()) {
            return (int[]) ((UnsafeArray<?>) array).unsafeArray();
        }
        int[] result = new int[array.offset() + array.length()];
        int len = array.length();
        Iterator<? extends Number> itx = array.iterator();
        for (int i = 0; i < len; i++) {
            // intValue truncates fractions and drops high bits, so a Double 3.9 becomes 3.
            result[array.offset() + i] = itx.next().intValue();
        }
        return result;
    }

    /**
     * Access an array as raw long array.
     * @param array array to access
     * @return a long array representing the same elements, either direct or
     * a copy, which holds element i at index {@code array.offset() + i}
     */
    @Nonnull
    static long[] longReadAccess(Array<? extends Number> array) {
        if (array.getComponentType() == Long.TYPE && array instanceof UnsafeArray && ((UnsafeArray<?>) array).hasDirectAccess()) {
            return (long[]) ((UnsafeArray<?>) array).unsafeArray();
        }
        long[] result = new long[array.offset() + array.length()];
        int len = array.length();
        Iterator<? extends Number> itx = array.iterator();
        for (int i = 0; i < len; i++) {
            result[array.offset() + i] = itx.next().longValue();
        }
        return result;
    }

    /**
     * Access an array as raw float array.
     * @param array array to access
     * @return a float array representing the same elements, either direct or
     * a copy, which holds element i at index {@code array.offset() + i}
     */
    @Nonnull
    static float[] floatReadAccess(Array<? extends Number> array) {
        if (array.getComponentType() == Float.TYPE && array instanceof UnsafeArray && ((UnsafeArray<?>) array).hasDirectAccess()) {
            return (float[]) ((UnsafeArray<?>) array).unsafeArray();
        }
        float[] result = new float[array.offset() + array.length()];
        int len = array.length();
        Iterator<? extends Number> itx = array.iterator();
        for (int i = 0; i < len; i++) {
            // floatValue may round, so a Long above 2^24 can lose its low digits.
            result[array.offset() + i] = itx.next().floatValue();
        }
        return result;
    }

    /**
     * Access an array as raw double array.
     * @param array array to access
     * @return a double array representing the same elements, either direct or
     * a copy, which holds element i at index {@code array.offset() + i}
     */
    @Nonnull
    static double[] doubleReadAccess(Array<? extends Number> array) {
        if (array.getComponentType() == Double.TYPE && array instanceof UnsafeArray && ((UnsafeArray<?>) array).hasDirectAccess()) {
            return (double[]) ((UnsafeArray<?>) array).unsafeArray();
        }
        double[] result = new double[array.offset() + array.length()];
        int len = array.length();
        Iterator<? extends Number> itx = array.iterator();
        for (int i = 0; i < len; i++) {
            result[array.offset() + i] = itx.next().doubleValue();
        }
        return result;
    }

    /**
     * Access an array as raw Object array.
     * @param array array to access
     * @return an Object array representing the same elements, either direct or
     * a copy, which holds element i at index {@code array.offset() + i}
     */
    @Nonnull
    static Object[] readAccess(Array<?> array) {
        // A reference component type with direct access takes this path. Array covariance lets a String[] pass as
        // Object[], but storing a non-String into the direct array throws ArrayStoreException.
        if (!array.getComponentType().isPrimitive() && array instanceof UnsafeArray && ((UnsafeArray<?>) array).hasDirectAccess()) {
            return (Object[]) ((UnsafeArray<?>) array).unsafeArray();
        }
        // Other arrays are copied, element i at array.offset() + i; a primitive element is boxed.
        Object[] result = new Object[array.offset() + array.length()];
        int len = array.length();
        Iterator<?> itx = array.iterator();
        for (int i = 0; i < len; i++) {
            result[array.offset() + i] = itx.next();
        }
        return result;
    }

    /**
     * Tests whether the {@code Array} has direct access to the data.
     *
     * @return true if the data may be accessed directly
     */
    default boolean hasDirectAccess() {
        return false;
    }

    /**
     * Gives direct access to the data array.
     *
     * @throws UnsupportedOperationException for implementations where the
     * backing data is not exposed.
     * @return the backing data array
     */
    default Object unsafeArray() {
        // An implementation that reports direct access but keeps this default breaks its own
        // contract. That is signalled by AssertionError rather than UnsupportedOperationException.
        if (hasDirectAccess()) {
            throw new AssertionError("UnsafeArray implementations must implement this method.");
        }
        throw new UnsupportedOperationException("Backing array not exposed by implementation.");
    }

}
