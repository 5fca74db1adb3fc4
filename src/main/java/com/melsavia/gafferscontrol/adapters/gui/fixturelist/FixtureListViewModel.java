/*
 * Holds the fixture list screen's state: a sorted observable set of all fixtures, the view's live
 * selection, and string and list properties describing a single selected fixture. reload refills
 * the set from the find-all-fixtures use case on the FX thread and attaches the selection
 * listener; from then on every selection change recomputes the details. Four DelegateCommands
 * cover new, edit, delete and upload. Edit is enabled only for exactly one selected fixture, and
 * delete and upload for any nonempty selection. enter triggers reload, and the other SubViewModel
 * hooks do nothing.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixturelist;

import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubViewModel;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.repository.RepoModelType;
import com.melsavia.gafferscontrol.state.ChannelModel;
import com.melsavia.gafferscontrol.state.FixtureModel;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.application.Platform;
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

    @InjectScope private ApplicationScope appScope;

    /**
     * The TreeSet keeps fixtures in FixtureModel's natural order and drops entries that compare
     * equal, so FixtureModel must be Comparable.
     */
    private final ObservableSet<FixtureModel> availableFixtures = FXCollections.observableSet(new TreeSet<>());
    /**
     * Holds null until setSelectedFixtures is called. Its size then reads 0, which keeps the edit,
     * delete and upload commands disabled.
     */
    private final ListProperty<FixtureModel> selectedFixtures = new SimpleListProperty<>();

    private final StringProperty selectedItemManufacturer = new SimpleStringProperty();
    private final StringProperty selectedItemName = new SimpleStringProperty();
    private final StringProperty selectedItemHash = new SimpleStringProperty();
    private final StringProperty selectedItemDate = new SimpleStringProperty();
    private final ObservableList<String> selectedItemItems = FXCollections.observableArrayList();
    private final ObservableList<String> selectedItemUsage = FXCollections.observableArrayList();

    public void initialize() {}

    // Kept in a field so the same listener instance can be removed and re-added.
    ListChangeListener<? super FixtureModel> selectedFixtureChangeListener = change -> updateDetailProperties();

    /**
     * With exactly one fixture selected, fills manufacturer, name, hash, formatted creation date
     * and a list of channel descriptions. With zero or several selected, every text property shows
     * " -- " and both lists are cleared.
     */
    private void updateDetailProperties() {
        if (selectedFixtures.size() == 1) {
            FixtureModel fixture = selectedFixtures.get(0);

            selectedItemManufacturer.set(fixture.getManufacturer());
            selectedItemName.set(fixture.getName());
            selectedItemHash.set(fixture.getHash());
            selectedItemDate.set(StringUtils.formatDate(fixture.getDateCreated()));

            List<String> items = new LinkedList<>();
            // count is the 1-based channel slot and advances even for null slots, so numbering
            // follows slot positions. For example, if slot 2 is null, the next channel is listed
            // as "3: ...".
            int count = 1;
            for (ChannelModel channel : fixture.getMappedChannels()) {
                if (channel != null)
                    items.add(count + ": " + channel.getName() + (count == 1 && channel.isDimmable() ? "" : ", addr: " +
                            channel.getAddress()) + (channel.isHighRes() ? "(16-bit)" : "") +
                            (channel.isPushable() ? ", Flash" : "") + (channel.isDimmable() ? ", Soft Dim" : "") + (
                            count == 8 || count == 16 ? ", value: " + channel.getConstantValue() : "") +
                            (channel.getTable() != null ? ", table: " + channel.getTable().getName() : ""));
                count++;
            }
            // setAll swaps the whole list in a single change for the bound ListView.
            selectedItemItems.setAll(items);

            // Look up the libraries using this fixture later via
            // Platform.runLater(); all modifications stay on the UI thread.
            //noinspection Convert2Lambda
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // The usage list is not cleared first, so it keeps its previous entries until
                    // this deferred lookup, keyed by the fixture's hash, completes.
                    List<String> usage = new LinkedList<>(BeanConfiguration.findAllLibrariesWhoHaveTheGivenFixtureUseCase()
                            .apply(fixture.getHash()));
                    // Only while this fixture is still the one selected.
                    if (selectedFixtures.size() == 1 && selectedFixtures.get(0) == fixture) {
                        selectedItemUsage.setAll(usage);
                    }
                }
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

    ObservableSet<FixtureModel> getAvailableFixtures() {
        return availableFixtures;
    }

    /**
     * Called by the view with its selection model's items; the property then reflects that list's
     * contents and size.
     */
    void setSelectedFixtures(ObservableList<FixtureModel> selectedFixtures) {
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

    /**
     * Always enabled; opens the fixture editor with a null id.
     */
    private final DelegateCommand newCommand = new DelegateCommand(() -> (new Action() {
        @Override
        protected void action() {
            appScope.openFixtureEditor(null);
        }
    }));

    DelegateCommand getEditCommand() {
        return editCommand;
    }

    private final DelegateCommand editCommand = new DelegateCommand(() -> (new Action() {
        @Override
        protected void action() {
            // get(0) is only reached when the size condition below holds, so exactly one fixture
            // is selected.
            appScope.openFixtureEditor(selectedFixtures.get(0).getId());
        }
    }), selectedFixtures.sizeProperty().isEqualTo(1));

    DelegateCommand getDeleteCommand() {
        return deleteCommand;
    }

    private final DelegateCommand deleteCommand = new DelegateCommand(() -> (new Action() {
        @Override
        protected void action() {
            // Only a YES answer deletes. NO, CANCEL or dismissing the alert leaves everything
            // unchanged.
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Delete selected fixtures?",
                    ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
            alert.showAndWait();

            if (alert.getResult() == ButtonType.YES) {
                List<String> toBeDeletedFixtureIds = selectedFixtures.stream().map(FixtureModel::getId)
                        .collect(Collectors.toList());

                // A false result means some fixtures were not removed, and the toast attributes
                // this to library use. The list reloads either way, so deleted entries disappear.
                if (!BeanConfiguration.getDeleteFixtureUseCase().apply(toBeDeletedFixtureIds)) {
                    appScope.showToast("Fixture List", "Some fixtures are included in one or more libraries and " +
                            "have not been removed", true);
                }
                reload();
            }
        }
    }), selectedFixtures.sizeProperty().isNotEqualTo(0));

    DelegateCommand getUploadCommand() {
        return uploadCommand;
    }

    private final DelegateCommand uploadCommand = new DelegateCommand(() -> (new Action() {
        @Override
        protected void action() {
            // Collects one hash per selected fixture, in selection order, for the upload wizard.
            List<String> hashes = new LinkedList<>();
            for (FixtureModel fixture : selectedFixtures)
                hashes.add(fixture.getHash());
            appScope.getApiWizard().showUploadWizard(RepoModelType.FIXTURE, hashes);
        }
    }), selectedFixtures.sizeProperty().isNotEqualTo(0));

    @Override
    public void open(String key) {}

    @Override
    public void reload() {
        // Runs later on the FX application thread
        Platform.runLater(() -> {
            // Detach the selection listener while the fixture set is rebuilt,
            // then re-attach it
            selectedFixtures.removeListener(selectedFixtureChangeListener);
            // With the listener detached, selection changes caused by emptying and refilling the
            // set do not each trigger a detail refresh. The single call after reattaching covers
            // them.
            availableFixtures.clear();

            // Each query response is converted to a FixtureModel; adding the converted models to
            // the TreeSet sorts them.
            availableFixtures.addAll(BeanConfiguration.findAllFixturesUseCase().apply().stream()
                    .map(FixtureModel::fromQueryResponse)
                    .collect(Collectors.toList()));

            // Until reload has run once, the listener is never attached. Once it is reattached,
            // the details follow the selection left.
            selectedFixtures.addListener(selectedFixtureChangeListener);
            // Refreshes the details once, so they match the selection after the rebuild even if no
            // selection change fired.
            updateDetailProperties();
        });
    }

    @Override
    public void save(boolean removePrevious) {}

    @Override
    public void close() {}

    @Override
    public boolean isDirty() {
        // Always false: save does nothing and this view model keeps no unsaved edits.
        return false;
    }

    @Override
    public void enter() {
        // Every entry into the screen reloads, and that reload is also what attaches the selection
        // listener.
        reload();
    }

    @Override
    public void exit() {}

}
