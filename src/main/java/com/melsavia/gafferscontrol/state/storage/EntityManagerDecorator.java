/*
 * Keeps one shared entity manager factory and one reusable entity manager for the local database.
 * getInstance builds the shared object on first use for a fixed database file and persistence
 * unit, while getTestInstance replaces it with one for any given pair. getEntityManager hands out
 * the same manager until it is closed, then opens a new one from the factory. onCloseApplication
 * rolls back any active transaction and closes the manager and then the factory, so it belongs at
 * shutdown, after the last getEntityManager call.
 */
package com.melsavia.gafferscontrol.state.storage;

import com.melsavia.gafferscontrol.helpers.LocalMachineOperatingSystemContext;
import com.melsavia.gafferscontrol.helpers.OSType;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EntityManagerDecorator {

    private static final Logger logger = LoggerFactory.getLogger(EntityManagerDecorator.class);

    /**
     * Set by getInstance only while null, and overwritten by every getTestInstance call.
     */
    private static transient EntityManagerDecorator instance = null;

    private final EntityManagerFactory emf;
    /**
     * Kept across calls and replaced only when it is null or has been closed.
     */
    private EntityManager em;

    private EntityManagerDecorator(String database, String persistenceUnit) {
        this.emf = createEntityManagerFactory(database,persistenceUnit);
    }

    public static EntityManagerDecorator getInstance(){
        if(instance == null){
            logger.debug("[DB] New EntityManager Decorator Instance Created");
            // The path is relative: createEntityManagerFactory prefixes it with the user's home
            // directory.
            instance = new EntityManagerDecorator("gafferscontrol/repository-local.odb","gafferscontrol-repo-local");
        }
        return instance;
    }

    public static EntityManagerDecorator getTestInstance(String database, String persistenceUnit){
        // Builds a new factory on every call, and later getInstance calls return this instance
        // instead of the default one.
        instance = new EntityManagerDecorator(database,persistenceUnit);
        return instance;
    }

    public EntityManager getEntityManager(){
        // A manager that a caller has closed is replaced, not returned, so callers always get an
        // open one.
        if(this.em == null || !this.em.isOpen()){
            logger.debug("[DB]  NEW ENTITYMANAGER CREATED");
            this.em = this.emf.createEntityManager();
        }
        return em;
    }

    public void onCloseTransaction(){
    }

    /**
     * Rolls back the manager's transaction while it is still active, so a failed one does not
     * stay open on the shared manager. A failed commit has ended it already.
     */
    public static void rollbackActive(EntityManager em){
        if (em.getTransaction().isActive()){
            em.getTransaction().rollback();
        }
    }

    public void onCloseApplication(){
        if(em != null && em.isOpen()){
            if (em.getTransaction().isActive()){
                em.getTransaction().rollback();
            }
            em.close();
        }
        // The factory is closed last, after the manager it created.
        if(this.emf != null && this.emf.isOpen()) this.emf.close();
    }

    private EntityManagerFactory createEntityManagerFactory(String database, String persistenceUnit) {
        Map<String, String> properties = new HashMap<String, String>();
        String homeDir = System.getProperty("user.home");
        // On Windows the objectdb.home system property is set before the factory is created, so it
        // is in place when the factory starts.
        if(LocalMachineOperatingSystemContext.getInstance().getOsType() == OSType.Windows) {
            System.setProperty("objectdb.home", homeDir + "/gafferscontrol");
        }
        // Example: with home /home/u and database "a.odb", the URL becomes
        // "objectdb:/home/u/a.odb".
        properties.put("javax.persistence.jdbc.url", "objectdb:" + homeDir + "/" + database);
        return Persistence.createEntityManagerFactory(persistenceUnit, properties);
    }

}
