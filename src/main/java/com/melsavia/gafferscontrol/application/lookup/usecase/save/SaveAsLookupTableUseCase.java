/*
 * Saves a lookup table as a new entry. apply reads the currently selected device version and
 * builds a TableEntity from the command, with validation limits taken from that version's steps
 * per fader. It then stores the entity through saveAs and returns it as a query response. The
 * device version has to be read first, because the validation configuration depends on it.
 */
package com.melsavia.gafferscontrol.application.lookup.usecase.save;

import com.melsavia.gafferscontrol.application.lookup.entity.BitSize;
import com.melsavia.gafferscontrol.application.lookup.entity.TableEntity;
import com.melsavia.gafferscontrol.application.lookup.persistence.LookupTableRepository;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.LookupTableQueryResponse;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.application.userconfiguration.usecase.GetSelectedDeviceVersionInTheUserConfigurationUseCase;
import com.melsavia.gafferscontrol.state.TableValidationConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveAsLookupTableUseCase {
    private static final Logger logger = LoggerFactory.getLogger(SaveAsLookupTableUseCase.class);
    private final LookupTableRepository lookupTableRepository;
    private final GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionUseCase;

    public SaveAsLookupTableUseCase(LookupTableRepository lookupTableRepository, GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionUseCase) {
        this.lookupTableRepository = lookupTableRepository;
        this.getSelectedDeviceVersionUseCase = getSelectedDeviceVersionUseCase;
    }

    public LookupTableQueryResponse apply(SaveAsLookupTableCommand command) {

        DeviceVersion deviceVersion = this.getSelectedDeviceVersionUseCase.apply();

        // The bit size is given as UNDEFINED here, while the downloaded-table path uses a
        // constructor that takes no bit size.
        TableEntity table = new TableEntity(
            command,
            new TableValidationConfiguration(deviceVersion.getNumberOfStepsPerFader()),
            BitSize.UNDEFINED
        );

        // Unlike SaveLookupTableUseCase, nothing checks for an existing table with the same hash
        // first, and no fixtures are rebound.
        this.lookupTableRepository.saveAs(table);

        logger.debug("The Lookup Table with the name: {} and id: {} has been saved", table.getName(), table.getHash());

        return table.toQueryResponse();
    }
}
