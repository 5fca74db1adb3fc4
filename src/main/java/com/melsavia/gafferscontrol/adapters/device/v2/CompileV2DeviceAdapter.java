package com.melsavia.gafferscontrol.adapters.device.v2;

import com.melsavia.gafferscontrol.adapters.device.DeviceException;
import com.melsavia.gafferscontrol.adapters.device.OutputHandler;
import com.melsavia.gafferscontrol.adapters.device.v1.FirmwareAdapter;
import com.melsavia.gafferscontrol.helpers.ResourceManager;
import com.melsavia.gafferscontrol.state.LibraryModel;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompileV2DeviceAdapter {

    private static final Logger logger = LoggerFactory.getLogger(FirmwareAdapter.class);

    private final LibraryModel library;
    private final String fastspinPath;

    public CompileV2DeviceAdapter(LibraryModel library, String fastspinPath) {
        this.library = library;
        this.fastspinPath = fastspinPath;
    }

    /**
     * Writes the library to the cached spin file, compiles it into file with the extracted
     * fastspin executable, and returns the compiler output ending with "success". On any exception
     * it logs, reports through errorHandler and throws, so the task running it fails.
     */
    public List<String> generateSpinFile(File file, Function<String, Void> errorHandler) {
        try {
            Path spinFilePath = SpinWriterV2Device.getSpinFileCachePath();
            SpinWriterV2Device.writeToSpinFile(library, spinFilePath);
            logger.debug("Wrote spin file to {}", spinFilePath.toString());

            String executable = ResourceManager.extract(fastspinPath, true);

            Process comproc = new ProcessBuilder(
                    executable,
                    "-2",
                    "-c",
                    "-O0",
                    "-o",
                    file.toPath().toAbsolutePath().toString(),
                    spinFilePath.toAbsolutePath().toString()
            ).start();

            LinkedList<String> response = new LinkedList<>();
            OutputHandler output = new OutputHandler(response, comproc);
            // A non-zero exit is thrown and caught below, which logs the collected output.
            if (comproc.exitValue() != 0) {
                throw new DeviceException("Exception occured while calling the fastspin executable", response, output.getErrorStream());
            }
            // Added as the last entry only when the exit code is 0.
            response.add("success");
            return response;
        } catch (Exception e) {
            logger.error("Exception occured while generating the binary", e);
            errorHandler.apply("An unexpected error occured while generating the binary.");
            throw new IllegalStateException("Failed to generate the binary", e);
        }
    }
}
