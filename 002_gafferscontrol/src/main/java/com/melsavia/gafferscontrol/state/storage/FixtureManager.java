/*
 * Looks up Fixture records in the shared database. search matches name and manufacturer as
 * case-insensitive substrings, and usage lists the Library records that contain a fixture with a
 * given hash. Each query runs in its own transaction on the entity manager from ModelManagerBase.
 * On any failure it rolls back, closes that manager and returns an empty list. The usage query
 * also feeds the base class's check that blocks removing a fixture still held by a library.
 */
package com.melsavia.gafferscontrol.state.storage;

import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Library;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class FixtureManager extends ModelManager<Fixture> {

	public FixtureManager() {
		super(Fixture.class);
	}

	public static FixtureManager instance() {
		return new FixtureManager();
	}

	public List<Fixture> search(String name, String manufacturer) {

		EntityManager em = this.getEntityManager();
		List<Fixture> fixtures;

		try {
			em.getTransaction().begin();
			final TypedQuery<Fixture> query = em.createQuery(
					"SELECT f " +
					"FROM Fixture f " +
					"WHERE LOWER(f.name) LIKE LOWER(:name) " +
					"AND LOWER(f.manufacturer) LIKE LOWER(:manufacturer)",
				Fixture.class
			);
			// Both inputs are wrapped in % wildcards, so "spot" becomes "%spot%" and matches "LED
			// Spot 2". An empty string matches every non-null value, and a null input throws
			// inside the try and yields an empty list.
			fixtures = query
					.setParameter("name", '%' + name.toLowerCase() + '%')
					.setParameter("manufacturer", '%' + manufacturer.toLowerCase() + '%')
					.getResultList();
			em.getTransaction().commit();
		} catch(Exception ex) {
			ex.printStackTrace();
			this.close(em);
			fixtures = new LinkedList<>();
		}

		return fixtures;

	}

	public List<Library> usage(String key) {

		EntityManager em = this.getEntityManager();
		List<Library> libraries;

		try {
			em.getTransaction().begin();
			libraries = this.usageImpl(em, key);
			em.getTransaction().commit();
		} catch(Exception ex) {
			ex.printStackTrace();
			this.close(em);
			libraries = new LinkedList<>();
		}

		return libraries;

	}

	protected List<Library> usageImpl(EntityManager em, String key) {
		final TypedQuery<Library> query = em.createQuery(
			"SELECT l " +
			"FROM Library l " +
			"LEFT JOIN l.fixtures f " +
			"WHERE UPPER(f.hash) = UPPER(:hash)",
			Library.class
		);
		return query.setParameter("hash", key).getResultList();
	}

	@Override
	protected int usageImplCount(EntityManager em, String key) {
		// Any count above zero makes removeImpl refuse to delete the fixture.
		return usageImpl(em, key).size();
	}
}
