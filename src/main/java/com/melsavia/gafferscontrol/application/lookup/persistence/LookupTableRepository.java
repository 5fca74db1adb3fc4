/*
 * Storage contract for lookup tables, keyed by the hash string that TableEntity uses as its id;
 * save also receives the hash of the previous version.
 */
package com.melsavia.gafferscontrol.application.lookup.persistence;

import com.melsavia.gafferscontrol.application.lookup.entity.TableEntity;

import java.util.Collection;
import java.util.Optional;

public interface LookupTableRepository {

    void save(TableEntity table, String previousVersionHash);

    void saveAs(TableEntity table);

    void delete(String id);

    Optional<TableEntity> find(String id);

    void clear();

    void deleteAll(Collection<String>  ids);

    Collection<TableEntity> findAll();
}
