package org.quanodor;

/**
 * Characteristics of an array.
 */
public interface ArrayCharacteristics
{
	/**
	 * Characteristic value signifying that this array contains only non-null elements.
	 */
	int NONNULL = 0x00000001;

	/**
	 * Characteristic value signifying that this array is mutable.
	 */
	int MUTABLE = 0x00000002;

	/**
	 * Characteristic value signifying that this array is dynamic.
	 */
	int DYNAMIC = 0x00000004;

	/**
	 * Characteristic value signifying that this array is sorted.
	 */
	int SORTED = 0x00000008;

	/**
	 * Characteristic value signifying that this array contains no elements each is an duplicate of another equal
	 * element accordingly to default {@link #equals(Object)} or primitive type int specific method.
	 */
	int DISTINCT = 0x00000010;

	/**
	 * Returns a constant number representing the characteristics of this array object. To inspect the set of an array
	 * {@code
	 * characteristics} can use any of the characteristic testing methods, or directly inspect the bit values.
	 *
	 * @return Characteristic values
	 * @see #hasCharacteristics(int)
	 */
	int characteristics();

	/**
	 * Returns {@code true} if this object has a set of specified characteristics.
	 * <br>
	 * This method returns true when all bits of parameter {@code
	 * characteristics} are
	 * set by this object, otherwise returns {@code false}.
	 *
	 * @param characteristics
	 * 		a mask of characteristics that are tested
	 * @return {@code true} if this object has a set of characteristics specified by the parameter {@code characteristics}
	 * @see #characteristics()
	 */
	default boolean hasCharacteristics(int characteristics)
	{
		// True only if every requested bit is set; extra bits set on this array are ignored. For
		// example, with MUTABLE|DYNAMIC (0x06), testing MUTABLE|SORTED (0x0A) gives 0x06 & 0x0A =
		// 0x02, which is not 0x0A, so the result is false. A mask of 0 is always true.
		return (characteristics() & characteristics) == characteristics;
	}
}
