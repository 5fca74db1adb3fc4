/*
 * Drives the device upload path from stored library to tool output. A one-time setup points
 * user.home at a temporary folder, opens the test database, starts the JavaFX toolkit and saves
 * one library whose hash every test shares. Each test first selects the device version it needs
 * through the configuration use case. It then runs a service's task, the V2 compile adapter or a
 * writer directly, and checks the returned output lines and the source text written to disk. When
 * a task shows a dialog, the task runs on its own thread and the test reads and answers the dialog
 * on the FX thread through onFx.
 */
package com.melsavia.gafferscontrol.adapters.gui.deviceupload.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.melsavia.gafferscontrol.adapters.device.OutputHandler;
import com.melsavia.gafferscontrol.adapters.device.config.DeviceLoaderConfiguration;
import com.melsavia.gafferscontrol.adapters.device.v1.SpinWriterV1Device;
import com.melsavia.gafferscontrol.adapters.device.v2.CompileV2DeviceAdapter;
import com.melsavia.gafferscontrol.adapters.device.v2.SpinWriterV2Device;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.state.ChannelModel;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.melsavia.gafferscontrol.state.LibraryModel;
import com.melsavia.gafferscontrol.state.LookupTableModel;
import com.melsavia.gafferscontrol.state.TableValueModel;
import com.melsavia.gafferscontrol.state.storage.EntityManagerDecorator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sends a stored library and the firmware through the client's device services, tasks and
 * adapters to the tool stand-ins, on a database under a temporary home.
 */
class DeviceUploadTest {

  /**
   * Static, so all tests share one folder; it serves as user.home for the whole class.
   */
  @TempDir static Path home;
  private static String userHome;
  private static String libraryHash;

  @BeforeAll
  static void storeLibrary() {
    // Saved before the override so restoreHome can put the real home back after the last test.
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    // Opened only after user.home is redirected, and before any use case below runs.
    EntityManagerDecorator.getTestInstance("repository-test.odb", "gafferscontrol-repo-local");
    // Platform.startup throws IllegalStateException when the toolkit is already running in this
    // JVM, so that case is ignored.
    try {
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // another test started the toolkit
    }
    // Keeps the toolkit alive when its last window closes, such as the port dialog cancelled in
    // aFailingLoadShowsItsErrorAndAsksForAPort, so later runLater calls still run.
    Platform.setImplicitExit(false);
    select(DeviceVersion.V1);
    LookupTableModel gobos = new LookupTableModel("gobos");
    gobos.getValues().add(new TableValueModel("open", 0));
    gobos.getValues().add(new TableValueModel("star", 128));
    // Rehashed after both rows are added so the hash covers them.
    gobos.updateHash();
    // Sixteen channel slots. Only slots 1 and 7 are filled, and the generated source labels them
    // 'channel 2 and 'channel 8.
    FixtureModel fixture = new FixtureModel(16);
    fixture.setName("Spot One");
    fixture.setManufacturer("Acme");
    fixture.getMappedChannels()[1] = new ChannelModel("Gobo", 2, false, Color.RED, gobos);
    // A constant channel holding 200; assertLibrarySource expects it to add a second lookup table
    // to the library.
    fixture.getMappedChannels()[7] = ChannelModel.CreateConstantValueChannel(3, false, 200);
    fixture.setChannelCount(3);
    LibraryModel library = new LibraryModel("Stage Left");
    library.getFixtures().add(fixture);
    // Only the hash is kept; storedLibrary reloads the library from the database by it.
    libraryHash = BeanConfiguration.saveLibraryUseCase().apply(library.toSaveCommand()).getHash();
  }

  @AfterAll
  static void restoreHome() {
    // Leaves the configuration on the newest version rather than on whatever the last test
    // selected.
    select(DeviceVersion.mostRecent());
    System.setProperty("user.home", userHome);
  }

  @Test
  void v1SendCompilesAndLoadsTheLibrary() throws Exception {
    select(DeviceVersion.V1);
    DeviceLoaderService service = new DeviceLoaderService();
    service.setLibrary(libraryHash);

    // Runs synchronously on the test thread; a failure inside the task is rethrown by get.
    List<String> output = run(service.createTask());

    Path source = SpinWriterV1Device.getLibraryPath();
    // The compile line must name the exact file that getLibraryPath points to, which is read back
    // below.
    assertTrue(output.contains("Compiling " + source), output.toString());
    assertTrue(output.contains("Loading onto the Propeller on the first port found (mode 0)"),
        output.toString());
    // The load timing is the final line, so compiling and loading must both have finished.
    assertTrue(output.get(output.size() - 1).startsWith("Propeller Load took"), output.toString());
    assertLibrarySource(Files.readString(source));
  }

  @Test
  void v2SendWritesTheGclFileTheUserNamed() throws Exception {
    File gcl = home.resolve("show.GCL").toFile();

    // The error callback fails the test, so any reported error ends it here.
    List<String> output = v2Adapter().generateSpinFile(gcl, error -> fail(error));

    Path source = SpinWriterV2Device.getSpinFileCachePath();
    assertTrue(output.contains(source.toString()), output.toString());
    assertEquals("success", output.get(output.size() - 1));
    assertLibrarySource(Files.readString(source));
    String binary = Files.readString(gcl.toPath());
    // The written file is read as text; it must start with DAT and carry the library label.
    assertTrue(binary.startsWith("DAT") && binary.contains("library_label"), binary);
  }

  @Test
  void firmwareUpdateLoadsTheChosenFileForEitherVersion() throws Exception {
    // Three bytes, so the expected load line reads "(3 bytes)".
    Path firmware = Files.write(home.resolve("gc.bin"), new byte[] {1, 2, 3});
    // The same two lines are expected for every version; the version name labels any failure.
    for (DeviceVersion version : DeviceVersion.values()) {
      select(version);

      List<String> output = run(firmwareTask(firmware));

      assertEquals(List.of(
          "Loading " + firmware + " (3 bytes) onto the Propeller on the first port found (mode 3)",
          "Propeller Load took 0.1 seconds"), output, version.name());
    }
  }

  @Test
  void aFailingLoadShowsItsErrorAndAsksForAPort() throws Exception {
    select(DeviceVersion.V2);
    // The file does not exist, so the load fails and the task asks for a port.
    Task<List<String>> task = firmwareTask(home.resolve("missing.bin"));
    // The task waits for the port dialog to be answered, so it runs on its own thread while this
    // thread answers it.
    new Thread(task).start();

    DialogPane portDialog = waitForPortDialog();
    // The task's message is read on the FX thread, where the task updates it.
    assertEquals("Failed to upload firmware to controller", onFx(task::getMessage));
    onFx(() -> {
      ((Button) portDialog.lookupButton(ButtonType.CANCEL)).fire();
      return null;
    });

    // Cancelling the port dialog makes the task fail, and get wraps that failure in
    // ExecutionException.
    ExecutionException failure = assertThrows(ExecutionException.class, task::get);
    assertEquals("No Device Port Selected", failure.getCause().getMessage());
  }

  @Test
  void aFailingV2CompileFailsWithItsError() {
    List<String> errors = new ArrayList<>();
    // The parent folder is missing, so the binary cannot be written.
    File gcl = home.resolve("no-such-folder/show.GCL").toFile();

    // The callback only records the error and returns null; the adapter still throws afterwards.
    assertThrows(RuntimeException.class, () -> v2Adapter().generateSpinFile(gcl, error -> {
      errors.add(error);
      return null;
    }));
    assertEquals(List.of("An unexpected error occured while generating the binary."), errors);
  }

  @Test
  @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void aToolThatWritesMuchToItsErrorStreamIsReadToItsEnd() throws Exception {
    // More than a pipe holds, written to stderr before stdout.
    Process tool = new ProcessBuilder("sh", "-c", "head -c 300000 /dev/zero | tr '\\0' w >&2; echo done").start();
    // Filled by the OutputHandler constructor with the tool's standard output lines.
    LinkedList<String> response = new LinkedList<>();

    // stdout's "done" comes only after 300000 bytes on stderr, which is more than a pipe holds. So
    // the constructor must drain stderr while it reads stdout, or this test hangs until the
    // timeout.
    OutputHandler output = new OutputHandler(response, tool);

    assertEquals(List.of("done"), response);
    // All 300000 stderr bytes stay readable after the constructor returns.
    assertEquals(300000, output.getErrorStream().readAllBytes().length);
  }

  @Test
  void aSpinFileThatCannotBeWrittenFailsTheSend() {
    // A full disk.
    Path full = Path.of("/dev/full");
    // Writes to /dev/full fail with no space left. The V1 writer surfaces this as a checked
    // IOException, while the V2 writer wraps it in UncheckedIOException.
    assertThrows(IOException.class, () -> SpinWriterV1Device.writeToSpinFile(storedLibrary(), full));
    assertThrows(UncheckedIOException.class, () -> SpinWriterV2Device.writeToSpinFile(storedLibrary(), full));
  }

  /** The index, the label, a block per fixture and per lookup table, the constant table too. */
  private static void assertLibrarySource(String source) {
    // Reloaded from the database, so the hashes checked are the stored ones.
    LibraryModel library = storedLibrary();
    assertTrue(source.contains("@library_label - @MBR + MBR_base"), source);
    // The library name appears padded with leading spaces after the label.
    assertTrue(source.contains("library_label\n    byte    \"     Stage Left\",0 "), source);
    for (FixtureModel fixture : library.getFixtures()) {
      assertTrue(source.contains("@type_" + fixture.getHash() + " - @MBR + MBR_base "), source);
      assertTrue(source.contains("\ntype_" + fixture.getHash()), source);
    }
    List<LookupTableModel> tables =
        library.getLookupTables().stream().filter(Objects::nonNull).toList();
    assertEquals(2, tables.size());
    for (LookupTableModel table : tables) {
      assertTrue(source.contains("\nlookup_" + table.getHash()), source);
    }
    // Slots 1 and 7 of the mapped channels, numbered from one in the source.
    assertTrue(source.contains("'channel 2\n") && source.contains("'channel 8\n"), source);
    assertTrue(source.contains("\nEND_OF_MBR\n"), source);
  }

  private static CompileV2DeviceAdapter v2Adapter() {
    return new CompileV2DeviceAdapter(
        storedLibrary(), new DeviceLoaderConfiguration().getFastspinOSXPath());
  }

  private static LibraryModel storedLibrary() {
    return LibraryModel.fromQueryResponse(BeanConfiguration.getLibraryUseCase().apply(libraryHash));
  }

  private static Task<List<String>> firmwareTask(Path firmware) {
    DeviceFirmwareService service = new DeviceFirmwareService();
    service.setFirmwarePath(firmware);
    // The task is returned without being started; the caller chooses run or its own thread.
    return service.createTask();
  }

  private static void select(DeviceVersion version) {
    BeanConfiguration.saveSelectedDeviceVersionInTheUserConfigurationUseCase().apply(version);
  }

  private static List<String> run(Task<List<String>> task) throws Exception {
    task.run();
    return task.get();
  }

  private static DialogPane waitForPortDialog() throws Exception {
    // Polls up to 100 times, 100 ms apart, which gives the dialog about ten seconds to appear.
    for (int i = 0; i < 100; i++) {
      Optional<Window> dialog = onFx(() -> Window.getWindows().stream()
          .filter(window -> window instanceof Stage
              && "Select Port".equals(((Stage) window).getTitle()))
          .findFirst());
      if (dialog.isPresent()) {
        // Finds the pane through its style class in the stage's scene graph.
        return (DialogPane) dialog.get().getScene().getRoot().lookup(".dialog-pane");
      }
      Thread.sleep(100);
    }
    // fail is generic and never returns, so it satisfies the return type.
    return fail("the port dialog did not open");
  }

  /**
   * The window list and nodes may only be read on the FX thread. The FutureTask lets the caller
   * block for the result, and any exception comes back as an ExecutionException.
   */
  private static <T> T onFx(Callable<T> callable) throws Exception {
    FutureTask<T> task = new FutureTask<>(callable);
    Platform.runLater(task);
    return task.get();
  }
}
