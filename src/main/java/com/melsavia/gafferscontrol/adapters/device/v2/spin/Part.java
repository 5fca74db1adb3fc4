/*
 * Base of every spin section: subclasses fill a shared line list in their constructors, and the
 * writer prints that list in order.
 */
package com.melsavia.gafferscontrol.adapters.device.v2.spin;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public abstract class Part {

    static final String TAB = "    ";
    static final char SPACE = ' ';
    static final String DEF_LONG = "long";
    static final String DEF_BYTE = "byte";
    static final String DEF_WORD = "word";
    static final int LABEL_LENGHT = 15;

    private final List<String> lines = new ArrayList<>();

    List<String> getLines() {
        return lines;
    }

    void addLine(String line) {
        lines.add(line);
    }

    int currentNumberOfLines() {
        return lines.size();
    }

    /**
     * Both helpers only pad to 15 characters with spaces; longer text is kept whole, so fields can
     * be wider than that.
     */
    String alignLabelRight(String stringToAlign) {
        return Strings.padStart(stringToAlign, LABEL_LENGHT, SPACE);
    }

    String alignLabelLeft(String stringToAlign) {
        return Strings.padEnd(stringToAlign, LABEL_LENGHT, SPACE);
    }
}
