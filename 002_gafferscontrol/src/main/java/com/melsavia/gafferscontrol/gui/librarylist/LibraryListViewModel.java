/*
 * Holds the state behind the library list screen: a sorted set of libraries loaded from
 * LibraryManager, the current selection supplied by the view, and text and fixture data describing
 * a single selected library. A listener on the selection fills the detail properties, and each
 * command's executable condition is derived from the selection size. Commands open the editor,
 * delete after confirmation, start a DeviceLoaderService to send one library, or hand library
 * hashes to the upload wizard. Entering the screen reloads the set from storage and leaving clears
 * it.
 */
package com.melsavia.gafferscontrol.gui.librarylist;

import com.melsavia.gafferscontrol.device.service.DeviceLoaderService;
import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubViewModel;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.repository.RepoModelType;
import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Library;
import com.melsavia.gafferscontrol.state.converters.SpinSize;
import com.melsavia.gafferscontrol.state.storage.LibraryManager;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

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

/**
 * View model for maintaining the list of device libraries on the local device.
 */
public class LibraryListViewModel implements SubViewModel {

    @InjectScope
    private ApplicationScope appScope;

    // Entities

    /** List of libraries displayed */
    private final ObservableSet<Library> availableLibraries = FXCollections.observableSet(new TreeSet<>());

    /** Current selection */
    private final ListProperty<Library> selectedLibraries = new SimpleListProperty<>();

    // Selected library data bindings

    private final StringProperty selectedLibraryName = new SimpleStringProperty();
    private final StringProperty selectedLibraryHash = new SimpleStringProperty();
    private final StringProperty selectedLibraryDate = new SimpleStringProperty();
    private final ObservableList<Fixture> selectedLibraryFixtures =
            FXCollections.observableArrayList();

    // Initialization

    public void initialize() {
        // Add listener for selection changing
        selectedLibraries.addListener((ListChangeListener<Library>) event -> {
            // Exactly one selected library fills the detail fields; selecting none or, for
            // example, two libraries shows the " -- " placeholder in all three labels and empties
            // the fixture list.
            if (selectedLibraries.size() == 1) {
                // Show the single selected libraries info
                final Library library = selectedLibraries.get(0);
                selectedLibraryName.set(library.getName());
                selectedLibraryHash.set(library.getHash());
                selectedLibraryDate.set(StringUtils.formatDate(library.getDateCreated()));
                selectedLibraryFixtures.setAll(library.getFixtures());
            } else {
                // Multiple or no selection
                final String text = " -- ";
                selectedLibraryName.set(text);
                selectedLibraryHash.set(text);
                selectedLibraryDate.set(text);
                selectedLibraryFixtures.clear();
            }
        });
    }

    // Handlers and commands

    // Getter for the list of libraries presented for selection
    ObservableSet<Library> getAvailableLibraries() { return availableLibraries; }

    // Hook for binding the list view to the view model
    void setSelectedLibraries(ObservableList<Library> selected) {
        // Replaces the property's backing list with the view's live selection list, so later
        // selection changes fire the listener in initialize and update sizeProperty, which the
        // command conditions read.
        selectedLibraries.setValue(selected);
    }

    public StringProperty selectedLibraryNameProperty() { return selectedLibraryName; }

    public StringProperty selectedLibraryHashProperty() { return selectedLibraryHash; }

    public StringProperty selectedLibraryDateProperty() { return selectedLibraryDate; }

    public ObservableList<Fixture> getSelectedLibraryFixtures() {
        return selectedLibraryFixtures;
    }

    // 'Add' button: create new library
    DelegateCommand getNewLibraryCommand() { return newLibraryCommand; }
    private final DelegateCommand newLibraryCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            // A null id is passed here, unlike edit, which passes the selected library's id.
            appScope.openLibraryEditor(null);
        }
    });

    // 'Edit' button: open selected library for editing
    DelegateCommand getEditLibraryCommand() { return editLibraryCommand; }
    /**
     * Executable only while exactly one library is selected; the assert restates that condition.
     */
    private final DelegateCommand editLibraryCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            assert selectedLibraries.size() == 1;
            appScope.openLibraryEditor(selectedLibraries.get(0).getId());
        }
    }, selectedLibraries.sizeProperty().isEqualTo(1));

    // 'Delete' button: confirms and then deletes selected libraries
    DelegateCommand getDeleteLibraryCommand() { return deleteLibrariesCommand; }
    /**
     * Executable whenever at least one library is selected; every selected library is removed in
     * the same call.
     */
    private final DelegateCommand deleteLibrariesCommand = new DelegateCommand(() -> new Action() {

        @Override
        protected void action() {
            final Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Delete selected libraries?",
                    new ButtonType[] { ButtonType.YES, ButtonType.NO, ButtonType.CANCEL });
            alert.showAndWait();
            // Only the YES button deletes; NO, CANCEL or closing the dialog leave storage
            // untouched. After removal the set is reloaded so the list drops the deleted entries.
            if (alert.getResult() == ButtonType.YES) {
                LibraryManager.instance().remove(selectedLibraries);
                reload();
            }
        }

    }, selectedLibraries.sizeProperty().isNotEqualTo(0));

    /**
     * Send the selected library to the attached Gaffers Control.
     */
    // 'Send to Device' button
    DelegateCommand getSendDeviceCommand() { return sendDeviceCommand; }
    private final DelegateCommand sendDeviceCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            final Library library = selectedLibraries.get(0);
            // A library whose computed size exceeds MAX_SPIN_SIZE is rejected with an error toast
            // before any service is created.
            if (SpinSize.calculateSpinSize(library) > SpinSize.MAX_SPIN_SIZE) {
                appScope.showToast("Library List",
                        "Error: The library is too large to send to the Gaffers Control.", true);
                return;
            }
            // The service performs the transfer; success and failure each end in a toast, the
            // failure toast showing the service's message.
            DeviceLoaderService service = new DeviceLoaderService();
            service.setLibrary(library);
            service.start();
            service.setOnSucceeded(e -> {
                appScope.showToast("Library List", "Library sent to Gaffers Control", false);
            });
            service.setOnFailed(e -> {
                appScope.showToast("Library List", service.getMessage(), true);
            });
        }
    }, selectedLibraries.sizeProperty().isEqualTo(1));

    // 'Upload' button
    DelegateCommand getUploadCommand() { return uploadCommand; }
    private final DelegateCommand uploadCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            // Hashes are collected in selection order and passed to the upload wizard as
            // library-type items.
            final List<String> hashes = new LinkedList<>();
            for (Library lib : selectedLibraries) {
                hashes.add(lib.getHash());
            }
            appScope.getApiWizard().showUploadWizard(RepoModelType.LIBRARY, hashes);
        }
    }, selectedLibraries.sizeProperty().isNotEqualTo(0));

    // Lifecycle events

    @Override
    public void open(String key) { }

    // Reload list of libraries from storage
    @Override
    public void reload() {
        // Clearing first lets libraries removed from storage disappear; the TreeSet backing keeps
        // the result sorted by the libraries' natural order and drops any that compare equal.
        availableLibraries.clear();
        availableLibraries.addAll(LibraryManager.instance().list());
    }

    /**
     * Nothing is opened, saved or closed by this screen, so these lifecycle hooks do nothing.
     */
    @Override
    public void save(boolean removePrevious) { }

    @Override
    public void close() { }

    /**
     * Nothing here is edited in place, so the screen never reports unsaved changes.
     */
    @Override
    public boolean isDirty() { return false; }

    @Override
    public void enter() {
        // Entering the screen always loads a fresh copy of the library list from storage.
        reload();
    }

    @Override
    public void exit() {
        // Leaving empties the displayed set; it is refilled on the next enter.
        availableLibraries.clear();
    }

}
