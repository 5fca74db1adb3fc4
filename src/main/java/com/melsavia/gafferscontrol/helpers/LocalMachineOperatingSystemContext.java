package com.melsavia.gafferscontrol.helpers;

/**
 * The operating system this JVM runs on, read once from the "os.name" property. The bundled tools
 * carry one file suffix per system: ".exe" on Windows, ".osx" on macOS, ".linux" on Linux, none on
 * any other system.
 */
public class LocalMachineOperatingSystemContext implements OperatingSystemContext {

    private static final LocalMachineOperatingSystemContext instance =
            new LocalMachineOperatingSystemContext(System.getProperty("os.name", ""));

    private final OSType osType;

    private LocalMachineOperatingSystemContext(String osName) {
        String name = osName.toLowerCase();
        if (name.startsWith("windows")) {
            osType = OSType.Windows;
        } else if (name.startsWith("mac")) {
            osType = OSType.MacOS;
        } else if (name.startsWith("linux")) {
            osType = OSType.Linux;
        } else {
            osType = OSType.Other;
        }
    }

    public static LocalMachineOperatingSystemContext getInstance() {
        return instance;
    }

    @Override
    public OSType getOsType() {
        return osType;
    }

    @Override
    public String getOsFileExtension() {
        switch (osType) {
            case Windows:
                return ".exe";
            case MacOS:
                return ".osx";
            case Linux:
                return ".linux";
            default:
                return "";
        }
    }

    @Override
    public String getPathOsFileExtension(String path) {
        return path + getOsFileExtension();
    }
}
