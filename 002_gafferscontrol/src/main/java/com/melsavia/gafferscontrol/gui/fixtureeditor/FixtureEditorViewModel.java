/*
 * Drives the fixture editor: it opens a stored fixture by key into FixtureEditorScope, saves it
 * through FixtureManager, reloads it and closes the editor. Its commands are built as fields and
 * enabled by a local dirty flag, which initialize ties to the scope's dirty flag, so save,
 * save-new and reload are only usable after an edit. originalFixture remembers which stored
 * fixture is open, so reload returns to it and save can replace it. The table list is filled on
 * enter and emptied on exit.
 */
package com.melsavia.gafferscontrol.gui.fixtureeditor;

import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubViewModel;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.helpers.Validator;
import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Table;
import com.melsavia.gafferscontrol.state.storage.FixtureManager;
import com.melsavia.gafferscontrol.state.storage.TableManager;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.ScopeProvider;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableSet;

@ScopeProvider(scopes = {FixtureEditorScope.class})
public class FixtureEditorViewModel implements SubViewModel {

    /* PROPERTIES */
    @InjectScope
    private ApplicationScope appScope;
    @InjectScope
    private FixtureEditorScope editorScope;

    /**
     * Property representing whether the edit scope has changed and not been saved
     */
    private BooleanProperty dirtyProperty = new SimpleBooleanProperty(false);

    // Key of the stored fixture being edited, or null for a new one. It is replaced by the saved
    // fixture's id after each successful save.
    private String originalFixture = null;

    /**
     * Executed when the viewModel is fully initialized.
     * This is called after all injection is done.
     */
    public void initialize() {

        // Until this runs, the commands' flag stays false and they are disabled. After it runs,
        // edits anywhere in the scope enable them.
        dirtyProperty.bindBidirectional(editorScope.dirty);

    }

    public ReadOnlyBooleanProperty openedProperty() {
        return editorScope.opened;
    }

    public ReadOnlyBooleanProperty dirtyProperty() {
        return editorScope.dirty;
    }

    StringProperty nameProperty() {
        return editorScope.nameProperty;
    }

    StringProperty manufacturerProperty() {
        return editorScope.manufacturerProperty;
    }

    IntegerProperty channelCountProperty() {
        return editorScope.channelCountProperty;
    }

    ChannelEditorViewModel[] mappedChannels() {
        return editorScope.mappedChannels;
    }

    ObservableSet<Table> availableTables() {
        return editorScope.availableTables;
    }

    // Builds a fresh binding on each call. It joins the dirty-dependent prefix with the name, " -
    // " and the manufacturer, so the text follows edits live.
    public StringExpression displayTextProperty() {
        return Bindings.concat(
                StringUtils.optionalStringBinding(dirtyProperty, "* "),
                nameProperty(), " - ", manufacturerProperty()
        );
    }

    /* COMMAND IMPLEMENTATION */
    /**
     * Get the command that saves the fixture currently being edited to the fixture list
     *
     * @return A command that saves the currently edited fixture to the fixture list
     * When executed, this command validates and saves the fixture currently being edited, replacing the previously saved version
     */
    DelegateCommand getSaveCommand() {
        return saveCommand;
    }

    // Save passes true to remove the previously stored version, and save-new below passes false.
    // Both commands are enabled only while dirtyProperty is true.
    private final DelegateCommand saveCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            save(true);
        }
    }, dirtyProperty);

    DelegateCommand getSaveNewCommand() {
        return saveNewCommand;
    }

    private final DelegateCommand saveNewCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            save(false);
        }
    }, dirtyProperty);

    DelegateCommand getReloadCommand() {
        return reloadCommand;
    }

    private final DelegateCommand reloadCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            reload();
        }
    }, dirtyProperty);

    DelegateCommand getCloseCommand() {
        return closeCommand;
    }

    private final DelegateCommand closeCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            close();
        }
    });

    /**
     * Reload the list of all available tables
     */
    private void reloadAvailableItems() {
        // The set is cleared first so that tables no longer listed by TableManager disappear from
        // it.
        availableTables().clear();
        availableTables().addAll(TableManager.instance().list());
    }


    /* VIEW LIFECYCLE IMPLEMENTATION */
    @Override
    public void open(String key) {

        // The key is stored before loading, so even a key that finds nothing is remembered and
        // reload retries the same key.
        originalFixture = key;

        Fixture openFixture;
        // A null key, or one FixtureManager cannot find, opens a blank fixture.
        if (key != null && ((openFixture = FixtureManager.instance().find(key)) != null)) {
            editorScope.setFixture(openFixture);
        } else {
            editorScope.setFixture(null);
        }

        // Dirty is cleared again here so a freshly opened fixture starts with save and reload
        // disabled.
        editorScope.opened.set(true);
        editorScope.dirty.set(false);
    }

    @Override
    public void reload() {
        reloadAvailableItems();
        // Reopens originalFixture, which after a save is the saved fixture's id, discarding any
        // unsaved edits.
        open(originalFixture);

        appScope.showToast("Fixture Editor", "Fixture reloaded", false);
    }

    @Override
    public void save(boolean removePrevious) {

        Fixture saveFixture = editorScope.getFixture();
        // Validation errors stop the save before anything is written, and only the first message
        // is shown.
        Validator validator = saveFixture.validate();

        if (validator.hasErrors()) {
            appScope.showToast("Fixture Editor", "Error: " + validator.getErrors().get(0), true);
        } else {
            // On a failed write, dirty and originalFixture are left untouched, so the edits remain
            // and can be saved again.
            if (!FixtureManager.instance().save(saveFixture, removePrevious, originalFixture)) {
                appScope.showToast("Fixture Editor", "Failed to persist", true);
                return;
            }
            // Later saves and reloads now refer to the stored copy.
            originalFixture = saveFixture.getId();
            appScope.showToast("Fixture Editor", "Fixture saved", false);
            editorScope.dirty.set(false);
        }
    }

    @Override
    public void close() {
        // Resets the scope to a blank fixture before hiding the editor, so its properties no
        // longer hold the old fixture.
        editorScope.setFixture(null);
        editorScope.opened.set(false);

        // Return to fixture list if we are in the fixture editor state
        if (appScope.stateProperty().get() == FixtureEditorView.appState) {
            appScope.requestStateChange(ApplicationScope.AppState.FIXTURE_LIST);
        }
    }

    @Override
    public boolean isDirty() {
        return dirtyProperty().get();
    }

    @Override
    public void enter() {
        // The table set is refilled each time the screen is entered, picking up changes made
        // elsewhere.
        reloadAvailableItems();
    }

    @Override
    public void exit() {
        availableTables().clear();
    }

}
