package com.melsavia.gafferscontrol.adapters.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputHandler {

    private static final Logger logger = LoggerFactory.getLogger(OutputHandler.class);

    /**
     * All the work happens in the constructor. Stdout is read to its end before waiting for the
     * process, so exitValue() afterwards does not throw. Only stdout is collected; stderr stays
     * unread for the caller.
     */
    public OutputHandler(LinkedList<String> response, Process process) throws IOException, InterruptedException {

        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            response.add(inputLine);
            logger.debug("> " + inputLine);
        }
        in.close();

        process.waitFor();

    }
}
