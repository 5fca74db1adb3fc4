/*
 * Input for the save-as use case: a requested name plus the fixture save commands, with no
 * creation date and no previous version.
 */
package com.melsavia.gafferscontrol.application.library.usecase.save;

import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveFixtureCommand;

import java.util.Collection;

public class SaveAsLibraryCommand {

  private final String name;
  private final Collection<SaveFixtureCommand> fixtures;

  public SaveAsLibraryCommand(String name,
      Collection<SaveFixtureCommand> fixtures) {
    this.name = name;
    this.fixtures = fixtures;
  }

  public String getName() {
    return name;
  }

  public Collection<SaveFixtureCommand> getFixtures() {
    return fixtures;
  }
}
