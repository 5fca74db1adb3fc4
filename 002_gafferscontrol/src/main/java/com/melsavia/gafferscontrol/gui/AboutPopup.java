/*
 * Shows a modal, fixed-size About window loaded from AboutPopup.fxml and fills its version label
 * from the jar manifest.
 */
package com.melsavia.gafferscontrol.gui;

import com.melsavia.gafferscontrol.main.Main;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class AboutPopup {
	
    public Label versionLabel;

    public void initialize() {
    	// Implementation-Version comes from the package manifest and is null when the classes
    	// don't run from a jar that sets it; the label then keeps its FXML text.
    	String version = Main.class.getPackage().getImplementationVersion();
    	if (version != null) versionLabel.setText(version);
    }

    public static void showAboutPopup() throws IOException {
	    Parent root = FXMLLoader.load(AboutPopup.class.getResource("AboutPopup.fxml"));
	    Stage stage = new Stage();
	    stage.setScene(new Scene(root));
	    // With min and max both set to the root's computed sizes, the window is pinned to that
	    // size.
	    stage.setMinWidth(root.minWidth(-1));
	    stage.setMinHeight(root.minHeight(-1));
	    stage.setMaxWidth(root.maxWidth(-1));
	    stage.setMaxHeight(root.maxHeight(-1));
	    stage.setTitle("About");
	    stage.setResizable(false);
	    stage.initModality(Modality.APPLICATION_MODAL);
	    // showAndWait is queued so this method returns at once instead of blocking its caller.
	    Platform.runLater(stage::showAndWait);
	}

}
