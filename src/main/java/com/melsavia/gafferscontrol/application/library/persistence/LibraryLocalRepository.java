/*
 * Stores and reads LibraryEntity rows through one EntityManager, which is taken from the decorator
 * at construction and shared by every method. Writes run inside an explicit transaction. On
 * failure they roll back through rollbackActive; save, saveAs and clear rethrow a
 * PersistenceException, while delete and deleteAll return false. Before writing, save and saveAs
 * swap fixtures and channel tables for stored entities with the same hash, so existing rows are
 * referenced rather than inserted again. The read methods log any exception and return an empty
 * collection or Optional.
 */
package com.melsavia.gafferscontrol.application.library.persistence;

import com.melsavia.gafferscontrol.application.PersistenceException;
import com.melsavia.gafferscontrol.application.fixture.entity.FixtureEntity;
import com.melsavia.gafferscontrol.application.library.entity.LibraryEntity;
import com.melsavia.gafferscontrol.application.lookup.entity.TableEntity;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.state.storage.EntityManagerDecorator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method calls onCloseTransaction in its finally block, whether it succeeded or failed.
 */
public class LibraryLocalRepository implements LibraryRepository {

    private static final Logger logger = LoggerFactory.getLogger(LibraryLocalRepository.class);

    /**
     * The decorator is kept so that onCloseTransaction can be called after each operation. The
     * EntityManager is fetched once, so all calls share it for the repository's lifetime.
     */
    private final EntityManagerDecorator entityManagerDecorator;
    private final EntityManager em;

    /**
     * Uses the shared decorator from getInstance.
     */
    public LibraryLocalRepository() {
        this(EntityManagerDecorator.getInstance());
    }

    public LibraryLocalRepository(EntityManagerDecorator entityManagerDecorator) {
        this.entityManagerDecorator = entityManagerDecorator;
        this.em = entityManagerDecorator.getEntityManager();
    }

    @Override
    public void save(LibraryEntity library, String previousVersionHash) {

        try {
            em.getTransaction().begin();
            // Sets dateCreated, if it is still unset, before the merge or persist branch below, so
            // both paths store a creation date.
            library.prePersist();

            // This iterates over a copy because the loop removes from and adds to the library's
            // own set.
            new ArrayList<>(library.getFixtures()).stream()
                    .forEach(f -> {

                        // The lookup matches the hash exactly. A stored fixture whose hash differs
                        // only in letter case is not found here, unlike the UPPER comparison in
                        // findByFixture.
                        var result = em
                                .createQuery("SELECT f FROM FixtureEntity f WHERE f.hash=:id", FixtureEntity.class)
                                .setParameter("id", f.getHash())
                                .getResultList();

                        // Only an exact single match is swapped in. With no match, the new fixture
                        // is left for the cascade to insert.
                        if (result.size() == 1) {
                            // The remove must come first. The TreeSet ignores an add when an
                            // element that compares equal is already present, so adding the stored
                            // fixture while f is still there would leave f in place.
                            library.getFixtures().remove(f);
                            library.getFixtures().add(result.get(0));
                        }

                        // Null channels and channels without a table are skipped. A table is
                        // replaced only when exactly one stored table has its hash.
                        Stream
                                .of(f.getMappedChannels())
                                .filter(Objects::nonNull)
                                .filter(c -> c.getTable() != null)
                                .forEach(mc -> {

                                    var tableResult = em
                                            .createQuery("SELECT t FROM TableEntity t WHERE t.hash=:id", TableEntity.class)
                                            .setParameter("id", mc.getTable().getHash())
                                            .getResultList();

                                    if (tableResult.size() == 1) {
                                        // The table is replaced on the channel object itself.
                                        // Because no set is involved, no remove-before-add step is
                                        // needed.
                                        mc.setTable(tableResult.get(0));
                                    }
                                });
                    });


            // A changed hash, for instance after a rename, leaves the old row under the previous
            // id. It is deleted in the same transaction, so a rollback restores it.
            if (previousVersionHash != null && !previousVersionHash.equals(library.getHash())) {
                // This bulk JPQL delete runs directly against the store and does not apply the
                // entity's cascade settings. For example, when a library is renamed from "Stage"
                // to "Stage1", previousVersionHash holds the hash of "Stage", which differs from
                // the new hash, so the "Stage" row is removed.
                em.createQuery("DELETE FROM LibraryEntity l WHERE l.hash=:id")
                        .setParameter("id", previousVersionHash)
                        .executeUpdate();
                logger.debug("Deleting previous version library for id {}", previousVersionHash);
            }

            // The existence check on the hash decides between merge and persist.
            if (exists(library)) {
                logger.debug("Updating existing library for id {}", library.getId());
                // merge copies the library's state onto a managed instance. The object passed in
                // is not itself managed afterwards.
                em.merge(library);
            } else {
                logger.debug("Creating library with id {}", library.getId());
                em.persist(library);
            }
            // The fixture swaps, the old-row delete and the write all take effect together here.
            em.getTransaction().commit();
        } catch (Exception ex) {
            logger.error("Failed to persist library", ex);
            // The rollback undoes both the old-version delete and the insert before the failure is
            // wrapped and rethrown.
            EntityManagerDecorator.rollbackActive(em);
            throw new PersistenceException(ex);
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }

    }

    /**
     * Differs from save only in that it deletes no earlier row. A row stored under any other hash
     * stays untouched, so the source library remains alongside the new one.
     */
    @Override
    public void saveAs(LibraryEntity library) {
        try {
            em.getTransaction().begin();
            library.prePersist();

            new ArrayList<>(library.getFixtures()).stream()
                    .forEach(f -> {

                        var result = em
                                .createQuery("SELECT f FROM FixtureEntity f WHERE f.hash=:id", FixtureEntity.class)
                                .setParameter("id", f.getHash())
                                .getResultList();

                        if (result.size() == 1) {
                            library.getFixtures().remove(f);
                            library.getFixtures().add(result.get(0));
                        }

                        Stream
                                .of(f.getMappedChannels())
                                .filter(Objects::nonNull)
                                .filter(c -> c.getTable() != null)
                                .forEach(mc -> {

                                    var tableResult = em
                                            .createQuery("SELECT t FROM TableEntity t WHERE t.hash=:id", TableEntity.class)
                                            .setParameter("id", mc.getTable().getHash())
                                            .getResultList();

                                    if (tableResult.size() == 1) {
                                        mc.setTable(tableResult.get(0));
                                    }
                                });
                    });

            if (exists(library)) {
                logger.debug("Updating existing library for id {}", library.getId());
                em.merge(library);
            } else {
                logger.debug("Creating library with id {}", library.getId());
                em.persist(library);
            }
            em.getTransaction().commit();
        } catch (Exception ex) {
            // The rollback runs before the error is logged; save logs first. The outcome is the
            // same either way.
            EntityManagerDecorator.rollbackActive(em);
            logger.error("Failed to persist library", ex);
            throw new PersistenceException(ex);
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    /**
     * Called from the middle of save and saveAs, so its finally calls onCloseTransaction before
     * the caller commits. The caller's own finally then calls it a second time.
     */
    private boolean exists(LibraryEntity library) {
        try {
            // True when at least one row has this library's hash.
            return em
                    .createQuery("Select count(l) FROM LibraryEntity l WHERE l.hash = :hash", Long.class)
                    .setParameter("hash", library.getId())
                    .getSingleResult() > 0;
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    /**
     * Both sides of the hash comparison are upper-cased, so "ab12" matches a stored "AB12". Only
     * fixtures whose deviceVersion is in the given collection count. A failure yields an empty
     * list, not an exception.
     */
    @Override
    public Collection<LibraryEntity> findByFixture(String fixtureId, Collection<DeviceVersion> deviceVersions) {
        try {
            return em
                    .createQuery("SELECT l FROM LibraryEntity l LEFT JOIN l.fixtures f WHERE UPPER(f.hash) = UPPER(:hash)AND f.deviceVersion IN :deviceVersions ORDER BY l.name", LibraryEntity.class)
                    .setParameter("hash", fixtureId)
                    .setParameter("deviceVersions", deviceVersions)
                    .getResultList();
        } catch (Exception ex) {
            logger.error("Failed to find libraries for fixture with id {}", fixtureId, ex);
            return Collections.emptyList();
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    /**
     * The same case-insensitive hash match, but with no device version filter. Results are again
     * ordered by library name.
     */
    @Override
    public Collection<LibraryEntity> findByFixture(String fixtureId) {
        try {
            return em
                    .createQuery("SELECT l FROM LibraryEntity l LEFT JOIN l.fixtures f WHERE UPPER(f.hash) = UPPER(:hash)ORDER BY l.name", LibraryEntity.class)
                    .setParameter("hash", fixtureId)
                    .getResultList();
        } catch (Exception ex) {
            logger.error("Failed to find libraries for fixture with id {}", fixtureId, ex);
            return Collections.emptyList();
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    /**
     * getSingleResult throws when no row matches or when more than one does. Both cases fall into
     * the catch and return an empty Optional.
     */
    @Override
    public Optional<LibraryEntity> find(String id) {
        try {
            return Optional.of(
                    em
                            .createQuery("SELECT l FROM LibraryEntity l where l.hash=:id", LibraryEntity.class)
                            .setParameter("id", id)
                            .getSingleResult()
            );
        } catch (Exception ex) {
            logger.error("Failed to find fixture", ex);
            return Optional.empty();
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    /**
     * Names are matched with plain equality. Two libraries with the same name but different
     * fixtures have different hashes and therefore two rows. getSingleResult then throws, and the
     * caller gets an empty Optional instead of either library.
     */
    @Override
    public Optional<LibraryEntity> findByName(String name) {
        try {
            return Optional.of(
                    em
                            .createQuery("SELECT l FROM LibraryEntity l where l.name=:name", LibraryEntity.class)
                            .setParameter("name", name)
                            .getSingleResult()
            );
        } catch (Exception ex) {
            logger.error("Failed to find fixture for name {}", name, ex);
            return Optional.empty();
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    /**
     * Removes every library row in one bulk statement. A failure rolls back and is rethrown as a
     * PersistenceException.
     */
    @Override
    public void clear() {
        try {
            em.getTransaction().begin();
            em.createQuery("DELETE FROM LibraryEntity").executeUpdate();
            em.getTransaction().commit();
        } catch (Exception ex) {
            EntityManagerDecorator.rollbackActive(em);
            throw new PersistenceException(ex);
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }

    }

    /**
     * The row count from executeUpdate is discarded, so a hash with no matching row still returns
     * true.
     */
    @Override
    public boolean delete(String hash) {
        try {
            em.getTransaction().begin();
            em
                    .createQuery("DELETE FROM LibraryEntity l WHERE l.hash=:hash")
                    .setParameter("hash", hash)
                    .executeUpdate();
            em.getTransaction().commit();
            return true;
        } catch (Exception ex) {
            EntityManagerDecorator.rollbackActive(em);
            logger.error("Failed to delete library", ex);
            return false;
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    /**
     * All ids are removed by one IN query in a single transaction, so either all matching rows are
     * deleted or, after a rollback, none are.
     */
    @Override
    public boolean deleteAll(List<String> ids) {
        try {
            em.getTransaction().begin();
            em
                    .createQuery("DELETE from LibraryEntity l WHERE l.hash IN :ids")
                    .setParameter("ids", ids)
                    .executeUpdate();
            em.getTransaction().commit();
            return true;

        } catch (Exception ex) {
            EntityManagerDecorator.rollbackActive(em);
            logger.error("Failed to delete the libraries", ex);
            return false;
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

    /**
     * The elapsed time is measured only for the debug log. The results are ordered by name.
     */
    @Override
    public List<LibraryEntity> findAll() {
        try {
            long start = System.currentTimeMillis();
            var result = em
                    .createQuery("SELECT l FROM LibraryEntity l ORDER by l.name", LibraryEntity.class)
                    .getResultList();
            logger.debug("Fetching all libraries took {} millis", System.currentTimeMillis() - start);
            return result;
        } catch (Exception ex) {
            logger.error("Failed to find the libaries", ex);
            return Collections.emptyList();
        } finally {
            entityManagerDecorator.onCloseTransaction();
        }
    }

}
