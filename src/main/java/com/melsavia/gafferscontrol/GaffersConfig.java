/*
 * String constants shared by the application: base addresses for the remote API and downloads, a
 * firmware file pattern, a persistence unit name and a database path.
 */
package com.melsavia.gafferscontrol;

public final class GaffersConfig {

    public static final String URL_API_BASE = "https://client.stagelamp.example/api/";
    public static final String URL_DOWNLOADS = "http://stagelamp.example/downloads";
    public static final String FIRMWARE_EXT = "*.bin";
    public static final String PERSISTENCE_UNIT = "gafferscontrol-repo-local";

    public static final String DATABASE = "gafferscontrol/repository-local.odb";

}
