/*
 * Drives the fixture editor: it opens a fixture by key into the shared scope, reloads it, saves it
 * through the use cases and closes the editor. Save, save-as-new and reload are enabled only while
 * the editor is dirty, through a flag tied to the scope's dirty flag in initialize. A save runs
 * later on the JavaFX thread, copies the scope's fields and slots into a command, then loads the
 * persisted result back into the scope and remembers its id. Reload reopens the same key and
 * publishes an event that makes the view rebuild its slots.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor;

import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubViewModel;
import com.melsavia.gafferscontrol.adapters.gui.fixtureeditor.dialog.UserNotesDialog;
import com.melsavia.gafferscontrol.application.PersistenceException;
import com.melsavia.gafferscontrol.application.ValidationException;
import com.melsavia.gafferscontrol.application.fixture.usecase.query.FixtureQueryResponse;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveAsFixtureCommand;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveFixtureCommand;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.melsavia.gafferscontrol.state.LookupTableModel;

import de.saxsys.mvvmfx.Context;
import de.saxsys.mvvmfx.InjectContext;
import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.ScopeProvider;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableSet;

@ScopeProvider(scopes = FixtureEditorScope.class)
public class FixtureEditorViewModel implements SubViewModel {

    private static final String RELOAD_EVENT = "reload";

    @InjectScope
    private ApplicationScope appScope;

    @InjectScope
    private FixtureEditorScope editorScope;

    @InjectContext
    private Context context;

    /**
     * The commands are built in field initializers, before the scopes are injected, so they take
     * this local flag; initialize then ties it to the scope's flag.
     */
    private BooleanProperty dirtyProperty = new SimpleBooleanProperty(false);

    /**
     * Key passed to open, or the id of the last saved fixture; reload reopens it.
     */
    private String originalFixture = null;

    /**
     * Saves over the loaded fixture, while the command below saves a separate new one.
     */
    private final DelegateCommand saveCommand = new DelegateCommand( () -> new Action() {
        @Override
        protected void action() {
            save(true);
        }
    }, dirtyProperty);

    private final DelegateCommand saveNewCommand = new DelegateCommand( () -> new Action() {
        @Override
        protected void action() {
            save(false);
        }
    }, dirtyProperty);

    public void initialize() {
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

    ObservableSet<LookupTableModel> availableTables() {
        return editorScope.availableTables;
    }

    /**
     * Each call builds a new binding that joins the dirty marker, the name, " - " and the
     * manufacturer.
     */
    public StringExpression displayTextProperty() {
        return Bindings.concat(StringUtils.optionalStringBinding(dirtyProperty, "* "), nameProperty(),
                " - ", manufacturerProperty());
    }

    DelegateCommand getSaveCommand() {
        return saveCommand;
    }

    DelegateCommand getSaveNewCommand() {
        return saveNewCommand;
    }

    DelegateCommand getReloadCommand() {
        return reloadCommand;
    }

    DelegateCommand getUserNotesCommand() {
        return userNotesCommand;
    }

    private final DelegateCommand reloadCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            reload();
        }
    }, dirtyProperty);

    private final DelegateCommand userNotesCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            UserNotesDialog userNotesDialog = new UserNotesDialog(editorScope.getUserNotes());
            Optional<String> result = userNotesDialog.showAndWait();
            // Setting the property also marks the editor dirty, through the scope's listener.
            result.ifPresent(s -> editorScope.userNotesProperty.setValue(s));
        }
    });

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
     * Replaces the whole set with every stored lookup table, each converted with the flag false.
     */
    private void reloadAvailableItems() {
        availableTables().clear();
        availableTables().addAll(BeanConfiguration.findAllLookupTablesUseCase().apply()
                .stream().map((lt) -> LookupTableModel.fromQueryResponse(lt, false)).collect(Collectors.toList()));
    }

    @Override
    public void open(String key) {
        // Stored before loading, so a reload reopens this same key.
        originalFixture = key;

        // A null key and a key with no stored fixture both give a blank fixture of pages times 8
        // slots.
        if (key == null) {
            int numberOfChannels = BeanConfiguration.getSelectedDeviceVersionInTheUserConfigurationUseCase().apply()
                    .getNumberOfFixtureEditorPages() * FixtureEditorScope.NUMBER_OF_CHANNELS_PER_PAGE;
            editorScope.setNewFixture(numberOfChannels);
        } else {
            Optional<FixtureQueryResponse> response = BeanConfiguration.findFixtureUseCase().apply(key);
            if (response.isPresent()) {
                editorScope.setFixture(response.map(FixtureModel::fromQueryResponse).get());
            } else {
                int numberOfChannels = BeanConfiguration.getSelectedDeviceVersionInTheUserConfigurationUseCase().apply()
                        .getNumberOfFixtureEditorPages() * FixtureEditorScope.NUMBER_OF_CHANNELS_PER_PAGE;
                editorScope.setNewFixture(numberOfChannels);
            }
        }
        // Dirty is cleared after loading, because setNewFixture leaves it set.
        editorScope.opened.set(true);
        editorScope.dirty.set(false);
    }

    @Override
    public void reload() {
        // Tables are refreshed before reopening, so the fixture is shown against the current list.
        reloadAvailableItems();
        open(originalFixture);
        appScope.showToast("Fixture Editor", "Fixture reloaded", false);
        // Published after reopening, so the view rebuilds from the slot array that open just
        // produced.
        publish(RELOAD_EVENT);
    }

    @Override
    public void save(boolean removePrevious) {
        // The save is queued to run later on the JavaFX thread, so this method returns before
        // anything is persisted.
        Platform.runLater(() -> {
            try {
                FixtureQueryResponse persistedFixture;

                // Only an overwriting save passes the creation date and the previous hash; a
                // save-as-new sends just the header and channels.
                if (removePrevious) {
                    persistedFixture = BeanConfiguration.saveFixtureUseCase()
                            .apply(new SaveFixtureCommand(
                                    editorScope.getName(),
                                    editorScope.getManufacturer(),
                                    editorScope.getChannelCount(),
                                    editorScope.getUserNotes(),
                                    FixtureModel.toSaveChannelCommand(editorScope.getMappedChannels()),
                                    editorScope.getDateCreated(),
                                    editorScope.getPreviousVersionHash()));
                } else {
                    persistedFixture = BeanConfiguration.saveAsFixtureUseCase()
                            .apply(new SaveAsFixtureCommand(
                                    editorScope.getName(),
                                    editorScope.getManufacturer(),
                                    editorScope.getChannelCount(),
                                    editorScope.getUserNotes(),
                                    FixtureModel.toSaveChannelCommand(editorScope.getMappedChannels())));
                }

                FixtureModel fixture = FixtureModel.fromQueryResponse(persistedFixture);

                // From now on a reload reopens the saved fixture, which may have a new id.
                originalFixture = fixture.getId();

                editorScope.setFixture(fixture);

                appScope.showToast("Fixture Editor" ,"Fixture saved", false);

                editorScope.dirty.set(false);
            } catch (ValidationException validationException) {
                // Only the first validation error is shown.
                appScope.showToast("Fixture Editor", "Error: " + validationException.getValidationErrors().get(0), true);
            } catch (PersistenceException e) {
                appScope.showToast("Fixture Editor", "Failed to persist", true);
            }
        });
    }

    @Override
    public void close() {
        editorScope.opened.set(false);
        // The screen switches to the fixture list only if the editor is the current state, so
        // closing from elsewhere leaves the state as it is.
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
        // Tables are loaded on entry and cleared again on exit.
        reloadAvailableItems();
    }

    @Override
    public void exit() {
        availableTables().clear();
    }

    public void onReload(Runnable reloadObserver) {
        // Each call adds another subscriber, so every registered observer runs on each reload.
        subscribe(RELOAD_EVENT, (messageName, payload) -> {
            reloadObserver.run();
        });
    }
}
