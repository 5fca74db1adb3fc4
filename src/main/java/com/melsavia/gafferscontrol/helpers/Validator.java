package com.melsavia.gafferscontrol.helpers;

import com.melsavia.gafferscontrol.application.fixture.entity.ChannelEntity;

import java.util.LinkedList;
import java.util.List;

/**
 * Class to help validate user input.
 * Each rule that fails adds an error message, which can be read
 * afterwards through getErrors().
 */
public class Validator {
    /**
     * Errors accumulate across every rule called on this instance and are never reset. getErrors
     * returns this same list.
     */
    List<String> errors = new LinkedList<>();

    /**
     * Adds a validation error message made up of string format.
     * This will always return true.
     * @param format Error format. Same as using String.format().
     * @param args format arguments
     * @return always true
     */
    public boolean addError(String format, Object... args) {
        errors.add(String.format(format, args));
        return true;
    }

    /**
     * Adds a validation error message made up of string format and returns condition.
     * @param condition whether the error should be added
     * @param format a format string (same as String.format())
     * @return same trueness as condition arg
     */
    public boolean addError(boolean condition, String format, Object... args) {
        return condition ? addError(format, args) : false;
    }

    /**
     * Returns whether the validation has detected any issues.
     *
     * @return whether any errors were detected
     */
    public boolean hasErrors() {
        return errors.size() > 0;
    }

    /**
     * If all validations succeed, this method will return an empty list.
     * If it doesn't, all error messages will reside in here.
     *
     * @return list of errors
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * Checks if a given object is not null
     * @param name name of the object
     * @param obj the object to check
     * @return whether an error was added because the object is null
     */
    public boolean objectNotNull(String name, Object obj) {
        return addError(obj == null, "The %s must be set.", name);
    }

    public boolean stringMin(String name, String value, int min) {
        // A null value counts as an error whatever min is, even when min is 0.
        if (value == null) return addError("The %s cannot be empty.", name);

        return addError(value.length() < min, "The %s must be at least %d characters.", name, min);
    }

    public boolean stringMax(String name, String value, int max) {
        if (value == null) return addError("The %s cannot be empty.", name);

        return addError(value.length() > max, "The %s may not be greater than %d characters.", name, max);
    }

    public boolean stringBetweenForRow(String name, String value, int min, int max, int row) {
        if (value == null) return addError("The %s on row %d cannot be empty.", name, row);

        return addError(value.length() < min || value.length() > max, "The %s on row %d must be between %d and %d characters.", name, row, min, max);
    }

    public boolean stringBetween(String name, String value, int min, int max) {
        if (value == null) return addError("The %s cannot be empty.", name);

        return addError(value.length() < min || value.length() > max, "The %s must be between %d and %d characters.", name, min, max);
    }

    public boolean stringGaffers(String name, String value) {
        if (value == null) return addError("The %s cannot be empty.", name);

        // An empty string passes, because the pattern accepts zero characters.
        return addError(!value.matches("[a-zA-Z0-9-/ ]*"),"The %s may only contain letters, numbers, dashes and spaces.", name);
    }

    public boolean intMin(String name, int value, int min) {
        return addError(value < min, "The %s must be at least %d.", name, min);
    }

    /**
     * Compares a plain count against max, not an array.
     */
    public boolean arrayMax(String name, int value, int max) {
        return addError(value > max, "The %s may not be greater than %d.", name, max);
    }

    public boolean intBetween(String name, int value, int min, int max) {
        return addError(value < min || value > max, "The %s must be between %d and %d.", name, min, max);
    }

    public <T> boolean arrayMin(String name, T[] array, int min) {
        assert array != null;

        return addError(array.length < min, "The %s must have at least %d items.", name, min);
    }

    public <T> boolean arrayMax(String name, T[] array, int max) {
        assert array != null;

        return addError(array.length > max, "The %s may not have more than %d items.", name, max);
    }

    public <T> boolean arrayBetween(String name, T[] array, int min, int max) {
        assert array != null;

        return addError(array.length < min || array.length > max, "The %s must have between %d and %d items.", name, min, max);
    }

    public <T> boolean arrayEven(String name, T[] array) {
        assert array != null;

        // An empty array counts as even here, and fails arrayUneven.
        return addError(array.length % 2 != 0, "The %s must have an even amount of items.", name);
    }

    public <T> boolean arrayUneven(String name, T[] array) {
        assert array != null;

        return addError(array.length % 2 == 0, "The %s must have an uneven amount of items.", name);
    }

    /**
     * Returns true when at least one overlap or out-of-range error was added.
     */
    public boolean channelOverlap(ChannelEntity[] channels, int dmxChannelCount) {
        boolean overlap = false;
        // Indices are 1-based and also advance past null entries, so the message numbers match
        // array positions.
        int index = 1;

        for (ChannelEntity channel : channels) {
            if (channel == null) { index++; continue; }

            // A dimmable first channel is not compared with the others
            if (index == 1 && channel.isDimmable()) { index++; continue; }

            int otherIndex = 1;

            for (ChannelEntity otherChannel : channels) {
                // Self is skipped by identity, so the same object appearing twice is never
                // compared with itself.
                if (otherChannel == null || channel == otherChannel) { otherIndex++; continue; }

                if (otherIndex == 1 && otherChannel.isDimmable()) { otherIndex++; continue; }

                // Every ordered pair is checked, so one clash between channels 2 and 3 is reported
                // twice, as "2 and 3" and "3 and 2".
                overlap |= addError(channel.getAddress() == otherChannel.getAddress(), "The addresses of channels %d and %d may not overlap", index, otherIndex);

                // A high-res channel also takes the next address. At 5 it clashes with another
                // channel at 6. The reverse case is caught when the roles swap.
                if (channel.isHighRes()) {
                    overlap |= addError(channel.getAddress() + 1 == otherChannel.getAddress(), "The addresses of channels %d and %d may not overlap", index, otherIndex);
                }

                otherIndex++;
            }

            // With 8 dmx channels, a high-res channel at 8 reaches 9 and fails, while a normal
            // channel at 8 passes.
            overlap |= addError(channel.getAddress() + (channel.isHighRes()?1:0) > dmxChannelCount, "The address of channel %d must be below the amount of fixture dmx channels (%d)", index, dmxChannelCount);

            index++;
        }

        return overlap;
    }
}
