/*
 * Builds MD5 digests of model values by feeding each value as UTF-8 text followed by a "|"
 * delimiter.
 */
package com.melsavia.gafferscontrol.helpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static MessageDigest getModelHashInstance() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            // Wrapped unchecked so callers need not handle the checked exception.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Separates values, so "ab","c" hashes as ab|c| and "a","bc" as a|bc|, giving different
     * digests.
     */
    public static final byte[] VALUE_DELIMITER = "|".getBytes();

    public static void addValue(MessageDigest md, String value) {
        md.update(value.getBytes(StandardCharsets.UTF_8));
        md.update(VALUE_DELIMITER);
    }

    public static void addValue(MessageDigest md, int value) {
        md.update(Integer.toString(value).getBytes(StandardCharsets.UTF_8));
        md.update(VALUE_DELIMITER);
    }

    public static void addValue(MessageDigest md, boolean value) {
        md.update((value ? "true" : "false").getBytes(StandardCharsets.UTF_8));
        md.update(VALUE_DELIMITER);
    }
}
