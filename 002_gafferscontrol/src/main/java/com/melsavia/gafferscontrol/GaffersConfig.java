/*
 * Holds fixed constants: the API base address, the downloads address and the firmware file-name
 * pattern.
 */
package com.melsavia.gafferscontrol;

public final class GaffersConfig {
  public final static String URL_API_BASE       = "https://lighting-app.example/api/v1/";
  public final static String URL_DOWNLOADS      = "http://lighting-app.example/downloads";
  public final static String FIRMWARE_EXT       = "*.bin";
}
