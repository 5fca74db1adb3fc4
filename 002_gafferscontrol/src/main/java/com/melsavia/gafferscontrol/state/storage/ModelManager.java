/*
 * Generic create, find, list and remove operations for one persistent model class, keyed by its
 * string id. Every database access runs in a transaction on the entity manager shared through
 * ModelManagerBase. On any exception it prints the trace, rolls back, closes that manager and
 * returns null, false or an empty list, so the next call gets a fresh manager. Removal first asks
 * the subclass's usageImplCount and deletes only records that nothing references.
 */
package com.melsavia.gafferscontrol.state.storage;

import com.melsavia.gafferscontrol.state.Model;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public abstract class ModelManager<M extends Model<String>> extends ModelManagerBase {

	/**
	 * Entity class used for lookups, for the list query and in log lines.
	 */
	protected final Class<M> modelc;

	public ModelManager(Class<M> modelc) {
		this.modelc = modelc;
	}

	public M find(String key) {
		assert(key != null);
		M model = null;
		EntityManager em = this.getEntityManager();
		try {
			em.getTransaction().begin();
			// Of this class's methods, only find upper-cases the key; save, remove and removeKey
			// pass keys as given.
			model = this.findImpl(em, key.toUpperCase());
			em.getTransaction().commit();
		} catch(Exception ex) {
			ex.printStackTrace();
			this.close(em);
		}
		return model;
	}

	public boolean save(M model) {
		return this.save(model, false, null);
	}

	/**
	 * Returns false when the model could not be stored, true otherwise.
	 */
	public boolean save(M newModel, boolean removeOld, String oldKey) {
		EntityManager em = this.getEntityManager();
		try {
			// When removeOld is set and the key is unchanged, nothing is written, not even the new
			// model's fields, and the call still reports true.
			if(removeOld && oldKey != null && oldKey.equals(newModel.getId())) {
				log("SAVE", "model key/hash unchanged", oldKey);
			} else {
				// Removing the old model and saving the new one commit together, so a failed save
				// rolls the removal back. A removal refused for being in use still lets the save go
				// ahead.
				em.getTransaction().begin();
				if(removeOld && oldKey != null) {
					removeImpl(em, oldKey);
				}
				saveImpl(em, newModel);
				em.getTransaction().commit();
			}
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
			this.close(em);
			return false;
		}
	}

	public List<M> list() {

		EntityManager em = this.getEntityManager();
		List<M> models;

		try {
			em.getTransaction().begin();
			// The entity name comes from the class's simple name, so for Fixture this reads SELECT
			// m FROM Fixture m.
			final TypedQuery<M> query = em.createQuery(
					"SELECT m FROM " + this.modelc.getSimpleName() + " m ", this.modelc);
			models = query.getResultList();
			em.getTransaction().commit();
		} catch(Exception ex) {
			ex.printStackTrace();
			this.close(em);
			models = new LinkedList<>();
		}

		return models;
	}

	public boolean remove(List<M> models) {
		assert(models != null);
		boolean removed = true;
		// Null entries are skipped and a failed removal does not stop the loop; an empty list
		// yields true.
		for(M model : models) {
			if(model != null) {
				if(!this.remove(model))
					removed = false;
			}
		}
		return removed;
	}

	public boolean remove(M model) {
		assert(model != null);
		return removeKey(model.getId());
	}

	public boolean removeKey(String key) {
		EntityManager em = this.getEntityManager();
		try {
			em.getTransaction().begin();
			// False covers a missing key and a model still in use, as well as a failed commit.
			boolean removed = this.removeImpl(em, key);
			em.getTransaction().commit();
			return removed;
		} catch(Exception ex) {
			ex.printStackTrace();
			this.close(em);
			return false;
		}
	}

	protected M findImpl(EntityManager em, String key) {
		return em.find(this.modelc, key);
	}

	protected void saveImpl(EntityManager em, M model) throws EntityExistsException {
		// An existing record with the same id is left untouched, and the save still counts as
		// done.
		if(findImpl(em, model.getId()) == null) {
			em.persist(model);
			log("SAVE", "model saved", model.getId());
		} else {
			log("SAVE", "model already exists", model.getId());
		}
	}

	protected boolean removeImpl(EntityManager em, String key) {
		M model = findImpl(em, key);
		if(model != null) {
			// Any nonzero count keeps the record and reports false.
			if(usageImplCount(em, key) == 0) {
				em.remove(model);
				log("REMOVE", "model removed", key);
				return true;
			} else {
				log("REMOVE", "model still in use", key);
			}
		} else {
			log("REMOVE", "model not found", key);
		}
		return false;
	}

	protected abstract int usageImplCount(EntityManager em, String key);

	protected void close(EntityManager em) {
		if (em.getTransaction().isActive()) {
			em.getTransaction().rollback();
		}
		em.close();
	}

	protected void log(String action, String message, String key) {
		System.out.println("[DB]  " + action + ": " + message);
		System.out.println("[DB]  > " + this.modelc.getSimpleName() + ": " + key);
	}

}
