package com.melsavia.gafferscontrol.adapters.gui.deviceupload.service;

import com.melsavia.gafferscontrol.adapters.device.config.DeviceLoaderConfiguration;
import com.melsavia.gafferscontrol.adapters.device.v1.FirmwareAdapter;
import com.melsavia.gafferscontrol.adapters.gui.deviceupload.task.DeviceServiceTask;
import com.melsavia.gafferscontrol.helpers.LocalMachineOperatingSystemContext;
import com.melsavia.gafferscontrol.helpers.OperatingSystemContext;

import java.nio.file.Path;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

// This Service updates the controller firmware
public class DeviceFirmwareService extends Service<List<String>> {
    private final DeviceLoaderConfiguration config = new DeviceLoaderConfiguration();
    /**
     * Stays null until setFirmwarePath is called.
     */
    private final ObjectProperty<Path> firmwarePath = new SimpleObjectProperty<>(null);
    private final OperatingSystemContext operatingSystemContext = LocalMachineOperatingSystemContext.getInstance();


    public void setFirmwarePath(Path firmwarePath) {
        this.firmwarePath.set(firmwarePath);
    }

    /**
     * The path is read when the task is created, so set it before start or restart. Only the
     * firmware adapter is supplied; with the second adapter slot null, the task runs it whatever
     * version is selected.
     */
    @Override
    protected Task<List<String>> createTask() {
        return new DeviceServiceTask(
                operatingSystemContext,
                new FirmwareAdapter(
                        operatingSystemContext,
                        firmwarePath.get(),
                        config.getBstlPath(),
                        config.getpLoadPath()),
                null
        );
    }
}
