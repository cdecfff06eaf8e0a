package org.quanodor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports boxed calls on primitive arrays, when the system property {@code org.quanodor.Tripwire} is
 * {@code true}.
 */
final class Tripwire {

	static final boolean ENABLED = Boolean.getBoolean("org.quanodor.Tripwire");

	private Tripwire() {
	}

	static void trip(Class<?> trippingClass) {
		Logger.getLogger(Tripwire.class.getName()).log(Level.WARNING,
				trippingClass.getName() + ": a boxed method was called on a primitive array");
	}

}
