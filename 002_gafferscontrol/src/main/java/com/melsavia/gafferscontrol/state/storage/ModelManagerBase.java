/*
 * Keeps one static connection factory and one static entity manager shared by all managers.
 * getEntityManager reopens the manager when it is null or closed, so managers recover after
 * closing it on failure.
 */
package com.melsavia.gafferscontrol.state.storage;

import com.melsavia.gafferscontrol.helpers.LocalMachineOperatingSystemContext;
import com.melsavia.gafferscontrol.helpers.OSType;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class ModelManagerBase {

	private static final EntityManagerFactory emf = createEntityManagerFactory();
	private static EntityManager em;

	public ModelManagerBase() {

	}

	public EntityManager getEntityManager() {
		if (em == null || !em.isOpen()) {
			System.out.println("[DB]  NEW ENTITYMANAGER CREATED");
			em = emf.createEntityManager();
		}
		return  em;
	}

	/**
	 * Meant for shutdown: the factory is created once at class load and not rebuilt, so later
	 * getEntityManager calls cannot get a new manager.
	 */
	public static void close() {
		if (em != null && em.isOpen()) {
			em.close();
		}
		if (emf.isOpen()) {
			emf.close();
		}
	}

	private static EntityManagerFactory createEntityManagerFactory() {
		Map<String, String> properties = new HashMap<>();
		// On macOS the database file is placed under the user's home directory; elsewhere the URL
		// from the persistence unit is used.
		if(LocalMachineOperatingSystemContext.getInstance().getOsType() == OSType.MacOS) {
			String homeDir = System.getProperty("user.home");
			properties.put("javax.persistence.jdbc.url", "objectdb:" + homeDir + "/gafferscontrol/repository-local.odb");
		}
		return Persistence.createEntityManagerFactory("gafferscontrol-repo-local", properties);
	}

}
