/*
 * Runs one device operation in the background and returns the adapter's output lines. call reads
 * the user's selected device version. It then either uploads through the device adapter (for V1,
 * or whenever no V2 adapter is given) or asks where to save a V2 binary and generates it. Both
 * routes need UI: the V1 fallback port dialog and the V2 save dialog run on the FX thread through
 * a FutureTask posted with Platform.runLater, while this worker thread blocks on get until the
 * user answers. Adapter error messages are forwarded to the task's message property.
 */
package com.melsavia.gafferscontrol.adapters.gui.deviceupload.task;

import com.fazecast.jSerialComm.SerialPort;
import com.melsavia.gafferscontrol.adapters.device.DeviceAdapter;
import com.melsavia.gafferscontrol.adapters.device.v2.CompileV2DeviceAdapter;
import com.melsavia.gafferscontrol.adapters.gui.deviceupload.selectiondialog.DeviceSelectionDialog;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.helpers.OSType;
import com.melsavia.gafferscontrol.helpers.OperatingSystemContext;
import com.melsavia.gafferscontrol.main.BeanConfiguration;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceServiceTask extends Task<List<String>> {
    protected final OperatingSystemContext operatingSystemContext;
    private final DeviceAdapter deviceAdapter;
    private final CompileV2DeviceAdapter v2DeviceAdapter;
    private static final Logger logger = LoggerFactory.getLogger(DeviceServiceTask.class);


    public DeviceServiceTask(OperatingSystemContext operatingSystemContext,
                             DeviceAdapter deviceAdapter,
                             CompileV2DeviceAdapter v2DeviceAdapter) {
        this.operatingSystemContext = operatingSystemContext;
        this.deviceAdapter = deviceAdapter;
        this.v2DeviceAdapter = v2DeviceAdapter;
    }



    /**
     * The version is read each time the task runs. Anything other than V1 takes the V2 route, unless
     * there is no V2 adapter (the firmware update): then the device adapter runs for every version.
     */
    protected List<String> call() throws Exception {
        DeviceVersion deviceVersion = BeanConfiguration
                .getSelectedDeviceVersionInTheUserConfigurationUseCase()
                .apply();
        if(deviceVersion == DeviceVersion.V1 || v2DeviceAdapter == null) {
            return callVersion1Device();
        } else {
            return callVersion2Device();
        }
    }

    private List<String> callVersion1Device() throws Exception {
        // If uploading fails, ask the user to select the port in a dialog and try uploading again.
        try {
            // On Windows and macOS, the last detected port is used; elsewhere no port is passed
            if(    operatingSystemContext.getOsType() == OSType.Windows
                    || operatingSystemContext.getOsType() == OSType.MacOS) {
                // If no ports are detected, getLast throws NoSuchElementException, which is a
                // RuntimeException, so the catch below opens the port dialog instead.
                List<String> result = uploadToDevice(
                        DeviceSelectionDialog.getComPortList().getLast().getSystemPortName());
                // Progress is marked complete and succeeded is called only on this branch; the
                // other branches return without either.
                this.updateProgress(10L, 10L);
                this.succeeded();
                return result;
            } else {
                return uploadToDevice(null);
            }
        } catch (RuntimeException ex) {
            // Only a RuntimeException leads to the dialog and retry; checked exceptions from the
            // adapter propagate and fail the task.
            ex.printStackTrace();
            FutureTask<Optional<SerialPort>> portSelectionTask = new FutureTask<>(() -> {
                return new DeviceSelectionDialog().showAndWait();
            });
            Platform.runLater(portSelectionTask);
            // Blocks this worker thread until the dialog closes. The retry below happens once, so
            // a second failure propagates.
            Optional<SerialPort> port = portSelectionTask.get();
            if (port.isPresent()) {
                return uploadToDevice(port.get().getSystemPortName());
            } else {
                String err = "No Device Port Selected";
                updateMessage(err);
                throw new RuntimeException(err);
            }
        }
    }

    private List<String> callVersion2Device() throws ExecutionException, InterruptedException {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter =
                new FileChooser.ExtensionFilter("GCL binary files (*.GCL)", "*.GCL");
        fileChooser.getExtensionFilters().add(extFilter);
        // Both the save dialog and the generation run on the FX thread, where the FileChooser has
        // to be shown; the worker only waits for the result.
        FutureTask<List<String>> v2BinaryGenration = new FutureTask<>(() -> {
            // The dialog's owner is a new Stage that is never shown, not an application window.
            File file = fileChooser.showSaveDialog(new Stage());
            updateMessage("Generating the binary");
            if(file != null) {
                // The callback forwards each error to the task message; it must return a value, so
                // it returns null.
                List<String> output = v2DeviceAdapter.generateSpinFile(file, err -> {
                    updateMessage(err);
                    return null;
                });
                logger.debug("V2 binary generation thread finished");
                return output;
            } else {
                // The user cancelled the save dialog
                return null;
            }
        });
        Platform.runLater(v2BinaryGenration);
        // A cancelled save yields null here, so the task succeeds with a null list.
        return v2BinaryGenration.get();
    }

    private List<String> uploadToDevice(String device) throws Exception {
        // The port name is null on the path that is neither Windows nor macOS, and adapter errors
        // go to the task message.
        return deviceAdapter.process(device, err -> {
            updateMessage(err);
            return null;
        });
    }
}
