/*
 * Looks up one library by id and converts it to a query response, leaving absence to the caller as
 * an empty Optional rather than an error.
 */
package com.melsavia.gafferscontrol.application.library.usecase.query;

import com.melsavia.gafferscontrol.application.library.entity.LibraryEntity;
import com.melsavia.gafferscontrol.application.library.persistence.LibraryRepository;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindLibraryByIdUseCase {

  private static final Logger logger = LoggerFactory.getLogger(FindLibraryByIdUseCase.class);

  private final LibraryRepository repository;

  public FindLibraryByIdUseCase(LibraryRepository repository) {
    this.repository = repository;
  }

  /**
   * The conversion only runs when the repository finds a match; a missing id passes the empty
   * Optional straight through.
   */
  public Optional<LibraryQueryResponse> apply(String id){
    logger.debug("Finding Library for id {}", id);
    return repository.find(id).map(LibraryEntity::toQueryResponse);
  }
}
