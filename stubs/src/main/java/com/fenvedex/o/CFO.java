// Stand-in for the object database engine's internal CFO class: the base of objects that work
// under a configuration, which they keep in the field a.
package com.fenvedex.o;

/**
 * An object working under a configuration.
 */
public class CFO {

	/** The configuration this object works under. */
	protected final CFG a;

	/**
	 * Creates an object working under a configuration.
	 * @param cfg the configuration
	 */
	protected CFO(CFG cfg) {
		this.a = cfg;
	}
}
