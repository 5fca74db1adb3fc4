/*
 * Starts the JavaFX client. The constructor takes its two collaborators from BeanConfiguration.
 * start first checks whether a device selection is stored and shows the selection dialog if not,
 * then loads ApplicationView into the primary stage. stop closes the storage layer's transaction
 * and then the application through the EntityManagerDecorator singleton.
 */
package com.melsavia.gafferscontrol.main;

import com.melsavia.gafferscontrol.adapters.gui.ApplicationView;
import com.melsavia.gafferscontrol.adapters.gui.versionselection.DeviceVersionSelectionHandler;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.application.userconfiguration.usecase.DeviceSelectionExistsInConfigurationUseCase;
import com.melsavia.gafferscontrol.state.storage.EntityManagerDecorator;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.ViewTuple;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends Application {

  private static final Logger logger = LoggerFactory.getLogger(Main.class);
  /**
   * Assigned at the start of start, so getInstance returns null until JavaFX has called start.
   */
  private static Main instance;
  private DeviceVersionSelectionHandler deviceSelectionHandler;
  private DeviceSelectionExistsInConfigurationUseCase deviceSelectionExistsInConfigurationUseCase;

  public Main() {
    deviceSelectionHandler = BeanConfiguration.deviceVersionSelectionHandler();
    deviceSelectionExistsInConfigurationUseCase = BeanConfiguration.deviceSelectionExistsInConfigurationUseCase();
  }

  @Override
  public void start(Stage primaryStage) {
    instance = this;
    logger.debug("[APP] Initializing");

    // With no stored selection, the dialog's confirm callback does nothing more, while its cancel
    // callback ends the process through Platform.exit followed by System.exit(0).
    if (!deviceSelectionExistsInConfigurationUseCase.apply()) {
      deviceSelectionHandler.showDialogAndSaveSelection(
          (DeviceVersion selectedDevice) -> {
          },
          () -> {
            Platform.exit();
            System.exit(0);
          });
    }

    ViewTuple viewTuple = FluentViewLoader.fxmlView(ApplicationView.class).load();
    Parent root = viewTuple.getView();

    // getImplementationVersion returns null when the package carries no version in its manifest,
    // so the title falls back to a fixed label.
    String version = Main.class.getPackage().getImplementationVersion();
    if (version == null) {
      version = "v2.1";
    }

    primaryStage.setTitle("Gaffers Control Client - " + version);
    primaryStage.setScene(new Scene(root));
    primaryStage.show();

    // The minimum size is applied after show, so it limits later resizing.
    primaryStage.setMinWidth(1280);
    primaryStage.setMinHeight(800);

    logger.debug("[APP] Started");
  }

  @Override
  public void stop() {
    logger.debug("[APP] Cleanup");
    // Closes the open transaction first, then the application-wide resources, both on the same
    // singleton.
    EntityManagerDecorator.getInstance().onCloseTransaction();
    EntityManagerDecorator.getInstance().onCloseApplication();
    logger.debug("[APP] Closed");
  }

  public static Main getInstance() {
    return instance;
  }

  public static void main(String[] args) {
    launch(args);
  }
}
