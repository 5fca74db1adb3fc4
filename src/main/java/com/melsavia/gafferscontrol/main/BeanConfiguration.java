/*
 * Wires the application together by hand: every public static method builds a new use case with
 * `new` and passes in the repositories or other use cases it depends on. Nothing is cached, so
 * each call, and each nested factory call inside it, creates fresh objects, and use cases obtained
 * by separate calls never share a repository instance. Repositories come from the private
 * factories and the public lookupTableRepository. Use cases that depend on the selected device
 * version receive a newly built GetSelectedDeviceVersionInTheUserConfigurationUseCase rather than
 * the configuration repository. No call order is required, since no method reads state that
 * another sets.
 */
package com.melsavia.gafferscontrol.main;

import com.melsavia.gafferscontrol.adapters.gui.versionselection.DeviceVersionSelectionHandler;
import com.melsavia.gafferscontrol.application.fixture.persistence.FixtureLocalRepository;
import com.melsavia.gafferscontrol.application.fixture.persistence.FixtureRepository;
import com.melsavia.gafferscontrol.application.fixture.usecase.delete.DeleteFixtureUseCase;
import com.melsavia.gafferscontrol.application.fixture.usecase.query.FindAllFixturesUseCase;
import com.melsavia.gafferscontrol.application.fixture.usecase.query.FindFixtureUseCase;
import com.melsavia.gafferscontrol.application.fixture.usecase.query.FindFixturesForLookupTableUseCase;
import com.melsavia.gafferscontrol.application.fixture.usecase.query.GetFixtureUseCase;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveAsFixtureUseCase;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveDownloadedFixtureUseCase;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveFixtureUseCase;
import com.melsavia.gafferscontrol.application.fixture.usecase.search.SearchFixtureUseCase;
import com.melsavia.gafferscontrol.application.library.persistence.LibraryLocalRepository;
import com.melsavia.gafferscontrol.application.library.persistence.LibraryRepository;
import com.melsavia.gafferscontrol.application.library.usecase.delete.DeleteLibraryUseCase;
import com.melsavia.gafferscontrol.application.library.usecase.query.FindAllLibrariesUseCase;
import com.melsavia.gafferscontrol.application.library.usecase.query.FindLibraryByIdUseCase;
import com.melsavia.gafferscontrol.application.library.usecase.query.GetLibraryByIdUseCase;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveAsLibraryUseCase;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveDownloadedLibraryUseCase;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveLibraryUseCase;
import com.melsavia.gafferscontrol.application.library.usecase.usage.FindAllLibrariesWhoHaveTheGivenFixtureUseCase;
import com.melsavia.gafferscontrol.application.lookup.persistence.LookupTableLocalRepository;
import com.melsavia.gafferscontrol.application.lookup.persistence.LookupTableRepository;
import com.melsavia.gafferscontrol.application.lookup.usecase.list.FindAllLookupTablesUseCase;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.FindLookupTableUseCase;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.GetLookupTableUseCase;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveAsLookupTableUseCase;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveDownloadedLookupTableUseCase;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveLookupTableUseCase;
import com.melsavia.gafferscontrol.application.userconfiguration.persistence.ConfigurationLocalRepository;
import com.melsavia.gafferscontrol.application.userconfiguration.persistence.ConfigurationRepository;
import com.melsavia.gafferscontrol.application.userconfiguration.usecase.DeviceSelectionExistsInConfigurationUseCase;
import com.melsavia.gafferscontrol.application.userconfiguration.usecase.GetSelectedDeviceVersionInTheUserConfigurationUseCase;
import com.melsavia.gafferscontrol.application.userconfiguration.usecase.SaveSelectedDeviceVersionInTheUserConfigurationUseCase;

/**
 * Manual dependency injection configuration class
 */
public final class BeanConfiguration {

  /**
   * Returns a new ConfigurationLocalRepository on every call, so a use case that also gets other
   * repositories, such as saveFixtureUseCase, holds its own configuration instance.
   */
  private static ConfigurationRepository configurationRepository() {
    return new ConfigurationLocalRepository();
  }

  /**
   * Builds a new FixtureLocalRepository per call; fixture, library and lookup table factories all
   * pass it in where fixtures are read or written.
   */
  private static FixtureRepository fixtureRepository() {
    return new FixtureLocalRepository();
  }

  /**
   * Builds a new LibraryLocalRepository per call; fixture saving and deletion receive one
   * alongside the fixture repository.
   */
  private static LibraryRepository libraryRepository() {
    return new LibraryLocalRepository();
  }

  /**
   * Gets its own configuration repository; deviceVersionSelectionHandler calls this factory
   * instead of building the use case inline.
   */
  public static SaveSelectedDeviceVersionInTheUserConfigurationUseCase saveSelectedDeviceVersionInTheUserConfigurationUseCase() {
    return new SaveSelectedDeviceVersionInTheUserConfigurationUseCase(configurationRepository());
  }

  /**
   * The existence check that Main uses to decide whether the version dialog is shown.
   */
  public static DeviceSelectionExistsInConfigurationUseCase deviceSelectionExistsInConfigurationUseCase() {
    return new DeviceSelectionExistsInConfigurationUseCase(configurationRepository());
  }

  /**
   * Composes two factories, so one handler call creates three objects: the handler, its save use
   * case and that use case's configuration repository.
   */
  public static DeviceVersionSelectionHandler deviceVersionSelectionHandler() {
    return new DeviceVersionSelectionHandler(saveSelectedDeviceVersionInTheUserConfigurationUseCase());
  }

  /**
   * Shared by the library and lookup table save factories, each of which calls it to get a
   * separate instance with its own configuration repository.
   */
  public static GetSelectedDeviceVersionInTheUserConfigurationUseCase getSelectedDeviceVersionInTheUserConfigurationUseCase() {
    return new GetSelectedDeviceVersionInTheUserConfigurationUseCase(configurationRepository());
  }

  /**
   * The only fixture factory that takes three repositories, so one call creates four new objects.
   */
  public static SaveFixtureUseCase saveFixtureUseCase() {
    return new SaveFixtureUseCase(fixtureRepository(), libraryRepository(), configurationRepository());
  }

  public static SaveAsFixtureUseCase saveAsFixtureUseCase() {
    return new SaveAsFixtureUseCase(fixtureRepository(), configurationRepository());
  }

  public static SaveDownloadedFixtureUseCase saveDownloadedFixtureUseCase() {
    return new SaveDownloadedFixtureUseCase(fixtureRepository());
  }

  public static GetFixtureUseCase getFixtureUseCase() {
    return new GetFixtureUseCase(fixtureRepository());
  }

  public static FindFixtureUseCase findFixtureUseCase() {
    return new FindFixtureUseCase(fixtureRepository());
  }

  public static FindAllFixturesUseCase findAllFixturesUseCase() {
    return new FindAllFixturesUseCase(fixtureRepository(), configurationRepository());
  }

  public static SearchFixtureUseCase searchFixtureUseCase() {
    return new SearchFixtureUseCase(fixtureRepository(), configurationRepository());
  }

  /**
   * Needs the configuration repository as well as the library repository, unlike the other library
   * queries, which take only the library repository.
   */
  public static FindAllLibrariesWhoHaveTheGivenFixtureUseCase findAllLibrariesWhoHaveTheGivenFixtureUseCase() {
    return new FindAllLibrariesWhoHaveTheGivenFixtureUseCase(libraryRepository(), configurationRepository());
  }

  /**
   * Carries a get prefix, unlike the other factories, so callers must use this exact name; the
   * delete use case receives both the fixture and the library repository.
   */
  public static DeleteFixtureUseCase getDeleteFixtureUseCase() {
    return new DeleteFixtureUseCase(fixtureRepository(), libraryRepository());
  }

  public static GetLibraryByIdUseCase getLibraryUseCase() {
    return new GetLibraryByIdUseCase(libraryRepository());
  }

  public static FindLibraryByIdUseCase findLibraryUseCase() {
    return new FindLibraryByIdUseCase(libraryRepository());
  }

  /**
   * Library saves reach the device version through the getter use case rather than the
   * configuration repository; a new getter is built on every call.
   */
  public static SaveLibraryUseCase saveLibraryUseCase() {
    return new SaveLibraryUseCase(libraryRepository(), getSelectedDeviceVersionInTheUserConfigurationUseCase());
  }

  public static SaveAsLibraryUseCase saveAsLibraryUseCase() {
    return new SaveAsLibraryUseCase(libraryRepository(), getSelectedDeviceVersionInTheUserConfigurationUseCase());
  }

  public static SaveDownloadedLibraryUseCase saveDownloadedLibraryUseCase() {
    return new SaveDownloadedLibraryUseCase(libraryRepository(), getSelectedDeviceVersionInTheUserConfigurationUseCase());
  }

  /**
   * The only public repository factory; like the private ones, it returns a new
   * LookupTableLocalRepository on every call.
   */
  public static LookupTableRepository lookupTableRepository() {
    return new LookupTableLocalRepository();
  }

  public static GetLookupTableUseCase getLookupTableUseCase() {
    return new GetLookupTableUseCase(lookupTableRepository());
  }

  public static FindLookupTableUseCase findLookupTableUseCase() {
    return new FindLookupTableUseCase(lookupTableRepository());
  }

  public static SaveLookupTableUseCase saveLookupTableUseCase() {
    // Only the plain lookup table save also receives the fixture repository; SaveAs and
    // SaveDownloaded take just the table repository and the version use case.
    return new SaveLookupTableUseCase(lookupTableRepository(), fixtureRepository(), getSelectedDeviceVersionInTheUserConfigurationUseCase());
  }

  public static SaveAsLookupTableUseCase saveAsLookupTableUseCase() {
    return new SaveAsLookupTableUseCase(lookupTableRepository(), getSelectedDeviceVersionInTheUserConfigurationUseCase());
  }

  public static SaveDownloadedLookupTableUseCase saveDownloadedLookupTableUseCase() {
    return new SaveDownloadedLookupTableUseCase(lookupTableRepository(), getSelectedDeviceVersionInTheUserConfigurationUseCase());
  }

  /**
   * Reads fixtures through the fixture repository alone, with no configuration repository, unlike
   * findAllFixturesUseCase and searchFixtureUseCase.
   */
  public static FindFixturesForLookupTableUseCase findFixturesForLookupTableUseCase() {
    return new FindFixturesForLookupTableUseCase(fixtureRepository());
  }

  public static FindAllLookupTablesUseCase findAllLookupTablesUseCase() {
    return new FindAllLookupTablesUseCase(lookupTableRepository());
  }

  public static DeleteLibraryUseCase deleteLibraryUseCase() {
    return new DeleteLibraryUseCase(libraryRepository());
  }

  public static FindAllLibrariesUseCase findAllLibrariesUseCase() {
    return new FindAllLibrariesUseCase(libraryRepository());
  }

}
