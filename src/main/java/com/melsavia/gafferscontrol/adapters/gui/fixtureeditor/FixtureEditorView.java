/*
 * Builds the fixture editor screen and keeps it wired to its view model. initialize binds the
 * command buttons and header fields, then loads one child view per channel slot. Each page's
 * constant slot goes into the vbox, and the other slots go into the horizontal strip with a
 * separator between pages. When the view model publishes a reload, both containers are cleared and
 * rebuilt from the current slot array. getNavMenu supplies a navigation button that shows only
 * while the editor is open and carries a close button.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubView;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;

import de.saxsys.mvvmfx.Context;
import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.InjectContext;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class FixtureEditorView implements SubView<FixtureEditorViewModel> {

    public static final ApplicationScope.AppState appState = ApplicationScope.AppState.FIXTURE_EDIT;

    /**
     * Must match the page size used by the scope, or constant editors would land on the wrong
     * slots.
     */
    private static final int NUMBER_OF_CHANNELS_PER_PAGE = 8;

    @InjectViewModel
    private FixtureEditorViewModel viewModel;

    @InjectContext
    private Context context;

    @FXML
    private Button saveButton;

    @FXML
    private Button saveNewButton;

    @FXML
    private Button reloadButton;

    @FXML
    private Button addUserNotesButton;

    @FXML
    private VBox vbox;

    @FXML
    private TextField nameField;

    @FXML
    private TextField manufacturerField;

    @FXML
    public Spinner<Integer>  channelCountSpinner;

    @FXML
    private ScrollPane mappedScrollPane;

    @FXML
    private HBox mappedHBox;

    public void initialize() {
        CommandBindings.createButtonBinding(viewModel.getSaveCommand(), saveButton);
        CommandBindings.createButtonBinding(viewModel.getSaveNewCommand(), saveNewButton);
        CommandBindings.createButtonBinding(viewModel.getReloadCommand(), reloadButton);
        CommandBindings.createButtonBinding(viewModel.getUserNotesCommand(), addUserNotesButton);

        nameField.textProperty().bindBidirectional(viewModel.nameProperty());

        manufacturerField.textProperty().bindBidirectional(viewModel.manufacturerProperty());

        // The channel count is limited to the range 1 to 255.
        ViewHelpers.initializeIntegerSpinner(channelCountSpinner,
                viewModel.channelCountProperty(), 1, 255);

        // Turns a vertical wheel into horizontal scrolling: hvalue runs from 0 to 1 by default, so
        // a deltaY of 40 on an 800-pixel strip moves it back by 0.05.
        mappedHBox.setOnScroll(event -> {
            if (event.getDeltaX() == 0.0 && event.getDeltaY() != 0.0) {
                mappedScrollPane.setHvalue(mappedScrollPane.getHvalue() - event.getDeltaY() / mappedHBox.getWidth());
                event.consume();
            }
        });

        initMappedChannels(viewModel.mappedChannels());

        // Rebuilding is needed because opening a fixture can replace the slot array, leaving the
        // old child views bound to stale view models.
        viewModel.onReload(() -> {
            mappedHBox.getChildren().clear();
            vbox.getChildren().clear();
            initMappedChannels(viewModel.mappedChannels());
        });

        // While dragging, the strip scrolls by 20 divided by the vbox width per event: right when
        // the pointer is past the vbox width, left when it is under scene x 350.
        mappedHBox.setOnDragOver(event -> {
            double movement = 0;
            if (event.getSceneX() > vbox.getWidth()) {
                movement += 20 / vbox.getWidth();
            }
            if (event.getSceneX() < 350) {
                movement -= 20 / vbox.getWidth();
            }

            mappedScrollPane.setHvalue(mappedScrollPane.getHvalue() + movement);
        });
    }

    private void initMappedChannels(ChannelEditorViewModel[] channelModels) {

        for (int arrayPointer = 0; arrayPointer < channelModels.length; arrayPointer++) {

            if ((arrayPointer + 1) % NUMBER_OF_CHANNELS_PER_PAGE == 0) {
                addConstantNode(channelModels[arrayPointer]);
            } else {
                addChannelNode(channelModels[arrayPointer]);
            }

            // The separator follows each page's last slot except on the final page; with 24 slots,
            // indices 7 and 15 get one and 23 does not.
            if ((arrayPointer + 1) % NUMBER_OF_CHANNELS_PER_PAGE == 0 &&
                    arrayPointer < channelModels.length - NUMBER_OF_CHANNELS_PER_PAGE) {
                Region separator = new Region();
                separator.getStyleClass().add("channel-editor-separator");
                mappedHBox.getChildren().add(separator);
            }

        }
    }

    private void addChannelNode(ChannelEditorViewModel channelViewModel) {
        Parent view = FluentViewLoader.fxmlView(ChannelEditorView.class)
                .context(context)
                .viewModel(channelViewModel)
                .load()
                .getView();

        mappedHBox.getChildren().add(view);
    }

    /**
     * Constant editors go into the vbox, not into the scrolling strip.
     */
    private void addConstantNode(ChannelEditorViewModel channelViewModel) {
        vbox.getChildren().add(FluentViewLoader.fxmlView(ConstantEditorView.class)
                .context(context)
                .viewModel(channelViewModel)
                .load()
                .getView());
    }

    @Override
    public Node[] getNavMenu(ApplicationScope appScope) {

        // Nav Button
        JFXButton displayButton = new JFXButton();

        // Close Button
        JFXButton closeButton = new JFXButton();

        // The close button is nested as the graphic of the navigation button, so both appear as
        // one entry.
        displayButton.setGraphic(closeButton);
        displayButton.getStyleClass().add("sublevel");
        displayButton.textProperty().bind(viewModel.displayTextProperty());
        closeButton.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.TIMES_CIRCLE));

        ViewHelpers.addNavMenuActiveStyle(displayButton, appState, appScope);
        ViewHelpers.addNavButtonActionHandler(displayButton, appState, appScope);

        // Binding managed as well as visible keeps the hidden button from taking up space in the
        // menu.
        displayButton.visibleProperty().bind(viewModel.openedProperty());
        displayButton.managedProperty().bind(viewModel.openedProperty());

        CommandBindings.createButtonBinding(viewModel.getCloseCommand(), closeButton);

        return new Node[]{displayButton};
    }
}
