/*
 * Keeps the state behind the library list screen: a sorted set of all stored libraries, the
 * selection handed in by the view, and detail texts and fixtures derived from that selection. A
 * listener on the selection fills the details when exactly one library is chosen, and the
 * commands' enabled states are bindings on the selection size. The commands open the editor,
 * delete after confirmation, start the upload wizard, or save a library and run a
 * DeviceLoaderService to send it. enter() reloads the set from the find-all use case, and reload()
 * also runs after each delete.
 */
package com.melsavia.gafferscontrol.adapters.gui.librarylist;

import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubViewModel;
import com.melsavia.gafferscontrol.adapters.gui.deviceupload.service.DeviceLoaderService;
import com.melsavia.gafferscontrol.application.PersistenceException;
import com.melsavia.gafferscontrol.application.ValidationException;
import com.melsavia.gafferscontrol.application.library.usecase.query.LibraryQueryResponse;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.repository.RepoModelType;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.melsavia.gafferscontrol.state.LibraryModel;
import com.melsavia.gafferscontrol.state.converters.SpinSize;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class LibraryListViewModel implements SubViewModel {

  @InjectScope private ApplicationScope appScope;

  /**
   * Backed by a TreeSet, so libraries stay in their natural order, and two that compare equal keep
   * only one entry.
   */
  private final ObservableSet<LibraryModel> availableLibraries =
      FXCollections.observableSet(new TreeSet<>());

  /**
   * Holds no list until setSelectedLibraries gives it the view's selection list; from then on it
   * follows that list, so size checks and get(0) reflect the current selection.
   */
  private final ListProperty<LibraryModel> selectedLibraries = new SimpleListProperty<>();
  private final StringProperty selectedLibraryName = new SimpleStringProperty();
  private final StringProperty selectedLibraryHash = new SimpleStringProperty();
  private final StringProperty selectedLibraryDate = new SimpleStringProperty();
  /** The running send: its task refers to it only weakly, so the handlers fire only while it is held here. */
  private DeviceLoaderService service;
  /**
   * Holds the fixtures of the single selected library, and is empty when zero or several libraries
   * are selected.
   */
  private final ObservableList<FixtureModel> selectedLibraryFixtures =
      FXCollections.observableArrayList();

  public void initialize() {
    selectedLibraries.addListener(
        (ListChangeListener<LibraryModel>)
            event -> {
              // Example: selecting one library shows its name, hash, date and fixtures; adding a
              // second to the selection turns all three texts into " -- " and clears the fixture
              // list.
              if (selectedLibraries.size() == 1) {
                LibraryModel library = selectedLibraries.get(0);
                selectedLibraryName.set(library.getName());
                selectedLibraryHash.set(library.getHash());
                selectedLibraryDate.set(StringUtils.formatDate(library.getDateCreated()));
                // setAll replaces the previous library's fixtures instead of appending to them.
                selectedLibraryFixtures.setAll(library.getFixtures());
              } else {
                String text = " -- ";
                selectedLibraryName.set(text);
                selectedLibraryHash.set(text);
                selectedLibraryDate.set(text);
                selectedLibraryFixtures.clear();
              }
            });
  }

  ObservableSet<LibraryModel> getAvailableLibraries() {
    return availableLibraries;
  }

  void setSelectedLibraries(ObservableList<LibraryModel> selected) {
    // setValue makes the property wrap the given list, so changes to that list reach the listener
    // added in initialize.
    selectedLibraries.setValue(selected);
  }

  public StringProperty selectedLibraryNameProperty() {
    return selectedLibraryName;
  }

  public StringProperty selectedLibraryHashProperty() {
    return selectedLibraryHash;
  }

  public StringProperty selectedLibraryDateProperty() {
    return selectedLibraryDate;
  }

  public ObservableList<FixtureModel> getSelectedLibraryFixtures() {
    return selectedLibraryFixtures;
  }

  DelegateCommand getNewLibraryCommand() {
    return newLibraryCommand;
  }

  // commands
  private final DelegateCommand newLibraryCommand =
      new DelegateCommand(
          () ->
              new Action() {
                @Override
                protected void action() {
                  // Passes null in place of a library id, unlike the edit command, which passes
                  // the selected library's id.
                  appScope.openLibraryEditor(null);
                }
              });

  DelegateCommand getEditLibraryCommand() {
    return editLibraryCommand;
  }

  private final DelegateCommand editLibraryCommand =
      new DelegateCommand(
          () ->
              new Action() {
                @Override
                protected void action() {
                  // The condition below keeps this command executable only with exactly one
                  // selection, so get(0) is valid; the assert itself runs only when assertions are
                  // enabled.
                  assert selectedLibraries.size() == 1;
                  appScope.openLibraryEditor(selectedLibraries.get(0).getId());
                }
              },
          selectedLibraries.sizeProperty().isEqualTo(1));

  DelegateCommand getDeleteLibraryCommand() {
    return deleteLibrariesCommand;
  }

  private final DelegateCommand deleteLibrariesCommand =
      new DelegateCommand(
          () ->
              new Action() {
                @Override
                protected void action() {
                  Alert alert =
                      new Alert(
                          Alert.AlertType.CONFIRMATION,
                          "Delete selected libraries?",
                          ButtonType.YES,
                          ButtonType.NO,
                          ButtonType.CANCEL);

                  alert.showAndWait();
                  // Only YES deletes; NO, CANCEL or closing the dialog leave the libraries
                  // untouched.
                  if (alert.getResult() == ButtonType.YES) {
                    // The use case receives the hashes of every selected library in one list, and
                    // reload() then rebuilds the set so the deleted entries leave the list.
                    BeanConfiguration.deleteLibraryUseCase()
                        .apply(
                            selectedLibraries
                                .stream()
                                .map(LibraryModel::getHash)
                                .collect(Collectors.toList()));
                    reload();
                  }
                }
              },
          selectedLibraries.sizeProperty().isNotEqualTo(0));

  DelegateCommand getSendDeviceCommand() {
    return sendDeviceCommand;
  }

  private final DelegateCommand sendDeviceCommand =
      new DelegateCommand(
          () ->
              new Action() {
                @Override
                protected void action() {
                  // The work is queued to run later on the JavaFX thread rather than inside the
                  // button's own event handling.
                  Platform.runLater(
                      () -> {
                        LibraryModel library = selectedLibraries.get(0);
                        // A library whose spin size exceeds the selected version's capacity is
                        // rejected before anything is saved.
                        if (SpinSize.calculateSpinSize(library)
                            > BeanConfiguration.getSelectedDeviceVersionInTheUserConfigurationUseCase()
                                .apply()
                                .getSpinSize()) {
                          appScope.showToast(
                              "Library List",
                              "Error: The library is too large to send to the Gaffers Control.",
                              true);
                        } else {
                          try {
                            // The library is saved first, and the loader is given the hash from
                            // the save response, not the model's own hash.
                            LibraryQueryResponse savedLibrary =
                                BeanConfiguration.saveLibraryUseCase().apply(library.toSaveCommand());
                            // Each send creates a new service and replaces the field's reference
                            // to any earlier one.
                            service = new DeviceLoaderService();
                            save(false);
                            service.setLibrary(savedLibrary.getHash());
                            // Starting before the handlers are set still works: Service events are
                            // delivered on the JavaFX thread, which this runnable holds until it
                            // returns.
                            service.start();
                            service.setOnSucceeded(
                                event -> {
                                  // The success toast needs full progress; for example, progress
                                  // 10 of total work 10 shows it, while a task that ends at 7 of
                                  // 10 succeeds without a toast.
                                  if (event.getSource().getProgress()
                                      == event.getSource().getTotalWork()) {
                                    appScope.showToast(
                                        "Library List", "Binary successfully created", false);
                                  }
                                });
                            service.setOnFailed(
                                event -> {
                                  // The toast shows the service's current message text.
                                  appScope.showToast("Library List", service.getMessage(), true);
                                });

                          } catch (ValidationException e) {
                            // Only the first validation error is shown.
                            appScope.showToast(
                                "Library Editor", "Error: " + e.getValidationErrors().get(0), true);
                          } catch (PersistenceException e) {
                            appScope.showToast("Library Editor", "Failed to persist", true);
                          }
                        }
                      });
                }
              },
          selectedLibraries.sizeProperty().isEqualTo(1));

  DelegateCommand getUploadCommand() {
    return uploadCommand;
  }

  private final DelegateCommand uploadCommand =
      new DelegateCommand(
          () ->
              new Action() {
                @Override
                protected void action() {
                  // Hashes are gathered in selection order and handed to the upload wizard as
                  // library entries.
                  List<String> hashes = new LinkedList<>();
                  for (LibraryModel library : selectedLibraries) {
                    hashes.add(library.getHash());
                  }
                  appScope.getApiWizard().showUploadWizard(RepoModelType.LIBRARY, hashes);
                }
              },
          selectedLibraries.sizeProperty().isNotEqualTo(0));

  // viewModel methods:
  @Override
  public void open(String key) {}

  @Override
  public void reload() {
    // Clearing first means libraries no longer returned by the use case disappear; each response
    // is converted to a LibraryModel before it is added.
    availableLibraries.clear();
    availableLibraries.addAll(
        BeanConfiguration.findAllLibrariesUseCase().apply()
            .stream()
            .map(LibraryModel::fromQueryResponse)
            .collect(Collectors.toList()));
  }

  @Override
  public void save(boolean removePrevious) {}

  @Override
  public void close() {}

  /**
   * Always false, since this screen holds no unsaved edits of its own.
   */
  @Override
  public boolean isDirty() {
    return false;
  }

  @Override
  public void enter() {
    // Each entry to the screen fetches the library list afresh.
    reload();
  }

  @Override
  public void exit() {}
}
