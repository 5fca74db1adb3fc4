// Stand-in for the object database engine's internal OBC class: a database access, which tracks
// the states of its persistent objects. No stand-in tracks objects yet.
package com.fenvedex.o;

/**
 * A database access.
 */
public interface OBC {

	/**
	 * Gets the tracked state of an object.
	 * @param pco the object
	 * @return the state, or null for an untracked object; always null, as no stand-in tracks objects
	 */
	static ENT M(Object pco) {
		return null;
	}

	/**
	 * Turns a failure of an operation into the exception to throw.
	 * @param rex the failure
	 * @return the exception to throw
	 */
	RuntimeException onObjectDBError(RuntimeException rex);
}
