/*
 * Declares one operation that processes a named device, reports progress through a callback and
 * returns output lines.
 */
package com.melsavia.gafferscontrol.adapters.device;

import java.util.List;
import java.util.function.Function;

public interface DeviceAdapter {

    List<String> process(String device, Function<String, Void> updateMessage) throws Exception;

}
