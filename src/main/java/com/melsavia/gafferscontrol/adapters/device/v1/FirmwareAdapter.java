/*
 * Uploads a firmware binary to a controller by running an external loader tool as a separate
 * process. process picks the branch from the OS type. On macOS the loader is aimed at a /dev port,
 * so a device name is required. On other systems the device option is added only when a name is
 * given. Each branch hands the process to OutputHandler, which gathers the stdout lines and waits
 * for the process to exit, then checks the exit code and reports a nonzero code through
 * ErrorHandler.
 */
package com.melsavia.gafferscontrol.adapters.device.v1;

import com.melsavia.gafferscontrol.adapters.device.DeviceAdapter;
import com.melsavia.gafferscontrol.adapters.device.OutputHandler;
import com.melsavia.gafferscontrol.helpers.OSType;
import com.melsavia.gafferscontrol.helpers.OperatingSystemContext;
import com.melsavia.gafferscontrol.helpers.ResourceManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the firmware binary at firmwarePath onto the device, using a different loader on macOS
 * than on other systems.
 */
public class FirmwareAdapter implements DeviceAdapter {

    private static final Logger logger = LoggerFactory.getLogger(FirmwareAdapter.class);

    private final OperatingSystemContext operatingSystemContext;
    private final Path firmwarePath;
    /**
     * Loader used on systems other than macOS.
     */
    private final String bstlPath;
    /**
     * Loader used on macOS only.
     */
    private final String ploadPath;

    public FirmwareAdapter(OperatingSystemContext operatingSystemContext, Path firmwarePath, String bstlPath, String ploadPath) {
        this.operatingSystemContext = operatingSystemContext;
        this.firmwarePath = firmwarePath;
        this.bstlPath = bstlPath;
        this.ploadPath = ploadPath;
    }

    @Override
    public List<String> process(String device, Function<String, Void> updateMessage) throws Exception {
        // Each branch builds its own response list, so every call returns only that run's output.
        if (operatingSystemContext.getOsType() == OSType.MacOS) {
            return handleMacOS(device, updateMessage);
        }
        return handleDefault(device, updateMessage);
    }

    /**
     * Unlike the library upload, success here is judged on the exit code only. device may be null.
     */
    private List<String> handleDefault(String device, Function<String, Void> updateMessage) throws IOException, InterruptedException {
        LinkedList<String> response = new LinkedList<>();

        logger.debug("[SEND] Upload firmware to device");

        // The OS file extension is added to the configured path before ResourceManager.extract
        // gives the command that is run.
        String loader = ResourceManager.extract(operatingSystemContext.getPathOsFileExtension(bstlPath), true);
        Process process;
        // With no device, the -d option and its value are left out entirely, and the port is left
        // to the loader.
        if (device == null) {
            process = new ProcessBuilder(loader, "-p3", firmwarePath.toAbsolutePath().toString()).start();
        } else {
            process = new ProcessBuilder(loader, "-d", device, "-p3", firmwarePath.toAbsolutePath().toString()).start();
        }
        // This must run before exitValue(), since the constructor waits for the process to end and
        // exitValue() throws on a live process.
        OutputHandler output = new OutputHandler(response, process);
        if (process.exitValue() != 0) {
            new ErrorHandler("Failed to upload firmware to controller", response, updateMessage, output.getErrorStream()).apply();
        }

        return response;
    }

    /**
     * device is required because it becomes a /dev path; null fails before any tool starts.
     */
    private List<String> handleMacOS(String device, Function<String, Void> updateMessage) throws IOException, InterruptedException {
        LinkedList<String> response = new LinkedList<>();

        // Without this check, the command would be built with "/dev/null" as the port.
        if (device == null) {
            new ErrorHandler("Failed to upload library to controller", response, updateMessage, null).apply();
        }

        String loader = ResourceManager.extract(operatingSystemContext.getPathOsFileExtension(ploadPath), true);
        // This loader takes the port first, then the file, then the option.
        Process process = new ProcessBuilder(loader, "/dev/" + device, firmwarePath.toAbsolutePath().toString(), "-p3").start();
        OutputHandler output = new OutputHandler(response, process);

        if (process.exitValue() != 0) {
            new ErrorHandler("Failed to upload library to controller", response, updateMessage, output.getErrorStream()).apply();
        }

        // Holds the loader's stdout lines in the order they were read.
        return response;
    }
}
