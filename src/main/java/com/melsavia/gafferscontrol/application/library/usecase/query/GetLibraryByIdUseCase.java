/*
 * Same lookup by id as the Optional-returning finder, but for callers that need the library to
 * exist: a missing id becomes a LibraryNotFoundException.
 */
package com.melsavia.gafferscontrol.application.library.usecase.query;

import com.melsavia.gafferscontrol.application.library.entity.LibraryEntity;
import com.melsavia.gafferscontrol.application.library.persistence.LibraryRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetLibraryByIdUseCase {

  private static final Logger logger = LoggerFactory.getLogger(GetLibraryByIdUseCase.class);

  private final LibraryRepository repository;

  public GetLibraryByIdUseCase(LibraryRepository repository) {
    this.repository = repository;
  }

  /**
   * The exception is built lazily, so it is only created when the repository returns empty, and
   * its message carries the requested id.
   */
  public LibraryQueryResponse apply(String id) {
    logger.debug("Finding Library for id {}", id);
    return repository.find(id)
        .map(LibraryEntity::toQueryResponse)
        .orElseThrow(() -> new LibraryNotFoundException(id));
  }
}
