/*
 * Saves a library together with the hash of its previous version. It builds an entity from the
 * command and the selected device version, validates it, and calls the repository's save with the
 * entity and that hash. Validation errors are logged one by one and raised as a
 * ValidationException before the repository is touched. Unlike the save-as flow, no uniqueness
 * loop runs here, and the entity is returned as a query response.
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

public class SaveLibraryUseCase {

  private static final Logger logger = LoggerFactory.getLogger(SaveLibraryUseCase.class);

  private final LibraryRepository libraryRepository;
  private final GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionInTheUserConfigurationUseCase;

  public SaveLibraryUseCase(LibraryRepository libraryRepository,
      GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionInTheUserConfigurationUseCase) {
    this.libraryRepository = libraryRepository;
    this.getSelectedDeviceVersionInTheUserConfigurationUseCase = getSelectedDeviceVersionInTheUserConfigurationUseCase;
  }

  public LibraryQueryResponse apply(SaveLibraryCommand command) {
    DeviceVersion deviceVersion = getSelectedDeviceVersionInTheUserConfigurationUseCase.apply();
    LibraryEntity library = new LibraryEntity(command, deviceVersion);
    Validator validationResult = library.validate(new EmptyValidationConfiguration());
    if (validationResult.hasErrors()) {
      validationResult.getErrors().forEach(error -> logger.error("Validation error: {}", error));
      throw new ValidationException("The library was not valid", validationResult.getErrors());
    }
    // The previous version hash is passed as given, so a null from the command goes to the
    // repository unchanged, and how save treats it is up to the repository.
    libraryRepository.save(library, command.getPreviousVersionHash());
    logger.debug("The library with the name: {} and id: {} has been saved", library.getName(),
        library.getId());
    return library.toQueryResponse();
  }
}
