/*
 * Builds an unchecked exception whose message joins a base text, the collected process output
 * lines and the full text of an error stream, adding each section only when it is present.
 */
package com.melsavia.gafferscontrol.adapters.device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.stream.Collectors;

public class DeviceException extends RuntimeException {

    public DeviceException(String message, LinkedList<String> response, InputStream errorStream) {
        super(message + safelyFormatResponse(response) + formatErrorStream(errorStream));
    }

    private static String safelyFormatResponse(LinkedList<String> response) {
        // Null and empty lists both add nothing, so the message is the base text plus any error
        // stream section.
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

        // Reads the stream to its end with the platform default charset and joins its lines with
        // newlines, so lines a and b give "a\nb" inside the bracket.
        return "\n [ Error Stream contained: \n " + reader.lines().collect(Collectors.joining("\n")) + " \n ]";
    }

}
