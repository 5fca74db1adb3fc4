/*
 * Returns the device version the application should use by delegating to getChosenVersion. With
 * ConfigurationLocalRepository this is the cached or stored choice, or V2 when none exists. Unlike
 * the existence check, it always yields a version.
 */
package com.melsavia.gafferscontrol.application.userconfiguration.usecase;

import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.application.userconfiguration.persistence.ConfigurationRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSelectedDeviceVersionInTheUserConfigurationUseCase {
    private static final Logger logger = LoggerFactory.getLogger(GetSelectedDeviceVersionInTheUserConfigurationUseCase.class);
    private final ConfigurationRepository configurationRepository;

    public GetSelectedDeviceVersionInTheUserConfigurationUseCase(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    public DeviceVersion apply() {
        return configurationRepository.getChosenVersion();
    }
}
