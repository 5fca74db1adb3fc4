// Stand-in for the object database engine's internal OBM class: the object manager behind the
// engine's JPA entity managers (and, through PMImpl, its JDO persistence managers). It works on
// the ObjectStore of its database file: persist, merge, JPQL queries through JpqlQuery, one
// transaction at a time, the metamodel's entity types, and named roots. The JPA methods that the
// client never calls throw UnsupportedOperationException. One manager may be shared by several
// threads: the store synchronizes every change. Its type registry learns the classes of the
// objects that the store holds.
package com.fenvedex.o;

import com.fenvedex.jpa.JpqlQuery;
import com.fenvedex.jpa.ObjectStore;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;

/**
 * An object manager.
 */
public class OBM implements EntityManager {

	/** The objects bound to root names. */
	private final Map<String, Object> m_roots = new HashMap<>();

	/** The registry of the types of the database. */
	private final SCM m_types;

	/** The store of the database file. */
	private final ObjectStore m_store;

	/** The properties set on this manager. */
	private final Map<String, Object> m_properties = new HashMap<>();

	/** The manager's transaction. */
	private final EntityTransaction m_transaction = new EntityTransaction() {
		private boolean m_active;
		private boolean m_rollbackOnly;

		public synchronized void begin() {
			if (m_active) throw new IllegalStateException("Transaction is already active");
			m_active = true;
			m_rollbackOnly = false;
		}

		public synchronized void commit() {
			if (!m_active) throw new IllegalStateException("Transaction is not active");
			m_active = false;
			if (m_rollbackOnly) {
				m_store.rollback();
				throw new javax.persistence.RollbackException("Transaction was marked for rollback");
			}
			m_store.commit();
		}

		public synchronized void rollback() {
			if (!m_active) throw new IllegalStateException("Transaction is not active");
			m_active = false;
			m_store.rollback();
		}

		public synchronized void setRollbackOnly() {
			m_rollbackOnly = true;
		}

		public synchronized boolean getRollbackOnly() {
			return m_rollbackOnly;
		}

		public synchronized boolean isActive() {
			return m_active;
		}
	};

	private boolean m_open = true;

	/**
	 * Creates a manager.
	 * @param url the database URL, which names the persistence unit of its types
	 * @param store the store of the database file
	 */
	public OBM(String url, ObjectStore store) {
		m_types = new SCM(CFG.f(null), new UNI(url), Thread.currentThread().getContextClassLoader());
		m_store = store;
	}

	/**
	 * Binds an object to a root name, replacing any object bound to it before.
	 * @param pco the object
	 * @param root the root name
	 */
	public void aA(Object pco, String root) {
		m_roots.put(root, pco);
	}

	/**
	 * Unbinds a root name.
	 * @param root the root name
	 */
	public void aT(String root) {
		m_roots.remove(root);
	}

	/**
	 * Gets the registry of the types of the database, which first learns the classes of the
	 * objects that the store holds.
	 * @return the type registry
	 */
	public SCM Yx() {
		m_store.classes().forEach(m_types::R);
		return m_types;
	}

	public void persist(Object entity) {
		checkOpen();
		m_store.persist(entity);
	}

	public <T> T merge(T entity) {
		checkOpen();
		return m_store.merge(entity);
	}

	public boolean contains(Object entity) {
		checkOpen();
		return m_store.contains(entity);
	}

	public Query createQuery(String jpql) {
		checkOpen();
		return JpqlQuery.create(m_store, jpql);
	}

	public <T> TypedQuery<T> createQuery(String jpql, Class<T> resultClass) {
		checkOpen();
		return JpqlQuery.create(m_store, jpql);
	}

	public EntityTransaction getTransaction() {
		checkOpen();
		return m_transaction;
	}

	public Metamodel getMetamodel() {
		ClassLoader loader = OBM.class.getClassLoader();
		return (Metamodel) Proxy.newProxyInstance(loader, new Class<?>[] {Metamodel.class}, (metamodel, method, args) -> {
			if (!method.getName().equals("entity")) throw unsupported(method.getName());
			Class<?> type = (Class<?>) args[0];
			if (!ObjectStore.isEntity(type)) throw new IllegalArgumentException("Not an entity class: " + type.getName());
			return Proxy.newProxyInstance(loader, new Class<?>[] {EntityType.class}, (entityType, m, a) -> {
				switch (m.getName()) {
					case "getName": return type.getSimpleName();
					case "getJavaType": return type;
					default: throw unsupported(m.getName());
				}
			});
		});
	}

	public Map<String, Object> getProperties() {
		return m_properties;
	}

	public void setProperty(String name, Object value) {
		m_properties.put(name, value);
	}

	public boolean isOpen() {
		return m_open;
	}

	public void close() {
		checkOpen();
		m_open = false;
	}

	private void checkOpen() {
		if (!m_open) throw new IllegalStateException("The entity manager is closed");
	}

	protected static UnsupportedOperationException unsupported(String method) {
		return new UnsupportedOperationException(method + " is not supported by this object database stand-in");
	}

	// The JPA methods the client does not call:
	public void remove(Object entity) { throw unsupported("remove"); }
	public <T> T find(Class<T> entityClass, Object primaryKey) { throw unsupported("find"); }
	public <T> T find(Class<T> entityClass, Object primaryKey, java.util.Map<String, Object> properties) { throw unsupported("find"); }
	public <T> T find(Class<T> entityClass, Object primaryKey, javax.persistence.LockModeType lockMode) { throw unsupported("find"); }
	public <T> T find(Class<T> entityClass, Object primaryKey, javax.persistence.LockModeType lockMode, java.util.Map<String, Object> properties) { throw unsupported("find"); }
	public <T> T getReference(Class<T> entityClass, Object primaryKey) { throw unsupported("getReference"); }
	public void flush() { throw unsupported("flush"); }
	public void setFlushMode(javax.persistence.FlushModeType flushMode) { throw unsupported("setFlushMode"); }
	public javax.persistence.FlushModeType getFlushMode() { throw unsupported("getFlushMode"); }
	public void lock(Object entity, javax.persistence.LockModeType lockMode) { throw unsupported("lock"); }
	public void lock(Object entity, javax.persistence.LockModeType lockMode, java.util.Map<String, Object> properties) { throw unsupported("lock"); }
	public void refresh(Object entity) { throw unsupported("refresh"); }
	public void refresh(Object entity, java.util.Map<String, Object> properties) { throw unsupported("refresh"); }
	public void refresh(Object entity, javax.persistence.LockModeType lockMode) { throw unsupported("refresh"); }
	public void refresh(Object entity, javax.persistence.LockModeType lockMode, java.util.Map<String, Object> properties) { throw unsupported("refresh"); }
	public void clear() { throw unsupported("clear"); }
	public void detach(Object entity) { throw unsupported("detach"); }
	public javax.persistence.LockModeType getLockMode(Object entity) { throw unsupported("getLockMode"); }
	public <T> javax.persistence.TypedQuery<T> createQuery(javax.persistence.criteria.CriteriaQuery<T> criteriaQuery) { throw unsupported("createQuery"); }
	public javax.persistence.Query createQuery(javax.persistence.criteria.CriteriaUpdate updateQuery) { throw unsupported("createQuery"); }
	public javax.persistence.Query createQuery(javax.persistence.criteria.CriteriaDelete deleteQuery) { throw unsupported("createQuery"); }
	public javax.persistence.Query createNamedQuery(String name) { throw unsupported("createNamedQuery"); }
	public <T> javax.persistence.TypedQuery<T> createNamedQuery(String name, Class<T> resultClass) { throw unsupported("createNamedQuery"); }
	public javax.persistence.Query createNativeQuery(String sqlString) { throw unsupported("createNativeQuery"); }
	public javax.persistence.Query createNativeQuery(String sqlString, Class resultClass) { throw unsupported("createNativeQuery"); }
	public javax.persistence.Query createNativeQuery(String sqlString, String resultSetMapping) { throw unsupported("createNativeQuery"); }
	public javax.persistence.StoredProcedureQuery createNamedStoredProcedureQuery(String name) { throw unsupported("createNamedStoredProcedureQuery"); }
	public javax.persistence.StoredProcedureQuery createStoredProcedureQuery(String procedureName) { throw unsupported("createStoredProcedureQuery"); }
	public javax.persistence.StoredProcedureQuery createStoredProcedureQuery(String procedureName, Class... resultClasses) { throw unsupported("createStoredProcedureQuery"); }
	public javax.persistence.StoredProcedureQuery createStoredProcedureQuery(String procedureName, String... resultSetMappings) { throw unsupported("createStoredProcedureQuery"); }
	public void joinTransaction() { throw unsupported("joinTransaction"); }
	public boolean isJoinedToTransaction() { throw unsupported("isJoinedToTransaction"); }
	public <T> T unwrap(Class<T> cls) { throw unsupported("unwrap"); }
	public Object getDelegate() { throw unsupported("getDelegate"); }
	public javax.persistence.EntityManagerFactory getEntityManagerFactory() { throw unsupported("getEntityManagerFactory"); }
	public javax.persistence.criteria.CriteriaBuilder getCriteriaBuilder() { throw unsupported("getCriteriaBuilder"); }
	public <T> javax.persistence.EntityGraph<T> createEntityGraph(Class<T> rootType) { throw unsupported("createEntityGraph"); }
	public javax.persistence.EntityGraph<?> createEntityGraph(String graphName) { throw unsupported("createEntityGraph"); }
	public javax.persistence.EntityGraph<?> getEntityGraph(String graphName) { throw unsupported("getEntityGraph"); }
	public <T> java.util.List<javax.persistence.EntityGraph<? super T>> getEntityGraphs(Class<T> entityClass) { throw unsupported("getEntityGraphs"); }
}
