/*
 * Bit size tag for lookup tables; UNDEFINED adds nothing to TableEntity's hash.
 */
package com.melsavia.gafferscontrol.application.lookup.entity;

public enum BitSize {
    UNDEFINED,
    EIGH,
    SIXTEEN
}
