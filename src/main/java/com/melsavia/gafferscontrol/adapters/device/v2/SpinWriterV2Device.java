/*
 * Supplies one temporary .spin path for the process and fills it from a library model through
 * SpinFileV2Device.
 */
package com.melsavia.gafferscontrol.adapters.device.v2;

import com.melsavia.gafferscontrol.adapters.device.v2.spin.SpinFileV2Device;
import com.melsavia.gafferscontrol.state.LibraryModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;

public final class SpinWriterV2Device {

    private static String libraryFilePathCache;

    public static Path getSpinFileCachePath() throws IOException {
        Path path;
        // Only the first call creates the file, marked to be deleted at JVM exit, and keeps its
        // absolute path; later calls rebuild a Path from that string, so each call returns the
        // same file.
        if (libraryFilePathCache == null) {
            File tempFile = File.createTempFile("gaffers_library_", ".spin");
            tempFile.deleteOnExit();
            path = tempFile.toPath();
            libraryFilePathCache = path.toAbsolutePath().toString();
        } else {
            path = FileSystems.getDefault().getPath(libraryFilePathCache);
        }
        return path;
    }

    public static void writeToSpinFile(LibraryModel library, Path path) {
        new SpinFileV2Device(library).write(path);
    }
}
