// Stand-in for the object database engine's internal STA class: a life-cycle state of a tracked
// persistent object, telling how its properties count as dirty.
package com.fenvedex.o;

/**
 * A life-cycle state.
 */
public interface STA {

	/**
	 * Tells whether in this state no property counts as dirty.
	 * @return true if none does
	 */
	boolean p();

	/**
	 * Tells whether in this state every property counts as dirty.
	 * @return true if every one does
	 */
	boolean w();

	/**
	 * Tells whether in this state dirtiness is tracked per property.
	 * @return true if tracked per property
	 */
	boolean x();
}
