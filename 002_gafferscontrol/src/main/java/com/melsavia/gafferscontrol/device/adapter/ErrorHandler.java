/*
 * Reports a failed device step three ways: it prints the error, passes it to the caller's message
 * callback, then throws a DeviceException carrying the output and error stream.
 */
package com.melsavia.gafferscontrol.device.adapter;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.function.Function;

class ErrorHandler {
  private final String error;
  private final LinkedList<String> response;
  private final Function<String, Void> updateMessage;
  private final InputStream errorStream;

  ErrorHandler(
      String error,
      LinkedList<String> response,
      Function<String, Void> updateMessage,
      InputStream errorStream
  ) {
    this.error = error;
    this.response = response;
    this.updateMessage = updateMessage;
    this.errorStream = errorStream;
  }

  /**
   * Never returns normally, so code after a call to apply does not run.
   */
  void apply() {
    System.out.println("> " + error);
    updateMessage.apply(error);
    throw new DeviceException(error, response, errorStream);
  }
}
