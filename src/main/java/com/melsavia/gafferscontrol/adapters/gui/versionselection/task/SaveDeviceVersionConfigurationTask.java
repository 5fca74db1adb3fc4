/*
 * Wraps the save-selected-device-version use case in a JavaFX Task so it can run on a worker
 * thread. call() applies the use case once to the captured version and returns null, since the
 * task has no value. An exception thrown by the use case moves the task to the failed state
 * instead of succeeded.
 */
package com.melsavia.gafferscontrol.adapters.gui.versionselection.task;

import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.application.userconfiguration.usecase.SaveSelectedDeviceVersionInTheUserConfigurationUseCase;

import javafx.concurrent.Task;

public class SaveDeviceVersionConfigurationTask extends Task<Void> {

    private final DeviceVersion selectedVersion;
    private final SaveSelectedDeviceVersionInTheUserConfigurationUseCase useCase;

    public SaveDeviceVersionConfigurationTask(
            SaveSelectedDeviceVersionInTheUserConfigurationUseCase useCase, DeviceVersion selectedVersion) {
        this.selectedVersion = selectedVersion;
        this.useCase = useCase;
    }

    @Override
    protected Void call() {
        useCase.apply(selectedVersion);
        return null;
    }
}
