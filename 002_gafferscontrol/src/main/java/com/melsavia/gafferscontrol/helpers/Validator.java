package com.melsavia.gafferscontrol.helpers;

import com.melsavia.gafferscontrol.state.Channel;

import java.util.LinkedList;
import java.util.List;

/**
 * Collects formatted error messages from a series of checks. Each check adds a message and returns
 * true when its condition fails, so callers can OR results together and then read every message
 * from getErrors.
 */
public class Validator {
    /**
     * Nothing in this class clears the list, and getErrors hands out this same list.
     */
    List<String> errors = new LinkedList<String>();

    public boolean addError (String format, Object... args) {
        errors.add(String.format(format, args));
        return true;
    }

    /**
     * Returns the condition itself, so a passing check adds nothing and yields false.
     */
    public boolean addError (boolean condition, String format, Object... args) {
        if (condition)
            return addError(format, args);
        return false;
    }

    public boolean hasErrors() {
        return errors.size() > 0;
    }

    public List<String> getErrors() {
        return errors;
    }

    public boolean objectNotNull(String name, Object obj) {
        return addError(obj == null, "The %s must be set.", name);
    }

    public boolean stringMin(String name, String value, int min) {
        assert value != null;
        return addError(value.length() < min, "The %s must be at least %d characters.", name, min);
    }

    public boolean stringMax(String name, String value, int max) {
        assert value != null;
        return addError(value.length() > max, "The %s may not be greater than %d characters.", name, max);
    }

    public boolean stringBetween(String name, String value, int min, int max) {
        assert value != null;
        return addError(value.length() < min || value.length() > max, "The %s must be between %d and %d characters.", name, min, max);
    }

    /**
     * The whole value must match the character class; an empty string passes because the pattern
     * allows zero characters.
     */
    public boolean stringGaffers(String name, String value) {
        assert value != null;
        return addError(!value.matches("[a-zA-Z0-9-/ ]*"), "The %s may only contain letters, numbers, dashes and spaces.", name);
    }

    public boolean intMin(String name, int value, int min) {
        return addError(value < min, "The %s must be at least %d.", name, min);
    }

    /**
     * Compares the int value itself, unlike the array overload below, which checks an array's
     * length.
     */
    public boolean arrayMax(String name, int value, int max) {
        return addError(value > max, "The %s may not be greater than %d.", name, max);
    }

    public boolean intBetween(String name, int value, int min, int max) {
        return addError(value < min || value > max, "The %s must be between %d and %d.", name, min, max);
    }

    public <T>boolean arrayMin(String name, T[] array, int min) {
        assert array != null;
        return addError(array.length < min, "The %s must have at least %d items.", name, min);
    }

    public <T>boolean arrayMax(String name, T[] array, int max) {
        assert array != null;
        return addError(array.length > max, "The %s may not have more than %d items.", name, max);
    }

    public <T>boolean arrayBetween(String name, T[] array, int min, int max) {
        assert  array !=null;
        return addError(array.length < min || array.length > max, "The %s must have between %d and %d items.", name, min, max);
    }

    public <T>boolean arrayEven(String name, T[] array)
    {
        assert array !=null;
        return addError(array.length %2 != 0, "The %s must have an even amount of items.", name);
    }

    public <T>boolean arrayUneven(String name, T[] array)
    {
        assert array !=null;
        return addError(array.length %2 == 0, "The %s must have an uneven amount of items.", name);
    }

    /**
     * Checks that no two non-null channels share a DMX address and that each fits within
     * dmxChannelCount. Positions are 1-based and count null slots, so messages name array slots. A
     * dimmable channel in the first slot is skipped entirely, both as subject and as comparison
     * partner.
     */
    public boolean channelOverlap(Channel[] channels, int dmxChannelCount)
    {
        boolean overlap = false;
        int index = 1;
        for (Channel channel : channels)
        {
            if (channel != null)
            {
                if (index == 1 && channel.isDimmable())
                {
                    index++;
                    continue;
                }
                int otherIndex = 1;
                for (Channel otherChannel : channels) {
                    if (otherChannel != null && channel != otherChannel)
                    {
                        if (otherIndex == 1 && otherChannel.isDimmable())
                        {
                            otherIndex++;
                            continue;
                        }
                        // Each pair is compared from both sides, so two channels at address 5 in
                        // slots 2 and 3 add two messages, one for 2 and 3 and one for 3 and 2.
                        overlap |= addError(channel.getAddress() == otherChannel.getAddress(), "The addresses of channels %d and %d may not overlap", index, otherIndex);
                        // A high-res channel also occupies the next address: one at 10 collides
                        // with another channel at 11.
                        if (channel.isHighRes())
                            overlap |= addError(channel.getAddress() + 1 == otherChannel.getAddress(), "The addresses of channels %d and %d may not overlap", index, otherIndex);
                    }
                    otherIndex++;
                }
                // With dmxChannelCount 8, a high-res channel at 8 needs 9 and fails, while one at
                // 7 ends at 8 and passes.
                overlap |= addError(channel.getAddress() + (channel.isHighRes()?1:0) > dmxChannelCount, "The address of channel %d must be below the amount of fixture dmx channels (%d)",index, dmxChannelCount);
            }
            index ++;
        }
        return overlap;
    }
}
