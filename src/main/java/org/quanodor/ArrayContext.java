package org.quanodor;

/**
 * A context of a mutable array action that can be considered thread-safe. For example, an array returned by method
 * {@link ArrayContext#array()} may not be cloned. An action can only be executed once for each instance of array
 * context. If the array context is used for further calls an exception may be thrown.
 */
public interface ArrayContext extends ArrayCharacteristics, MutableArrayCharacteristics {

	/**
	 * Returns an array that is in context of this array action.
	 *
	 * @return an array that is in context of this array action
	 */
	Object array();

}
