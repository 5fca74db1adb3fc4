/*
 * Loads the main window into a TestFX stage, over stored data: a fixture Spot using tables Dim and
 * Curve, an unused table Spare and a library Rig. The tests drive the editors through their
 * buttons and menus, and through the ApplicationScope captured while the view loads, which opens
 * an editor directly by hash. Results are read back through the BeanConfiguration use cases. All
 * tests share the one database and window set up once in startClient.
 */
package com.melsavia.gafferscontrol.adapters.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsavia.gafferscontrol.adapters.gui.libraryeditor.LibraryEditorViewModel;
import com.melsavia.gafferscontrol.adapters.gui.tableeditor.TableEditorViewModel;
import com.melsavia.gafferscontrol.application.fixture.usecase.query.FixtureQueryResponse;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveChannelCommand;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveFixtureCommand;
import com.melsavia.gafferscontrol.application.library.usecase.query.LibraryQueryResponse;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.LookupTableQueryResponse;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveLookupTableCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveTableValueCommand;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveLibraryCommand;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.melsavia.gafferscontrol.state.LookupTableModel;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.ViewTuple;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The save, reload and delete jobs of the editors and the table list, run from their buttons and
 * menu items in the main window loaded as Main loads it, on a temporary database.
 */
class EditorJobsTest {

    /**
     * Static, so it is created before startClient and kept for every test.
     */
    @TempDir
    static Path home;

    /**
     * Set inside the scene-root supplier; tests use it to get the editors' view models and to open
     * an editor by hash.
     */
    private static ApplicationScope scope;
    /**
     * Hash of Rig, as returned by its save.
     */
    private static String rig;
    /**
     * Hash of Curve as stored with Spot, taken from the saved fixture because the table is saved
     * as part of it.
     */
    private static String curve;
    private final FxRobot robot = new FxRobot();

    @BeforeAll
    static void startClient() throws Exception {
        // Reuses ApplicationViewTest's setup of home, database and selected version; its
        // startClient does not run here.
        ApplicationViewTest.useHome(home);
        // Spot dims through Dim and pans through Curve; Spare is used by no fixture.
        FixtureQueryResponse spot = BeanConfiguration.saveFixtureUseCase().apply(fixture("Spot", table("Dim", 0, 65535), table("Curve", 0, 30000, 65535)));
        // Index 1 is the Pan channel, whose table is Curve.
        curve = spot.getMappedChannels()[1].getTable().getHash();
        BeanConfiguration.saveLookupTableUseCase().apply(table("Spare", 0, 65535));
        // Par has no tables.
        rig = BeanConfiguration.saveLibraryUseCase().apply(new SaveLibraryCommand("Rig", List.of(fixture("Par", null, null)), null, null)).getHash();
        FxToolkit.registerPrimaryStage();
        // A fixed size, so the robot's clicks and drags meet the same layout on every run.
        FxToolkit.setupStage(stage -> {
            stage.setWidth(1280);
            stage.setHeight(800);
        });
        // Loads ApplicationView through the MVVM loader instead of launching the application, so
        // the scope can be captured.
        FxToolkit.setupSceneRoot(() -> {
            ViewTuple<ApplicationView, ApplicationViewModel> main = FluentViewLoader.fxmlView(ApplicationView.class).load();
            scope = main.getViewModel().application();
            return main.getView();
        });
        FxToolkit.showStage();
    }

    @AfterAll
    static void stopClient() throws Exception {
        // Puts back the real home and System.out and closes the stages.
        ApplicationViewTest.stopClient();
    }

    /**
     * Each row is labelled "v" plus its value: table("Curve", 0, 30000, 65535) makes rows v0,
     * v30000 and v65535.
     */
    private static SaveLookupTableCommand table(String name, int... values) {
        return new SaveLookupTableCommand(name, false, Arrays.stream(values)
                .mapToObj(v -> new SaveTableValueCommand("v" + v, v)).collect(Collectors.toList()), null, null);
    }

    /**
     * Declares 8 channels but fills two: Dimmer at 1 and Pan at 2, each with the given table, or
     * none when null.
     */
    private static SaveFixtureCommand fixture(String name, SaveLookupTableCommand dimmer, SaveLookupTableCommand pan) {
        return new SaveFixtureCommand(name, "Acme", 8, "", new SaveChannelCommand[] {
            new SaveChannelCommand("Dimmer", 1, false, true, false, 255, 255, 255, dimmer),
            new SaveChannelCommand("Pan", 2, false, false, false, 0, 0, 0, pan)}, null, null);
    }

    @Test
    void libraryGaugeSaveAsSaveAndReloadFollowTheOpenedLibrary() {
        // The library editor's view model exists before any library is opened, so it can be held
        // across the steps.
        LibraryEditorViewModel editor = (LibraryEditorViewModel) scope.getSubViewModel(ApplicationScope.AppState.LIBRARY_EDIT);
        robot.interact(() -> {
            // Closed first, so nothing else is open in the editor when Rig is opened.
            editor.close();
            scope.openLibraryEditor(rig);
        });
        // A ratio above zero shows the gauge was computed for Rig's one fixture.
        assertTrue(editor.libraryUsageRatioProperty().get() > 0);

        // Save As stores a new library under the field's name; the later Saves then overwrite that
        // new one.
        rename("#libraryNameField", "Rig Two");
        menu("Save As");
        rename("#libraryNameField", "Rig Three");
        click("#saveButton");
        rename("#libraryNameField", "Rig Four");
        click("#saveButton");
        // Save As kept Rig; each Save replaced the version saved before it.
        assertEquals(List.of("Rig", "Rig Four"), BeanConfiguration.findAllLibrariesUseCase().apply().stream()
                .map(LibraryQueryResponse::getName).sorted().collect(Collectors.toList()));
        // Reload reads the last save back into the editor.
        menu("Reload");
        assertEquals("Rig Four", editor.getLibrary().getName());
        // Still just Par, the one fixture Rig was stored with.
        assertEquals(1, editor.getLibrary().getFixtures().size());
    }

    @Test
    void libraryEditorDeleteTakesAnUnusedFixtureOffTheList() {
        // Stored before the editor opens, so its available list includes Loose.
        BeanConfiguration.saveFixtureUseCase().apply(fixture("Loose", null, null));
        menu("New Library");
        ListView<FixtureModel> fixtures = robot.lookup("#availableFixtureList").query();
        robot.interact(() -> fixtures.getSelectionModel().select(fixtures.getItems().stream()
                .filter(f -> f.getName().equals("Loose")).findFirst().get()));
        // Delete asks for confirmation, which Yes gives.
        click("#deleteButton");
        robot.clickOn("Yes");
        WaitForAsyncUtils.waitForFxEvents();
        // Checked on the same list object the editor shows.
        assertTrue(fixtures.getItems().stream().noneMatch(f -> f.getName().equals("Loose")));
    }

    @Test
    void userNotesAreSavedForAFixtureOpenedAfterAnother() {
        // Two new fixtures with no tables, kept by hash.
        String[] hashes = Stream.of("Noted", "Plain").map(name -> BeanConfiguration.saveFixtureUseCase()
                .apply(fixture(name, null, null)).getHash()).toArray(String[]::new);
        // The same notes for each, one after the other.
        for (String hash : hashes) {
            // Both open in the same editor one after the other, so the second save shows that
            // notes are kept for a fixture opened after another.
            robot.interact(() -> scope.openFixtureEditor(hash));
            click("#addUserNotesButton");
            // The notes dialog is found by its style class.
            DialogPane notes = robot.lookup(".dialog-pane").query();
            robot.interact(() -> ((TextArea) notes.lookup(".text-area")).setText("Rigged high"));
            // Save is looked up only inside the dialog, so the editor's own Save button is not
            // clicked.
            robot.clickOn(robot.from(notes).lookup("Save").<Node>query());
            // The editor's Save then stores the fixture with its notes.
            click("#saveButton");
        }
        // Both values are equal, so the order in which findAll returns the fixtures does not
        // matter.
        assertEquals(List.of("Rigged high", "Rigged high"), BeanConfiguration.findAllFixturesUseCase().apply().stream()
                .filter(f -> f.getName().equals("Noted") || f.getName().equals("Plain"))
                .map(FixtureQueryResponse::getUserNotes).collect(Collectors.toList()));
    }

    @Test
    void tableSaveReplacesTheOpenedTableInItsFixturesAndReloadShowsIt() {
        TableEditorViewModel editor = (TableEditorViewModel) scope.getSubViewModel(ApplicationScope.AppState.TABLE_EDIT);
        robot.interact(() -> scope.openTableEditor(curve));
        // Row 1 is Curve's middle row, 30000, changed to 40000.
        robot.interact(() -> editor.getTableValues().get(1).setValue(40000));
        click("#saveButton");

        List<LookupTableQueryResponse> curves = BeanConfiguration.findAllLookupTablesUseCase().apply().stream()
                .filter(t -> t.getName().equals("Curve")).collect(Collectors.toList());
        // The save replaced the table: still one table named Curve, not a copy beside the old one.
        assertEquals(1, curves.size());
        // Looked up by the stored table's current hash; Spot must still use it.
        assertEquals(List.of("Spot"), BeanConfiguration.findFixturesForLookupTableUseCase().apply(curves.get(0).getHash())
                .stream().map(FixtureQueryResponse::getName).collect(Collectors.toList()));
        menu("Reload");
        // Reload shows the saved 40000 in row 1.
        assertEquals(40000, editor.getTableValues().get(1).getValue());
    }

    @Test
    void tableListDeletesTheSelectedTablesNoFixtureUses() {
        navigate("Lookup Table");
        ListView<LookupTableModel> tables = robot.lookup("#tableList").query();
        // Selects every table but Curve by index, in one call on the FX thread.
        robot.interact(() -> IntStream.range(0, tables.getItems().size())
                .filter(i -> !tables.getItems().get(i).getName().equals("Curve"))
                .forEach(i -> tables.getSelectionModel().select(i)));
        // Deletion leaves out the selected tables that a fixture still uses.
        click("#deleteButton");
        robot.clickOn("Yes");
        WaitForAsyncUtils.waitForFxEvents();
        // Spot still uses Dim.
        assertEquals(List.of("Curve", "Dim"), BeanConfiguration.findAllLookupTablesUseCase().apply().stream()
                .map(LookupTableQueryResponse::getName).sorted().collect(Collectors.toList()));
    }

    @Test
    void newFixtureSavesWithItsIntensityChannel() {
        // Only the name and manufacturer are set; the stored fixture must have a channel count of
        // 1.
        menu("New Fixture");
        rename("#nameField", "Wash");
        rename("#manufacturerField", "Acme");
        click("#saveButton");
        assertTrue(BeanConfiguration.findAllFixturesUseCase().apply().stream()
                .anyMatch(f -> f.getName().equals("Wash") && f.getChannelCount() == 1));
    }

    @Test
    void simulatorOutputsFollowTheFadersOfANewFixture() {
        menu("New Fixture");
        // The strip's drag scrolling reckons the constant editors' box as wide as the editor.
        assertEquals(robot.lookup("#mappedScrollPane").queryAs(Region.class).getWidth(),
                robot.lookup("#vbox").queryAs(Region.class).getWidth());
        // Several screens may hold this spinner; the match picks the one in the shown editor.
        Spinner<Integer> count = robot.lookup("#channelCountSpinner").match(ApplicationViewTest::shown).query();
        // Four channels give four outputs, read below by address.
        robot.interact(() -> count.getValueFactory().setValue(4));
        // 0.25 × 255 = 63.75, rounded to 64, shown as 25% on output 1.
        robot.interact(() -> this.<Slider>slot(0, "#inputSlider").setValue(0.25));
        // The empty slots map to no output.
        assertEquals("1 25% 64", output(1));
        // A new channel in slot 1 also lands on address 1, so output 1 shows dashes while two
        // channels share it.
        robot.clickOn(this.<Node>slot(1, "#addIcon"));
        assertEquals("1 --% --", output(1));
        // Moving it to address 3 frees output 1, which shows its 25% again.
        robot.interact(() -> this.<Spinner<Integer>>slot(1, "#addressSpinner").getValueFactory().setValue(3));
        // The switch makes the channel span addresses 3 and 4, shown as "3 + 4".
        robot.clickOn(this.<Node>slot(1, "#resolutionSwitch"));
        // 0.5 × 65535 = 32767.5, rounded to 32768, shown as 50%.
        robot.interact(() -> this.<Slider>slot(1, "#inputSlider").setValue(0.5));
        assertEquals("1 25% 64", output(1));
        assertEquals("3 + 4 50% 32768", output(3));
    }

    @Test
    void simulatorOutputsFollowTheTablesOfAStoredFixture() {
        navigate(" Fixtures");
        ListView<FixtureModel> fixtures = robot.lookup("#fixtureList").query();
        robot.interact(() -> fixtures.getSelectionModel().select(fixtures.getItems().stream()
                .filter(f -> f.getName().equals("Spot")).findFirst().get()));
        click("#editButton");
        // Each table fader is dragged from the foot of its track to the top.
        Stream.<Node>of(slot(0, "#inputSlider"), slot(1, "#inputSlider")).forEach(slider -> robot
                .drag(robot.point(slider).atPosition(Pos.BOTTOM_CENTER).atOffset(new Point2D(0, -2)), MouseButton.PRIMARY)
                .dropTo(robot.point(slider).atPosition(Pos.TOP_CENTER)));
        // Output 1 is the Dimmer's alone; both faders point at their tables' last row, 65535.
        assertEquals("1 100% 255", output(1));
        assertEquals("2 100% 255", output(2));
    }

    /** The address, percent and value that a simulator output shows. */
    private String output(int address) {
        // Outputs are in address order, so address 1 is child 0.
        Node output = robot.lookup("#outputFlowPane").queryAs(Pane.class).getChildren().get(address - 1);
        // Joined with spaces, for example "1 25% 64".
        return Stream.of("#addressLabel", "#percentLabel", "#valueLabel")
                .map(id -> robot.from(output).lookup(id).queryLabeled().getText()).collect(Collectors.joining(" "));
    }

    /** A control of the channel editor in a slot of the first page. */
    private <T extends Node> T slot(int position, String id) {
        // The strip's children are in slot order, so position 0 is the first slot.
        return robot.from(robot.lookup("#mappedHBox").queryAs(Pane.class).getChildren().get(position)).lookup(id).query();
    }

    private void rename(String field, String text) {
        TextField node = robot.lookup(field).match(ApplicationViewTest::shown).query();
        // Set through interact so the change runs on the FX thread.
        robot.interact(() -> node.setText(text));
    }

    private void click(String id) {
        // Waits for the click's FX events so the next step sees its effect.
        robot.clickOn(robot.lookup(id).match(ApplicationViewTest::shown).<Node>query());
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void navigate(String text) {
        robot.clickOn(robot.from(robot.lookup("#navigationPane").queryAll()).lookup(text).queryButton());
        // Lets the screen switch finish before the next lookup.
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void menu(String item) {
        robot.clickOn("File");
        robot.clickOn(robot.lookup(item).match(ApplicationViewTest::shown).<Node>query());
        // Lets the menu action finish before the next step.
        WaitForAsyncUtils.waitForFxEvents();
    }
}
