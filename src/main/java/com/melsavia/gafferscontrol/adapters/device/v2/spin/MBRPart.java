/*
 * Builds the MBR table of longs, each the offset of a label from MBR plus MBR_base, and records
 * where each lookup table's entry sits so other sections can refer to it.
 */
package com.melsavia.gafferscontrol.adapters.device.v2.spin;

import com.melsavia.gafferscontrol.state.LibraryModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class MBRPart extends Part {

    private static final String PREFIX = "    long    ";
    private static final String LIB_REF = "@library_label";
    private static final String FIXTURE_REF = "@type_%s";
    private static final String LOOKUP_REF = "@lookup_%s";
    private static final String CLOSING = " - @MBR + MBR_base '%d";

    private Map<String, Integer> positions = new HashMap<>();

    MBRPart(LibraryModel library) {
        addLine("MBR");
        addLine(String.format(PREFIX + LIB_REF + CLOSING, 0));
        // Entry indexes leave out the MBR label line, hence the minus one: with two fixtures, the
        // library is 0, the fixtures 1 and 2, the closing zero 3 and the first lookup table 4.
        library.getFixtures().forEach(f -> addLine(String.format(PREFIX + FIXTURE_REF + CLOSING, f.getHash(), currentNumberOfLines() - 1)));
        addLine(String.format(PREFIX + 0 + " '%d", currentNumberOfLines() - 1));

        library.getLookupTables().stream().filter(Objects::nonNull).forEach(lt -> {
            int position = currentNumberOfLines() - 1;
            addLine(String.format(PREFIX + LOOKUP_REF + CLOSING, lt.getHash(), position));
            positions.put(lt.getHash(), position);
        });
    }

    public Map<String, Integer> getPositions() {
        return positions;
    }
}
