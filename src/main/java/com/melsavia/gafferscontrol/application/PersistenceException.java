/*
 * Unchecked exception that carries a persistence failure as its cause.
 */
package com.melsavia.gafferscontrol.application;

public class PersistenceException extends RuntimeException {
    public PersistenceException(Throwable e) {
        super(e);
    }
}
