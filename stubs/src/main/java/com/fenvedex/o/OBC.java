// Stand-in for the object database engine's internal OBC class: a database access, which tracks
// the states of its persistent objects. The ObjectStore of a database file is the access of the
// objects it holds; an object's state compares its persistent fields with their values as last
// committed or read.
package com.fenvedex.o;

import com.fenvedex.jpa.ObjectStore;

import java.util.Set;

/**
 * A database access.
 */
public interface OBC {

	/**
	 * Gets the tracked state of an object.
	 * @param pco the object
	 * @return the state, or null for an object that no open store holds
	 */
	static ENT M(Object pco) {
		ObjectStore store = pco == null ? null : ObjectStore.holding(pco);
		if (store == null) return null;
		UTY type = new UTY(pco.getClass());
		// The fields changed since the last commit or read, as the store tells them now; of an
		// object persisted since then (the store has no values of it, null), every property is dirty.
		Set<String> changed = store.changed(pco);
		class State implements ENT, STA, BIT {
			public OBC q() { return store; }
			public STA t() { return this; }
			public boolean isDirty() { return changed == null || !changed.isEmpty(); }
			public UTY getType() { return type; }
			public BIT n() { return this; }
			public boolean p() { return false; }
			public boolean w() { return changed == null; }
			public boolean x() { return true; }
			public boolean i(int index) {
				return changed.stream().anyMatch(name -> type.k(name).getMemberIx() == index);
			}
		}
		return new State();
	}

	/**
	 * Turns a failure of an operation into the exception to throw.
	 * @param rex the failure
	 * @return the exception to throw
	 */
	RuntimeException onObjectDBError(RuntimeException rex);
}
