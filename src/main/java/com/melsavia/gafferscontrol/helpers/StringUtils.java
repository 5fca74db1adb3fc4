/*
 * Small text helpers for display: truncation, date formatting, and a binding that shows a string
 * only while a flag is true.
 */
package com.melsavia.gafferscontrol.helpers;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyBooleanProperty;

public class StringUtils {
    /**
     * Medium date and short time in the default locale, as read when the class loads.
     */
    private static DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());

    public static String truncate(String value, int length) {
        // Null passes through unchanged; truncate("abcdef", 3) gives "abc".
        if (value != null && value.length() > length)
            value = value.substring(0, length);
        return value;
    }

    public static String formatDate(Date date) {
        if (date == null)
            return "Some time ago";
        else
            return dateFormatter.format(date);
    }

    public static StringBinding optionalStringBinding(ReadOnlyBooleanProperty enable, String string) {
        // Recomputes whenever enable changes, yielding the string or an empty one.
        return Bindings.createStringBinding(() -> enable.get() ? string : "", enable);
    }
}
