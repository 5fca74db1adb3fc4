/*
 * Saves a library as a new copy. It builds an entity from the command and the device version
 * currently selected in the user configuration, validates it, changes the name until its hash is
 * not already stored, and then stores it with saveAs. When validation fails, each error is logged
 * and a ValidationException is thrown before anything is written. The saved entity is returned as
 * a query response.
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

public class SaveAsLibraryUseCase {

  private static final Logger logger = LoggerFactory.getLogger(SaveAsLibraryUseCase.class);

  private final LibraryRepository libraryRepository;
  private final GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionInTheUserConfigurationUseCase;

  public SaveAsLibraryUseCase(LibraryRepository libraryRepository,
      GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionInTheUserConfigurationUseCase) {
    this.libraryRepository = libraryRepository;
    this.getSelectedDeviceVersionInTheUserConfigurationUseCase = getSelectedDeviceVersionInTheUserConfigurationUseCase;
  }

  public LibraryQueryResponse apply(SaveAsLibraryCommand command) {
    // The device version is read on every call, so a change to the user configuration affects the
    // next save.
    DeviceVersion deviceVersion = getSelectedDeviceVersionInTheUserConfigurationUseCase.apply();
    LibraryEntity library = new LibraryEntity(command, deviceVersion);
    Validator validationResult = library.validate(new EmptyValidationConfiguration());
    if (validationResult.hasErrors()) {
      validationResult.getErrors().forEach(error -> logger.error("Validation error: {}", error));
      throw new ValidationException("The library was not valid", validationResult.getErrors());
    }
    // The hash is checked again after each makeNameUnique, so the loop only ends once renaming
    // yields a hash the repository does not hold; the entity therefore reaches saveAs with a hash
    // not found in the repository.
    while (libraryRepository.find(library.getHash()).isPresent()) {
      library.makeNameUnique();
    }
    libraryRepository.saveAs(library);
    logger.debug("The library with the name: {} and id: {} has been saved", library.getName(),
        library.getId());
    return library.toQueryResponse();
  }
}
