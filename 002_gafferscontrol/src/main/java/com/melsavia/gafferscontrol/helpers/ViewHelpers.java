/*
 * Connects views to the ApplicationScope state: nav buttons request a state, nav items gain the
 * "active" style class, and subviews are shown only while their state is current. It also sets up
 * editable integer spinners kept in sync with a model property.
 */
package com.melsavia.gafferscontrol.helpers;

import com.melsavia.gafferscontrol.gui.ApplicationScope;

import javafx.beans.property.IntegerProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;

public class ViewHelpers {
    public static void addNavButtonActionHandler(Button button, ApplicationScope.AppState appState, ApplicationScope appScope){
        button.setOnAction(event -> {
            appScope.requestStateChange(appState);
            event.consume();
        });
    }

    public static void addNavMenuActiveStyle(Node node, ApplicationScope.AppState appState, ApplicationScope appScope){
        // Only later state changes toggle the class; the state current at the time of this call is
        // not applied.
        appScope.stateProperty().addListener( (observable, oldState, newState) -> {
                if(newState == appState)
                    node.getStyleClass().add("active");
                else
                    node.getStyleClass().remove("active");
        });
    }

    public static void addSubviewVisibilityBinding(Node node, ApplicationScope.AppState appState, ApplicationScope appScope)
    {
        node.visibleProperty().bind(appScope.stateProperty().isEqualTo(appState));
    }

    public static void initializeIntegerSpinner(Spinner<Integer> spinner, IntegerProperty property, int min, int max)
    {
        SpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(min,max,min);
        spinner.setValueFactory(factory);
        spinner.setEditable(true);
        // another form of editability
        TextFormatter formatter = new TextFormatter(factory.getConverter(), factory.getValue());
        spinner.getEditor().setTextFormatter(formatter);
        factory.valueProperty().bindBidirectional(formatter.valueProperty());
        // Bound last, so the property's current value overwrites the factory's initial min when
        // the binding starts.
        factory.valueProperty().bindBidirectional(property);
    }
}
