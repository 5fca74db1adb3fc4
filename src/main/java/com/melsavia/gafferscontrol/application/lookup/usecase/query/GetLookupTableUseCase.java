/*
 * Fetches one lookup table by id, but treats a missing table as a failure, so callers get either a
 * query response or an exception.
 */
package com.melsavia.gafferscontrol.application.lookup.usecase.query;

import com.melsavia.gafferscontrol.application.lookup.persistence.LookupTableRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetLookupTableUseCase {
    private static final Logger logger = LoggerFactory.getLogger(GetLookupTableUseCase.class);
    private final LookupTableRepository lookupTableRepository;

    public GetLookupTableUseCase(LookupTableRepository lookupTableRepository) {
        this.lookupTableRepository = lookupTableRepository;
    }

    public LookupTableQueryResponse apply(String id) {
        logger.debug("Finding Lookup table for id {}", id);
        // A missing id throws LookupTableNotFoundException, which is unchecked, so callers need no
        // throws clause.
        return this.lookupTableRepository.find(id)
            .orElseThrow(() -> new LookupTableNotFoundException(id))
            .toQueryResponse();
    }
}
