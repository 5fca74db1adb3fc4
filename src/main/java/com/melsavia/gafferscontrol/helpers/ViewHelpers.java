package com.melsavia.gafferscontrol.helpers;

import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;

/**
 * Helpers that tie nodes and controls to the application state.
 */
public class ViewHelpers {

    /**
     * Helper to add what subview to render when a given nav button is pressed.
     *
     * @param button the navigational button
     * @param appState which state it leads to
     */
    public static void addNavButtonActionHandler(Button button, ApplicationScope.AppState appState, ApplicationScope appScope) {
        // Replaces any earlier onAction handler on the button.
        button.setOnAction(actionEvent -> {
            appScope.requestStateChange(appState);
            actionEvent.consume();
        });
    }

    /**
     * Helper to manage making a custom nav button (or any other subview showing node) dynamically (de)activating.
     * @param node the custom nav button (or whatever)
     * @param appState the state it's bound to.
     */
    public static void addNavMenuActiveStyle(Node node, ApplicationScope.AppState appState, ApplicationScope appScope) {
        // Reacts only to changes. A node whose state is already current when this is added gets
        // "active" only after the next state change.
        appScope.stateProperty().addListener((ChangeListener<ApplicationScope.AppState>) (observable, oldState, newState) -> {
            if (newState == appState) {
                node.getStyleClass().add("active");
            } else {
                node.getStyleClass().remove("active");
            }
        });
    }

    /**
     * Helper that makes sure a given node is only visible in a given app state.
     * This generally means that it's a subview.
     * @param node the node
     * @param appState the state it's bound to
     */
    public static void addSubviewVisibilityBinding(Node node, ApplicationScope.AppState appState, ApplicationScope appScope) {
        // After binding, visibility can no longer be set directly on the node.
        node.visibleProperty().bind(appScope.stateProperty().isEqualTo(appState));
    }

    /**
     * Helper for initializing an editable integer Spinner bound to an IntegerProperty.
     *
     * @param spinner the spinner we're initializing
     * @param property the IntegerProperty which we bind to in order to get updated values from
     * @param min the minimum value, also used as the initial value
     * @param max the maximum value
     */
    public static void initializeIntegerSpinner(final Spinner<Integer> spinner, final IntegerProperty property, int min, int max) {
        SpinnerValueFactory.IntegerSpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, min);

        spinner.setValueFactory(factory);
        spinner.setEditable(true);

        // Typed text is parsed with the factory's own converter, so typed values and arrow steps
        // use the same format.
        TextFormatter<Integer> formatter = new TextFormatter<>(factory.getConverter(), factory.getValue());
        spinner.getEditor().setTextFormatter(formatter);
        factory.valueProperty().bindBidirectional(formatter.valueProperty());

        // Keep the IntegerProperty in sync with the spinner value as well.
        factory.valueProperty().bindBidirectional((Property) property);
    }
}
