/*
 * Unchecked exception whose message joins a headline, the captured tool output and the process
 * error stream, leaving out each part that is empty or null.
 */
package com.melsavia.gafferscontrol.device.adapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.stream.Collectors;

class DeviceException extends RuntimeException {
  DeviceException(String message, LinkedList<String> response, InputStream errorStream) {
    // Example: message "X" with output [a, b] and a null stream gives "X\n [ Output was: \na\nb
    // \n]".
    super(
        message + safelyFormatResponse(response) + formatErrorStream(errorStream)
    );
  }

  private static String safelyFormatResponse(LinkedList<String> response) {
    if (response == null || response.isEmpty()) return "";
    return formatResponse(response);
  }

  private static String formatResponse(LinkedList<String> response) {
    return "\n [ Output was: \n" + String.join("\n", response) + " \n]";
  }

  private static String formatErrorStream(InputStream errorStream) {
    if (errorStream == null) return "";
    BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
    // Reading the lines drains the stream to its end.
    return "\n [ Error Stream contained: \n "
        + reader.lines().collect(Collectors.joining("\n"))
        + " \n ]";
  }
}
