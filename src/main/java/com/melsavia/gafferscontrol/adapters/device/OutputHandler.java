package com.melsavia.gafferscontrol.adapters.device;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputHandler {

    private static final Logger logger = LoggerFactory.getLogger(OutputHandler.class);

    private final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    /**
     * All the work happens in the constructor. Stdout is read to its end while a second thread
     * drains stderr, so a tool that writes much to stderr does not block; then the process is
     * waited for, so exitValue() afterwards does not throw. Only stdout is collected; stderr is
     * kept for getErrorStream.
     */
    public OutputHandler(LinkedList<String> response, Process process) throws IOException, InterruptedException {

        Thread errorReader = new Thread(() -> {
            try {
                process.getErrorStream().transferTo(errors);
            } catch (IOException e) {
                logger.error("Failed to read the error stream", e);
            }
        });
        errorReader.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            response.add(inputLine);
            logger.debug("> " + inputLine);
        }
        in.close();

        process.waitFor();
        errorReader.join();

    }

    /**
     * What the process wrote to stderr, read in place of the process's own error stream, which
     * the constructor has drained.
     */
    public InputStream getErrorStream() {
        return new ByteArrayInputStream(errors.toByteArray());
    }
}
