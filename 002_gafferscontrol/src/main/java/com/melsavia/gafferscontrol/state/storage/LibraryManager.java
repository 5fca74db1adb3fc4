/*
 * Looks up Library records by a case-insensitive substring of their name, in one transaction on
 * the shared entity manager, and returns an empty list after rolling back on any failure.
 * Libraries report no usage, so the base class removes any library it finds.
 */
package com.melsavia.gafferscontrol.state.storage;

import com.melsavia.gafferscontrol.state.Library;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class LibraryManager extends ModelManager<Library> {

	public LibraryManager() {
		super(Library.class);
	}

	public static LibraryManager instance() {
		return new LibraryManager();
	}

	public List<Library> search(String name, String manufacturer) {

		EntityManager em = this.getEntityManager();
		List<Library> libraries;

		try {
			em.getTransaction().begin();
			final TypedQuery<Library> query = em.createQuery(
					"SELECT l " +
					"FROM Library l " +
					"WHERE LOWER(l.name) LIKE LOWER(:name) ",
				Library.class
			);
			libraries = query
					.setParameter("name", '%' + name.toLowerCase() + '%')
					.getResultList();
			em.getTransaction().commit();
		} catch(Exception ex) {
			ex.printStackTrace();
			this.close(em);
			libraries = new LinkedList<>();
		}

		return libraries;

	}

	@Override
	protected int usageImplCount(EntityManager em, String key) {
		// Zero lets removeImpl delete every library that exists.
		return 0;
	}
}
