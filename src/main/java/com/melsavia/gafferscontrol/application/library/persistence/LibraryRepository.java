/*
 * Declares the storage operations for libraries: saving, lookup by id, by name or by contained
 * fixture, and single or bulk deletion, whose boolean results tell callers the outcome.
 */
package com.melsavia.gafferscontrol.application.library.persistence;

import com.melsavia.gafferscontrol.application.library.entity.LibraryEntity;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface LibraryRepository {
    /**
     * save takes a previousVersion string alongside the entity, while saveAs takes the entity
     * alone.
     */
    void save(LibraryEntity library, String previousVersion);

    void saveAs(LibraryEntity library);

    Collection<LibraryEntity> findByFixture(String fixtureId, Collection<DeviceVersion> deviceVersions);

    Collection<LibraryEntity> findByFixture(String fixtureId);

    Optional<LibraryEntity> find(String id);

    Optional<LibraryEntity> findByName(String name);

    void clear();

    boolean delete(String id);

    boolean deleteAll(List<String> ids);

    List<LibraryEntity> findAll();

}
