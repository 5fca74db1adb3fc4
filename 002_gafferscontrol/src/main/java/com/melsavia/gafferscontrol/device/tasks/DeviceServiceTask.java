/*
 * Background task that picks a serial port and hands it to a DeviceAdapter, which does the actual
 * upload. On Windows and macOS it takes the last listed port; elsewhere it passes null. If that
 * first attempt throws a RuntimeException, it asks the user for a port in a dialog on the FX
 * thread and tries once more. Adapter errors are reported through updateMessage, so the owning
 * service exposes them as its message.
 */
package com.melsavia.gafferscontrol.device.tasks;

import com.fazecast.jSerialComm.SerialPort;
import com.melsavia.gafferscontrol.device.adapter.DeviceAdapter;
import com.melsavia.gafferscontrol.device.gui.DeviceSelection;
import com.melsavia.gafferscontrol.helpers.OSType;
import com.melsavia.gafferscontrol.helpers.OperatingSystemContext;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class DeviceServiceTask extends Task<List<String>> {
	protected final OperatingSystemContext operatingSystemContext;
	private final DeviceAdapter deviceAdapter;

	public DeviceServiceTask(final OperatingSystemContext operatingSystemContext, final DeviceAdapter deviceAdapter) {
		this.operatingSystemContext = operatingSystemContext;
		this.deviceAdapter = deviceAdapter;
	}

	@Override
	protected List<String> call() throws Exception {
		try {
			//Automatically pick the last listed COM-port
			if (operatingSystemContext.getOsType() == OSType.Windows || operatingSystemContext.getOsType() == OSType.MacOS) {
				return uploadToDevice(DeviceSelection.getComPortList().getLast().getSystemPortName());
			} else { //Linux and others
				return uploadToDevice(null);
			}

		} catch (final RuntimeException ex) {

			// Any RuntimeException from choosing the port or from the first upload lands here, and
			// its trace goes to System.err.
			ex.printStackTrace();

			//Prompt user to pick com-port
			final FutureTask<Optional<SerialPort>> portSelectionTask = new FutureTask<>(() -> {
				final DeviceSelection popup = new DeviceSelection();
				return popup.showAndWait();
			});

			Platform.runLater(portSelectionTask);

			// get blocks this worker thread until the dialog closes on the FX thread; an exception
			// from this second upload is not caught and fails the task.
			Optional<SerialPort> port = portSelectionTask.get();
			if (port.isPresent()) {

				return uploadToDevice(port.get().getSystemPortName());
			} else {

				// A cancelled dialog fails the task with this text as its message, which the
				// firmware menu's failure toast then shows.
				final String err = "No Device Port Selected";
				updateMessage(err);
				throw new RuntimeException(err);
			}
		}
	}

	private List<String> uploadToDevice(String device) throws Exception {
		// The error callback forwards each adapter message to updateMessage and returns null.
		return deviceAdapter.process(device, err -> { updateMessage(err); return null; });
	}
}
