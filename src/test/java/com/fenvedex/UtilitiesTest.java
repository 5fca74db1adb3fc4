/*
 * Exercises the engine's Utilities on database files made in a temporary folder. One test stores
 * two entity classes and checks the class names a persistence manager reports, both on the file
 * and on a byte copy of it. The other follows one entity through persist, commit and a later edit
 * to see which properties count as dirty at each step. Each test opens its own file, so they share
 * no state.
 */
package com.fenvedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsavia.gafferscontrol.application.lookup.entity.TableEntity;
import com.melsavia.gafferscontrol.application.lookup.entity.TableValueEntity;
import com.melsavia.gafferscontrol.application.userconfiguration.entity.ConfigurationEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.Set;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine's utilities on database files in a temporary folder.
 */
class UtilitiesTest {

    /**
     * An instance field, so JUnit gives each test a fresh folder and every database file starts
     * empty.
     */
    @TempDir
    Path dir;

    /**
     * Only the hash varies, so tests can make distinct tables; the values go in as a mutable
     * LinkedList so a row can be added later.
     */
    private static TableEntity table(String hash) {
        return new TableEntity(hash, "Curve", false, new LinkedList<>(), null);
    }

    @Test
    void classNamesAreThoseOfTheStoredEntities() throws Exception {
        Path file = dir.resolve("a.odb");
        // The URL is the "objectdb:" prefix followed by the file path; the same string opens the
        // persistence manager on this file below.
        EntityManager em = Utilities.getEntityManager("objectdb:" + file);
        em.getTransaction().begin();
        em.persist(new ConfigurationEntity("key", "value"));
        em.persist(table("h1"));
        em.getTransaction().commit();
        // Comparing sets ignores the order in which getClassNames returns the names.
        Set<String> stored = Set.of(ConfigurationEntity.class.getName(), TableEntity.class.getName());

        // Set.of throws on duplicate elements, so this also fails if a class name is reported
        // twice.
        assertEquals(stored, Set.of(Utilities.getClassNames(Utilities.getPersistenceManager("objectdb:" + file))));
        // A manager opened on a copy of the file finds them in it.
        Files.copy(file, dir.resolve("b.odb"));
        // The copy is made only after the commit, so both classes are already stored in the copied
        // bytes.
        assertEquals(stored, Set.of(Utilities.getClassNames(Utilities.getPersistenceManager("objectdb:" + dir.resolve("b.odb")))));
    }

    @Test
    void dirtyPropertiesAreThoseChangedSinceTheLastCommit() {
        // Nothing is committed before the first checks, so the table is held by this manager but
        // not yet stored.
        EntityManager em = Utilities.getEntityManager("objectdb:" + dir.resolve("d.odb"));
        TableEntity table = table("h1");
        em.getTransaction().begin();
        em.persist(table);
        // Persisted and not yet committed: every property is dirty.
        assertTrue(Utilities.isDirty(table, "name"));
        assertTrue(Utilities.isDirty(table, "values"));
        em.getTransaction().commit();
        // The commit makes the property clean again.
        assertFalse(Utilities.isDirty(table, "values"));

        em.getTransaction().begin();
        // The row is added inside a new transaction; only the values property changes, so name
        // stays clean.
        table.getValues().add(new TableValueEntity("a", 1));
        assertTrue(Utilities.isDirty(table, "values"));
        assertFalse(Utilities.isDirty(table, "name"));
        // An unknown property is an error, not false, and its message starts with the property's
        // name.
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class, () -> Utilities.isDirty(table, "colour"));
        assertTrue(unknown.getMessage().startsWith("Field or property colour"), unknown.getMessage());
        em.getTransaction().commit();
        assertFalse(Utilities.isDirty(table, "values"));

        // An object that no manager holds.
        assertFalse(Utilities.isDirty(table("h2"), "name"));
    }
}
