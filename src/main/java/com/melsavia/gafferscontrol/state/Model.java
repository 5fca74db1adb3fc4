package com.melsavia.gafferscontrol.state;

import com.melsavia.gafferscontrol.helpers.Validator;

/**
 * Contract for state models with an id, a content hash, dirtiness tracking and validation.
 */
public interface Model<K, C extends ValidationConfiguration> {
    K getId();
    default void invalidateHash() {};
    boolean isHashDirty();
    void updateHash();
    Validator validate(C validationConfiguration);
}
