/*
 * Looks up one lookup table by id and returns it as a query response wrapped in an Optional, so a
 * missing table comes back empty rather than as an error.
 */
package com.melsavia.gafferscontrol.application.lookup.usecase.query;

import com.melsavia.gafferscontrol.application.lookup.entity.TableEntity;
import com.melsavia.gafferscontrol.application.lookup.persistence.LookupTableRepository;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindLookupTableUseCase {
    private static final Logger logger = LoggerFactory.getLogger(FindLookupTableUseCase.class);
    private final LookupTableRepository lookupTableRepository;

    public FindLookupTableUseCase(LookupTableRepository lookupTableRepository) {
        this.lookupTableRepository = lookupTableRepository;
    }

    public Optional<LookupTableQueryResponse> apply(String id) {
        logger.debug("Finding Lookup table for id {}", id);
        // An empty repository result stays empty, because map converts only when an entity is
        // present.
        return this.lookupTableRepository.find(id)
            .map(TableEntity::toQueryResponse);
    }
}
