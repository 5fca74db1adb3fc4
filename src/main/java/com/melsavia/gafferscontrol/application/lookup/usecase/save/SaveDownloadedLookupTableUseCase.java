/*
 * Stores a lookup table that was downloaded. apply takes the selected device version and wraps its
 * steps per fader in a TableValidationConfiguration. It builds a TableEntity from the command and
 * that configuration, saves it with saveAs and returns it as a query response.
 */
package com.melsavia.gafferscontrol.application.lookup.usecase.save;

import com.melsavia.gafferscontrol.application.lookup.entity.TableEntity;
import com.melsavia.gafferscontrol.application.lookup.persistence.LookupTableRepository;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.LookupTableQueryResponse;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.application.userconfiguration.usecase.GetSelectedDeviceVersionInTheUserConfigurationUseCase;
import com.melsavia.gafferscontrol.state.TableValidationConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveDownloadedLookupTableUseCase {
    private static final Logger logger = LoggerFactory.getLogger(SaveDownloadedLookupTableUseCase.class);
    private final LookupTableRepository lookupTableRepository;
    private final GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionUseCase;

    public SaveDownloadedLookupTableUseCase(LookupTableRepository lookupTableRepository, GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionUseCase) {
        this.lookupTableRepository = lookupTableRepository;
        this.getSelectedDeviceVersionUseCase = getSelectedDeviceVersionUseCase;
    }

    public LookupTableQueryResponse apply(SaveDownloadedLookupTableCommand command) {

        DeviceVersion deviceVersion = this.getSelectedDeviceVersionUseCase.apply();

        // This TableEntity constructor takes no BitSize argument, unlike the save-as and edit
        // paths, which pass BitSize.UNDEFINED.
        TableEntity table = new TableEntity(
            command,
            new TableValidationConfiguration(deviceVersion.getNumberOfStepsPerFader())
        );

        this.lookupTableRepository.saveAs(table);

        // The log line comes only after saveAs returns, so a save that throws leaves no success
        // message.
        logger.debug("The Lookup Table with the name: {} and id: {} has been saved", table.getName(), table.getHash());

        return table.toQueryResponse();
    }
}
