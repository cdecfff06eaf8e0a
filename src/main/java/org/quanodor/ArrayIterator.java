/*
 * Defines the list iterator that the arrays return, with one nested variant per primitive type. An
 * implementer of a variant supplies the unboxed next, previous, set and add, plus ListIterator's
 * own navigation methods such as hasNext, nextIndex and remove. The boxed next, previous, set and
 * add then come as defaults. The int, long and double variants also extend the JDK's primitive
 * iterators, so an array's iterator can feed Spliterators and primitive streams directly.
 */
package org.quanodor;

import java.util.ListIterator;
import java.util.PrimitiveIterator;

/**
 * A list iterator over the elements of an {@link Array}. The nested primitive versions read and write
 * the elements unboxed; their boxed methods go through the unboxed ones.
 *
 * @param <E>
 * 		the type of elements returned by this iterator
 */
public interface ArrayIterator<E> extends ListIterator<E> {

	interface OfBoolean extends ArrayIterator<Boolean> {

		boolean nextBoolean();

		boolean previousBoolean();

		void setBoolean(boolean value);

		void addBoolean(boolean value);

		@Override
		default Boolean next() {
			return nextBoolean();
		}

		@Override
		default Boolean previous() {
			return previousBoolean();
		}

		/**
		 * Unboxing a null argument throws NullPointerException before setBoolean is reached.
		 */
		@Override
		default void set(Boolean value) {
			setBoolean(value);
		}

		@Override
		default void add(Boolean value) {
			addBoolean(value);
		}

	}

	interface OfByte extends ArrayIterator<Byte> {

		byte nextByte();

		byte previousByte();

		void setByte(byte value);

		void addByte(byte value);

		@Override
		default Byte next() {
			return nextByte();
		}

		@Override
		default Byte previous() {
			return previousByte();
		}

		@Override
		default void set(Byte value) {
			setByte(value);
		}

		@Override
		default void add(Byte value) {
			addByte(value);
		}

	}

	interface OfChar extends ArrayIterator<Character> {

		char nextChar();

		char previousChar();

		void setChar(char value);

		void addChar(char value);

		@Override
		default Character next() {
			return nextChar();
		}

		@Override
		default Character previous() {
			return previousChar();
		}

		@Override
		default void set(Character value) {
			setChar(value);
		}

		@Override
		default void add(Character value) {
			addChar(value);
		}

	}

	interface OfShort extends ArrayIterator<Short> {

		short nextShort();

		short previousShort();

		void setShort(short value);

		void addShort(short value);

		@Override
		default Short next() {
			return nextShort();
		}

		@Override
		default Short previous() {
			return previousShort();
		}

		@Override
		default void set(Short value) {
			setShort(value);
		}

		@Override
		default void add(Short value) {
			addShort(value);
		}

	}

	/**
	 * Extending PrimitiveIterator.OfInt makes this iterator usable wherever the JDK expects an int
	 * iterator, for example the int overload of Spliterators.spliterator.
	 */
	interface OfInt extends ArrayIterator<Integer>, PrimitiveIterator.OfInt {

		int nextInt();

		int previousInt();

		void setInt(int value);

		void addInt(int value);

		/**
		 * This override is required: the interface inherits an abstract next from ListIterator and
		 * a default next from PrimitiveIterator.OfInt, and Java rejects that pair unless a
		 * subinterface overrides it.
		 */
		@Override
		default Integer next() {
			return nextInt();
		}

		@Override
		default Integer previous() {
			return previousInt();
		}

		@Override
		default void set(Integer value) {
			setInt(value);
		}

		/**
		 * A null argument fails with NullPointerException when it is unboxed for addInt.
		 */
		@Override
		default void add(Integer value) {
			addInt(value);
		}

	}

	interface OfLong extends ArrayIterator<Long>, PrimitiveIterator.OfLong {

		long nextLong();

		long previousLong();

		void setLong(long value);

		void addLong(long value);

		@Override
		default Long next() {
			return nextLong();
		}

		@Override
		default Long previous() {
			return previousLong();
		}

		@Override
		default void set(Long value) {
			setLong(value);
		}

		@Override
		default void add(Long value) {
			addLong(value);
		}

	}

	/**
	 * Unlike the int, long and double variants, this one extends no JDK primitive iterator, as the
	 * JDK has none for float.
	 */
	interface OfFloat extends ArrayIterator<Float> {

		float nextFloat();

		float previousFloat();

		void setFloat(float value);

		void addFloat(float value);

		@Override
		default Float next() {
			return nextFloat();
		}

		@Override
		default Float previous() {
			return previousFloat();
		}

		@Override
		default void set(Float value) {
			setFloat(value);
		}

		@Override
		default void add(Float value) {
			addFloat(value);
		}

	}

	interface OfDouble extends ArrayIterator<Double>, PrimitiveIterator.OfDouble {

		double nextDouble();

		double previousDouble();

		void setDouble(double value);

		void addDouble(double value);

		@Override
		default Double next() {
			return nextDouble();
		}

		@Override
		default Double previous() {
			return previousDouble();
		}

		@Override
		default void set(Double value) {
			setDouble(value);
		}

		@Override
		default void add(Double value) {
			addDouble(value);
		}

	}

}
