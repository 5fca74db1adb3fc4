/*
 * Read-only view of a library handed back by the query and save use cases, carrying its hash,
 * name, fixture responses and creation date.
 */
package com.melsavia.gafferscontrol.application.library.usecase.query;

import com.melsavia.gafferscontrol.application.fixture.usecase.query.FixtureQueryResponse;

import java.util.Date;
import java.util.List;

public class LibraryQueryResponse implements Comparable<LibraryQueryResponse> {

  private final String hash;
  private final String name;
  private final List<FixtureQueryResponse> fixtures;
  private final Date dateCreated;

  public LibraryQueryResponse(String hash, String name,
      List<FixtureQueryResponse> fixtures, Date dateCreated) {
    this.hash = hash;
    this.name = name;
    this.fixtures = fixtures;
    this.dateCreated = dateCreated;
  }

  public String getName() {
    return name;
  }

  public List<FixtureQueryResponse> getFixtures() {
    return fixtures;
  }

  public String getHash() {
    return hash;
  }

  /**
   * Ordering uses only the hash, so sorting gives hash order rather than name or date order; a
   * null hash here throws a NullPointerException.
   */
  @Override
  public int compareTo(LibraryQueryResponse other) {
    return hash.compareTo(other.hash);
  }

  public Date getDateCreated() {
    return dateCreated;
  }
}
