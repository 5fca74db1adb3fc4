/*
 * Looks up one library by its name rather than its hash and converts any match to a query
 * response, returning an empty Optional when nothing matches.
 */
package com.melsavia.gafferscontrol.application.library.usecase.query;

import com.melsavia.gafferscontrol.application.library.entity.LibraryEntity;
import com.melsavia.gafferscontrol.application.library.persistence.LibraryRepository;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindLibraryByNameUseCase {

  private static final Logger logger = LoggerFactory.getLogger(FindLibraryByNameUseCase.class);

  private final LibraryRepository repository;

  public FindLibraryByNameUseCase(LibraryRepository repository) {
    this.repository = repository;
  }

  /**
   * If several libraries share a name, which one comes back is decided by the repository's
   * findByName.
   */
  public Optional<LibraryQueryResponse> apply(String name){
    logger.debug("Finding Library for name {}", name);
    return repository.findByName(name).map(LibraryEntity::toQueryResponse);
  }
}
