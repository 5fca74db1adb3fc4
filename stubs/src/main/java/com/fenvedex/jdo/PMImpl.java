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
	public void evict(Object a0) { throw unsupported("evict"); }
	public void evictAll(Object... a0) { throw unsupported("evictAll"); }
	public void evictAll(java.util.Collection a0) { throw unsupported("evictAll"); }
	public void evictAll(boolean a0, Class a1) { throw unsupported("evictAll"); }
	public void evictAll() { throw unsupported("evictAll"); }
	public void refresh(Object a0) { throw unsupported("refresh"); }
	public void refreshAll(Object... a0) { throw unsupported("refreshAll"); }
	public void refreshAll(java.util.Collection a0) { throw unsupported("refreshAll"); }
	public void refreshAll() { throw unsupported("refreshAll"); }
	public void refreshAll(javax.jdo.JDOException a0) { throw unsupported("refreshAll"); }
	public javax.jdo.Query newQuery() { throw unsupported("newQuery"); }
	public javax.jdo.Query newQuery(Object a0) { throw unsupported("newQuery"); }
	public javax.jdo.Query newQuery(String a0) { throw unsupported("newQuery"); }
	public javax.jdo.Query newQuery(String a0, Object a1) { throw unsupported("newQuery"); }
	public <T> javax.jdo.Query<T> newQuery(Class<T> a0) { throw unsupported("newQuery"); }
	public <T> javax.jdo.Query<T> newQuery(javax.jdo.Extent<T> a0) { throw unsupported("newQuery"); }
	public <T> javax.jdo.Query<T> newQuery(Class<T> a0, java.util.Collection<T> a1) { throw unsupported("newQuery"); }
	public <T> javax.jdo.Query<T> newQuery(Class<T> a0, String a1) { throw unsupported("newQuery"); }
	public <T> javax.jdo.Query<T> newQuery(Class<T> a0, java.util.Collection<T> a1, String a2) { throw unsupported("newQuery"); }
	public <T> javax.jdo.Query<T> newQuery(javax.jdo.Extent<T> a0, String a1) { throw unsupported("newQuery"); }
	public <T> javax.jdo.JDOQLTypedQuery<T> newJDOQLTypedQuery(Class<T> a0) { throw unsupported("newJDOQLTypedQuery"); }
	public <T> javax.jdo.Query<T> newNamedQuery(Class<T> a0, String a1) { throw unsupported("newNamedQuery"); }
	public <T> javax.jdo.Extent<T> getExtent(Class<T> a0, boolean a1) { throw unsupported("getExtent"); }
	public <T> javax.jdo.Extent<T> getExtent(Class<T> a0) { throw unsupported("getExtent"); }
	public Object getObjectById(Object a0, boolean a1) { throw unsupported("getObjectById"); }
	public <T> T getObjectById(Class<T> a0, Object a1) { throw unsupported("getObjectById"); }
	public Object getObjectById(Object a0) { throw unsupported("getObjectById"); }
	public Object getObjectId(Object a0) { throw unsupported("getObjectId"); }
	public Object getTransactionalObjectId(Object a0) { throw unsupported("getTransactionalObjectId"); }
	public Object newObjectIdInstance(Class a0, Object a1) { throw unsupported("newObjectIdInstance"); }
	public java.util.Collection getObjectsById(java.util.Collection a0, boolean a1) { throw unsupported("getObjectsById"); }
	public java.util.Collection getObjectsById(java.util.Collection a0) { throw unsupported("getObjectsById"); }
	public Object[] getObjectsById(boolean a0, Object... a1) { throw unsupported("getObjectsById"); }
	public Object[] getObjectsById(Object... a0) { throw unsupported("getObjectsById"); }
	public <T> T makePersistent(T a0) { throw unsupported("makePersistent"); }
	public <T> T[] makePersistentAll(T... a0) { throw unsupported("makePersistentAll"); }
	public <T> java.util.Collection<T> makePersistentAll(java.util.Collection<T> a0) { throw unsupported("makePersistentAll"); }
	public void deletePersistent(Object a0) { throw unsupported("deletePersistent"); }
	public void deletePersistentAll(Object... a0) { throw unsupported("deletePersistentAll"); }
	public void deletePersistentAll(java.util.Collection a0) { throw unsupported("deletePersistentAll"); }
	public void makeTransient(Object a0) { throw unsupported("makeTransient"); }
	public void makeTransientAll(Object... a0) { throw unsupported("makeTransientAll"); }
	public void makeTransientAll(java.util.Collection a0) { throw unsupported("makeTransientAll"); }
	public void makeTransient(Object a0, boolean a1) { throw unsupported("makeTransient"); }
	public void makeTransientAll(boolean a0, Object... a1) { throw unsupported("makeTransientAll"); }
	public void makeTransientAll(java.util.Collection a0, boolean a1) { throw unsupported("makeTransientAll"); }
	public void makeTransactional(Object a0) { throw unsupported("makeTransactional"); }
	public void makeTransactionalAll(Object... a0) { throw unsupported("makeTransactionalAll"); }
	public void makeTransactionalAll(java.util.Collection a0) { throw unsupported("makeTransactionalAll"); }
	public void makeNontransactional(Object a0) { throw unsupported("makeNontransactional"); }
	public void makeNontransactionalAll(Object... a0) { throw unsupported("makeNontransactionalAll"); }
	public void makeNontransactionalAll(java.util.Collection a0) { throw unsupported("makeNontransactionalAll"); }
	public void retrieve(Object a0) { throw unsupported("retrieve"); }
	public void retrieve(Object a0, boolean a1) { throw unsupported("retrieve"); }
	public void retrieveAll(java.util.Collection a0) { throw unsupported("retrieveAll"); }
	public void retrieveAll(java.util.Collection a0, boolean a1) { throw unsupported("retrieveAll"); }
	public void retrieveAll(Object... a0) { throw unsupported("retrieveAll"); }
	public void retrieveAll(boolean a0, Object... a1) { throw unsupported("retrieveAll"); }
	public void setUserObject(Object a0) { throw unsupported("setUserObject"); }
	public Object getUserObject() { throw unsupported("getUserObject"); }
	public javax.jdo.PersistenceManagerFactory getPersistenceManagerFactory() { throw unsupported("getPersistenceManagerFactory"); }
	public Class getObjectIdClass(Class a0) { throw unsupported("getObjectIdClass"); }
	public void setMultithreaded(boolean a0) { throw unsupported("setMultithreaded"); }
	public boolean getMultithreaded() { throw unsupported("getMultithreaded"); }
	public void setIgnoreCache(boolean a0) { throw unsupported("setIgnoreCache"); }
	public boolean getIgnoreCache() { throw unsupported("getIgnoreCache"); }
	public void setDatastoreReadTimeoutMillis(Integer a0) { throw unsupported("setDatastoreReadTimeoutMillis"); }
	public Integer getDatastoreReadTimeoutMillis() { throw unsupported("getDatastoreReadTimeoutMillis"); }
	public void setDatastoreWriteTimeoutMillis(Integer a0) { throw unsupported("setDatastoreWriteTimeoutMillis"); }
	public Integer getDatastoreWriteTimeoutMillis() { throw unsupported("getDatastoreWriteTimeoutMillis"); }
	public boolean getDetachAllOnCommit() { throw unsupported("getDetachAllOnCommit"); }
	public void setDetachAllOnCommit(boolean a0) { throw unsupported("setDetachAllOnCommit"); }
	public boolean getCopyOnAttach() { throw unsupported("getCopyOnAttach"); }
	public void setCopyOnAttach(boolean a0) { throw unsupported("setCopyOnAttach"); }
	public <T> T detachCopy(T a0) { throw unsupported("detachCopy"); }
	public <T> java.util.Collection<T> detachCopyAll(java.util.Collection<T> a0) { throw unsupported("detachCopyAll"); }
	public <T> T[] detachCopyAll(T... a0) { throw unsupported("detachCopyAll"); }
	public Object putUserObject(Object a0, Object a1) { throw unsupported("putUserObject"); }
	public Object getUserObject(Object a0) { throw unsupported("getUserObject"); }
	public Object removeUserObject(Object a0) { throw unsupported("removeUserObject"); }
	public void flush() { throw unsupported("flush"); }
	public void checkConsistency() { throw unsupported("checkConsistency"); }
	public javax.jdo.FetchPlan getFetchPlan() { throw unsupported("getFetchPlan"); }
	public <T> T newInstance(Class<T> a0) { throw unsupported("newInstance"); }
	public javax.jdo.datastore.Sequence getSequence(String a0) { throw unsupported("getSequence"); }
	public javax.jdo.datastore.JDOConnection getDataStoreConnection() { throw unsupported("getDataStoreConnection"); }
	public void addInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener a0, Class... a1) { throw unsupported("addInstanceLifecycleListener"); }
	public void removeInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener a0) { throw unsupported("removeInstanceLifecycleListener"); }
	public java.util.Date getServerDate() { throw unsupported("getServerDate"); }
	public java.util.Set getManagedObjects() { throw unsupported("getManagedObjects"); }
	public java.util.Set getManagedObjects(java.util.EnumSet<javax.jdo.ObjectState> a0) { throw unsupported("getManagedObjects"); }
	public java.util.Set getManagedObjects(Class... a0) { throw unsupported("getManagedObjects"); }
	public java.util.Set getManagedObjects(java.util.EnumSet<javax.jdo.ObjectState> a0, Class... a1) { throw unsupported("getManagedObjects"); }
	public javax.jdo.FetchGroup getFetchGroup(Class a0, String a1) { throw unsupported("getFetchGroup"); }
	public java.util.Set<String> getSupportedProperties() { throw unsupported("getSupportedProperties"); }
}
