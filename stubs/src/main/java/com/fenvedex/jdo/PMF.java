// Stand-in for the object database engine's internal PMF class: the JDO persistence manager
// factory, which makes a new manager on the store of its database URL on each call and pools none.
package com.fenvedex.jdo;

import com.fenvedex.jpa.ObjectStore;

/**
 * A JDO persistence manager factory.
 */
public final class PMF {

	/** The database URL. */
	private String m_url;

	/**
	 * Sets the database URL.
	 * @param url the URL
	 */
	public void setConnectionURL(String url) {
		m_url = url;
	}

	/**
	 * Accepts the maximum pool size; managers are never pooled here, as a size of 0 asks.
	 * @param max the maximum pool size
	 */
	public void setMaxPool(int max) { }

	/**
	 * Creates a persistence manager for the database URL.
	 * @return the new manager
	 */
	public PMImpl getPersistenceManager() {
		return new PMImpl(m_url, ObjectStore.open(m_url));
	}
}
