/*
 * Loads AboutPopup.fxml into a fixed-size, application-modal About window; as its controller,
 * initialize fills in the build version.
 */
package com.melsavia.gafferscontrol.adapters.gui;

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
	
	/**
	 * Called after FXML injection; the version is null without an Implementation-Version manifest
	 * entry, and the label then keeps its FXML text.
	 */
	public void initialize() {
		String version = Main.class.getPackage().getImplementationVersion();
		if(version != null) {
			versionLabel.setText(version);
		}
	}

	public static void showAboutPopup () throws IOException {
		Parent root = FXMLLoader.load(AboutPopup.class.getResource("AboutPopup.fxml"));
		Stage stage = new Stage();
		stage.setScene(new Scene(root));
		stage.setMinWidth(root.minWidth(-1));
		stage.setMinHeight(root.minHeight(-1));
		stage.setMaxWidth(root.maxWidth(-1));
		stage.setMaxHeight(root.maxHeight(-1));
		stage.setTitle("About");
		stage.setResizable(false);

		stage.initModality(Modality.APPLICATION_MODAL);
		// runLater defers showAndWait, so showAboutPopup returns at once instead of blocking its
		// caller.
		Platform.runLater(stage::showAndWait);
	}
}
