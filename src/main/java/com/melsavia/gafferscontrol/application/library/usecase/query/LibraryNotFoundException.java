/*
 * Unchecked error raised when a library lookup by id finds nothing.
 */
package com.melsavia.gafferscontrol.application.library.usecase.query;

public class LibraryNotFoundException extends RuntimeException {

  public LibraryNotFoundException(String id) {
    super(String.format("No library could be found for id %s", id));
  }
}
