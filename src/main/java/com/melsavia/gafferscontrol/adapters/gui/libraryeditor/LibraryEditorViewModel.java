/*
 * Backs the library editor screen: it holds the library being edited (a name plus a sorted set of
 * fixtures bound for the device), the catalogue of all known fixtures, and a detail panel for one
 * selected catalogue fixture. open loads a library by key into the editable properties through
 * setLibrary, and any edit then marks the dirty flag. Save, send and reload go back through the
 * BeanConfiguration use cases, and the view hands in its selection lists, which enable the
 * commands and feed the detail panel. Catalogue loading and most persistence calls are deferred
 * with Platform.runLater, so their effects land after the calling handler returns.
 */
package com.melsavia.gafferscontrol.adapters.gui.libraryeditor;

import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubViewModel;
import com.melsavia.gafferscontrol.adapters.gui.deviceupload.service.DeviceLoaderService;
import com.melsavia.gafferscontrol.application.PersistenceException;
import com.melsavia.gafferscontrol.application.ValidationException;
import com.melsavia.gafferscontrol.application.library.usecase.query.LibraryQueryResponse;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.repository.RepoModelType;
import com.melsavia.gafferscontrol.state.ChannelModel;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.melsavia.gafferscontrol.state.LibraryModel;
import com.melsavia.gafferscontrol.state.converters.SpinSize;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class LibraryEditorViewModel implements SubViewModel {

    @InjectScope
    private ApplicationScope appScope;
    /**
     * Key the editor was last opened with, or the hash of the last save or send; reload reopens
     * whatever it holds.
     */
    private String originalLibrary = null;

    /**
     * Becomes true after any change to the name or the device fixture set, and only setLibrary
     * clears it; it is the enabling condition of the save, save-as-new and reload commands.
     */
    private final BooleanProperty dirty = new SimpleBooleanProperty(false);
    private final BooleanProperty opened = new SimpleBooleanProperty(false);

    private final StringProperty libraryName = new SimpleStringProperty("");
    /**
     * Backed by a TreeSet, so fixtures stay in their natural order and one that compares equal to
     * an existing entry is not added a second time.
     */
    private final ObservableSet<FixtureModel> availableDeviceFixtures = FXCollections.observableSet(new TreeSet<>());
    /**
     * Catalogue of every known fixture, refilled by reloadAvailableLists and emptied on exit.
     */
    private final ObservableSet<FixtureModel> availableLibraryFixtures = FXCollections.observableSet(new TreeSet<>());
    /**
     * Ratio of the library's spin size to the selected device version's spin size; above 1.0 the
     * send command refuses to proceed.
     */
    private final DoubleProperty libraryUsageRatio = new SimpleDoubleProperty();
    /** The running send: its task refers to it only weakly, so the handlers fire only while it is held here. */
    private DeviceLoaderService service;

    /**
     * Wraps the view's selection list; until the view sets it the wrapped list is null and its
     * size reads 0, which keeps the selection-based commands disabled.
     */
    private final ListProperty<FixtureModel> selectedDeviceFixtures = new SimpleListProperty<>();
    private final ListProperty<FixtureModel> selectedLibraryFixtures = new SimpleListProperty<>();
    private final StringProperty selectedItemManufacturer = new SimpleStringProperty();
    private final StringProperty selectedItemName = new SimpleStringProperty();
    private final StringProperty selectedItemHash = new SimpleStringProperty();
    private final StringProperty selectedItemDate = new SimpleStringProperty();
    private final ObservableList<String> selectedItemItems = FXCollections.observableArrayList();
    private final ObservableList<String> selectedItemUsage = FXCollections.observableArrayList();
    /**
     * Hash of the stored version this edit derives from; getLibrary puts it into the model it
     * builds, and each successful save or send replaces it with the new hash.
     */
    private String previousVersionHash;

    /**
     * Attached and detached in reloadAvailableLists; a ListProperty listener fires for changes
     * inside the wrapped list and also when the view swaps in another list.
     */
    private ListChangeListener<? super FixtureModel> selectedLibraryListener = change -> updateDetailProperties();

    /**
     * Must run before editing starts, since these listeners are what set dirty and recompute the
     * usage ratio on every change to the fixture set.
     */
    public void initialize() {
        libraryName.addListener(ob -> dirty.set(true));
        availableDeviceFixtures.addListener((SetChangeListener<? super FixtureModel>) change -> dirty.set(true));
        // share of the selected device's capacity taken up by the library
        availableDeviceFixtures.addListener((InvalidationListener) event -> libraryUsageRatio
                .set(SpinSize.calculateSpinSize(getLibrary()) /
                        BeanConfiguration.getSelectedDeviceVersionInTheUserConfigurationUseCase().apply().getSpinSize()));
    }

    /**
     * Exactly one selected catalogue fixture fills the panel with its fields and one line per
     * channel; zero or several selected show " -- " placeholders and empty lists.
     */
    private void updateDetailProperties(){
        if (selectedLibraryFixtures.size() == 1) {
            FixtureModel fixture = selectedLibraryFixtures.get(0);
            selectedItemManufacturer.set(fixture.getManufacturer());
            selectedItemName.set(fixture.getName());
            selectedItemHash.set(fixture.getHash());
            selectedItemDate.set(StringUtils.formatDate(fixture.getDateCreated()));

            List<String> items = new LinkedList<>();
            // Counts slots rather than channels, so a null slot still advances the number and
            // later channels keep their slot position.
            int count = 1;
            for (ChannelModel channel : fixture.getMappedChannels()) {
                if (channel != null) {
                    // For example, slot 1 dimmable "Dim" gives "1: Dim, Soft Dim" with no address,
                    // and slot 2 "Red" at address 5, 16-bit, gives "2: Red, addr: 5(16-bit)"; only
                    // slots 8 and 16 also show their constant value.
                    items.add(count + ": " + channel.getName() +
                            ((count == 1 && channel.isDimmable()) ? "" : ", addr: " + channel.getAddress()) +
                            (channel.isHighRes() ? "(16-bit)" : "") +
                            (channel.isPushable() ? ", Flash" : "") +
                            (channel.isDimmable() ? ", Soft Dim" : "") +
                            (((count == 8) || (count == 16)) ? ", value: " + channel.getConstantValue() : "") +
                            ((channel.getTable() != null) ? ", table: " + channel.getTable().getName() : ""));
                }
                count++;
            }
            selectedItemItems.setAll(items);
            // The lookup of libraries using this fixture is queued for a later pulse, so the usage
            // list fills in after the rest of the panel.
            Platform.runLater(() -> {
                List<String> usage = new LinkedList<>(BeanConfiguration.findAllLibrariesWhoHaveTheGivenFixtureUseCase().apply(fixture.getHash()));
                selectedItemUsage.setAll(usage);
            });
        } else {
            String text = " -- ";
            selectedItemManufacturer.set(text);
            selectedItemName.set(text);
            selectedItemHash.set(text);
            selectedItemDate.set(text);
            selectedItemItems.clear();
            selectedItemUsage.clear();
        }
    }

    public ReadOnlyBooleanProperty openedProperty(){
        return opened;
    }

    /**
     * Builds a fresh model from the current name, a copy of the device fixture set and the
     * previous version hash, so later edits do not change a model already handed out; returns null
     * while nothing is open.
     */
    public LibraryModel getLibrary(){
        if (opened.get()){
            return new LibraryModel(previousVersionHash, libraryName.get(), new TreeSet<>(availableDeviceFixtures), null);
        } else {
            return null;
        }
    }

    /**
     * Null clears the name, fixtures and previous hash; otherwise the library's fixtures replace
     * the whole current set.
     */
    public void setLibrary(LibraryModel library){
        if (library == null) {
            libraryName.set("");
            availableDeviceFixtures.clear();
            previousVersionHash = null;
        } else {
            previousVersionHash = library.getHash();
            libraryName.set(library.getName());
            availableDeviceFixtures.clear();
            availableDeviceFixtures.addAll(library.getFixtures());
        }
        // Cleared last because the name and set changes above fire the listeners from initialize,
        // which set it back to true.
        dirty.set(false);
    }

    public ReadOnlyBooleanProperty dirtyProperty(){
        return dirty;
    }

    StringProperty libraryNameProperty() {
        return libraryName;
    }

    /**
     * A dirty library gets a "* " prefix and an empty name shows as "Unnamed Lib", so a dirty
     * library with no name reads "* Unnamed Lib".
     */
    StringBinding displayTextProperty(){
        return (StringBinding) Bindings.concat(
                StringUtils.optionalStringBinding(dirty, "* "),
                Bindings.createStringBinding(() -> libraryName.get().isEmpty() ? "Unnamed Lib" : libraryName.get(),
                        libraryName));
    }

    ObservableSet<FixtureModel> getAvailableDeviceFixtures() {
        return availableDeviceFixtures;
    }

    ObservableSet<FixtureModel> getAvailableLibraryFixtures() {
        return availableLibraryFixtures;
    }

    /**
     * The property keeps the list it is given, so later changes to the view's selection are seen
     * without calling this again.
     */
    void setSelectedDeviceFixtures(ObservableList<FixtureModel> selectedDeviceFixtures) {
        this.selectedDeviceFixtures.set(selectedDeviceFixtures);
    }

    void setSelectedLibraryFixtures(ObservableList<FixtureModel> selectedLibraryFixtures) {
        this.selectedLibraryFixtures.set(selectedLibraryFixtures);
    }

    public ReadOnlyDoubleProperty libraryUsageRatioProperty() {
        return libraryUsageRatio;
    }

    public ReadOnlyStringProperty selectedItemManufacturerProperty() {
        return selectedItemManufacturer;
    }

    public ReadOnlyStringProperty selectedItemNameProperty() {
        return selectedItemName;
    }

    public ReadOnlyStringProperty selectedItemHashProperty() {
        return selectedItemHash;
    }

    public ReadOnlyStringProperty selectedItemDateProperty() {
        return selectedItemDate;
    }

    public ObservableList<String> getSelectedItemItems() {
        return selectedItemItems;
    }

    public ObservableList<String> getSelectedItemUsage() {
        return selectedItemUsage;
    }

    DelegateCommand getSaveCommand() {
        return saveCommand;
    }
    /**
     * Saves over the previous version via save(true), while saveNewCommand below uses save(false);
     * both are enabled only while dirty.
     */
    private final DelegateCommand saveCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            save(true);
        }
    }, dirty);

    DelegateCommand getSaveNewCommand() {
        return saveNewCommand;
    }
    private final DelegateCommand saveNewCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            save(false);
        }
    }, dirty);

    DelegateCommand getReloadCommand() {
        return reloadCommand;
    }
    /**
     * Enabled only while there are unsaved changes, which it discards by reopening the stored key.
     */
    private final DelegateCommand reloadCommand = new DelegateCommand(() -> new Action(){
        @Override
        protected void action() {
            reload();
        }
    }, dirty);

    DelegateCommand getCloseCommand() {
        return closeCommand;
    }
    /**
     * Close and new take no enabling condition.
     */
    private final DelegateCommand closeCommand = new DelegateCommand(() -> new Action(){
        @Override
        protected void action() {
            close();
        }
    });

    DelegateCommand getNewCommand() {
        return newCommand;
    }
    private final DelegateCommand newCommand = new DelegateCommand(() -> new Action(){
        @Override
        protected void action() {
            // Opens the fixture editor with no id.
            appScope.openFixtureEditor(null);
        }
    });

    DelegateCommand getEditCommand() {
        return editCommand;
    }
    private final DelegateCommand editCommand = new DelegateCommand(() -> new Action(){
        @Override
        protected void action() {
            // The enabling condition guarantees exactly one selected fixture, so index 0 is that
            // fixture.
            appScope.openFixtureEditor(selectedLibraryFixtures.get(0).getId());
        }
    }, selectedLibraryFixtures.sizeProperty().isEqualTo(1));

    DelegateCommand getDeleteCommand() {
        return deleteCommand;
    }
    private final DelegateCommand deleteCommand = new DelegateCommand(() -> new Action(){
        @Override
        protected void action() {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Delete selected fixtures?",
                    ButtonType.YES,
                    ButtonType.NO,
                    ButtonType.CANCEL);
            // Only YES goes on; NO, CANCEL or dismissing the dialog leave the catalogue untouched.
            alert.showAndWait();
            if (alert.getResult() == ButtonType.YES) {
                List<String> toBeDeletedFixtureIds = selectedLibraryFixtures.stream()
                        .map(FixtureModel::getId)
                        .collect(Collectors.toList());
                // False means some fixtures are still used by libraries and remain. The list is
                // reloaded either way, so it shows what actually remains.
                if (!BeanConfiguration.getDeleteFixtureUseCase().apply(toBeDeletedFixtureIds)) {
                    appScope.showToast("Library Editor",
                            "Some fixtures are included in one or more libraries and have not been removed", true);
                }
                reloadAvailableLists();
            }
        }
    }, selectedLibraryFixtures.sizeProperty().isNotEqualTo(0));

    DelegateCommand getAddToDeviceCommand() {
        return addToDeviceCommand;
    }
    private final DelegateCommand addToDeviceCommand = new DelegateCommand(() -> new Action(){
        @Override
        protected void action() {
            // Fixtures already in the sorted set are ignored; each real addition marks the library
            // dirty and recomputes the usage ratio.
            availableDeviceFixtures.addAll(selectedLibraryFixtures.get());
        }
    });

    DelegateCommand getRemoveFromDeviceCommand() {
        return removeFromDeviceCommand;
    }
    private final DelegateCommand removeFromDeviceCommand = new DelegateCommand(() -> new Action(){
        @Override
        protected void action() {
            // Copied first so the removal works on a fixed list even if the view's selection
            // changes as fixtures leave the set.
            List<FixtureModel> removeFixtures = new ArrayList<>(selectedDeviceFixtures.get());
            availableDeviceFixtures.removeAll(removeFixtures);
        }
    });

    DelegateCommand getSendDeviceCommand() {
        return sendDeviceCommand;
    }
    private final DelegateCommand sendDeviceCommand = new DelegateCommand(() -> new Action(){
        @Override
        protected void action() {
            Platform.runLater(() -> {
                // Strictly greater, so a library that exactly fills the device, at a ratio of 1.0,
                // is still sent.
                if (libraryUsageRatio.get() > 1.0) {
                    appScope.showToast("Library Editor", "Error: The library is too large to send to the Gaffers Control.", true);
                } else {
                    LibraryModel library = getLibrary();
                    try {
                        // The library is saved first and the device is loaded by the saved hash; a
                        // validation or persistence failure stops before any service is created.
                        LibraryQueryResponse savedLibrary = BeanConfiguration.saveLibraryUseCase().apply(library.toSaveCommand());
                        // Both the reload key and the version hash move to the saved copy, so
                        // later saves and reloads refer to it.
                        originalLibrary = previousVersionHash = savedLibrary.getHash();
                        dirty.set(false);

                        service = new DeviceLoaderService();
                        service.setLibrary(savedLibrary.getHash());
                        service.start();
                        service.setOnSucceeded(event -> appScope.showToast("Library Editor", "Library sent to Gaffers Control", false));
                        service.setOnFailed(event -> appScope.showToast("Library Editor", service.getMessage(), true));
                    } catch (ValidationException e) {
                        // Only the first validation error is shown.
                        appScope.showToast("Library Editor", "Error: " + e.getValidationErrors().get(0), true);
                    } catch (PersistenceException e) {
                        appScope.showToast("Library Editor", "Failed to persist", true);
                    }
                }
            });
        }
    });

    DelegateCommand getUploadCommand() {
        return uploadCommand;
    }
    private final DelegateCommand uploadCommand = new DelegateCommand(() -> new Action(){
        @Override
        protected void action() {
            // Hashes of all selected catalogue fixtures go to the upload wizard as fixture-type
            // items.
            LinkedList<String> hashes = new LinkedList<>();
            for (FixtureModel fixture : selectedLibraryFixtures) {
                hashes.add(fixture.getHash());
            }
            appScope.getApiWizard().showUploadWizard(RepoModelType.FIXTURE, hashes);
        }
    }, selectedLibraryFixtures.sizeProperty().isNotEqualTo(0));

    /**
     * Detaching the listener stops the detail panel from reacting to selection changes while the
     * catalogue is emptied and refilled; the details follow the selection left once it is back.
     */
    private void reloadAvailableLists(){
        // Runs on a later pulse, so callers such as reload see the old catalogue until then.
        Platform.runLater(() -> {
            selectedLibraryFixtures.removeListener(selectedLibraryListener);
            availableLibraryFixtures.clear();
            availableLibraryFixtures.addAll(BeanConfiguration.findAllFixturesUseCase()
                    .apply()
                    .stream()
                    .map(FixtureModel::fromQueryResponse)
                    .collect(Collectors.toList()));
            selectedLibraryFixtures.addListener(selectedLibraryListener);
            updateDetailProperties();
        });
    }

    @Override
    public void open(String key) {
        // Kept even when no library has this key, so a later reload tries the same key again.
        originalLibrary = key;
        // Set before loading, so the usage gauge is computed for the library being opened.
        opened.set(true);
        // A null key starts a new empty library, and an unknown key clears the editor through
        // setLibrary(null); both paths leave dirty false.
        if (key == null) {
            setLibrary(new LibraryModel());
        } else {
            Optional<LibraryQueryResponse> libraryQueryResponse = BeanConfiguration.findLibraryUseCase().apply(key);
            if (libraryQueryResponse.isPresent()){
                setLibrary(LibraryModel.fromQueryResponse(libraryQueryResponse.get()));
            } else {
                setLibrary(null);
            }
        }
    }

    @Override
    public void reload() {
        // The catalogue refill is queued while open runs at once, so the library is back before
        // the catalogue is.
        reloadAvailableLists();
        open(originalLibrary);
        appScope.showToast("Library Editor", "Library reloaded", false);
    }

    /**
     * Runs on a later pulse using getLibrary's snapshot: true goes through the save use case with
     * toSaveCommand, false through the save-as use case with toSaveAsCommand. The returned hash
     * becomes both the previous version and the reload key; on failure dirty stays set and a toast
     * reports the error.
     */
    @Override
    public void save(boolean removePrevious) {
        Platform.runLater(() -> {
            try {
                LibraryModel library = getLibrary();
                if (removePrevious) {
                    previousVersionHash = BeanConfiguration.saveLibraryUseCase().apply(library.toSaveCommand()).getHash();
                } else {
                    previousVersionHash = BeanConfiguration.saveAsLibraryUseCase().apply(library.toSaveAsCommand()).getHash();
                }
                originalLibrary = previousVersionHash;
                this.appScope.showToast("Library Editor", "Library saved", false);
                dirty.set(false);
            } catch (ValidationException e) {
                this.appScope.showToast("Library Editor", "Error: " + e.getValidationErrors().get(0), true);
            } catch (PersistenceException e) {
                this.appScope.showToast("Library Editor", "Failed to persist", true);
            }
        });
    }

    @Override
    public void close() {
        setLibrary(null);
        opened.set(false);

        if (appScope.stateProperty().get() == LibraryEditorView.appState) {
            appScope.requestStateChange(ApplicationScope.AppState.LIBRARY_LIST);
        }
    }

    @Override
    public boolean isDirty() {
        return dirty.get();
    }

    /**
     * Entering the screen loads the catalogue, and exit empties it, leaving the open library and
     * its fixture set as they are.
     */
    @Override
    public void enter(){
        reloadAvailableLists();
    }

    @Override
    public void exit(){
        availableLibraryFixtures.clear();
    }

}
