// Stand-in for the object database engine's internal PMImpl class: the engine's JDO persistence
// manager, an object manager seen through the JDO API. The client uses only JPA, so the JDO
// methods throw UnsupportedOperationException; the object manager's own members work.
package com.fenvedex.jdo;

import com.fenvedex.jpa.ObjectStore;
import com.fenvedex.o.OBM;

import javax.jdo.PersistenceManager;

/**
 * A JDO persistence manager.
 */
public class PMImpl extends OBM implements PersistenceManager {

	/**
	 * Creates a persistence manager.
	 * @param url the database URL
	 * @param store the store of the database file
	 */
	public PMImpl(String url, ObjectStore store) {
		super(url, store);
	}

	public boolean isClosed() {
		return !isOpen();
	}

	// The JDO methods:
	public javax.jdo.Transaction currentTransaction() { throw unsupported("currentTransaction"); }
	public void evict(Object pc) { throw unsupported("evict"); }
	public void evictAll(Object... pcs) { throw unsupported("evictAll"); }
	public void evictAll(java.util.Collection pcs) { throw unsupported("evictAll"); }
	public void evictAll(boolean subclasses, Class pcClass) { throw unsupported("evictAll"); }
	public void evictAll() { throw unsupported("evictAll"); }
	public void refresh(Object pc) { throw unsupported("refresh"); }
	public void refreshAll(Object... pcs) { throw unsupported("refreshAll"); }
	public void refreshAll(java.util.Collection pcs) { throw unsupported("refreshAll"); }
	public void refreshAll() { throw unsupported("refreshAll"); }
	public void refreshAll(javax.jdo.JDOException exception) { throw unsupported("refreshAll"); }
	public javax.jdo.Query newQuery() { throw unsupported("newQuery"); }
	public javax.jdo.Query newQuery(Object compiled) { throw unsupported("newQuery"); }
	public javax.jdo.Query newQuery(String query) { throw unsupported("newQuery"); }
	public javax.jdo.Query newQuery(String language, Object query) { throw unsupported("newQuery"); }
	public <T> javax.jdo.Query<T> newQuery(Class<T> cls) { throw unsupported("newQuery"); }
	public <T> javax.jdo.Query<T> newQuery(javax.jdo.Extent<T> candidates) { throw unsupported("newQuery"); }
	public <T> javax.jdo.Query<T> newQuery(Class<T> cls, java.util.Collection<T> candidates) { throw unsupported("newQuery"); }
	public <T> javax.jdo.Query<T> newQuery(Class<T> cls, String filter) { throw unsupported("newQuery"); }
	public <T> javax.jdo.Query<T> newQuery(Class<T> cls, java.util.Collection<T> candidates, String filter) { throw unsupported("newQuery"); }
	public <T> javax.jdo.Query<T> newQuery(javax.jdo.Extent<T> candidates, String filter) { throw unsupported("newQuery"); }
	public <T> javax.jdo.JDOQLTypedQuery<T> newJDOQLTypedQuery(Class<T> cls) { throw unsupported("newJDOQLTypedQuery"); }
	public <T> javax.jdo.Query<T> newNamedQuery(Class<T> cls, String queryName) { throw unsupported("newNamedQuery"); }
	public <T> javax.jdo.Extent<T> getExtent(Class<T> persistenceCapableClass, boolean subclasses) { throw unsupported("getExtent"); }
	public <T> javax.jdo.Extent<T> getExtent(Class<T> persistenceCapableClass) { throw unsupported("getExtent"); }
	public Object getObjectById(Object oid, boolean validate) { throw unsupported("getObjectById"); }
	public <T> T getObjectById(Class<T> cls, Object key) { throw unsupported("getObjectById"); }
	public Object getObjectById(Object oid) { throw unsupported("getObjectById"); }
	public Object getObjectId(Object pc) { throw unsupported("getObjectId"); }
	public Object getTransactionalObjectId(Object pc) { throw unsupported("getTransactionalObjectId"); }
	public Object newObjectIdInstance(Class pcClass, Object key) { throw unsupported("newObjectIdInstance"); }
	public java.util.Collection getObjectsById(java.util.Collection oids, boolean validate) { throw unsupported("getObjectsById"); }
	public java.util.Collection getObjectsById(java.util.Collection oids) { throw unsupported("getObjectsById"); }
	public Object[] getObjectsById(boolean validate, Object... oids) { throw unsupported("getObjectsById"); }
	public Object[] getObjectsById(Object... oids) { throw unsupported("getObjectsById"); }
	public <T> T makePersistent(T pc) { throw unsupported("makePersistent"); }
	public <T> T[] makePersistentAll(T... pcs) { throw unsupported("makePersistentAll"); }
	public <T> java.util.Collection<T> makePersistentAll(java.util.Collection<T> pcs) { throw unsupported("makePersistentAll"); }
	public void deletePersistent(Object pc) { throw unsupported("deletePersistent"); }
	public void deletePersistentAll(Object... pcs) { throw unsupported("deletePersistentAll"); }
	public void deletePersistentAll(java.util.Collection pcs) { throw unsupported("deletePersistentAll"); }
	public void makeTransient(Object pc) { throw unsupported("makeTransient"); }
	public void makeTransientAll(Object... pcs) { throw unsupported("makeTransientAll"); }
	public void makeTransientAll(java.util.Collection pcs) { throw unsupported("makeTransientAll"); }
	public void makeTransient(Object pc, boolean useFetchPlan) { throw unsupported("makeTransient"); }
	public void makeTransientAll(boolean useFetchPlan, Object... pcs) { throw unsupported("makeTransientAll"); }
	public void makeTransientAll(java.util.Collection pcs, boolean useFetchPlan) { throw unsupported("makeTransientAll"); }
	public void makeTransactional(Object pc) { throw unsupported("makeTransactional"); }
	public void makeTransactionalAll(Object... pcs) { throw unsupported("makeTransactionalAll"); }
	public void makeTransactionalAll(java.util.Collection pcs) { throw unsupported("makeTransactionalAll"); }
	public void makeNontransactional(Object pc) { throw unsupported("makeNontransactional"); }
	public void makeNontransactionalAll(Object... pcs) { throw unsupported("makeNontransactionalAll"); }
	public void makeNontransactionalAll(java.util.Collection pcs) { throw unsupported("makeNontransactionalAll"); }
	public void retrieve(Object pc) { throw unsupported("retrieve"); }
	public void retrieve(Object pc, boolean useFetchPlan) { throw unsupported("retrieve"); }
	public void retrieveAll(java.util.Collection pcs) { throw unsupported("retrieveAll"); }
	public void retrieveAll(java.util.Collection pcs, boolean useFetchPlan) { throw unsupported("retrieveAll"); }
	public void retrieveAll(Object... pcs) { throw unsupported("retrieveAll"); }
	public void retrieveAll(boolean useFetchPlan, Object... pcs) { throw unsupported("retrieveAll"); }
	public void setUserObject(Object userObject) { throw unsupported("setUserObject"); }
	/**
	 * JDO's getUserObject gives null when no user object has been set, but this stub throws for
	 * every call.
	 */
	public Object getUserObject() { throw unsupported("getUserObject"); }
	public javax.jdo.PersistenceManagerFactory getPersistenceManagerFactory() { throw unsupported("getPersistenceManagerFactory"); }
	public Class getObjectIdClass(Class cls) { throw unsupported("getObjectIdClass"); }
	public void setMultithreaded(boolean flag) { throw unsupported("setMultithreaded"); }
	public boolean getMultithreaded() { throw unsupported("getMultithreaded"); }
	public void setIgnoreCache(boolean flag) { throw unsupported("setIgnoreCache"); }
	public boolean getIgnoreCache() { throw unsupported("getIgnoreCache"); }
	public void setDatastoreReadTimeoutMillis(Integer interval) { throw unsupported("setDatastoreReadTimeoutMillis"); }
	public Integer getDatastoreReadTimeoutMillis() { throw unsupported("getDatastoreReadTimeoutMillis"); }
	public void setDatastoreWriteTimeoutMillis(Integer interval) { throw unsupported("setDatastoreWriteTimeoutMillis"); }
	public Integer getDatastoreWriteTimeoutMillis() { throw unsupported("getDatastoreWriteTimeoutMillis"); }
	public boolean getDetachAllOnCommit() { throw unsupported("getDetachAllOnCommit"); }
	public void setDetachAllOnCommit(boolean flag) { throw unsupported("setDetachAllOnCommit"); }
	public boolean getCopyOnAttach() { throw unsupported("getCopyOnAttach"); }
	public void setCopyOnAttach(boolean flag) { throw unsupported("setCopyOnAttach"); }
	public <T> T detachCopy(T pc) { throw unsupported("detachCopy"); }
	public <T> java.util.Collection<T> detachCopyAll(java.util.Collection<T> pcs) { throw unsupported("detachCopyAll"); }
	public <T> T[] detachCopyAll(T... pcs) { throw unsupported("detachCopyAll"); }
	public Object putUserObject(Object key, Object value) { throw unsupported("putUserObject"); }
	public Object getUserObject(Object key) { throw unsupported("getUserObject"); }
	public Object removeUserObject(Object key) { throw unsupported("removeUserObject"); }
	/**
	 * In JDO, flush writes pending changes to the datastore inside the current transaction; this
	 * stub throws instead, so nothing is written by it.
	 */
	public void flush() { throw unsupported("flush"); }
	public void checkConsistency() { throw unsupported("checkConsistency"); }
	public javax.jdo.FetchPlan getFetchPlan() { throw unsupported("getFetchPlan"); }
	public <T> T newInstance(Class<T> pcClass) { throw unsupported("newInstance"); }
	public javax.jdo.datastore.Sequence getSequence(String name) { throw unsupported("getSequence"); }
	public javax.jdo.datastore.JDOConnection getDataStoreConnection() { throw unsupported("getDataStoreConnection"); }
	public void addInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener listener, Class... classes) { throw unsupported("addInstanceLifecycleListener"); }
	public void removeInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener listener) { throw unsupported("removeInstanceLifecycleListener"); }
	public java.util.Date getServerDate() { throw unsupported("getServerDate"); }
	public java.util.Set getManagedObjects() { throw unsupported("getManagedObjects"); }
	public java.util.Set getManagedObjects(java.util.EnumSet<javax.jdo.ObjectState> states) { throw unsupported("getManagedObjects"); }
	public java.util.Set getManagedObjects(Class... classes) { throw unsupported("getManagedObjects"); }
	public java.util.Set getManagedObjects(java.util.EnumSet<javax.jdo.ObjectState> states, Class... classes) { throw unsupported("getManagedObjects"); }
	public javax.jdo.FetchGroup getFetchGroup(Class cls, String name) { throw unsupported("getFetchGroup"); }
	public java.util.Set<String> getSupportedProperties() { throw unsupported("getSupportedProperties"); }
}
