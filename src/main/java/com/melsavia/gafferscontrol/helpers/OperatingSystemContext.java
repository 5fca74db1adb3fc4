/*
 * Declares queries for the current OS type and its file extension handling.
 */
package com.melsavia.gafferscontrol.helpers;

public interface OperatingSystemContext {
    OSType getOsType();
    String getOsFileExtension();
    String getPathOsFileExtension(String path);
}
