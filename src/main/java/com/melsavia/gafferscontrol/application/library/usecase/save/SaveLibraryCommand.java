/*
 * Input for saving a library tied to an earlier version: name, fixture save commands, an optional
 * creation date, and the hash of a previous version that the save use case passes to the
 * repository alongside the entity.
 */
package com.melsavia.gafferscontrol.application.library.usecase.save;

import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveFixtureCommand;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

public class SaveLibraryCommand {

  private final String name;
  private final Collection<SaveFixtureCommand> fixtures;
  private final Date dateCreated;
  private final String previousVersionHash;

  public SaveLibraryCommand(String name,
      Collection<SaveFixtureCommand> fixtures,
      Date dateCreated,
      String previousVersionHash) {
    this.name = name;
    this.fixtures = fixtures;
    this.dateCreated = dateCreated;
    this.previousVersionHash = previousVersionHash;
  }

  public String getName() {
    return name;
  }

  public Collection<SaveFixtureCommand> getFixtures() {
    return fixtures;
  }

  /**
   * Returned as stored, null included, unlike the creation date, which is wrapped in an Optional.
   */
  public String getPreviousVersionHash() {
    return previousVersionHash;
  }

  public Optional<Date> getDateCreated() {
    return Optional.ofNullable(dateCreated);
  }
}
