/*
 * Stores a library that arrived from a download. It builds an entity from the command and the
 * currently selected device version, validates it, writes it with saveAs and returns it as a query
 * response. Unlike the save-as flow, it does not look for an existing library with the same hash
 * first, so the hash goes to saveAs exactly as built.
 */
package com.melsavia.gafferscontrol.application.library.usecase.save;

import com.melsavia.gafferscontrol.application.ValidationException;
import com.melsavia.gafferscontrol.application.library.entity.LibraryEntity;
import com.melsavia.gafferscontrol.application.library.persistence.LibraryRepository;
import com.melsavia.gafferscontrol.application.library.usecase.query.LibraryQueryResponse;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.application.userconfiguration.usecase.GetSelectedDeviceVersionInTheUserConfigurationUseCase;
import com.melsavia.gafferscontrol.helpers.Validator;
import com.melsavia.gafferscontrol.state.EmptyValidationConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveDownloadedLibraryUseCase {

  private static final Logger logger = LoggerFactory.getLogger(SaveDownloadedLibraryUseCase.class);

  private final LibraryRepository libraryRepository;
  private final GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionInTheUserConfigurationUseCase;

  public SaveDownloadedLibraryUseCase(LibraryRepository libraryRepository,
      GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionInTheUserConfigurationUseCase) {
    this.libraryRepository = libraryRepository;
    this.getSelectedDeviceVersionInTheUserConfigurationUseCase = getSelectedDeviceVersionInTheUserConfigurationUseCase;
  }

  public LibraryQueryResponse apply(SaveDownloadedLibraryCommand command) {
    DeviceVersion deviceVersion = getSelectedDeviceVersionInTheUserConfigurationUseCase.apply();
    LibraryEntity library = new LibraryEntity(command, deviceVersion);
    // Validation uses an EmptyValidationConfiguration; on any error every message is logged and a
    // ValidationException carrying the errors is thrown, so nothing reaches the repository.
    Validator validationResult = library.validate(new EmptyValidationConfiguration());
    if (validationResult.hasErrors()) {
      validationResult.getErrors().forEach(error -> logger.error("Validation error: {}", error));
      throw new ValidationException("The library was not valid", validationResult.getErrors());
    }
    libraryRepository.saveAs(library);
    logger.debug("The library with the name: {} and id: {} has been saved", library.getName(),
        library.getId());
    // The response is built from the in-memory entity, not reloaded from the repository.
    return library.toQueryResponse();
  }
}
