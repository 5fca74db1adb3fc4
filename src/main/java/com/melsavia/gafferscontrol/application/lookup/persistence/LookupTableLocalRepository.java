/*
 * Stores, finds and deletes lookup tables in a local JPA store, keyed by each table's content
 * hash. Every method gets its EntityManager from the one decorator held in the field. The writing
 * methods (save, saveAs, delete, clear and deleteAll) wrap their work in a transaction; on failure
 * they roll back any active transaction and rethrow it as PersistenceException. find and findAll
 * instead log failures and return an empty result. save replaces an edited table by deleting the
 * row stored under its old hash, while saveAs leaves every existing row in place.
 */
package com.melsavia.gafferscontrol.application.lookup.persistence;

import com.melsavia.gafferscontrol.application.PersistenceException;
import com.melsavia.gafferscontrol.application.lookup.entity.TableEntity;
import com.melsavia.gafferscontrol.state.storage.EntityManagerDecorator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method calls onCloseTransaction on its own decorator in finally, whether it succeeds or
 * fails.
 */
public class LookupTableLocalRepository implements LookupTableRepository {

    private static final Logger logger = LoggerFactory.getLogger(LookupTableLocalRepository.class);

    private final EntityManagerDecorator entityManagerDecorator;

    public LookupTableLocalRepository() {
        this.entityManagerDecorator = EntityManagerDecorator.getInstance();
    }

    /**
     * Uses the decorator the caller passes in, instead of the shared instance that
     * EntityManagerDecorator.getInstance returns.
     */
    public LookupTableLocalRepository(EntityManagerDecorator entityManagerDecorator) {
        this.entityManagerDecorator = entityManagerDecorator;
    }

    @Override
    public void save(TableEntity table, String previousVersionHash) {
        try {
            EntityManager em = entityManagerDecorator.getEntityManager();
            em.getTransaction().begin();
            // Fills in a missing creation date before the row is written.
            table.prePersist();
            // Editing a table changes its content hash and so its id. The row under the old hash
            // is therefore removed in the same transaction, before the new one is written. A null
            // previous hash, or one equal to the new hash, deletes nothing.
            if (previousVersionHash != null && !previousVersionHash.equals(table.getHash())) {
                em.createQuery("DELETE FROM TableEntity t WHERE t.hash=:id").setParameter("id", previousVersionHash).executeUpdate();
                logger.debug("Deleting previous version table for id {}", previousVersionHash);
            }
            // A table with identical content already has this id, so it is merged rather than
            // inserted twice.
            if (exists(table)) {
                logger.debug("Updating lookup table with id {}", table.getHash());
                em.merge(table);
            } else {
                logger.debug("Creating new lookup table with id {}", table.getHash());
                em.persist(table);
            }
            em.getTransaction().commit();
        } catch (Exception ex) {
            // Any failure ends here, including one from the old-version delete, and the
            // PersistenceException keeps the original exception as its cause.
            EntityManagerDecorator.rollbackActive(entityManagerDecorator.getEntityManager());
            logger.error("Failed to persist lookuptaable", ex);
            throw new PersistenceException(ex);
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    /**
     * Same write path as save, but with no old-hash deletion, so the table it was copied from
     * stays stored beside the copy under its own hash.
     */
    @Override
    public void saveAs(TableEntity table) {
        try {
            EntityManager em = entityManagerDecorator.getEntityManager();
            em.getTransaction().begin();
            table.prePersist();
            // The name is part of the hash, so a copy under a new name gets a new id and is
            // persisted rather than merged over the source.
            if (exists(table)) {
                logger.debug("Updating lookup table with id {}", table.getHash());
                em.merge(table);
            } else {
                logger.debug("Creating new lookup table with id {}", table.getHash());
                em.persist(table);
            }
            em.getTransaction().commit();
        } catch (Exception ex) {
            EntityManagerDecorator.rollbackActive(entityManagerDecorator.getEntityManager());
            logger.error("Failed to persist lookuptaable", ex);
            throw new PersistenceException(ex);
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    /**
     * True when a row with this table's hash exists.
     */
    private boolean exists(TableEntity table) {
        try {
            EntityManager em = entityManagerDecorator.getEntityManager();
            // Because the hash is the id, the count is zero or one, and any count above zero means
            // the table is already stored.
            return em.createQuery("Select count(t) FROM TableEntity t WHERE t.hash = :hash", Long.class)
                    .setParameter("hash", table.getHash()).getSingleResult() > 0;
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    @Override
    public void delete(String id) {
        try {
            EntityManager em = entityManagerDecorator.getEntityManager();
            em.getTransaction().begin();
            // Bulk JPQL delete; an id that matches no row removes nothing and raises no error.
            em.createQuery("DELETE from TableEntity t WHERE t.hash=:id").setParameter("id", id).executeUpdate();
            em.getTransaction().commit();
        } catch (Exception ex) {
            EntityManagerDecorator.rollbackActive(entityManagerDecorator.getEntityManager());
            logger.error("Failed to delete lookup table", ex);
            throw new PersistenceException(ex);
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    @Override
    public Optional<TableEntity> find(String id) {
        try {
            EntityManager em = entityManagerDecorator.getEntityManager();
            // getSingleResult throws when no row has this id, and the catch below turns that into
            // an empty Optional.
            return Optional.of(em.createQuery("SELECT t FROM TableEntity t where t.hash=:id", TableEntity.class)
                    .setParameter("id", id).getSingleResult());
        } catch (Exception ex) {
            logger.error("Failed to find lookup table", ex);
            // Every failure, not only a missing row, is logged at error level and returned as an
            // empty Optional.
            return Optional.empty();
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    @Override
    public Collection<TableEntity> findAll() {
        try {
            long start = System.currentTimeMillis();
            EntityManager em = entityManagerDecorator.getEntityManager();
            // The query itself sorts the tables by name; the time since start is logged at debug
            // level.
            List<TableEntity> result = em.createQuery("SELECT t FROM TableEntity t ORDER by t.name", TableEntity.class).getResultList();
            logger.debug("Fetching all fixturs took {} millis", System.currentTimeMillis() - start);
            return result;
        } catch (Exception ex) {
            logger.error("Failed to find the lookup tables", ex);
            // A failed query gives an empty list instead of an exception.
            return Collections.emptyList();
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    @Override
    public void clear() {
        try {
            EntityManager em = entityManagerDecorator.getEntityManager();
            em.getTransaction().begin();
            // Removes every lookup table.
            em.createQuery("DELETE FROM TableEntity").executeUpdate();
            em.getTransaction().commit();
        } catch (Exception ex) {
            EntityManagerDecorator.rollbackActive(entityManagerDecorator.getEntityManager());
            logger.error("Failed to clear lookup table table", ex);
            throw new PersistenceException(ex);
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    @Override
    public void deleteAll(Collection<String> ids) {
        try {
            EntityManager em = entityManagerDecorator.getEntityManager();
            em.getTransaction().begin();
            // Removes, in a single statement, every row whose hash is among the given ids; ids
            // with no matching row are ignored.
            em.createQuery("DELETE from TableEntity t WHERE t.hash IN :ids")
                    .setParameter("ids", ids)
                    .executeUpdate();
            em.getTransaction().commit();
        } catch (Exception ex) {
            EntityManagerDecorator.rollbackActive(entityManagerDecorator.getEntityManager());
            logger.error("Failed to delete lookup table", ex);
            throw new PersistenceException(ex);
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }
}
