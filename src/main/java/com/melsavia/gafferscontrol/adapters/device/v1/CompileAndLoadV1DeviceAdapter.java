/*
 * Uploads a fixture library to a V1 controller: the library is written as a spin source file, then
 * external tools extracted from resources compile and load it. On macOS two steps run, a compile
 * to a temporary binary and a separate upload to /dev/<device>; elsewhere a single tool does both.
 * Each tool's stdout lines are appended to one shared response list, and each failure goes through
 * ErrorHandler, which reports to the callback and throws. The list is returned only on success.
 */
package com.melsavia.gafferscontrol.adapters.device.v1;

import com.melsavia.gafferscontrol.adapters.device.DeviceAdapter;
import com.melsavia.gafferscontrol.adapters.device.OutputHandler;
import com.melsavia.gafferscontrol.helpers.OSType;
import com.melsavia.gafferscontrol.helpers.OperatingSystemContext;
import com.melsavia.gafferscontrol.helpers.ResourceManager;
import com.melsavia.gafferscontrol.state.LibraryModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompileAndLoadV1DeviceAdapter implements DeviceAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CompileAndLoadV1DeviceAdapter.class);

    private final LibraryModel library;
    private final String bstcPath;
    private final String openSpinPath;
    private final String pLoadPath;
    private final OperatingSystemContext operatingSystemContext;

    public CompileAndLoadV1DeviceAdapter(LibraryModel library, String bstcPath, String openSpinPath, String pLoadPath, OperatingSystemContext operatingSystemContext) {
        this.library = library;
        this.bstcPath = bstcPath;
        this.openSpinPath = openSpinPath;
        this.pLoadPath = pLoadPath;
        this.operatingSystemContext = operatingSystemContext;
    }

    @Override
    public List<String> process(String device, Function<String, Void> updateMessage) throws Exception {

        LinkedList<String> response = new LinkedList<>();

        logger.debug("[SEND] Upload library to device");
        // The spin path is cached for the JVM, so repeated uploads rewrite the same temporary
        // file.
        Path libraryPath = SpinWriterV1Device.getLibraryPath();
        SpinWriterV1Device.writeToSpinFile(library, libraryPath);
        logger.debug("Spin file created at " + libraryPath.toAbsolutePath().toString());

        if (operatingSystemContext.getOsType() == OSType.MacOS) {
            File tempPath = File.createTempFile("gaffers_library_", ".binary");
            // Removed at JVM exit, as the spin file is.
            tempPath.deleteOnExit();
            compileForMacOS(response, libraryPath, tempPath, updateMessage);
            uploadForMacOS(device, response, tempPath, updateMessage);
        } else {
            defaultCompileAndUpload(device, response, libraryPath, updateMessage);
        }


        return response;
    }

    private void defaultCompileAndUpload(String device, LinkedList<String> response, Path libraryPath,
                                         Function<String, Void> updateMessage) throws IOException, InterruptedException {
        String compiler = ResourceManager.extract(operatingSystemContext.getPathOsFileExtension(bstcPath), true);
        Process process;
        // With a null device no -d option is passed; otherwise the device name goes right after
        // -d.
        if (device == null) {
            process = new ProcessBuilder(compiler, "-p0", libraryPath.toAbsolutePath().toString()).start();
        } else {
            process = new ProcessBuilder(compiler, "-d", device, "-p0", libraryPath.toAbsolutePath().toString()).start();
        }

        // Blocks until the process ends, filling response with its stdout lines.
        OutputHandler output = new OutputHandler(response, process);

        // Success needs both a zero exit code and a last output line starting with "Propeller Load
        // took"; if the tool printed nothing, getLast throws NoSuchElementException.
        if (process.exitValue() != 0 || !response.getLast().startsWith("Propeller Load took")) {
            new ErrorHandler("Failed to upload library to controller", response, updateMessage, output.getErrorStream()).apply();
        }
    }

    private void compileForMacOS(LinkedList<String> response, Path libraryPath, File tempPath, Function<String, Void> updateMessage) throws IOException, InterruptedException {
        String compiler = ResourceManager.extract(operatingSystemContext.getPathOsFileExtension(openSpinPath), true);

        // Compile spin file only for Mac.
        Process comproc = new ProcessBuilder(compiler, "-o", tempPath.toString(), libraryPath.toAbsolutePath().toString()).start();
        // Only stdout goes into response; on failure, stderr reaches the exception through
        // getErrorStream.
        OutputHandler output = new OutputHandler(response, comproc);
        if (comproc.exitValue() != 0) {
            new ErrorHandler("Failed to upload library to controller", response, updateMessage, output.getErrorStream()).apply();
        }
    }

    private void uploadForMacOS(String device, LinkedList<String> response, File tempPath, Function<String, Void> updateMessage) throws IOException, InterruptedException {
        // The macOS upload needs an explicit device name; with null it fails before any tool is
        // extracted, with no error stream attached.
        if (device == null) {
            new ErrorHandler("Failed to upload library to controller", response, updateMessage, null).apply();
        }

        String loader = ResourceManager.extract(operatingSystemContext.getPathOsFileExtension(pLoadPath), true);
        // The device path is built by prefixing /dev/ to the bare name, and the file loaded is the
        // binary that compileForMacOS wrote.
        Process process = new ProcessBuilder(loader, "/dev/" + device, tempPath.toString(), "-p1").start();
        OutputHandler output = new OutputHandler(response, process);
        if (process.exitValue() != 0) {
            new ErrorHandler("Failed to upload library to controller", response, updateMessage, output.getErrorStream()).apply();
        }
    }
}
