/*
 * Looks up Table records by a case-insensitive name substring and finds the Fixture records whose
 * mapped channels point at a table with a given hash. Queries run in one transaction on the shared
 * entity manager and return an empty list after a rollback on failure. The usage list also gates
 * removal in the base class, so a table still mapped by a fixture channel stays stored.
 */
package com.melsavia.gafferscontrol.state.storage;

import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Table;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class TableManager extends ModelManager<Table> {

	public TableManager() {
		super(Table.class);
	}

	public static TableManager instance() {
		return new TableManager();
	}

	public List<Table> search(String name, String manufacturer) {

		EntityManager em = this.getEntityManager();
		List<Table> tables;

		try {
			em.getTransaction().begin();
			final TypedQuery<Table> query = em.createQuery(
					"SELECT t " +
					"FROM Table t " +
					"WHERE LOWER(t.name) LIKE LOWER(:name) ",
				Table.class
			);
			// The name is wrapped in % wildcards, so "par" becomes "%par%"; a null name throws
			// inside the try and gives an empty list.
			tables = query
					.setParameter("name", '%' + name.toLowerCase() + '%')
					.getResultList();
			em.getTransaction().commit();
		} catch(Exception ex) {
			ex.printStackTrace();
			this.close(em);
			tables = new LinkedList<>();
		}

		return tables;

	}

	public List<Fixture> usage(String key) {

		EntityManager em = this.getEntityManager();
		List<Fixture> fixtures;

		try {
			em.getTransaction().begin();
			fixtures = this.usageImpl(em, key);
			em.getTransaction().commit();
		} catch(Exception ex) {
			ex.printStackTrace();
			this.close(em);
			fixtures = new LinkedList<>();
		}

		return fixtures;

	}

	protected List<Fixture> usageImpl(EntityManager em, String key) {
		final TypedQuery<Fixture> query = em.createQuery(
			"SELECT f " +
			"FROM Fixture f " +
			"LEFT JOIN f.mappedChannels c " +
			"LEFT JOIN c.table t " +
			"WHERE UPPER(t.hash) = UPPER(:hash)",
			Fixture.class
		);
		return query.setParameter("hash", key).getResultList();
	}

	@Override
	protected int usageImplCount(EntityManager em, String key) {
		// Without DISTINCT a fixture can appear once per matching channel, which only inflates the
		// count and does not change the zero check.
		return usageImpl(em, key).size();
	}
}
