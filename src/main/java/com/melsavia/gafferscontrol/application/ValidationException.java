package com.melsavia.gafferscontrol.application;

import java.util.List;

/**
 * Thrown when an entity fails its validation rules. Carries every rule that failed.
 */
public class ValidationException extends RuntimeException {

    private final List<String> validationErrors;

    public ValidationException(String message, List<String> validationErrors) {
        super(message);
        this.validationErrors = validationErrors;
    }

    public List<String> getValidationErrors() {
        return validationErrors;
    }
}
