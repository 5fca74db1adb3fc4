/*
 * Runs a firmware upload as a restartable JavaFX background service. Each start builds a fresh
 * DeviceServiceTask around a FirmwareAdapter, which gets the chosen firmware path plus tool paths
 * from the loader configuration. The path has to be set before start, because it is read only when
 * the task is created.
 */
package com.melsavia.gafferscontrol.device.service;

import com.melsavia.gafferscontrol.device.adapter.FirmwareAdapter;
import com.melsavia.gafferscontrol.device.config.DeviceLoaderConfiguration;
import com.melsavia.gafferscontrol.device.tasks.DeviceServiceTask;
import com.melsavia.gafferscontrol.helpers.LocalMachineOperatingSystemContext;
import com.melsavia.gafferscontrol.helpers.OperatingSystemContext;

import java.nio.file.Path;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class DeviceFirmwareService extends Service<List<String>> {

	private final DeviceLoaderConfiguration config = new DeviceLoaderConfiguration();
	/**
	 * Empty until setFirmwarePath is called; a task created before then hands a null path to the
	 * adapter.
	 */
	private final ObjectProperty<Path> firmwarePath = new SimpleObjectProperty<>(null);

	private final OperatingSystemContext operatingSystemContext = LocalMachineOperatingSystemContext.getInstance();

	public void setFirmwarePath(final Path firmwarePath) {
		this.firmwarePath.set(firmwarePath);
	}

	@Override
	protected Task<List<String>> createTask() {
		return new DeviceServiceTask(
				operatingSystemContext,
				new FirmwareAdapter(operatingSystemContext, firmwarePath.get(), config.getBstlPath(), config.getpLoadPath())
		);
	}
}
