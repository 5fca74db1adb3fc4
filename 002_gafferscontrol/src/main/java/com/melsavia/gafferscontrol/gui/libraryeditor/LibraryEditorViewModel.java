/*
 * Holds the editing state of one library for the library editor view: its name, the set of
 * fixtures it contains, a dirty flag, and a catalogue of all stored fixtures the user can pick
 * from. open() loads a library by key into these properties, the view binds its lists and
 * selections back in, and commands add or remove fixtures, save through LibraryManager, or send
 * the assembled library to a device through DeviceLoaderService. getLibrary() rebuilds a Library
 * from the name and contained fixtures on every call, and only while opened is true. Listeners
 * registered in initialize() keep the dirty flag, the usage gauge and the detail fields in step
 * with edits and selection.
 */
package com.melsavia.gafferscontrol.gui.libraryeditor;

import com.melsavia.gafferscontrol.device.service.DeviceLoaderService;
import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubViewModel;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.helpers.Validator;
import com.melsavia.gafferscontrol.repository.RepoModelType;
import com.melsavia.gafferscontrol.state.Channel;
import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Library;
import com.melsavia.gafferscontrol.state.converters.SpinSize;
import com.melsavia.gafferscontrol.state.storage.FixtureManager;
import com.melsavia.gafferscontrol.state.storage.LibraryManager;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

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

/**
 * This view model manages the state of the library editor window.
 *
 */
public class LibraryEditorViewModel implements SubViewModel {

    @InjectScope
    private ApplicationScope appScope;

    // Store the key of the library that is opened, or null if new
    private String originalLibrary = null;
    
    // Main View state
    private final BooleanProperty dirty = new SimpleBooleanProperty(false);
    /**
     * Gates getLibrary: while false it returns null instead of building a library.
     */
    private final BooleanProperty opened = new SimpleBooleanProperty(false);
    
    // Library properties
    private final StringProperty libraryName = new SimpleStringProperty("");
    /**
     * Fixtures in the library being edited, which getLibrary copies into the Library it builds.
     * Because this is a TreeSet, it is ordered by Fixture's natural ordering, and a fixture that
     * compares equal to one already present is not added twice.
     */
    private final ObservableSet<Fixture> availableDeviceFixtures = FXCollections.observableSet(new TreeSet<>());
    /**
     * Catalogue of every fixture FixtureManager lists and the source the user picks from. It is
     * filled on enter, reload and delete, and emptied on exit.
     */
    private final ObservableSet<Fixture> availableLibraryFixtures = FXCollections.observableSet(new TreeSet<>());
    
    // Calculated properties
    private final DoubleProperty libraryUsageRatio = new SimpleDoubleProperty();
    /** The running send: its task refers to it only weakly, so the handlers fire only while it is held here. */
    private DeviceLoaderService service;

    // Selection model
    private final ListProperty<Fixture> selectedDeviceFixtures = new SimpleListProperty<>();
    /**
     * Both selection lists are supplied by the view through the package-private setters.
     * selectedLibraryFixtures refers to catalogue items and selectedDeviceFixtures to fixtures in
     * the edited library.
     */
    private final ListProperty<Fixture> selectedLibraryFixtures = new SimpleListProperty<>();
    /**
     * Detail fields for a single selected catalogue fixture, or " -- " placeholders otherwise.
     * They are written only by updateDetailProperties.
     */
    private final StringProperty selectedItemManufacturer = new SimpleStringProperty();
    private final StringProperty selectedItemName = new SimpleStringProperty();    
    private final StringProperty selectedItemHash = new SimpleStringProperty();  
    private final StringProperty selectedItemDate = new SimpleStringProperty();    
    private final ObservableList<String> selectedItemItems = FXCollections.observableArrayList();
    private final ObservableList<String> selectedItemUsage = FXCollections.observableArrayList();
    
    // Initialize..
    public void initialize() {
        
        // On changes to library set dirty (library can be changed by user, or loaded from scope)
        libraryName.addListener(o -> dirty.set(true));
        // Any add or remove in the edited fixture set marks the library dirty. This includes the
        // clear and addAll inside setLibrary, which is why setLibrary resets dirty only at its
        // end.
        availableDeviceFixtures.addListener((SetChangeListener.Change<? extends Fixture> event) -> dirty.set(true)); 
        
        // On change to fixture selection, update fixture detail
        selectedLibraryFixtures.addListener((ListChangeListener.Change<? extends Fixture> change) -> updateDetailProperties());
        
        // On change to available library set usage ratio
        availableDeviceFixtures.addListener((SetChangeListener.Change<? extends Fixture> event) -> {
            // Computed size divided by the maximum: a computed size of half MAX_SPIN_SIZE gives
            // 0.5, and any value above 1.0 makes the send command refuse. It is recomputed only
            // when the fixture set changes, not when the name changes.
            libraryUsageRatio.set(SpinSize.calculateSpinSize(getLibrary()) / (double) SpinSize.MAX_SPIN_SIZE);
        });
    }
    
    /**
     * Update the fixture detail properties for view.
     */
    private void updateDetailProperties() {
        // Details are filled only when exactly one fixture is selected; zero or several selected
        // fall through to the placeholders.
        if (selectedLibraryFixtures.size() == 1) {
            Fixture fixture = selectedLibraryFixtures.get(0);
            selectedItemManufacturer.set(fixture.getManufacturer());
            selectedItemName.set(fixture.getName());
            selectedItemHash.set(fixture.getHash());
            selectedItemDate.set(StringUtils.formatDate(fixture.getDateCreated()));

            List<String> items = new LinkedList<>();
            int count = 1;
            // count tracks the slot position including null slots, so channels [A, null, B]
            // produce the lines "1: A..." and "3: B...". Slot 1 omits the address when dimmable,
            // and slots 8 and 16 also show their constant value.
            for (Channel channel : fixture.getMappedChannels()) {
                if (channel != null) {
                    items.add(
                        count + ": " +
                        channel.getName() + ((count == 1) && channel.isDimmable() ? "" : ", addr: " + channel.getAddress()) +
                        (channel.isHighRes() ? "(16-bit)" : "") +
                        (channel.isPushable() ? ", Flash" : "") +
                        (channel.isDimmable() ? ", Soft Dim" : "") + 
                        ((count == 8 || count == 16) ? ", value: " + channel.getConstantValue() : "") + 
                        (channel.getTable() != null ? ", table: " + channel.getTable().getName() : ""));
                }
                count++;
            }
            selectedItemItems.setAll(items);

            // Display current library usage
            List<String> usage = new LinkedList<>();
            // Lists the name of each library that FixtureManager reports as using this fixture's
            // hash.
            for (Library lib : FixtureManager.instance().usage(fixture.getHash())) {
                usage.add(lib.getName());
            }
            selectedItemUsage.setAll(usage);
        }
        else {
            String empty = " -- ";
            selectedItemManufacturer.set(empty);
            selectedItemName.set(empty);
            selectedItemHash.set(empty);
            selectedItemDate.set(empty);
            selectedItemItems.clear();
            selectedItemUsage.clear();
        }
        
    }    
    
    /**
     * Is a library opened for editing
     */
    public ReadOnlyBooleanProperty openedProperty() {
        return opened;
    }
    
    /**
     * Get the library being bound to, or null if none.
     */
    public Library getLibrary() {
        // Builds a new Library on each call, so adding or removing fixtures on the returned object
        // does not change the editor's own set.
        if (opened.get()) {
            Library library = new Library(libraryName.get());
            library.getFixtures().addAll(availableDeviceFixtures);
            return library;
        }
        else {
            return null;
        }
    }

    /**
     * Set the library for editing, or set to null for no editing.
     */
    public void setLibrary(Library library) {        
        // Null clears both the name and the fixtures; this path is used when a key is not found
        // and on close.
        if (library == null) {
            libraryName.set("");
            availableDeviceFixtures.clear();
        }
        else {
            libraryName.set(library.getName());
            availableDeviceFixtures.clear();
            availableDeviceFixtures.addAll(library.getFixtures());
        }
        
        // Reset last, after the name and fixture changes above have fired their dirty listeners,
        // so a freshly loaded library starts clean.
        dirty.set(false);
    }
    
    /*
     * Properties
     */
       
    public ReadOnlyBooleanProperty dirtyProperty() {
        return dirty;
    }
    
    StringProperty libraryNameProperty() {
        return libraryName;
    }
    
    /**
     * Title text: a "* " part driven by dirty, followed by the name, or "Unnamed Lib" while the
     * name is empty. It re-evaluates when either dirty or the name changes.
     */
    StringBinding displayTextProperty() {
        return (StringBinding) Bindings.concat(
            StringUtils.optionalStringBinding(dirty, "* "),
            Bindings.createStringBinding(() -> {
                if (libraryName.get().isEmpty()) {
                    return "Unnamed Lib";
                }
                return libraryName.get();
            }, libraryName)
        );
    }
    
    ObservableSet<Fixture> getAvailableDeviceFixtures() {
        return availableDeviceFixtures;
    }
    
    ObservableSet<Fixture> getAvailableLibraryFixtures() {
        return availableLibraryFixtures;
    }
    
    void setSelectedDeviceFixtures(ObservableList<Fixture> selected) {
        selectedDeviceFixtures.set(selected);
    }
    
    void setSelectedLibraryFixtures(ObservableList<Fixture> selected) {
        selectedLibraryFixtures.set(selected);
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
    
    /*
     * Events
     */
  
    DelegateCommand getSaveCommand() {
        return saveCommand;
    }  
    
    /**
     * Save, save-as-new and reload are enabled only while there are unsaved changes.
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
    
    private final DelegateCommand reloadCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {            
            reload();
        }
    }, dirty);
    
    DelegateCommand getCloseCommand() {
        return closeCommand;
    }
    
    private final DelegateCommand closeCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {            
            close();
        }
    });
    
    DelegateCommand getNewCommand() {
        return newCommand;
    }    
    
    private final DelegateCommand newCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {    
            appScope.openFixtureEditor(null);
        }
    });
    
    DelegateCommand getEditCommand() {
        return editCommand;
    }    
    
    /**
     * Enabled only when exactly one catalogue fixture is selected, which keeps get(0) valid. It
     * opens the fixture editor on that fixture's id, while the new command passes null.
     */
    private final DelegateCommand editCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {    
            appScope.openFixtureEditor(selectedLibraryFixtures.get(0).getId());
        }
    }, selectedLibraryFixtures.sizeProperty().isEqualTo(1));
    
    DelegateCommand getDeleteCommand() {
        return deleteCommand;
    }    
    
    private final DelegateCommand deleteCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {  
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, 
                 "Delete selected fixtures?", ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
            alert.showAndWait();
            // Only YES deletes; NO, CANCEL or closing the dialog leave the fixtures untouched.
            if (alert.getResult() == ButtonType.YES) {
                // False means at least one fixture stayed because a library uses it.
                if (!FixtureManager.instance().remove(selectedLibraryFixtures)) {
                    appScope.showToast("Library Editor", "Some fixtures are included in one or more libraries and have not been removed", true);
                }
                // Reload the available lists, so they show only what remains
                reloadAvailableLists();
            }                
        }
    }, selectedLibraryFixtures.sizeProperty().isNotEqualTo(0));
    
    DelegateCommand getAddToDeviceCommand() {
        return addToDeviceCommand;
    }
    
    /**
     * Adds the selected catalogue fixtures to the edited library. Fixtures already contained are
     * ignored by the set, and each real change marks the library dirty and updates the usage
     * ratio.
     */
    private final DelegateCommand addToDeviceCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {            
            availableDeviceFixtures.addAll(selectedLibraryFixtures.get());
        }
    });
    
    DelegateCommand getRemoveFromDeviceCommand() {
        return removeFromDeviceCommand;
    }
    
    private final DelegateCommand removeFromDeviceCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {            
            // Works from a snapshot of the selection, so removeAll iterates a fixed list rather
            // than the view-bound selection.
            List<Fixture> selectedList = new ArrayList<>(selectedDeviceFixtures.get());
            availableDeviceFixtures.removeAll(selectedList);
        }
    });  
    
    DelegateCommand getSendDeviceCommand() {
        return sendDeviceCommand;
    }
    
    private final DelegateCommand sendDeviceCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {  
            // Size is checked before validation, so an oversized library is refused whatever its
            // validation result. Only the first validation error is shown.
            if (libraryUsageRatio.get() > 1.0) {
                appScope.showToast("Library Editor", "Error: The library is too large to send to the Gaffers Control.", true);
                return;
            }
            Library lib = getLibrary();
            Validator validator = lib.validate();
            if (validator.hasErrors()) {
                appScope.showToast("Library Editor", "Error: " + validator.getErrors().get(0), true);
                return;
            }                       
            // Each send creates and starts a fresh service carrying the Library snapshot built
            // above.
            service = new DeviceLoaderService();
            service.setLibrary(lib);
            service.start();
            service.setOnSucceeded(evt -> appScope.showToast("Library Editor", "Library sent to Gaffers Control", false));
            service.setOnFailed(evt -> appScope.showToast("Library Editor", service.getMessage(), true));     
        }
    });  
    
    DelegateCommand getUploadCommand() {
        return uploadCommand;
    }    
    
    private final DelegateCommand uploadCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {  
            // Passes the hashes of the selected catalogue fixtures, in selection order, to the
            // upload wizard as fixture models.
            List<String> items = new LinkedList<>();
            for (Fixture fixture : selectedLibraryFixtures) {
                items.add(fixture.getHash());
            }
            appScope.getApiWizard().showUploadWizard(RepoModelType.FIXTURE, items);
        }
    }, selectedLibraryFixtures.sizeProperty().isNotEqualTo(0));
    
    /*
     * Methods
     */
    
    private void reloadAvailableLists() {
        // Cleared before refilling, so fixtures removed from FixtureManager drop out of the
        // catalogue.
        availableLibraryFixtures.clear();
        availableLibraryFixtures.addAll(FixtureManager.instance().list());
    }
    
    @Override
    public void open(String key) {        
        // Remembered before the lookup, with null meaning a new library. If the key is not found,
        // the editor opens empty but keeps this key for reload and save.
        originalLibrary = key;
        // Set before loading, so the usage gauge is computed for the library being opened.
        opened.set(true);
        if (key == null) {
            setLibrary(new Library());
        }
        else {
            Library lib = LibraryManager.instance().find(key);
            if (lib != null) {
                setLibrary(lib);               
            }
            else {
                setLibrary(null);
            }
        }
    }
    
    @Override
    public void reload() {
        // Refreshes the catalogue, then reopens the remembered key. This replaces the name and
        // fixtures with the stored version and resets dirty, discarding any unsaved edits.
        reloadAvailableLists();
        open(originalLibrary);          
        appScope.showToast("Library Editor", "Library reloaded", false);
    }
    
    @Override
    public void save(boolean removePrevious) {
        Library lib = getLibrary();
        Validator validator = lib.validate();
        // On a validation error nothing is saved and dirty stays set.
        if (validator.hasErrors()) {
            appScope.showToast("Library Editor", "Error: " + validator.getErrors().get(0), true);
        }
        else {
            // If persisting fails, the original key and the dirty flag stay as they were, so the
            // user can retry.
            if (!LibraryManager.instance().save(lib, removePrevious, originalLibrary)) {
                appScope.showToast("Library Editor", "Failed to persist", true);
                return;
            }
            // Later saves and reloads now target the id of the library just saved.
            originalLibrary = lib.getId();
            appScope.showToast("Library Editor", "Library saved", false);
            dirty.set(false);
        }       
    }
    
    @Override
    public void close() {
        // Cleared while opened is still true, then opened is dropped, so getLibrary returns null
        // afterwards.
        setLibrary(null);
        opened.set(false);
        // Moves to the library list only if the app is still in the editor's state; otherwise the
        // current state is left alone.
        if (appScope.stateProperty().get() == LibraryEditorView.appState) {
            appScope.requestStateChange(ApplicationScope.AppState.LIBRARY_LIST);
        }        
    }     
    
    @Override
    public boolean isDirty() {
        return dirty.get();
    }    

    @Override
    public void enter() {
        // The catalogue is loaded on entering the view and emptied on exit, so it reflects
        // FixtureManager as of the last enter, reload or delete.
        reloadAvailableLists();
    }
    
    @Override
    public void exit() {
        availableLibraryFixtures.clear();
    }
    
}
