package com.melsavia.gafferscontrol.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Hashtable;

/**
 * Class to help extract resources from the jar into temporary files on the filesystem.
 */
public class ResourceManager {
    /**
     * Maps a jar resource path to the absolute path of its extracted temp file.
     */
    private static final Hashtable<String, String> fileCache = new Hashtable<String, String>();

    public static String extract(String jarFilePath) {
        return extract(jarFilePath, false);
    }

    public static String extract(String jarFilePath, boolean executable) {
        // A null path and a missing resource both give null, as does an IOException, so callers
        // must check for it.
        if (jarFilePath == null) return null;

        // A cached file is only reused while it still exists on disk, and, when an executable is
        // asked for, is one.
        if (fileCache.containsKey(jarFilePath) && Files.exists(Paths.get(fileCache.get(jarFilePath)))
                && (!executable || Files.isExecutable(Paths.get(fileCache.get(jarFilePath))))) return fileCache.get(jarFilePath);

        try {
            InputStream fileStream = ResourceManager.class.getResourceAsStream(jarFilePath);
            if (fileStream == null) return null;

            // Determine if the file has an extension
            String[] chopped = jarFilePath.split("\\/");
            // Only the last path segment names the temp file. For example "/bin/tool.sh" gives the
            // name "tool" and the extension ".sh".
            String file = chopped[chopped.length-1];

            File tempFile;
            if (file.contains(".")) {
                String name = file.substring(0, file.lastIndexOf('.'));
                String extension = file.substring(file.lastIndexOf("."));

                tempFile = File.createTempFile("gaffers_" + name + "_", extension);
            } else {
                tempFile = File.createTempFile("gaffers_" + file, "bin");
            }
            // The extracted files are removed when the JVM exits, so the returned paths are only
            // valid for this process.
            tempFile.deleteOnExit();

            OutputStream out = new FileOutputStream(tempFile);

            byte[] buffer = new byte[1024];
            int len = fileStream.read(buffer);

            while (len != -1) {
                out.write(buffer, 0, len);
                len = fileStream.read(buffer);
            }

            // Windows and certain other operating systems don't have the posix attribute view.
            if (executable && FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                // Applied only when executable is requested and the file system supports POSIX
                // attributes.
                Files.setPosixFilePermissions(tempFile.toPath(), PosixFilePermissions.fromString("rwxrwxr-x"));
            }

            fileCache.put(jarFilePath, tempFile.getAbsolutePath());

            fileStream.close();
            out.close();

            return tempFile.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
