/*
 * Drives the whole client through its UI with TestFX, started as Main starts it. The three tests
 * run in a fixed order on one shared application and database, so each sees what the earlier ones
 * stored. The first walks every screen and the fixture simulator. The second stores an oversized
 * library under the smaller device version and expects the send to be refused. The third sends a
 * small library from the list and from the editor while forcing collections. useHome, stopClient
 * and shown are static so EditorJobsTest can reuse them.
 */
package com.melsavia.gafferscontrol.adapters.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveAsFixtureCommand;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveChannelCommand;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveFixtureCommand;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveLibraryCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveLookupTableCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveTableValueCommand;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.main.Main;
import com.melsavia.gafferscontrol.state.LibraryModel;
import com.melsavia.gafferscontrol.state.storage.EntityManagerDecorator;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the client as Main does, on a temporary database that already holds a device version and
 * one fixture, and opens every screen from its navigation button or menu item. An exception on
 * the FX thread fails the test (TestFX rethrows it).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationViewTest {

    /** One control only its own screen holds, for each screen. */
    private static final List<String> SCREENS = List.of("#searchResultList", "#libraryList", "#fixtureList",
            "#tableList", "#libraryNameField", "#manufacturerField", "#tableValueTable");

    /**
     * Static, so one folder is created before startClient runs and serves every test in the class.
     */
    @TempDir
    static Path home;

    /**
     * Saved by useHome so stopClient can put them back.
     */
    private static String realHome;
    private static PrintStream realOut;
    private final FxRobot robot = new FxRobot();

    /**
     * Points the client's database at the given home, with GC28 chosen; stopClient puts the real
     * home and standard output back.
     */
    static void useHome(Path home) {
        // Read before anything is changed so they can be restored later.
        realHome = System.getProperty("user.home");
        realOut = System.out;
        // The home is changed before the test entity manager is made, so the database path given
        // to it falls under the temporary folder.
        System.setProperty("user.home", home.toString());
        EntityManagerDecorator.getTestInstance("gafferscontrol/repository-local.odb", "gafferscontrol-repo-local");
        // Runs after the entity manager is set up, so the choice is written to the temporary
        // database.
        BeanConfiguration.saveSelectedDeviceVersionInTheUserConfigurationUseCase().apply(DeviceVersion.V2);
    }

    @BeforeAll
    static void startClient() throws Exception {
        useHome(home);
        // 32 slots for the GC28; only the first three are filled and the rest stay null.
        SaveChannelCommand[] channels = new SaveChannelCommand[32];
        channels[0] = new SaveChannelCommand("Dimmer", 1, false, true, false, 255, 255, 255, null);
        channels[1] = new SaveChannelCommand("Pan", 2, false, false, false, 255, 0, 0, null);
        channels[2] = new SaveChannelCommand("Tilt", 3, false, false, false, 0, 255, 0, null);
        // The first test selects this, the only stored fixture, and expects four simulator outputs
        // from it.
        BeanConfiguration.saveAsFixtureUseCase().apply(new SaveAsFixtureCommand("Spot", "Acme", 4, "", channels));
        // The application starts only after the data is stored, so its screens load it.
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(Main.class);
    }

    @AfterAll
    static void stopClient() throws Exception {
        // Closes the client's windows before the globals are put back.
        FxToolkit.cleanupStages();
        // The log area took over System.out.
        System.setOut(realOut);
        System.setProperty("user.home", realHome);
    }

    @Test
    @Order(1)
    void everyScreenOpensWithItsOwnControls() throws Exception {
        // After each switch, only the marker control of that screen may be shown.
        navigate("Libraries");
        assertScreen("#libraryList", "#sendButton", "#selectedFixturesList");
        navigate("Lookup Table");
        assertScreen("#tableList", "#filterField", "#selectedItemsList");
        // The text is matched with its leading space.
        navigate(" Fixtures");
        assertScreen("#fixtureList", "#filterField", "#selectedUsageList");

        // The simulator in the fixture editor shares the editor's scope: one output per channel,
        // and an output two channels are mapped onto turns invalid.
        ListView<?> fixtures = robot.lookup("#fixtureList").query();
        // Selection goes through interact so it runs on the FX thread.
        robot.interact(() -> fixtures.getSelectionModel().select(0));
        // Several screens hold an edit button; the match keeps the one on the screen that is
        // shown.
        robot.clickOn(robot.lookup("#editButton").match(ApplicationViewTest::shown).<Node>query());
        assertScreen("#manufacturerField", "#channelCountSpinner", "#addUserNotesButton", "#outputFlowPane");
        List<Node> outputs = robot.lookup("#outputFlowPane").queryAs(Pane.class).getChildren();
        // Four outputs for the fixture stored in startClient.
        assertEquals(4, outputs.size());
        // nth(2) is the third mapped slot. Moving it to address 2 puts two channels on output
        // index 1 (address 2), which must turn invalid, while index 2 (address 3) is left with
        // none and stays valid.
        Spinner<Integer> tiltAddress = robot.lookup("#mappedHBox #addressSpinner").nth(2).query();
        robot.interact(() -> tiltAddress.getValueFactory().setValue(2));
        // Lets the updates queued by the spinner change run before the style classes are read.
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(outputs.get(1).getStyleClass().contains("invalid"));
        assertFalse(outputs.get(2).getStyleClass().contains("invalid"));

        menu("New Library");
        assertScreen("#libraryNameField", "#availableFixtureList", "#libraryFixtureList", "#rightButton");
        menu("New Lookup Table");
        assertScreen("#tableValueTable", "#symmetricButton", "#debugSlider");
        menu("New Fixture");
        assertScreen("#manufacturerField", "#channelCountSpinner", "#addUserNotesButton", "#outputFlowPane");
        // A GC28 has four pages of eight slots; the last slot of each is a constant channel.
        assertEquals(28, robot.lookup("#inputSlider").queryAll().size());
        // One per page, as many as the constant slots.
        assertEquals(4, robot.lookup("#value16Spinner").queryAll().size());

        // Without a stored token the repository asks for a login first; a search without one fails.
        navigate("Repository");
        // The dialog opens asynchronously, so this polls for up to 10 seconds instead of asserting
        // at once.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup(".login-dialog").tryQuery().isPresent());
        robot.clickOn("Cancel");
        // Cancelling leaves no token, so the search reports a connection failure with this text.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("Could not connect to repository").tryQuery().isPresent());
        // The repository screen still opens after the failure.
        assertScreen("#searchResultList", "#filterSelector", "#modelTypeSelector", "#downloadButton");
    }

    @Test
    @Order(2)
    void sendRefusesALibraryOverTheSelectedVersionsCapacity() throws Exception {
        // Four GC14 fixtures of six channels, each channel with its own 200-row table: over 32000.
        BeanConfiguration.saveSelectedDeviceVersionInTheUserConfigurationUseCase().apply(DeviceVersion.V1);
        // 4 fixtures × 6 channels = 24 tables of 200 rows each, 4800 rows in all.
        List<SaveFixtureCommand> fixtures = new ArrayList<>();
        for (int f = 0; f < 4; f++) {
            // 16 slots for a GC14 fixture; only the first six are filled.
            SaveChannelCommand[] channels = new SaveChannelCommand[16];
            for (int c = 0; c < 6; c++) {
                List<SaveTableValueCommand> rows = new ArrayList<>();
                for (int v = 0; v < 200; v++) {
                    rows.add(new SaveTableValueCommand("r" + v, v));
                }
                // Each channel gets its own named table, so no two channels share rows.
                channels[c] = new SaveChannelCommand("Ch" + c, c + 1, false, false, false, 0, 0, 0,
                        new SaveLookupTableCommand("Table " + f + "-" + c, false, rows, null, null));
            }
            fixtures.add(new SaveFixtureCommand("Big" + f, "Acme", 6, "", channels));
        }
        // Stored through the use case, not through the UI.
        BeanConfiguration.saveLibraryUseCase().apply(new SaveLibraryCommand("Huge", fixtures, null, null));

        // The detour through another screen reopens Libraries after the library was stored.
        navigate("Lookup Table");
        navigate("Libraries");
        ListView<?> libraries = robot.lookup("#libraryList").query();
        // Index 0: Huge is the only library stored so far, since the first test saves none.
        robot.interact(() -> libraries.getSelectionModel().select(0));
        robot.clickOn(robot.lookup("#sendButton").match(ApplicationViewTest::shown).<Node>query());
        // The refusal shows as a toast; the wait covers the asynchronous check.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS,
                () -> robot.lookup("Error: The library is too large to send to the Gaffers Control.").tryQuery().isPresent());
    }

    @Test
    @Order(3)
    void sendFromTheListAndTheEditorReportsItsResultThoughTheHeapIsCollected() throws Exception {
        // Set again so this test does not depend on the second one having chosen V1.
        BeanConfiguration.saveSelectedDeviceVersionInTheUserConfigurationUseCase().apply(DeviceVersion.V1);
        SaveChannelCommand[] channels = new SaveChannelCommand[16];
        channels[0] = new SaveChannelCommand("Dimmer", 1, false, true, false, 255, 255, 255, null);
        BeanConfiguration.saveLibraryUseCase().apply(new SaveLibraryCommand("Small",
                List.of(new SaveFixtureCommand("Par", "Acme", 1, "", channels)), null, null));
        navigate("Lookup Table");
        navigate("Libraries");
        ListView<LibraryModel> libraries = robot.lookup("#libraryList").query();
        // Picked by name, since Huge from the previous test is in the list too.
        robot.interact(() -> libraries.getSelectionModel().select(libraries.getItems().stream()
                .filter(library -> library.getName().equals("Small")).findFirst().orElseThrow()));

        // From the list, Send reports a created binary.
        sendCollectingGarbage("Binary successfully created");
        // Edit opens the selected library, whose own Send reports a different toast.
        robot.clickOn(robot.lookup("#editButton").match(ApplicationViewTest::shown).<Node>query());
        sendCollectingGarbage("Library sent to Gaffers Control");
    }

    /** Clicks the shown Send button and collects garbage until the toast of its result appears. */
    private void sendCollectingGarbage(String toast) throws Exception {
        robot.clickOn(robot.lookup("#sendButton").match(ApplicationViewTest::shown).<Node>query());
        // Each poll first requests a collection, so the toast must still arrive with objects
        // collected while the send runs.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> {
            System.gc();
            return robot.lookup(toast).tryQuery().isPresent();
        });
    }

    private void navigate(String text) {
        // The text is looked up only inside the navigation pane, so a control with the same text
        // elsewhere is not clicked.
        robot.clickOn(robot.from(robot.lookup("#navigationPane").queryAll()).lookup(text).queryButton());
    }

    private void menu(String item) {
        // Opens the File menu first so its items are in the scene for the lookup.
        robot.clickOn("File");
        // The match keeps only the item in the menu that is open.
        robot.clickOn(robot.lookup(item).match(ApplicationViewTest::shown).<Node>query());
    }

    /** The screen of the first id is the one shown, with each of the given controls. */
    private void assertScreen(String... ids) {
        // Drains pending FX events so the screen switch is applied before visibility is read.
        WaitForAsyncUtils.waitForFxEvents();
        for (String screen : SCREENS) {
            // Every marker must be shown for the first id and hidden for the rest; the marker is
            // the failure message. For example, assertScreen("#tableList", ...) needs #tableList
            // shown and the other six hidden.
            assertEquals(screen.equals(ids[0]), shown(screen), screen);
        }
        // Then every given id, the marker included, must be shown.
        for (String id : ids) {
            assertTrue(shown(id), id);
        }
    }

    private boolean shown(String id) {
        // True when any node with the id is shown, since a hidden screen can hold the same id.
        return robot.lookup(id).queryAll().stream().anyMatch(ApplicationViewTest::shown);
    }

    /** Whether the node is visible together with all its parents; EditorJobsTest uses it too. */
    static boolean shown(Node node) {
        // Climbs to the root; one invisible ancestor is enough to hide the node.
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        // A visible node that is not in any scene is not shown either.
        return node.getScene() != null;
    }
}
