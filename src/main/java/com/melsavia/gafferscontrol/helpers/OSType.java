/*
 * Enumerates the operating system families the application tells apart.
 */
package com.melsavia.gafferscontrol.helpers;

public enum OSType {
    Windows,
    MacOS,
    Linux,
    Other
}
