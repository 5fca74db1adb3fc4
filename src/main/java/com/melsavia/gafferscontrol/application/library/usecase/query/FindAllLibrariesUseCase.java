/*
 * Lists every library in the repository as query responses, converting each stored entity with its
 * own toQueryResponse so callers never handle entities directly.
 */
package com.melsavia.gafferscontrol.application.library.usecase.query;

import com.melsavia.gafferscontrol.application.library.entity.LibraryEntity;
import com.melsavia.gafferscontrol.application.library.persistence.LibraryRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindAllLibrariesUseCase {

  private static final Logger logger = LoggerFactory.getLogger(FindAllLibrariesUseCase.class);

  private final LibraryRepository libraryRepository;

  public FindAllLibrariesUseCase(LibraryRepository libraryRepository) {
    this.libraryRepository = libraryRepository;
  }

  /**
   * The result keeps the repository's order and holds one response per entity; an empty repository
   * yields an empty list.
   */
  public List<LibraryQueryResponse> apply(){
    logger.debug("Retrieving all libraries");
    return libraryRepository.findAll()
        .stream()
        .map(LibraryEntity::toQueryResponse)
        .collect(Collectors.toList());
  }
}
