/*
 * Reports whether a device version has been explicitly stored by calling findChosenVersion rather
 * than getChosenVersion. With ConfigurationLocalRepository, that skips the cache and the fallback
 * to V2. The result is false when there is no row, when there are several, or when the read fails.
 */
package com.melsavia.gafferscontrol.application.userconfiguration.usecase;

import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.application.userconfiguration.persistence.ConfigurationRepository;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSelectionExistsInConfigurationUseCase {

    private static final Logger logger = LoggerFactory.getLogger(DeviceSelectionExistsInConfigurationUseCase.class);
    private final ConfigurationRepository configurationRepository;

    public DeviceSelectionExistsInConfigurationUseCase(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    public boolean apply() {
        Optional<DeviceVersion> chosenVersion = configurationRepository.findChosenVersion();

        chosenVersion.ifPresent(version -> {
            logger.debug("Found persisted device version {}", chosenVersion);
        });

        return chosenVersion.isPresent();
    }
}
