/*
 * Holds the fixture list screen's state: a sorted observable set of all fixtures, the view's live
 * selection, and detail properties describing a single selected fixture. Each selection change
 * rebuilds the details from the fixture's mapped channels and from the libraries that use its
 * hash. New, edit, delete and upload commands act on the selection, with enablement tied to the
 * selection size. enter fills the set from the fixture manager and exit empties it, so the set
 * holds data only while the screen is active.
 */
package com.melsavia.gafferscontrol.gui.fixturelist;

import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubViewModel;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.repository.RepoModelType;
import com.melsavia.gafferscontrol.state.Channel;
import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Library;
import com.melsavia.gafferscontrol.state.storage.FixtureManager;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class FixtureListViewModel implements SubViewModel {

    @InjectScope
    private ApplicationScope appScope;

    /**
     * Backed by a TreeSet, so fixtures stay in their natural order and any that compare equal
     * collapse to one entry.
     */
    private final ObservableSet<Fixture> availableFixtures = FXCollections.observableSet(new TreeSet<>());
    /**
     * Wraps the view's selected-items list; the command fields below read its size property, so
     * this declaration must stay above them to be initialised first.
     */
    private final ListProperty<Fixture> selectedFixtures = new SimpleListProperty<>();

    private final StringProperty selectedItemManufacturer = new SimpleStringProperty();
    private final StringProperty selectedItemName = new SimpleStringProperty();
    private final StringProperty selectedItemHash = new SimpleStringProperty();
    private final StringProperty selectedItemDate = new SimpleStringProperty();
    private final ObservableList<String> selectedItemItems = FXCollections.observableArrayList();
    private final ObservableList<String> selectedItemUsage = FXCollections.observableArrayList();

    /**
     * Fires when the selection changes and when the wrapped list is replaced.
     */
    public void initialize() {
        // Update selected item details as the selection changes
        selectedFixtures.addListener((ListChangeListener<Fixture>) c -> updateDetailProperties());
    }

    private void updateDetailProperties() {
        // Details appear only for exactly one selection; none or several show placeholders
        // instead.
        if (selectedFixtures.size() == 1) {
            // Details for a single selected fixture
            Fixture fixture = selectedFixtures.get(0);
            selectedItemManufacturer.set(fixture.getManufacturer());
            selectedItemName.set(fixture.getName());
            selectedItemHash.set(fixture.getHash());
            selectedItemDate.set(StringUtils.formatDate(fixture.getDateCreated()));
            List<String> items = new LinkedList<>();
            // Slot number starting at 1; it advances even for empty slots so each line keeps its
            // position in the mapping.
            int count = 1;

            for (Channel channel : fixture.getMappedChannels()) {
                if (channel != null) {
                    // Example: slot 2 holding a dimmable, high-res channel "Red" at address 3
                    // reads "2: Red, addr: 3(16-bit), Soft Dim"; slot 1 omits the address when
                    // dimmable, and slots 8 and 16 also show the constant value.
                    items.add(count + ": " + channel.getName() +
                            ((count == 1 && channel.isDimmable()) ? "" : ", addr: " + channel.getAddress()) +
                            (channel.isHighRes() ? "(16-bit)" : "") +
                            (channel.isPushable() ? ", Flash" : "") +
                            (channel.isDimmable() ? ", Soft Dim" : "") +
                            ((count == 8 || count == 16) ? ", value: " + channel.getConstantValue() : "") +
                            (channel.getTable() != null ? ", table: " + channel.getTable().getName() : ""));
                }
                count++;
            }
            selectedItemItems.setAll(items);


            List<String> usage = new LinkedList<>();
            // Lists the name of each library that the fixture manager reports as using this
            // fixture's hash.
            for (Library library : FixtureManager.instance().usage(fixture.getHash())) {
                usage.add(library.getName());
            }
            selectedItemUsage.setAll(usage);
        } else {
            // Details not available when multiple or no fixtures are selected
            String text = " -- ";
            // The same " -- " placeholder fills every label, and both lists are emptied.
            selectedItemManufacturer.set(text);
            selectedItemName.set(text);
            selectedItemHash.set(text);
            selectedItemDate.set(text);
            selectedItemItems.clear();
            selectedItemUsage.clear();
        }
    }

    ObservableSet<Fixture> getAvailableFixtures() {
        return availableFixtures;
    }

    void setSelectedFixtures(ObservableList<Fixture> selectedFixtures) {
        this.selectedFixtures.set(selectedFixtures);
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

    DelegateCommand getNewCommand() {
        return newCommand;
    }

    private final DelegateCommand newCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            // A null id asks the editor for a new fixture rather than an existing one.
            appScope.openFixtureEditor(null);
        }
    });

    DelegateCommand getEditCommand() {
        return editCommand;
    }

    private final DelegateCommand editCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            // Safe to read index 0 because the command is enabled only when exactly one fixture is
            // selected.
            appScope.openFixtureEditor(selectedFixtures.get(0).getId());
        }
    }, selectedFixtures.sizeProperty().isEqualTo(1));

    DelegateCommand getDeleteCommand() {
        return deleteCommand;
    }

    private final DelegateCommand deleteCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                    "Delete selected fixtures?", ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
            alert.showAndWait();

            // Only YES proceeds; NO, CANCEL or closing the dialog leave the fixtures untouched.
            if (alert.getResult() == ButtonType.YES) {
                // A false result means some fixtures stayed because libraries still use them; the
                // list is reloaded either way so it shows what remains.
                if (!FixtureManager.instance().remove(selectedFixtures)) {
                    appScope.showToast("Fixture List",
                            "Some fixtures are included in one or more libraries and have not been removed",
                            true);
                }
                reload();
            }
        }
    }, selectedFixtures.sizeProperty().isNotEqualTo(0));

    DelegateCommand getUploadCommand() {
        return uploadCommand;
    }

    /**
     * Collects the hash of each selected fixture in selection order and passes them to the upload
     * wizard as fixture models.
     */
    private final DelegateCommand uploadCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            // Hashes of the selected fixtures
            List<String> hashes = new LinkedList<>();
            for (Fixture fixture : selectedFixtures) {
                hashes.add(fixture.getHash());
            }
            appScope.getApiWizard().showUploadWizard(RepoModelType.FIXTURE, hashes);
        }
    }, selectedFixtures.sizeProperty().isNotEqualTo(0));

    @Override
    public void open(String key) {
        // Do nothing
    }

    @Override
    public void reload() {
        // Reload all fixtures available
        availableFixtures.clear();
        // Clearing first drops fixtures that no longer exist before the full current list is added
        // back.
        availableFixtures.addAll(FixtureManager.instance().list());
    }

    @Override
    public void save(boolean removePrevious) {
        // Nothing to do
    }

    @Override
    public void close() {
        // Nothing to do
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public void enter() {
        // Entering the screen always reloads, so edits made elsewhere show up on return.
        reload();
    }

    @Override
    public void exit() {
        // Emptying the set also empties the view's filtered list through its adapter.
        availableFixtures.clear();
    }
}
