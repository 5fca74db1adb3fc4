/*
 * Saves a lookup table, possibly as a new version of an earlier one, and moves fixtures onto it.
 * apply builds a TableEntity checked against the selected device version's steps per fader. It
 * renames the entity when its hash already exists in the repository, then stores it together with
 * the previous version's hash. When that hash is given, each fixture using the old table has its
 * matching channels pointed at the new table, its hash recomputed, and is saved under its old
 * hash.
 */
package com.melsavia.gafferscontrol.application.lookup.usecase.save;

import com.melsavia.gafferscontrol.application.fixture.entity.ChannelEntity;
import com.melsavia.gafferscontrol.application.fixture.persistence.FixtureRepository;
import com.melsavia.gafferscontrol.application.lookup.entity.BitSize;
import com.melsavia.gafferscontrol.application.lookup.entity.TableEntity;
import com.melsavia.gafferscontrol.application.lookup.persistence.LookupTableRepository;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.LookupTableQueryResponse;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.application.userconfiguration.usecase.GetSelectedDeviceVersionInTheUserConfigurationUseCase;
import com.melsavia.gafferscontrol.state.TableValidationConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveLookupTableUseCase {
    private static final Logger logger = LoggerFactory.getLogger(SaveLookupTableUseCase.class);
    private final LookupTableRepository lookupTableRepository;
    private final FixtureRepository fixtureRepository;
    private final GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionUseCase;

    public SaveLookupTableUseCase(
        LookupTableRepository lookupTableRepository,
        FixtureRepository fixtureRepository,
        GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionUseCase
    ) {
        this.lookupTableRepository = lookupTableRepository;
        this.fixtureRepository = fixtureRepository;
        this.getSelectedDeviceVersionUseCase = getSelectedDeviceVersionUseCase;
    }

    public LookupTableQueryResponse apply(SaveLookupTableCommand command) {

        DeviceVersion deviceVersion = this.getSelectedDeviceVersionUseCase.apply();

        TableEntity table = new TableEntity(
            command,
            new TableValidationConfiguration(deviceVersion.getNumberOfStepsPerFader()),
            BitSize.UNDEFINED
        );
        // A table with the same hash already exists, so give this one a unique name.
        if (this.lookupTableRepository.find(table.getHash()).isPresent()) {
            table.makeNameUnique();
        }
        // The table is stored before any fixture is rebound, so the rebound fixtures are saved
        // pointing at a table that already exists.
        this.lookupTableRepository.save(table, command.getPreviousVersionHash());
        // Without a previous version hash the table is stored on its own and no fixture is
        // touched.
        if (command.getPreviousVersionHash() != null) {
            this.fixtureRepository
                .findUsingLookupTable(command.getPreviousVersionHash())
                .forEach(f -> {
                    // The fixture's hash is captured before any channel changes, because
                    // calculateHash below replaces it and the save needs the old value.
                    String previousHash = f.getHash();
                    for (ChannelEntity channel: f.getMappedChannels()) {
                        // Null channels and channels without a table are skipped. Only channels bound to the previous version
                        // move; channels on other tables keep them.
                        if (channel != null && channel.getTable() != null && channel.getTable().getHash().equals(command.getPreviousVersionHash())) {
                            channel.setTable(table);
                        }
                    }
                    // Every fixture found is rehashed and saved, even when none of its channels
                    // matched.
                    f.calculateHash();
                    this.fixtureRepository.save(f, previousHash);
                });

        }
        logger.debug("The Lookup Table with the name: {} and id: {} has been saved", table.getName(), table.getHash());

        return table.toQueryResponse();
    }
}
