/*
 * Builds a dialog for picking a lookup table to link to, or for unlinking the current one. The
 * left pane lists the given tables through a filtered view driven by a search field, and the right
 * pane shows the name, symmetry, creation date and values of whichever table is selected. The
 * header shows the current link, which callers set with setSelectedTable. Closing the dialog gives
 * a pair: the flag is true only for Link or Unlink, and the table is the selected one for Link and
 * null otherwise.
 */
package com.melsavia.gafferscontrol.gui.fixtureeditor;

import com.melsavia.gafferscontrol.GaffersPreferences;
import com.melsavia.gafferscontrol.gui.libraryeditor.TableListCell;
import com.melsavia.gafferscontrol.helpers.ListViewSetAdapter;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.state.Table;
import com.melsavia.gafferscontrol.state.TableValue;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ObservableSet;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class TableSelectionPopup extends Dialog<Pair<Boolean, Table>> {

    /**
     * The result converter compares buttons by identity, so these exact instances must be the ones
     * added to the dialog pane.
     */
    private final ButtonType linkButtonType;
    private final ButtonType unlinkButtonType;

    private final ListView<Table> tableList;

    // Held here because the static theme preference keeps only a weak reference to it.
    private final ChangeListener<String> themeListener;

    /**
     * The detail labels start blank rather than " -- ", because the selection listener only runs
     * when the selection changes.
     */
    TableSelectionPopup(ObservableSet<Table> tables) {
        setTitle("Choose lookup table");

        // left
        TextField searchField = new TextField();
        HBox.setHgrow(searchField, Priority.ALWAYS);

        Label searchLabel = new Label("Search:");
        // An unbounded max height with centre alignment lets the label fill the HBox height, so
        // its text lines up vertically with the text field.
        searchLabel.setMaxHeight(Double.MAX_VALUE);
        searchLabel.setAlignment(Pos.CENTER);
        HBox.setHgrow(searchLabel, Priority.ALWAYS);

        HBox searchBar = new HBox(searchLabel, searchField);
        searchBar.setFillHeight(true);
        searchBar.setPadding(new Insets(5));
        searchBar.setSpacing(5);

        // wrap table list so we can filter it with the search bar
        FilteredList<Table> filteredList = new FilteredList<>(new ListViewSetAdapter<>(tables));
        // FilteredList needs an ObservableList, so the set is adapted to one first, and the
        // ListView shows the filtered view rather than the set.
        tableList = new ListView<>(filteredList);
        tableList.setCellFactory(listView -> new TableListCell());
        VBox.setVgrow(tableList, Priority.ALWAYS);

        VBox listPane = new VBox(searchBar, tableList);
        listPane.setPadding(new Insets(0));

        // right
        Label nameLabel = new Label("Name: ");
        GridPane.setConstraints(nameLabel, 0, 0);

        Label symmetricLabel = new Label("Symmetric: ");
        GridPane.setConstraints(symmetricLabel, 0, 1);

        Label dateLabel = new Label("Created: ");
        GridPane.setConstraints(dateLabel, 0, 2);

        Label selectedNameLabel = new Label();
        GridPane.setConstraints(selectedNameLabel, 1, 0);

        Label selectedSymmetricLabel = new Label();
        GridPane.setConstraints(selectedSymmetricLabel, 1, 1);

        Label selectedDateLabel = new Label();
        GridPane.setConstraints(selectedDateLabel, 1, 2);

        Label tableValuesLabel = new Label("Table Values (8-bit): ");
        GridPane.setConstraints(tableValuesLabel, 0, 3, 2, 1);

        ListView<String> selectedTableValuesList = new ListView<>();
        GridPane.setConstraints(selectedTableValuesList, 0, 4, 2, 1);
        GridPane.setHgrow(selectedTableValuesList, Priority.ALWAYS);
        GridPane.setVgrow(selectedTableValuesList, Priority.ALWAYS);

        GridPane detailPane = new GridPane();
        detailPane.getChildren().addAll(
                nameLabel, selectedNameLabel,
                symmetricLabel, selectedSymmetricLabel,
                dateLabel, selectedDateLabel,
                tableValuesLabel, selectedTableValuesList
        );
        detailPane.getStyleClass().add("background-list");
        detailPane.setHgap(5);
        detailPane.setVgap(5);

        SplitPane splitPane = new SplitPane(listPane, detailPane);
        splitPane.setOrientation(Orientation.HORIZONTAL);
        splitPane.setPadding(new Insets(0));
        // The list side starts with 60% of the width and the detail side with the rest.
        splitPane.setDividerPositions(0.6d);

        // set up dialog pane
        DialogPane dialogPane = getDialogPane();
        // A placeholder until setSelectedTable replaces it with the linked table's name and date.
        dialogPane.setHeaderText("Current: --");
        dialogPane.setMinWidth(800);
        dialogPane.setMinHeight(600);
        // The minimum size stops the pane shrinking below 800 by 600, and resize gives it that
        // size to start with.
        dialogPane.resize(800, 600);
        dialogPane.setContent(splitPane);

        // add the application stylesheets and the current theme to the dialog
        dialogPane.getStylesheets().addAll(
                "com/melsavia/gafferscontrol/gui/css/base_application.css",
                "com/melsavia/gafferscontrol/gui/css/base_gaffers.css",
                "com/melsavia/gafferscontrol/gui/css/theme_dark.css",
                "com/melsavia/gafferscontrol/gui/css/theme_grey.css"
        );
        // The theme name is used directly as a style class. The listener below swaps it when the
        // preference changes, so an open dialog follows the theme. It is registered weakly, so a
        // dialog no longer used is not kept by the preference.
        dialogPane.getStyleClass().add(GaffersPreferences.appThemeProperty.get());

        // removeAll drops every copy of the old theme class before the new one is added, so only
        // one theme class is active at a time.
        themeListener = (ob, ov, nv) -> {
            dialogPane.getStyleClass().removeAll(ov);
            dialogPane.getStyleClass().add(nv);
        };
        GaffersPreferences.appThemeProperty.addListener(new WeakChangeListener<>(themeListener));

        // setup button types
        linkButtonType = new ButtonType("Link", ButtonBar.ButtonData.OTHER);
        unlinkButtonType = new ButtonType("Unlink", ButtonBar.ButtonData.OTHER);
        dialogPane.getButtonTypes().addAll(ButtonType.CANCEL, linkButtonType, unlinkButtonType);

        // setup table filtering on name
        searchField.textProperty().addListener((ob, ov, nv) ->
                filteredList.setPredicate(table -> {
                    // If filter text is empty, display all tables.
                    String filter = searchField.getText();
                    // The predicate is replaced on every keystroke and reads the field's text,
                    // which already holds the new value here; an empty or null filter lets all
                    // tables through.
                    if (filter == null || filter.isEmpty()) return true;

                    // compare name of every table with filter text
                    String filterLowerCase = filter.toLowerCase();
                    // Matching is a case-insensitive substring test, so "lin" matches a table
                    // named "Linear".
                    return table.getName().toLowerCase().contains(filterLowerCase);
                })
        );

        // when selected table changes, update details
        tableList.getSelectionModel().selectedItemProperty().addListener((ob, ov, nv) -> {
            // Reads the selection model instead of nv; both hold the same table at this point.
            // Null means the selection was cleared, for example when filtering hides the selected
            // table.
            Table table = tableList.getSelectionModel().getSelectedItem();

            if (table != null) {
                selectedNameLabel.setText(table.getName());
                selectedSymmetricLabel.setText(table.isSymmetric() ? "yes" : "no");
                selectedDateLabel.setText(StringUtils.formatDate(table.getDateCreated()));

                List<String> items = new LinkedList<>();
                for (TableValue value : table.getValues()) {
                    // Each row is the value's text padded on the right to six characters, then a
                    // tab, then the high value; text "50%" becomes "50%" plus three spaces. Text
                    // longer than six characters is kept whole.
                    items.add(org.apache.commons.lang3.StringUtils.rightPad(value.getText(), 6) + "\t" + value.getValueHigh());
                }
                // setAll swaps the whole list in one change instead of clearing it and then adding
                // rows.
                selectedTableValuesList.getItems().setAll(items);
            } else {
                String text = " -- ";
                selectedNameLabel.setText(text);
                selectedSymmetricLabel.setText(text);
                selectedDateLabel.setText(text);
                selectedTableValuesList.getItems().clear();
            }
        });

        // setup options when buttons are pressed
        setResultConverter(dialogButton -> {
            // Link returns whatever is selected, so with nothing selected it gives (true, null),
            // the same pair as Unlink.
            if (dialogButton == linkButtonType) {
                return new Pair<>(true, tableList.getSelectionModel().getSelectedItem());
            } else if (dialogButton == unlinkButtonType) {
                return new Pair<>(true, null);
            }

            // Cancel, and any button other than Link or Unlink, gives (false, null), so callers
            // can tell that no change was asked for.
            return new Pair<>(false, null);
        });
    }

    /**
     * Changing the selection here also fires the selection listener, which fills the detail pane
     * for the same table.
     */
    public void setSelectedTable(Table table) {
        if (table == null) {
            setHeaderText("Current: --");
        } else {
            setHeaderText("Current: " + table.getName() + " - " + StringUtils.formatDate(table.getDateCreated()));
        }

        tableList.getSelectionModel().select(table);
    }

    /**
     * Only moves the selection; the "Current:" header is left as it was.
     */
    public void selectTable(Table table) {
        tableList.getSelectionModel().select(table);
    }

}
