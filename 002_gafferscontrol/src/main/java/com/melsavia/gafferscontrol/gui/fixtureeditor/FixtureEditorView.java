/*
 * Lays out the fixture editor screen and wires its controls to FixtureEditorViewModel. The save,
 * save-new and reload buttons are bound to commands, and the text fields and channel-count spinner
 * to the shared scope properties. A child ChannelEditorView is loaded for each ordinary mapped
 * channel into a horizontal row, and a ConstantEditorView for each of the two constant channels
 * into the vertical box. getNavMenu supplies the navigation entry, which shows the fixture's title
 * and a close button while the editor is open.
 */
package com.melsavia.gafferscontrol.gui.fixtureeditor;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubView;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;

import de.saxsys.mvvmfx.Context;
import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.InjectContext;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class FixtureEditorView implements SubView<FixtureEditorViewModel> {

    /**
     * The application state this screen belongs to. The view model's close compares the current
     * state against it, and getNavMenu passes it to the nav helpers.
     */
    public final static ApplicationScope.AppState appState = ApplicationScope.AppState.FIXTURE_EDIT;

    @InjectViewModel
    private FixtureEditorViewModel viewModel;
    @InjectContext
    private Context context;

    @FXML
    private Button saveButton, saveNewButton, reloadButton;

    @FXML
    private VBox vbox;

    @FXML
    private TextField nameField, manufacturerField;
    @FXML
    public Spinner<Integer> channelCountSpinner;

    @FXML
    private ScrollPane mappedScrollPane;
    @FXML
    private HBox mappedHBox;


    public void initialize() {

        // Set up command bindings
        CommandBindings.createButtonBinding(viewModel.getSaveCommand(), saveButton);
        CommandBindings.createButtonBinding(viewModel.getSaveNewCommand(), saveNewButton);
        CommandBindings.createButtonBinding(viewModel.getReloadCommand(), reloadButton);

        // Bind fields
        nameField.textProperty().bindBidirectional(viewModel.nameProperty());
        manufacturerField.textProperty().bindBidirectional(viewModel.manufacturerProperty());

        // Initialize number fields
        ViewHelpers.initializeIntegerSpinner(channelCountSpinner, viewModel.channelCountProperty(), 1, 255);

        // Enable scrollwheel scrolling of mapped channels
        mappedHBox.setOnScroll((ScrollEvent event) -> {
            if (event.getDeltaX() == 0 && event.getDeltaY() != 0) {
                mappedScrollPane.setHvalue(mappedScrollPane.getHvalue() - event.getDeltaY() / mappedHBox.getWidth());
                event.consume();
            }
        });

        // Add mapped channels
        ChannelEditorViewModel[] channelModels = viewModel.mappedChannels();
        // Channels 0 to 6 and 8 to 14 go in the row, split by a styled spacer region. Indices 7
        // and 15 are left out here because the scope made them constant editors, which are added
        // below.
        addChannelNode(channelModels[0]);
        addChannelNode(channelModels[1]);
        addChannelNode(channelModels[2]);
        addChannelNode(channelModels[3]);
        addChannelNode(channelModels[4]);
        addChannelNode(channelModels[5]);
        addChannelNode(channelModels[6]);
        Region separator = new Region();
        separator.getStyleClass().add("channel-editor-separator");
        mappedHBox.getChildren().add(separator);
        addChannelNode(channelModels[8]);
        addChannelNode(channelModels[9]);
        addChannelNode(channelModels[10]);
        addChannelNode(channelModels[11]);
        addChannelNode(channelModels[12]);
        addChannelNode(channelModels[13]);
        addChannelNode(channelModels[14]);
        // Add constant channels
        addConstantNode(channelModels[7]);
        addConstantNode(channelModels[15]);
    }

    /**
     * Each child view gets this view's context so it shares the same scopes. It is bound to the
     * given model instead of creating its own.
     */
    private void addChannelNode(ChannelEditorViewModel channelViewModel) {
        mappedHBox.getChildren().add(
                FluentViewLoader.fxmlView(ChannelEditorView.class)
                        .context(context)
                        .viewModel(channelViewModel)
                        .load()
                        .getView()
        );
    }

    /**
     * Constant editors are appended to the end of the vertical box, after whatever the FXML
     * already placed there.
     */
    private void addConstantNode(ChannelEditorViewModel channelViewModel) {
        vbox.getChildren().add(
                FluentViewLoader.fxmlView(ConstantEditorView.class)
                        .context(context)
                        .viewModel(channelViewModel)
                        .load()
                        .getView()
        );
    }

    @Override
    public Node[] getNavMenu(ApplicationScope appScope) {
        // The close button is set as the display button's graphic, so the two appear as a single
        // nav entry.
        JFXButton displayButton = new JFXButton();
        JFXButton closeButton = new JFXButton();

        displayButton.setGraphic(closeButton);
        displayButton.getStyleClass().add("sublevel");
        displayButton.textProperty().bind(viewModel.displayTextProperty());
        closeButton.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.TIMES_CIRCLE));

        ViewHelpers.addNavMenuActiveStyle(displayButton, appState, appScope);
        ViewHelpers.addNavButtonActionHandler(displayButton, appState, appScope);
        // The entry is visible and managed only while the editor is open, so it drops out of the
        // menu layout after close.
        displayButton.visibleProperty().bind(viewModel.openedProperty());
        displayButton.managedProperty().bind(viewModel.openedProperty());

        // The close command has no executable condition, so this button stays usable while the
        // editor is open.
        CommandBindings.createButtonBinding(viewModel.getCloseCommand(), closeButton);

        return new Node[]{displayButton};
    }

}
