/*
 * Supplies the classpath locations of the four bundled device tools. The values are fixed in the
 * constructor and given without an OS file extension, which the adapters add through
 * getPathOsFileExtension before extracting them.
 */
package com.melsavia.gafferscontrol.device.config;

public class DeviceLoaderConfiguration {
  private final String bstcPath;
  private final String openSpinPath;
  private final String pLoadPath;
  private final String bstlPath;

  public DeviceLoaderConfiguration() {
    this.bstcPath = "/com/melsavia/gafferscontrol/tools/bstc";
    this.openSpinPath = "/com/melsavia/gafferscontrol/tools/openspin";
    this.pLoadPath = "/com/melsavia/gafferscontrol/tools/pload";
    this.bstlPath = "/com/melsavia/gafferscontrol/tools/bstl";
  }

  public String getBstcPath() {
    return bstcPath;
  }

  public String getOpenSpinPath() {
    return openSpinPath;
  }

  public String getpLoadPath() {
    return pLoadPath;
  }

  public String getBstlPath() {
    return bstlPath;
  }
}
