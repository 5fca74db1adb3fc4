/*
 * Uploads a firmware file at a fixed path to a controller with a bundled loader tool chosen by
 * operating system. On macOS, the loader gets the device as a path under /dev and needs a device
 * name. On other systems, the other loader accepts a null device and is then run without -d. Each
 * call builds a fresh response list, judges success by exit code alone, and throws a
 * DeviceException through ErrorHandler on failure.
 */
package com.melsavia.gafferscontrol.device.adapter;

import com.melsavia.gafferscontrol.helpers.OSType;
import com.melsavia.gafferscontrol.helpers.OperatingSystemContext;
import com.melsavia.gafferscontrol.helpers.ResourceManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

public class FirmwareAdapter implements DeviceAdapter {
  private final OperatingSystemContext operatingSystemContext;
  private final Path firmwarePath;
  private final String bstlPath;
  private final String ploadPath;

  public FirmwareAdapter(
      OperatingSystemContext operatingSystemContext,
      Path firmwarePath,
      String bstlPath,
      String ploadPath
  ) {
    this.operatingSystemContext = operatingSystemContext;
    this.firmwarePath = firmwarePath;
    this.bstlPath = bstlPath;
    this.ploadPath = ploadPath;
  }

  @Override
  public List<String> process(String device, Function<String, Void> updateMessage) throws Exception {
    if (operatingSystemContext.getOsType() == OSType.MacOS) {
      return handleMacOS(device, updateMessage);
    } else {
      return handleDefault(device, updateMessage);
    }
  }

  private List<String> handleDefault(String device, Function<String, Void> updateMessage) throws IOException, InterruptedException {
    LinkedList<String> response = new LinkedList<>();
    // spit out the bytes
    System.out.println("[SEND] Upload firmware to device");

    Process process;
    // The loader is extracted from resources on every call, after its OS-specific extension is
    // added.
    String loader = ResourceManager.extract(operatingSystemContext.getPathOsFileExtension(bstlPath), true);
    if (device == null) {
      process = new ProcessBuilder(loader, "-p3", firmwarePath.toAbsolutePath().toString()).start();
    } else {
      process = new ProcessBuilder(loader, "-d", device, "-p3", firmwarePath.toAbsolutePath().toString()).start();
    }
    new OutputHandler(response, process);
    if (process.exitValue() != 0) {
      new ErrorHandler("Failed to upload firmware to controller", response, updateMessage, process.getErrorStream()).apply();
    }
    return response;
  }

  private List<String> handleMacOS(String device, Function<String, Void> updateMessage) throws IOException, InterruptedException {
    LinkedList<String> response = new LinkedList<>();
    // apply throws, so a null device never reaches the /dev path built below.
    if (device == null) {
      new ErrorHandler("Failed to upload library to controller", response, updateMessage, null).apply();
    }
    String loader = ResourceManager.extract(operatingSystemContext.getPathOsFileExtension(ploadPath), true);
    Process process = new ProcessBuilder(loader, "/dev/" + device, firmwarePath.toAbsolutePath().toString(), "-p3").start();
    new OutputHandler(response, process);
    // Unlike the library upload, no output line is checked here.
    if (process.exitValue() != 0) {
      new ErrorHandler("Failed to upload library to controller", response, updateMessage, process.getErrorStream()).apply();
    }
    return response;
  }

}
