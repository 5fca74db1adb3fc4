// Stand-in for the object database engine's internal UMR class: a persistent member of a type,
// known by its index.
package com.fenvedex.o;

/**
 * A persistent member.
 */
public final class UMR {

	/** The member index in its type. */
	private final int m_index;

	/**
	 * Creates a member.
	 * @param index the member index in its type
	 */
	UMR(int index) {
		m_index = index;
	}

	/**
	 * Gets the member index, which is also its bit in the dirty flags.
	 * @return the index
	 */
	public int getMemberIx() {
		return m_index;
	}
}
