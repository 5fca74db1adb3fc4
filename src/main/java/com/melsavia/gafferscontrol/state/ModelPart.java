package com.melsavia.gafferscontrol.state;

import java.security.MessageDigest;

/**
 * Used for embedded parts of a model that contribute to its hash.
 */
public interface ModelPart {

    /**
     * Signals that the hash field must be updated.
     */
    void invalidateHash();

    /**
     * @return does the hash need to be regenerated?
     */
    boolean isHashDirty();

    /**
     * Updates the hash field via MessageDigest.
     * @param md active message digest instance
     */
    void addHash(MessageDigest md);

}
