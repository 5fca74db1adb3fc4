/*
 * Checks each job of the local database through the use cases that BeanConfiguration returns.
 * Before each test, user.home points at a fresh temporary folder, a test database opens there and
 * V2 is selected; the database closes after the test. Small helpers build save commands for tables
 * and fixtures. The tests cover saving, listing, finding and deleting; which fixtures each device
 * version lists; how saving an edit (a command carrying the previous hash) rewires the fixtures
 * and libraries that use it; refused names; and data surviving a close and reopen.
 */
package com.melsavia.gafferscontrol.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsavia.gafferscontrol.application.fixture.usecase.query.FixtureQueryResponse;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveAsFixtureCommand;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveChannelCommand;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveFixtureCommand;
import com.melsavia.gafferscontrol.application.library.usecase.query.LibraryQueryResponse;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveAsLibraryCommand;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveLibraryCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.LookupTableQueryResponse;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveAsLookupTableCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveLookupTableCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveTableValueCommand;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.state.storage.EntityManagerDecorator;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the local database, through the use cases as BeanConfiguration builds them, on a
 * database file in a temporary folder.
 */
class LocalDatabaseUseCaseTest {

    /**
     * Non-static, so each test gets its own folder and its own database file.
     */
    @TempDir
    Path home;

    @BeforeEach
    void openDatabase() {
        System.setProperty("user.home", home.toString());
        EntityManagerDecorator.getTestInstance("repository-test.odb", "gafferscontrol-repo-local");
        // V2 is selected by default because, in these tests, it lists fixtures of both versions.
        BeanConfiguration.saveSelectedDeviceVersionInTheUserConfigurationUseCase().apply(DeviceVersion.V2);
    }

    @AfterEach
    void closeDatabase() {
        // Closing here lets the next test open its database from scratch.
        EntityManagerDecorator.getInstance().onCloseApplication();
    }

    /**
     * Builds one row per value, named "v" plus the value; for example, values 0, 100 and 65535
     * give rows v0, v100 and v65535. previousHash is null for a new table, or the hash of the
     * table this save replaces.
     */
    private static SaveLookupTableCommand table(String name, String previousHash, int... values) {
        List<SaveTableValueCommand> rows = Arrays.stream(values)
                .mapToObj(v -> new SaveTableValueCommand("v" + v, v)).collect(Collectors.toList());
        return new SaveLookupTableCommand(name, false, rows, null, previousHash);
    }

    private static SaveFixtureCommand fixture(String name, String previousHash, SaveLookupTableCommand dimmerTable) {
        // Three slots with a null gap in the middle: a dimmer that may use the given table, and
        // pan at index 2.
        SaveChannelCommand[] channels = {
            new SaveChannelCommand("Dimmer", 0, false, true, false, 255, 255, 255, dimmerTable),
            null,
            new SaveChannelCommand("Pan", 1, false, false, false, 0, 0, 0, null)
        };
        // The fixture declares eight channels; previousHash sits last, with the same meaning as
        // for tables.
        return new SaveFixtureCommand(name, "Acme", 8, "notes", channels, null, previousHash);
    }

    private static List<String> libraryNames() {
        // Names come back in the order the use case lists the libraries.
        return BeanConfiguration.findAllLibrariesUseCase().apply().stream().map(LibraryQueryResponse::getName).collect(Collectors.toList());
    }

    @Test
    void lookupTableIsSavedListedFoundAndDeleted() {
        LookupTableQueryResponse saved = BeanConfiguration.saveLookupTableUseCase().apply(table("Curve", null, 0, 100, 65535));
        LookupTableQueryResponse copy = BeanConfiguration.saveAsLookupTableUseCase().apply(
                new SaveAsLookupTableCommand("Curve copy", false, Arrays.asList(new SaveTableValueCommand("a", 1), new SaveTableValueCommand("b", 2))));

        // The saved table keeps all three rows.
        assertEquals(3, BeanConfiguration.getLookupTableUseCase().apply(saved.getHash()).getValues().size());
        assertEquals(Arrays.asList("Curve", "Curve copy"), BeanConfiguration.findAllLookupTablesUseCase().apply().stream()
                .map(LookupTableQueryResponse::getName).collect(Collectors.toList()));

        // Deleted through the repository directly by a list of hashes; the other table must stay.
        BeanConfiguration.lookupTableRepository().deleteAll(Collections.singletonList(copy.getHash()));
        assertFalse(BeanConfiguration.findLookupTableUseCase().apply(copy.getHash()).isPresent());
        assertTrue(BeanConfiguration.findLookupTableUseCase().apply(saved.getHash()).isPresent());
    }

    @Test
    void fixtureIsSavedListedForCompatibleVersionsAndDeleted() {
        // Stored while V2 is selected.
        FixtureQueryResponse saved = BeanConfiguration.saveFixtureUseCase().apply(fixture("Spot", null, table("Curve", null, 0, 65535)));
        // Switched to V1 so that the save-as stores a V1 fixture.
        BeanConfiguration.saveSelectedDeviceVersionInTheUserConfigurationUseCase().apply(DeviceVersion.V1);
        FixtureQueryResponse v1 = BeanConfiguration.saveAsFixtureUseCase().apply(new SaveAsFixtureCommand("Wash", "Acme", 8, "", new SaveChannelCommand[] {
            new SaveChannelCommand("Dimmer", 0, false, true, false, 0, 0, 0, null)}));

        // V1 sees only its own fixture; V2 also lists the V1 fixture it is compatible with.
        assertEquals(Collections.singletonList("Wash"), BeanConfiguration.findAllFixturesUseCase().apply().stream()
                .map(FixtureQueryResponse::getName).collect(Collectors.toList()));
        BeanConfiguration.saveSelectedDeviceVersionInTheUserConfigurationUseCase().apply(DeviceVersion.V2);
        // Back on V2, both fixtures are listed, Spot first.
        assertEquals(Arrays.asList("Spot", "Wash"), BeanConfiguration.findAllFixturesUseCase().apply().stream()
                .map(FixtureQueryResponse::getName).collect(Collectors.toList()));

        FixtureQueryResponse found = BeanConfiguration.getFixtureUseCase().apply(saved.getHash());
        // The dimmer's table is stored with the fixture and comes back resolved on load.
        assertEquals("Curve", found.getMappedChannels()[0].getTable().getName());
        assertEquals(Collections.singletonList("Spot"), BeanConfiguration.findFixturesForLookupTableUseCase()
                .apply(found.getMappedChannels()[0].getTable().getHash()).stream().map(FixtureQueryResponse::getName).collect(Collectors.toList()));

        // Deletion reports true because no library holds the V1 fixture.
        assertTrue(BeanConfiguration.getDeleteFixtureUseCase().apply(v1.getHash()));
        assertFalse(BeanConfiguration.findFixtureUseCase().apply(v1.getHash()).isPresent());
    }

    @Test
    void libraryIsSavedCopiedFoundAndDeletedWhileItsFixtureIsKept() {
        // One command serves both for the fixture save and as the library's content.
        SaveFixtureCommand spot = fixture("Spot", null, null);
        FixtureQueryResponse fixture = BeanConfiguration.saveFixtureUseCase().apply(spot);
        LibraryQueryResponse library = BeanConfiguration.saveLibraryUseCase().apply(new SaveLibraryCommand("Stage", Collections.singletonList(spot), null, null));
        // Saving a copy under a taken name gives a new hash and the name Stage1, as the next
        // assertions show.
        LibraryQueryResponse copy = BeanConfiguration.saveAsLibraryUseCase().apply(new SaveAsLibraryCommand("Stage", Collections.singletonList(spot)));

        assertNotEquals(library.getHash(), copy.getHash());
        assertEquals(Arrays.asList("Stage", "Stage1"), libraryNames());
        assertEquals("Spot", BeanConfiguration.getLibraryUseCase().apply(library.getHash()).getFixtures().get(0).getName());
        // Both libraries hold the fixture.
        assertEquals(2, BeanConfiguration.findAllLibrariesWhoHaveTheGivenFixtureUseCase().apply(fixture.getHash()).size());

        // A fixture that a library holds is not deleted.
        assertFalse(BeanConfiguration.getDeleteFixtureUseCase().apply(fixture.getHash()));
        assertTrue(BeanConfiguration.findFixtureUseCase().apply(fixture.getHash()).isPresent());

        // Both libraries are deleted in one call, which reports true.
        assertTrue(BeanConfiguration.deleteLibraryUseCase().apply(Arrays.asList(library.getHash(), copy.getHash())));
        assertEquals(Collections.emptyList(), libraryNames());
        // With no library holding it any more, the fixture can now be deleted.
        assertTrue(BeanConfiguration.getDeleteFixtureUseCase().apply(fixture.getHash()));
    }

    @Test
    void savingAnEditedFixtureReplacesItInEveryLibrary() {
        SaveFixtureCommand spot = fixture("Spot", null, null);
        FixtureQueryResponse before = BeanConfiguration.saveFixtureUseCase().apply(spot);
        LibraryQueryResponse library = BeanConfiguration.saveLibraryUseCase().apply(new SaveLibraryCommand("Stage", Collections.singletonList(spot), null, null));

        // Passing the old hash makes this save an edit: the old fixture is removed and the library
        // is rewired to the new one.
        FixtureQueryResponse after = BeanConfiguration.saveFixtureUseCase().apply(fixture("Spot two", before.getHash(), null));

        assertFalse(BeanConfiguration.findFixtureUseCase().apply(before.getHash()).isPresent());
        // Only one library exists, so the first one listed is the rewired one.
        LibraryQueryResponse stored = BeanConfiguration.findAllLibrariesUseCase().apply().get(0);
        assertEquals(Collections.singletonList(after.getHash()), stored.getFixtures().stream().map(FixtureQueryResponse::getHash).collect(Collectors.toList()));
        // The library's id follows its new content.
        assertNotEquals(library.getHash(), stored.getHash());
        assertFalse(BeanConfiguration.findLibraryUseCase().apply(library.getHash()).isPresent());
        // This use case returns library names, not hashes.
        assertEquals(Collections.singletonList("Stage"), BeanConfiguration.findAllLibrariesWhoHaveTheGivenFixtureUseCase().apply(after.getHash()));
    }

    @Test
    void savingAnEditedTableReplacesItInTheFixturesThatUseIt() {
        FixtureQueryResponse before = BeanConfiguration.saveFixtureUseCase().apply(fixture("Spot", null, table("Curve", null, 0, 65535)));
        // The hash of the table as first saved, before the edit.
        String oldTable = before.getMappedChannels()[0].getTable().getHash();

        // An edit of the old table that adds a middle row: 0, 30000, 65535.
        LookupTableQueryResponse edited = BeanConfiguration.saveLookupTableUseCase().apply(table("Curve", oldTable, 0, 30000, 65535));

        List<FixtureQueryResponse> fixtures = BeanConfiguration.findFixturesForLookupTableUseCase().apply(edited.getHash());
        assertEquals(1, fixtures.size());
        // The fixture now carries the edited three-row table.
        assertEquals(3, fixtures.get(0).getMappedChannels()[0].getTable().getValues().size());
        // The rewired fixture is stored under the hash of its new content, the old one is gone.
        assertNotEquals(before.getHash(), fixtures.get(0).getHash());
        // The new hash resolves to the same fixture.
        assertEquals(fixtures.get(0).getHash(), BeanConfiguration.getFixtureUseCase().apply(fixtures.get(0).getHash()).getHash());
        assertFalse(BeanConfiguration.findFixtureUseCase().apply(before.getHash()).isPresent());
        // No fixture refers to the old table hash any more.
        assertTrue(BeanConfiguration.findFixturesForLookupTableUseCase().apply(oldTable).isEmpty());
    }

    @Test
    void invalidNamesAreRefusedAndNothingIsStored() {
        // A one-letter fixture name is refused, and the first error mentions the fixture name.
        ValidationException fixtureError = assertThrows(ValidationException.class,
                () -> BeanConfiguration.saveFixtureUseCase().apply(fixture("S", null, null)));
        assertTrue(fixtureError.getValidationErrors().get(0).contains("fixture name"));
        assertThrows(ValidationException.class,
                () -> BeanConfiguration.saveLibraryUseCase().apply(new SaveLibraryCommand("Stage*", Collections.singletonList(fixture("Spot", null, null)), null, null)));
        // A two-letter table name is refused.
        assertThrows(ValidationException.class, () -> BeanConfiguration.saveLookupTableUseCase().apply(table("Cu", null, 0, 1)));

        // Refused saves leave all three lists empty.
        assertTrue(BeanConfiguration.findAllFixturesUseCase().apply().isEmpty());
        assertTrue(libraryNames().isEmpty());
        assertTrue(BeanConfiguration.findAllLookupTablesUseCase().apply().isEmpty());
    }

    @Test
    void deviceVersionAndSavedItemsSurviveARestart() {
        // Closes the database opened by the BeforeEach and opens a new file, so no device choice
        // has been stored yet.
        EntityManagerDecorator.getInstance().onCloseApplication();
        EntityManagerDecorator.getTestInstance("fresh.odb", "gafferscontrol-repo-local");
        assertFalse(BeanConfiguration.deviceSelectionExistsInConfigurationUseCase().apply());
        BeanConfiguration.saveSelectedDeviceVersionInTheUserConfigurationUseCase().apply(DeviceVersion.V1);
        SaveFixtureCommand spot = fixture("Spot", null, table("Curve", null, 0, 65535));
        // Saving the library also stores its fixture and the fixture's table, as the count of one
        // table below shows.
        BeanConfiguration.saveLibraryUseCase().apply(new SaveLibraryCommand("Stage", Collections.singletonList(spot), null, null));

        // Closing and reopening the same file acts as a restart.
        EntityManagerDecorator.getInstance().onCloseApplication();
        EntityManagerDecorator.getTestInstance("fresh.odb", "gafferscontrol-repo-local");

        assertTrue(BeanConfiguration.deviceSelectionExistsInConfigurationUseCase().apply());
        assertEquals(DeviceVersion.V1, BeanConfiguration.getSelectedDeviceVersionInTheUserConfigurationUseCase().apply());
        LibraryQueryResponse library = BeanConfiguration.findAllLibrariesUseCase().apply().get(0);
        // The table link from the fixture's first channel survives the reopen.
        assertEquals("Curve", library.getFixtures().get(0).getMappedChannels()[0].getTable().getName());
        assertEquals(1, BeanConfiguration.findAllLookupTablesUseCase().apply().size());
    }
}
