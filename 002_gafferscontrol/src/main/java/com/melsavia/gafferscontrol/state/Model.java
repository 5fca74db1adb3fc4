package com.melsavia.gafferscontrol.state;

import com.melsavia.gafferscontrol.helpers.Validator;

/**
 * Base interface for fixture model data.
 * @param <K> data type of this object's persistent "ID" field
 */
public interface Model<K> {

    /**
     * @return model's "ID" field
     */
    K getId();

    /**
     * Signals that the hash field must be updated.
     */
    void invalidateHash();

    /**
     * @return does the hash need to be regenerated?
     */
    boolean isHashDirty();

    /**
     * Updates the hash field automatically.
     */
    void updateHash();

    /**
     * @return validator object for this.
     */
    Validator validate();

}
