/*
 * Persists the selected device version through the repository and then logs it. With
 * ConfigurationLocalRepository a save replaces any earlier choice. A failed save throws a
 * RuntimeException before the log line, so the debug message only follows a completed save.
 */
package com.melsavia.gafferscontrol.application.userconfiguration.usecase;

import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.application.userconfiguration.persistence.ConfigurationRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveSelectedDeviceVersionInTheUserConfigurationUseCase {

    private static final Logger logger = LoggerFactory.getLogger(SaveSelectedDeviceVersionInTheUserConfigurationUseCase.class);
    private final ConfigurationRepository configurationRepository;

    public SaveSelectedDeviceVersionInTheUserConfigurationUseCase(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    public void apply(DeviceVersion selectedVersion) {
        configurationRepository.saveChosenVersion(selectedVersion);
        logger.debug("Persisted {} as the current configured device version.", selectedVersion.toString());
    }

}
