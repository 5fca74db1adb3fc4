/*
 * Controller for the fixture list screen. It binds the view model's new, edit, delete and upload
 * commands to the four buttons and shows the view model's fixture set in a multi-select list that
 * the text field filters live. It also binds the detail labels and lists to the view model's
 * selected-item properties. The list's live selection is handed to the view model, so command
 * enablement and the detail display follow what the user picks. A double click on a row runs the
 * edit command, and getNavMenu supplies the Fixtures navigation button tied to the FIXTURE_LIST
 * state.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixturelist;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubView;
import com.melsavia.gafferscontrol.adapters.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.adapters.gui.libraryeditor.FixtureListCell;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.ListViewSetAdapter;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.sun.javafx.scene.control.LabeledText;

import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class FixtureListView implements SubView<FixtureListViewModel> {

    /**
     * Identifies this screen to ApplicationScope; getNavMenu passes it to both navigation helpers.
     */
    @SuppressWarnings("unused")
    public static final ApplicationScope.AppState appState = ApplicationScope.AppState.FIXTURE_LIST;

    /**
     * Injected by mvvmFX before initialize runs, which dereferences it immediately.
     */
    @InjectViewModel private FixtureListViewModel viewModel;

    @FXML private ListView<FixtureModel> fixtureList;
    @FXML private Button newButton;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button uploadButton;
    @FXML private TextField filterField;
    @FXML private Label selectedManufacturerLabel;
    @FXML private Label selectedNameLabel;
    @FXML private Label selectedHashLabel;
    @FXML private Label selectedDateLabel;
    @FXML private ListView<String> selectedItemsList;
    @FXML private ListView<String> selectedUsageList;

    public void initialize() {
        // Button Bindings
        CommandBindings.createButtonBinding(viewModel.getNewCommand(), newButton);
        CommandBindings.createButtonBinding(viewModel.getEditCommand(), editButton);
        CommandBindings.createButtonBinding(viewModel.getDeleteCommand(), deleteButton);
        CommandBindings.createButtonBinding(viewModel.getUploadCommand(), uploadButton);

        // List Initializations and Property binding
        FilteredList<FixtureModel> fixturesFiltered = new FilteredList<>(
                new ListViewSetAdapter<>(viewModel.getAvailableFixtures()));
        // Passes the selection model's own selected-items list, which the view model stores in its
        // list property. Its size-based command conditions and detail updates therefore react to
        // every selection change.
        viewModel.setSelectedFixtures(fixtureList.getSelectionModel().getSelectedItems());

        fixtureList.setCellFactory(listView -> new FixtureListCell());
        fixtureList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The list shows the filtered wrapper over the adapted set, so filtering hides rows
        // without changing the view model's set. Before any typing the predicate is unset and
        // every fixture shows.
        fixtureList.setItems(fixturesFiltered);

        // The predicate is replaced on every text change. A null or empty filter shows all
        // fixtures; otherwise the match is a case-insensitive substring test on name or
        // manufacturer, e.g. "par" matches the name "LED PAR 64".
        filterField.textProperty().addListener((ob, ov, filter) -> {
            fixturesFiltered.setPredicate(fixture -> {
                if (filter == null || filter.isEmpty())
                    return true;
                String filterLowerCase = filter.toLowerCase();
                return fixture.getName().toLowerCase().contains(filterLowerCase)
                        || fixture.getManufacturer().toLowerCase().contains(filterLowerCase);
            });
        });

        // Allow edit by double clicking of list items
        fixtureList.setOnMouseClicked(this::handleListClicked);

        // Selected fixture detail bindings
        selectedManufacturerLabel.textProperty().bind(viewModel.selectedItemManufacturerProperty());
        selectedNameLabel.textProperty().bind(viewModel.selectedItemNameProperty());
        selectedHashLabel.textProperty().bind(viewModel.selectedItemHashProperty());
        selectedDateLabel.textProperty().bind(viewModel.selectedItemDateProperty());
        // The detail lists share the view model's ObservableLists, so its setAll and clear calls
        // redraw them directly.
        selectedItemsList.setItems(viewModel.getSelectedItemItems());
        selectedUsageList.setItems(viewModel.getSelectedItemUsage());
    }

	/**
	 * Only primary-button double clicks whose target is a cell's LabeledText or a
	 * CustomListCell.Padding count, so double clicking empty list space does nothing.
	 */
	private void handleListClicked(MouseEvent event) {

		boolean isDoubleClick = event.getButton()
				.equals(MouseButton.PRIMARY) && event.getClickCount() == 2;
		boolean isItem = event.getTarget() instanceof LabeledText
				|| event.getTarget() instanceof CustomListCell.Padding;

		if (isDoubleClick && isItem) {
			final DelegateCommand command = viewModel.getEditCommand();
			// Edit is executable only with exactly one fixture selected, so a double click while
			// several rows are selected is ignored.
			if (command.isExecutable())
				command.execute();
		}

	}

	@Override
    public Node[] getNavMenu(ApplicationScope appScope) {
        JFXButton menuButton = new JFXButton(" Fixtures");
        Glyph glyph = new Glyph("FontAwesome", FontAwesome.Glyph.LIGHTBULB_ALT);
        glyph.setFontSize(20);
        menuButton.setGraphic(glyph);
        ViewHelpers.addNavMenuActiveStyle(menuButton, appState, appScope);
        ViewHelpers.addNavButtonActionHandler(menuButton, appState, appScope);

        return new Node[] { menuButton };
    }

}
