// Stand-in for the object database engine's internal ENT class: the tracked state of a
// persistent object, which OBC.M gives for an object that an ObjectStore holds.
package com.fenvedex.o;

/**
 * The tracked state of a persistent object.
 */
public interface ENT {

	/**
	 * Gets the database access the object belongs to.
	 * @return the database access, or null for a detached or transient object
	 */
	OBC q();

	/**
	 * Gets the life-cycle state.
	 * @return the state
	 */
	STA t();

	/**
	 * Tells whether the object as a whole is dirty.
	 * @return true if dirty
	 */
	boolean isDirty();

	/**
	 * Gets the persistent type.
	 * @return the type
	 */
	UTY getType();

	/**
	 * Gets the dirty flags, by member index.
	 * @return the flags, or null if none is set
	 */
	BIT n();
}
