/*
 * Each method narrows a generic Array to a specialized array type when its component type matches
 * and it implements UnsafeArray, and otherwise returns null, so callers test the result before
 * using it.
 */
package org.quanodor;

import javax.annotation.Nonnull;

final class UnsafeCast {

    private UnsafeCast() {}

    /**
     * Only the component type and the UnsafeArray marker are tested, not hasDirectAccess(), so a
     * non-null result may still throw UnsupportedOperationException from unsafeArray().
     */
    static BooleanArray toBoolean(@Nonnull Array<?> candidate) {
        return (candidate.getComponentType() == Boolean.TYPE && candidate instanceof UnsafeArray) ? (BooleanArray) candidate : null;
    }

    static ByteArray toByte(@Nonnull Array<?> candidate) {
        return (candidate.getComponentType() == Byte.TYPE && candidate instanceof UnsafeArray) ? (ByteArray) candidate : null;
    }

    static CharArray toChar(@Nonnull Array<?> candidate) {
        return (candidate.getComponentType() == Character.TYPE && candidate instanceof UnsafeArray) ? (CharArray) candidate : null;
    }

    static ShortArray toShort(@Nonnull Array<?> candidate) {
        return (candidate.getComponentType() == Short.TYPE && candidate instanceof UnsafeArray) ? (ShortArray) candidate : null;
    }

    /**
     * Integer.TYPE is the primitive int class, so an array with boxed Integer components returns
     * null here.
     */
    static IntArray toInt(@Nonnull Array<?> candidate) {
        return (candidate.getComponentType() == Integer.TYPE && candidate instanceof UnsafeArray) ? (IntArray) candidate : null;
    }

    static LongArray toLong(@Nonnull Array<?> candidate) {
        return (candidate.getComponentType() == Long.TYPE && candidate instanceof UnsafeArray) ? (LongArray) candidate : null;
    }

    static FloatArray toFloat(@Nonnull Array<?> candidate) {
        return (candidate.getComponentType() == Float.TYPE && candidate instanceof UnsafeArray) ? (FloatArray) candidate : null;
    }

    static DoubleArray toDouble(@Nonnull Array<?> candidate) {
        return (candidate.getComponentType() == Double.TYPE && candidate instanceof UnsafeArray) ? (DoubleArray) candidate : null;
    }

    /**
     * Any reference component type qualifies, so an array whose components are String also returns
     * a non-null ObjectArray.
     */
    static ObjectArray toObject(@Nonnull Array<?> candidate) {
        return (!candidate.getComponentType().isPrimitive() && candidate instanceof UnsafeArray) ? (ObjectArray) candidate : null;
    }

}
