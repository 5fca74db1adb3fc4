/*
 * Compiles and loads a selected library onto a device in a JavaFX background service. Each start
 * wraps a CompileAndLoadAdapter in a DeviceServiceTask, which handles port selection, and the
 * task's list of strings becomes the service value. The adapter gets the current library plus
 * compiler, spin and loader paths from the configuration.
 */
package com.melsavia.gafferscontrol.device.service;

import com.melsavia.gafferscontrol.device.adapter.CompileAndLoadAdapter;
import com.melsavia.gafferscontrol.device.config.DeviceLoaderConfiguration;
import com.melsavia.gafferscontrol.device.tasks.DeviceServiceTask;
import com.melsavia.gafferscontrol.helpers.LocalMachineOperatingSystemContext;
import com.melsavia.gafferscontrol.helpers.OperatingSystemContext;
import com.melsavia.gafferscontrol.state.Library;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class DeviceLoaderService extends Service<List<String>> {

	private final DeviceLoaderConfiguration config = new DeviceLoaderConfiguration();
	private final ObjectProperty<Library> library = new SimpleObjectProperty<>(null);

	private final OperatingSystemContext operatingSystemContext = LocalMachineOperatingSystemContext.getInstance();

	public Library getLibrary() {
		return library.get();
	}

	/**
	 * Exposed so the GUI can bind the selection; the service itself reads it only when a task is
	 * created.
	 */
	public ObjectProperty<Library> libraryProperty() {
		return library;
	}

	public void setLibrary(final Library library) {
		this.library.set(library);
	}

	@Override
	protected Task<List<String>> createTask() {
		// Read once here, so changing the library while a task runs affects only the next start.
		final Library selectedLibrary = getLibrary();
		return new DeviceServiceTask(
				operatingSystemContext,
				new CompileAndLoadAdapter(
						selectedLibrary,
						config.getBstcPath(),
						config.getOpenSpinPath(),
						config.getpLoadPath(),
						operatingSystemContext
				)
		);
	}
}
