// Stand-in for the object database engine's internal EMF class: the JPA entity manager factory.
// It opens the ObjectStore of the file that its "objectdb:path" URL names (reading back what was
// committed there before), makes a new entity manager on that store at each call, pools none,
// and releases the store when it is closed.
package com.fenvedex.jpa;

import com.fenvedex.o.OBM;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.Query;
import javax.persistence.SynchronizationType;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

/**
 * A JPA entity manager factory.
 */
public final class EMF implements EntityManagerFactory {

	/** The database URL. */
	private String m_url;

	/** The store of the database file, opened by the first entity manager. */
	private ObjectStore m_store;

	private boolean m_open = true;

	private final Map<String, Object> m_properties = new HashMap<>();

	/**
	 * Sets the database URL.
	 * @param url the URL
	 */
	public void setConnectionURL(String url) {
		m_url = url;
		m_properties.put(Provider.URL_PROPERTY, url);
	}

	/**
	 * Accepts the maximum pool size; managers are never pooled here, as a size of 0 asks.
	 * @param max the maximum pool size
	 */
	public void setMaxPool(int max) { }

	/**
	 * Creates an entity manager for the database URL.
	 * @return the new manager
	 */
	public synchronized OBM createEntityManager() {
		if (!m_open) throw new IllegalStateException("The factory is closed");
		if (m_store == null) {
			m_store = ObjectStore.open(m_url);
		}
		return new OBM(m_url, m_store);
	}

	public EntityManager createEntityManager(@SuppressWarnings("rawtypes") Map map) {
		return createEntityManager();
	}

	public EntityManager createEntityManager(SynchronizationType synchronizationType) {
		return createEntityManager();
	}

	public EntityManager createEntityManager(SynchronizationType synchronizationType, @SuppressWarnings("rawtypes") Map map) {
		return createEntityManager();
	}

	public Metamodel getMetamodel() {
		return createEntityManager().getMetamodel();
	}

	public synchronized boolean isOpen() {
		return m_open;
	}

	public synchronized void close() {
		if (!m_open) throw new IllegalStateException("The factory is closed");
		m_open = false;
		if (m_store != null) {
			ObjectStore.release(m_store);
			m_store = null;
		}
	}

	public Map<String, Object> getProperties() {
		return m_properties;
	}

	public CriteriaBuilder getCriteriaBuilder() { throw unsupported("getCriteriaBuilder"); }
	public Cache getCache() { throw unsupported("getCache"); }
	public PersistenceUnitUtil getPersistenceUnitUtil() { throw unsupported("getPersistenceUnitUtil"); }
	public void addNamedQuery(String name, Query query) { throw unsupported("addNamedQuery"); }
	public <T> T unwrap(Class<T> cls) { throw unsupported("unwrap"); }
	public <T> void addNamedEntityGraph(String graphName, EntityGraph<T> entityGraph) { throw unsupported("addNamedEntityGraph"); }

	private static UnsupportedOperationException unsupported(String method) {
		return new UnsupportedOperationException(method + " is not supported by this object database stand-in");
	}
}
