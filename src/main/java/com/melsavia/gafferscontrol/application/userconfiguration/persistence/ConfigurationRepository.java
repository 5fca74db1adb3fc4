/*
 * Abstracts where the chosen device version is kept: getChosenVersion returns a version,
 * findChosenVersion may be empty, and it also offers save and delete.
 */
package com.melsavia.gafferscontrol.application.userconfiguration.persistence;

import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;

import java.util.Optional;

public interface ConfigurationRepository {
    DeviceVersion getChosenVersion();
    Optional<DeviceVersion> findChosenVersion();
    void saveChosenVersion(DeviceVersion version);
    void deleteConfigurations();
}
