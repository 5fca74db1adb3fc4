/*
 * Package-private helper for the V1 adapter: apply logs the error text, hands it to the progress
 * callback, then always throws a v1 DeviceException carrying the output lines and error stream.
 */
package com.melsavia.gafferscontrol.adapters.device.v1;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ErrorHandler {

    private static final Logger logger = LoggerFactory.getLogger(ErrorHandler.class);

    private final String error;
    private final LinkedList<String> response;
    private final Function<String, Void> updateMessage;
    private final InputStream errorStream;

    ErrorHandler(String error, LinkedList<String> response, Function<String, Void> updateMessage, InputStream errorStream) {
        this.error = error;
        this.response = response;
        this.updateMessage = updateMessage;
        this.errorStream = errorStream;
    }

    void apply() {
        logger.error("> " + error);
        updateMessage.apply(error);
        // Because the throw is unconditional, adapter code after an apply call runs only when the
        // failure branch was not taken.
        throw new DeviceException(error, response, errorStream);
    }
}
