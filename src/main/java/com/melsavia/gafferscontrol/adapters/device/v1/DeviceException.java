/*
 * Package-private unchecked exception for the V1 adapter whose message appends the process output
 * lines and the error stream text to the base message, skipping the output when null or empty and
 * the stream when null.
 */
package com.melsavia.gafferscontrol.adapters.device.v1;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.stream.Collectors;

class DeviceException extends RuntimeException {

    DeviceException(String message, LinkedList<String> response, InputStream errorStream) {
        super(message + safelyFormatResponse(response) + formatErrorStream(errorStream));
    }

    private static String safelyFormatResponse(LinkedList<String> response) {
        if (response != null && !response.isEmpty()) {
            return formatResponse(response);
        }

        return "";
    }

    private static String formatResponse(LinkedList<String> response) {
        return "\n [ Output was: \n" + String.join("\n", response) + " \n]";
    }

    private static String formatErrorStream(InputStream errorStream) {
        if (errorStream == null) {
            return "";
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));

        // The stream is read to its end with the default charset and its lines are joined with
        // newlines, so lines a and b appear as "a\nb" inside the bracket.
        return "\n [ Error Stream contained: \n " + reader.lines().collect(Collectors.joining("\n")) + " \n ]";
    }

}
