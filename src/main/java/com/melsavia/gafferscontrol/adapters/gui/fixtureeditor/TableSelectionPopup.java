/*
 * A dialog for choosing a lookup table from a set, showing a name-filtered list on the left and
 * the selected table's details on the right. The set is read through a ListViewSetAdapter wrapped
 * in a FilteredList, whose predicate is replaced on every edit of the search field. List selection
 * drives the detail labels and the value list. The result is a Pair whose key is true when Link or
 * Unlink was pressed and false otherwise, and whose value is the chosen table, or null for Unlink
 * and Cancel. setSelectedTable updates the header and preselects a table, while selectTable only
 * preselects.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor;

import com.melsavia.gafferscontrol.GaffersPreferences;
import com.melsavia.gafferscontrol.adapters.gui.libraryeditor.TableListCell;
import com.melsavia.gafferscontrol.helpers.ListViewSetAdapter;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.state.LookupTableModel;
import com.melsavia.gafferscontrol.state.TableValueModel;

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

public class TableSelectionPopup extends Dialog<Pair<Boolean, LookupTableModel>> {

    /**
     * The result converter compares the pressed button with these instances by identity, so the
     * same objects must be both registered on the pane and compared.
     */
    private final ButtonType linkButtonType;
    private final ButtonType unlinkButtonType;
    
    /**
     * Kept as a field because the result converter, setSelectedTable and selectTable all read or
     * change its selection after the constructor returns.
     */
    private final ListView<LookupTableModel> tableList;

    // Held here because the static theme preference keeps only a weak reference to it.
    private final ChangeListener<String> themeListener;
    
    
    /**
     * The given set is shown through the adapter and filter, not copied into the list view.
     */
    TableSelectionPopup(ObservableSet<LookupTableModel> tables) {
        
        setTitle("Choose lookup table");
        
        
        // Construct search filter
        TextField searchField = new TextField();
        HBox.setHgrow(searchField, Priority.ALWAYS);

        Label searchLabel = new Label("Search:");
        // An unbounded max height plus CENTER alignment lets the label fill the bar's height and
        // centre its text against the taller text field.
        searchLabel.setMaxHeight(Double.MAX_VALUE);
        searchLabel.setAlignment(Pos.CENTER);
        HBox.setHgrow(searchLabel, Priority.ALWAYS);

        HBox searchBar = new HBox(searchLabel, searchField);
        searchBar.setFillHeight(true);
        searchBar.setPadding(new Insets(5));
        searchBar.setSpacing(5);

        // Wrap the available tables observable set in a ListView compatible adapter.
        // Then, wrap the resulting ListView compatible list into a FilteredList.
        FilteredList<LookupTableModel> filteredList = new FilteredList<>(
                new ListViewSetAdapter<>(tables));
        
        // Create a ListView to contain the filtered tables and assign their graphical representations
        tableList = new ListView<>(filteredList);
        // Each table row is drawn by TableListCell instead of the default toString text.
        tableList.setCellFactory(listView -> new TableListCell());
        VBox.setVgrow(tableList, Priority.ALWAYS);
        
        VBox listPane = new VBox(searchBar, tableList);
        listPane.setPadding(new Insets(0));
        
        
        // Create table detail view
        // Details
        Label nameLabel = new Label("Name: ");
        GridPane.setConstraints(nameLabel, 0, 0);
        
        Label symmetricLabel = new Label("Symmetric: ");
        GridPane.setConstraints(symmetricLabel, 0, 1);
        
        Label dateLabel = new Label("Created: ");
        GridPane.setConstraints(dateLabel, 0, 2);
        
        // Selected table values
        Label selectedNameLabel = new Label();
        GridPane.setConstraints(selectedNameLabel, 1, 0);
        
        Label selectedSymmetricLabel = new Label();
        GridPane.setConstraints(selectedSymmetricLabel, 1, 1);
        
        Label selectedDateLabel = new Label();
        GridPane.setConstraints(selectedDateLabel, 1, 2);
        
        // Selected table list values
        Label tableValuesLabel = new Label("Table Values (8-bit): ");
        // The caption sits at column 0, row 3, spanning both columns, so the value list below it
        // can also span the full width.
        GridPane.setConstraints(tableValuesLabel, 0, 3, 2, 1);
        
        ListView<String> selectedTableValuesList = new ListView<>();
        GridPane.setConstraints(selectedTableValuesList, 0, 4, 2, 1);
        GridPane.setHgrow(selectedTableValuesList, Priority.ALWAYS);
        GridPane.setVgrow(selectedTableValuesList, Priority.ALWAYS);
        
        // Compile
        GridPane detailPane = new GridPane();
        detailPane.getChildren().addAll(
                nameLabel, selectedNameLabel,
                symmetricLabel, selectedSymmetricLabel,
                dateLabel, selectedDateLabel,
                tableValuesLabel, selectedTableValuesList);
        detailPane.getStyleClass().add("background-list");
        detailPane.setHgap(5);
        detailPane.setVgap(5);
        
        
        // Construct the SplitPane to contain the filtered ListView and detail view
        SplitPane splitPane = new SplitPane(listPane, detailPane);
        splitPane.setOrientation(Orientation.HORIZONTAL);
        splitPane.setPadding(new Insets(0));
        // 0.6 gives the table list about 60% of the width and the detail pane the rest.
        splitPane.setDividerPositions(0.6);
        
        
        // Assign the SplitPane as the dialog pane content
        DialogPane dialogPane = getDialogPane();
        // Placeholder header until setSelectedTable supplies the current table.
        dialogPane.setHeaderText("Current: --");
        dialogPane.setMinWidth(800);
        dialogPane.setMinHeight(600);
        dialogPane.resize(800, 600);
        dialogPane.setContent(splitPane);

        // Theme setup
        dialogPane.getStylesheets().addAll(
                "com/melsavia/gafferscontrol/adapters/gui/css/base_application.css",
                "com/melsavia/gafferscontrol/adapters/gui/css/base_gaffers.css",
                "com/melsavia/gafferscontrol/adapters/gui/css/theme_dark.css",
                "com/melsavia/gafferscontrol/adapters/gui/css/theme_grey.css");
        // Applies the current app theme's style class. The listener swaps the old class for the
        // new one, so an open dialog follows theme changes. It is registered weakly, so a dialog
        // no longer used is not kept by the preference.
        dialogPane.getStyleClass().add(GaffersPreferences.appThemeProperty.get());
        // removeAll drops every copy of the old theme class before the new one is added, so the
        // pane never carries two theme classes at once.
        themeListener = (ob, ov, nv) -> {
            dialogPane.getStyleClass().removeAll(ov);
            dialogPane.getStyleClass().add(nv);
        };
        // The WeakChangeListener holds the lambda only weakly, so the themeListener field is what
        // keeps it alive for as long as this dialog exists.
        GaffersPreferences.appThemeProperty.addListener(new WeakChangeListener<>(themeListener));
        

         // Add action buttons to the dialog pane
        linkButtonType = new ButtonType("Link", ButtonBar.ButtonData.OTHER);
        unlinkButtonType = new ButtonType("Unlink", ButtonBar.ButtonData.OTHER);
        // Cancel is registered alongside the two OTHER buttons, and any press of it maps to the
        // (false, null) result.
        dialogPane.getButtonTypes().addAll(ButtonType.CANCEL, linkButtonType, unlinkButtonType);
        
        
        // Add listeners for the selected table view
        
        searchField.textProperty().addListener((ob, ov, nv) -> 
                filteredList.setPredicate(table -> {
            // The predicate reads the field's current text, so each new predicate filters on the
            // latest input. An empty or null filter shows all tables, and otherwise the match is a
            // case-insensitive substring, e.g. "dim" keeps a table named "Linear Dimmer".
            String filter = searchField.getText();
            if (filter == null || filter.isEmpty()) {
                return true;
            }

            String filterLowerCase = filter.toLowerCase();
            return table.getName().toLowerCase().contains(filterLowerCase);
        }));

        tableList.getSelectionModel().selectedItemProperty().addListener((ob, ov, nv) -> {
            // The selection model is read again here, and a null selection also occurs when
            // filtering removes the selected row, which is what leads to the reset branch.
            LookupTableModel table = tableList.getSelectionModel().getSelectedItem();
            if (table != null) {
                selectedNameLabel.setText(table.getName());
                selectedSymmetricLabel.setText(table.isSymmetric() ? "yes" : "no");
                selectedDateLabel.setText(StringUtils.formatDate(table.getDateCreated()));
                
                List<String> items = new LinkedList<>();
                for (TableValueModel value : table.getValues()) {
                    // rightPad widens short text to six characters, so "50%" becomes "50%   "
                    // before the tab and the high value. Longer text is left as it is, not cut.
                    items.add(org.apache.commons.lang3.StringUtils.rightPad(value.getText(), 6) + "\t" + value.getValueHigh());
                }
                
                // setAll replaces the previous table's rows instead of appending to them.
                selectedTableValuesList.getItems().setAll(items);
                
            } else {
                // With nothing selected, every detail label shows the same " -- " placeholder and
                // the value list is emptied.
                final String text = " -- ";
                selectedNameLabel.setText(text);
                selectedSymmetricLabel.setText(text);
                selectedDateLabel.setText(text);
                selectedTableValuesList.getItems().clear();
            }
        } );
        
        // Map the pressed button to the resulting pair object
        setResultConverter(dialogButton ->
        {
            // Link returns the current selection, which is null if no row is selected when the
            // button is pressed.
            if (dialogButton == linkButtonType) {
                return new Pair<>(true, tableList.getSelectionModel().getSelectedItem());
            }
            else if (dialogButton == unlinkButtonType) {
                // Unlink carries a true key with a null table, which keeps it distinct from
                // Cancel's (false, null).
                return new Pair<>(true, null);
            }
            return new Pair<>(false, null);
        });
    }


    public void setSelectedTable(LookupTableModel table) {
        // A null table sets the header to "Current: --", and a non-null one shows its name and
        // formatted creation date.
        if (table == null) {
            setHeaderText("Current: --");
        }
        else {
            setHeaderText("Current: " + table.getName() + " - "
                    + StringUtils.formatDate(table.getDateCreated()));
        }
        tableList.getSelectionModel().select(table);
    }

    
    /**
     * Unlike setSelectedTable, the header stays unchanged, so only the list selection and the
     * detail pane follow the given table.
     */
    public void selectTable(LookupTableModel table) {
        tableList.getSelectionModel().select(table);
    }
}
