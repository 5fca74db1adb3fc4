/*
 * Deletes stored libraries through the repository, either one by hash or a whole list at once,
 * logging each hash before the call and passing back the repository's boolean result.
 */
package com.melsavia.gafferscontrol.application.library.usecase.delete;

import com.melsavia.gafferscontrol.application.library.persistence.LibraryRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteLibraryUseCase {

  private static final Logger logger = LoggerFactory.getLogger(DeleteLibraryUseCase.class);

  private final LibraryRepository libraryRepository;

  public DeleteLibraryUseCase(LibraryRepository libraryRepository) {
    this.libraryRepository = libraryRepository;
  }

  public boolean apply(String hash){
    logger.debug("Going to delete library with id {}", hash);
    return libraryRepository.delete(hash);
  }

  /**
   * Each hash is logged before the single bulk call, so an empty list logs nothing and still
   * reaches deleteAll.
   */
  public boolean apply(List<String> hashes){
    hashes.forEach(h -> logger.debug("Going to delete fixture with id {}", h));
    return libraryRepository.deleteAll(hashes);
  }
}
