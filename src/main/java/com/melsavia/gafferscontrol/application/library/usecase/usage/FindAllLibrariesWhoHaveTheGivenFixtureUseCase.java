/*
 * Looks up which libraries contain a given fixture for the device version the user has currently
 * chosen, and returns their names. The chosen version comes from the configuration repository and
 * is widened to the list of versions compatible with it, including itself. The library
 * repository's fixture query then receives both the fixture id and that version list.
 */
package com.melsavia.gafferscontrol.application.library.usecase.usage;

import com.melsavia.gafferscontrol.application.library.entity.LibraryEntity;
import com.melsavia.gafferscontrol.application.library.persistence.LibraryRepository;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.application.userconfiguration.persistence.ConfigurationRepository;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindAllLibrariesWhoHaveTheGivenFixtureUseCase {

    private static final Logger logger = LoggerFactory.getLogger(FindAllLibrariesWhoHaveTheGivenFixtureUseCase.class);

    private final LibraryRepository libraryRepository;
    private final ConfigurationRepository configurationRepository;

    public FindAllLibrariesWhoHaveTheGivenFixtureUseCase(LibraryRepository libraryRepository, ConfigurationRepository configurationRepository) {
        this.libraryRepository = libraryRepository;
        this.configurationRepository = configurationRepository;
    }

    /**
     * Null entries in the repository result are dropped before mapping, so the list holds one name
     * per non-null library, and an empty result gives an empty list.
     */
    public List<String> apply(String id) {
        DeviceVersion deviceVersion = configurationRepository.getChosenVersion();
        Collection<LibraryEntity> libraries = this.libraryRepository.findByFixture(id, deviceVersion.getCompatibleVersionsIncludingSelf());
        logger.debug("Found {} libraries for fixture with id {} device version {}", libraries.size(), id, deviceVersion.toString());
        return libraries.stream().filter(Objects::nonNull).map(LibraryEntity::getName).collect(Collectors.toList());
    }

}
