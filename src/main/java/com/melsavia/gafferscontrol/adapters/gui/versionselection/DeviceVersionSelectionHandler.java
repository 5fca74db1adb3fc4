/*
 * Asks the user for a device version in a modal dialog and, when one is chosen, saves it on a
 * background thread before handing it to the caller's callback.
 */
package com.melsavia.gafferscontrol.adapters.gui.versionselection;

import com.melsavia.gafferscontrol.adapters.gui.versionselection.dialog.VersionSelectionDialog;
import com.melsavia.gafferscontrol.adapters.gui.versionselection.task.SaveDeviceVersionConfigurationTask;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.application.userconfiguration.usecase.SaveSelectedDeviceVersionInTheUserConfigurationUseCase;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceVersionSelectionHandler {

    private static final Logger logger = LoggerFactory.getLogger(DeviceVersionSelectionHandler.class);

    private final SaveSelectedDeviceVersionInTheUserConfigurationUseCase useCase;

    public DeviceVersionSelectionHandler(SaveSelectedDeviceVersionInTheUserConfigurationUseCase useCase) {
        this.useCase = useCase;
    }

    /**
     * Blocks until the dialog closes. A chosen version is saved off the UI thread and reaches
     * callback only after the save task succeeds. A cancelled dialog runs handleNoDeviceSelection
     * instead.
     */
    public void showDialogAndSaveSelection(Consumer<DeviceVersion> callback, Runnable handleNoDeviceSelection) {

        VersionSelectionDialog popup = new VersionSelectionDialog();
        Optional<DeviceVersion> deviceVersion = popup.showAndWait();

        if (deviceVersion.isPresent()) {
            logger.debug(deviceVersion.get() + " selected.");

            Task<Void> task = new SaveDeviceVersionConfigurationTask(useCase, deviceVersion.get());

            // A plain new thread keeps the use case off the JavaFX application thread.
            new Thread(task).start();

            // Task success handlers run on the JavaFX application thread, so callback may update
            // UI state.
            task.setOnSucceeded(event -> callback.accept(deviceVersion.get()));
        } else {
            logger.debug("No device version selected");
            handleNoDeviceSelection.run();
        }
    }
}
