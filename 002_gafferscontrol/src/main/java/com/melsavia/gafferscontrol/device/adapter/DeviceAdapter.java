/*
 * Contract for sending something to a device, reporting progress through a message callback.
 */
package com.melsavia.gafferscontrol.device.adapter;

import java.util.List;
import java.util.function.Function;

public interface DeviceAdapter {

  List<String> process(final String device, final Function<String, Void> updateMessage) throws Exception;
}
