/*
 * Input for storing a downloaded library: its name, fixture save commands and an optional creation
 * date.
 */
package com.melsavia.gafferscontrol.application.library.usecase.save;

import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveFixtureCommand;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

public class SaveDownloadedLibraryCommand {

  private final String name;
  private final Collection<SaveFixtureCommand> fixtures;
  private final Date dateCreated;

  public SaveDownloadedLibraryCommand(String name,
      Collection<SaveFixtureCommand> fixtures, Date dateCreated) {
    this.name = name;
    this.fixtures = fixtures;
    this.dateCreated = dateCreated;
  }

  public String getName() {
    return name;
  }

  public Collection<SaveFixtureCommand> getFixtures() {
    return fixtures;
  }

  /**
   * A null date comes out as an empty Optional, so callers handle an absent date without checking
   * for null.
   */
  public Optional<Date> getDateCreated() {
    return Optional.ofNullable(dateCreated);
  }
}
