/*
 * Copies a classpath resource to a temp file and returns its absolute path, caching that path per
 * resource so later calls reuse the file while it exists. Null is returned for a null path, a
 * missing resource or an I/O failure, which is printed.
 */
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

public class ResourceManager {
    private static final Hashtable<String, String> fileCache = new Hashtable<>();

    public static String extract(String jarFilePath) {
        return extract(jarFilePath, false);
    }

    public static String extract(String jarFilePath, boolean executable) {
        if (jarFilePath == null)return null;
        // A cached path is reused only while the file is still on disk; otherwise the resource is
        // copied again and the cache entry replaced.
        if (fileCache.containsKey(jarFilePath) && Files.exists(Paths.get(fileCache.get(jarFilePath)))) return fileCache.get(jarFilePath);
        try (InputStream fileStream = ResourceManager.class.getResourceAsStream(jarFilePath)) {
            if (fileStream == null)return null;
            // The resource name must contain a dot: "/bin/tool.sh" gives name "tool" and extension
            // ".sh", so the temp file is gaffers_tool_<random>.sh.
            String[] chopped = jarFilePath.split("\\/");
            String file = chopped[chopped.length - 1];
            String name = file.substring(0, file.lastIndexOf('.'));
            String extension = file.substring(file.lastIndexOf("."));
            File tempFile = File.createTempFile("gaffers_" + name + "_", extension);
            tempFile.deleteOnExit();
            try (OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[1024];
                int len = fileStream.read(buffer);
                while (len != -1) {
                    out.write(buffer, 0, len);
                    len = fileStream.read(buffer);
                }
            }
            // Execute bits are only set where the file system supports POSIX attributes; elsewhere
            // the flag has no effect.
            if (executable && FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(tempFile.toPath(), PosixFilePermissions.fromString("rwxrwxr-x"));
            }
            fileCache.put(jarFilePath, tempFile.getAbsolutePath());
            return tempFile.getAbsolutePath();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
