/*
 * Bundles an error text with process output, a progress callback and an error stream; apply logs
 * the text, passes it to the callback, then always throws a DeviceException built from them.
 */
package com.melsavia.gafferscontrol.adapters.device;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorHandler {

    private static final Logger logger = LoggerFactory.getLogger(ErrorHandler.class);

    private final String error;
    private final LinkedList<String> response;
    private final Function<String, Void> updateMessage;
    private final InputStream errorStream;

    public ErrorHandler(String error, LinkedList<String> response, Function<String, Void> updateMessage, InputStream errorStream) {
        this.error = error;
        this.response = response;
        this.updateMessage = updateMessage;
        this.errorStream = errorStream;
    }

    public void apply() {
        logger.error("> " + error);
        updateMessage.apply(error);
        // The throw is unconditional, so a call to apply never returns normally and ends the
        // caller's flow.
        throw new DeviceException(error, response, errorStream);
    }

}
