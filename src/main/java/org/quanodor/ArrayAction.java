package org.quanodor;

/**
 * Interface defining a thread safe action for a mutable array.
 *
 * @param <T>
 * 		a return type of this action
 * @see MutableArray#executeAsAtomic(Object, ArrayAction)
 * @see DynamicArray#executeAsAtomic(Object, ArrayAction)
 * @see MutableArray#executeOptimistically(Object, ArrayAction)
 * @see DynamicArray#executeOptimistically(Object, ArrayAction)
 */
public interface ArrayAction<T> {

	/**
	 * Executes an action, which is considered thread-safe, for mutable array.
	 *
	 * @param array
	 * 		an array context used during execution of an action
	 * @return the result of action
	 * @throws IllegalArgumentException
	 * 		if the action tries to modify length or add elements beyond an array capacity
	 * @throws IllegalArgumentException
	 * 		if the action tries to explicitly access private array
	 */
	T run(ArrayContext array);

}
