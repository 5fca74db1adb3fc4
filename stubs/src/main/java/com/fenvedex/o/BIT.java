// Stand-in for the object database engine's internal BIT class: a set of flags by index.
package com.fenvedex.o;

/**
 * Flags by index.
 */
public interface BIT {

	/**
	 * Tells whether a flag is set.
	 * @param index the flag index
	 * @return true if set
	 */
	boolean i(int index);
}
