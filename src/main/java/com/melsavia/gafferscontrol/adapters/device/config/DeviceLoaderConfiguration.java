/*
 * Holds fixed resource paths of the external compile and load tools, set once in the constructor
 * and only read through getters afterwards.
 */
package com.melsavia.gafferscontrol.adapters.device.config;

public class DeviceLoaderConfiguration {

    private final String bstcPath;
    private final String openSpinPath;
    private final String pLoadPath;
    private final String bstlPath;
    private final String fastspinWindowsPath;
    private final String fastspinOSXPath;

    public DeviceLoaderConfiguration() {
        // These entries have no file extension, while the Windows fastspin entry ends in .exe;
        // fastspin has separate Windows and macOS entries, whereas each other tool has one path
        // whatever the platform.
        bstcPath = "/com/melsavia/gafferscontrol/tools/bstc";
        openSpinPath = "/com/melsavia/gafferscontrol/tools/openspin";
        pLoadPath = "/com/melsavia/gafferscontrol/tools/pload";
        bstlPath = "/com/melsavia/gafferscontrol/tools/bstl";
        fastspinWindowsPath = "/com/melsavia/gafferscontrol/tools/v2/fastspin.exe";
        fastspinOSXPath = "/com/melsavia/gafferscontrol/tools/v2-osx/fastspin";

    }

    public String getBstcPath() {
        return bstcPath;
    }

    public String getOpenSpinPath() {
        return openSpinPath;
    }

    public String getpLoadPath() {
        return pLoadPath;
    }

    public String getBstlPath() {
        return bstlPath;
    }

    public String getFastspinWindowsPath() {
        return fastspinWindowsPath;
    }

    public String getFastspinOSXPath() {
        return fastspinOSXPath;
    }
}
