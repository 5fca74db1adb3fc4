/*
 * Writes the current library to a spin file, then compiles it and loads it onto a controller with
 * bundled command-line tools chosen by operating system. On macOS, one tool compiles the spin file
 * into a temporary binary and a second tool sends that binary to the port under /dev. On other
 * systems, a single tool compiles and uploads in one call. Every tool run adds its output to one
 * shared response list. A failed step goes through ErrorHandler, which throws, so later steps
 * never run and process returns only after every step succeeds.
 */
package com.melsavia.gafferscontrol.device.adapter;

import com.melsavia.gafferscontrol.helpers.OSType;
import com.melsavia.gafferscontrol.helpers.OperatingSystemContext;
import com.melsavia.gafferscontrol.helpers.ResourceManager;
import com.melsavia.gafferscontrol.state.Library;
import com.melsavia.gafferscontrol.state.converters.SpinWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

public class CompileAndLoadAdapter implements DeviceAdapter {

  private final Library library;
  /**
   * Resource paths of the tools, without the OS-specific extension; each is resolved through
   * getPathOsFileExtension and extracted before it runs.
   */
  private final String bstcPath;
  private final String openSpinPath;
  private final String pLoadPath;
  private final OperatingSystemContext operatingSystemContext;

  public CompileAndLoadAdapter(
      Library library, String bstcPath,
      String openSpinPath,
      String pLoadPath,
      OperatingSystemContext operatingSystemContext
  ) {
    this.library = library;
    this.bstcPath = bstcPath;
    this.openSpinPath = openSpinPath;
    this.pLoadPath = pLoadPath;
    this.operatingSystemContext = operatingSystemContext;
  }

  @Override
  public List<String> process(String device, Function<String, Void> updateMessage) throws Exception {
    LinkedList<String> response = new LinkedList<>();
    // first write the configuration spin file
    System.out.println("[SEND] Upload library to device");
    Path libraryPath = SpinWriter.getLibraryPath();

    // The spin file must exist before any tool runs, since each tool is given its absolute path.
    SpinWriter.writeToSpinFile(library, libraryPath);
      System.out.println("Spin file created at " + libraryPath.toAbsolutePath().toString());

    // then spit out the bytes
    if (operatingSystemContext.getOsType() == OSType.MacOS) {
      // The temporary file links the two macOS steps: the compiler writes to it and the loader
      // reads from it, so compiling must finish before uploading.
      File tempPath = File.createTempFile("gaffers_library_", ".binary");
      compileForMacOS(response, libraryPath, tempPath, updateMessage);
      uploadForMacOS(device, response, tempPath, updateMessage);
    } else {
      defaultCompileAndUpload(device, response, libraryPath, updateMessage);
    }
    return response;
  }

  private void defaultCompileAndUpload(String device, LinkedList<String> response, Path libraryPath, Function<String, Void> updateMessage) throws IOException, InterruptedException {
    String compiler = ResourceManager.extract(
      operatingSystemContext.getPathOsFileExtension(bstcPath), true
    );
    Process process;
    // A null device leaves out the -d argument and its value.
    if (device == null) {
      process = new ProcessBuilder(compiler, "-p0", libraryPath.toAbsolutePath().toString()).start();
    } else {
      process = new ProcessBuilder(compiler, "-d", device, "-p0", libraryPath.toAbsolutePath().toString()).start();
    }
    new OutputHandler(response, process);
    // Success needs both a zero exit code and a last output line starting with "Propeller Load
    // took"; a non-zero exit or any other last line ends in a DeviceException. Process.exitValue
    // throws if the process has not yet ended.
    if (process.exitValue() != 0
      || ! response.getLast().startsWith("Propeller Load took")) {
      new ErrorHandler("Failed to upload library to controller", response, updateMessage, process.getErrorStream()).apply();
    }
  }

  private void compileForMacOS(
          LinkedList<String> response,
          Path libraryPath,
          File tempPath,
          Function<String, Void> updateMessage
  ) throws IOException, InterruptedException {
    String compiler = ResourceManager.extract(operatingSystemContext.getPathOsFileExtension(openSpinPath), true);
    Process comproc = new ProcessBuilder(compiler, "-o", tempPath.toString(), libraryPath.toAbsolutePath().toString()).start();
    new OutputHandler(response, comproc);
    if (comproc.exitValue() != 0) {
      new ErrorHandler("Failed to upload library to controller", response, updateMessage, comproc.getErrorStream()).apply();
    }
  }

  private void uploadForMacOS(String device, LinkedList<String> response, File tempPath, Function<String, Void> updateMessage) throws IOException, InterruptedException {
    // A null device fails here before the loader is extracted, because apply always throws.
    if (device == null) {
      new ErrorHandler("Failed to upload library to controller", response, updateMessage, null).apply();
    }
    String loader = ResourceManager.extract(operatingSystemContext.getPathOsFileExtension(pLoadPath), true);
    Process process = new ProcessBuilder(loader, "/dev/" + device, tempPath.toString(), "-p1").start();
    new OutputHandler(response, process);
    if (process.exitValue() != 0) {
      new ErrorHandler("Failed to upload library to controller", response, updateMessage, process.getErrorStream()).apply();
    }
  }
}
