/*
 * Lists every stored lookup table as query responses: apply asks the repository for all table
 * entities, logs how many came back, and converts each one through its own toQueryResponse into a
 * new list.
 */
package com.melsavia.gafferscontrol.application.lookup.usecase.list;

import com.melsavia.gafferscontrol.application.lookup.entity.TableEntity;
import com.melsavia.gafferscontrol.application.lookup.persistence.LookupTableRepository;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.LookupTableQueryResponse;

import java.util.Collection;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindAllLookupTablesUseCase {
    private static final Logger logger = LoggerFactory.getLogger(FindAllLookupTablesUseCase.class);
    private final LookupTableRepository lookupTableRepository;

    public FindAllLookupTablesUseCase(LookupTableRepository lookupTableRepository) {
        this.lookupTableRepository = lookupTableRepository;
    }

    public Collection<LookupTableQueryResponse> apply() {
        Collection<TableEntity> lookupTables = lookupTableRepository.findAll();
        logger.debug("Found {} lookup tables", lookupTables.size());
        // An empty repository result yields an empty list, not null, and the list keeps the
        // collection's iteration order.
        return lookupTables.stream()
            .map(TableEntity::toQueryResponse)
            .collect(Collectors.toList());
    }
}
