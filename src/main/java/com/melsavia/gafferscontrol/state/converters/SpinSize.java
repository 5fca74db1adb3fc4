/*
 * Estimates a library's size in bytes. It adds fixed base sizes for the library, each fixture and
 * each mapped channel, plus a per-value cost for each distinct lookup table the channels use.
 */
package com.melsavia.gafferscontrol.state.converters;

import com.melsavia.gafferscontrol.state.ChannelModel;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.melsavia.gafferscontrol.state.LibraryModel;
import com.melsavia.gafferscontrol.state.LookupTableModel;

import java.util.TreeSet;

public class SpinSize {

    private static final int BASE_SIZE_LIBRARY = 26;
    private static final int BASE_SIZE_FIXTURE = 54;
    private static final int BASE_SIZE_CHANNEL = 24;
    private static final int BASE_SIZE_TABLEVAL = 8;
    public static final int MAX_SPIN_SIZE = 32_000; // max 32kB

    public static int calculateSpinSize(LibraryModel lib) {
        if (lib == null) {
            return 0;
        }
        // A TreeSet counts each table once, by its ordering, however many channels share it.
        TreeSet<LookupTableModel> tables = new TreeSet<>();
        int librarySize = BASE_SIZE_LIBRARY;
        librarySize += BASE_SIZE_FIXTURE * lib.getFixtures().size();
        for (FixtureModel fixture : lib.getFixtures()) {
            for (int i = 0; i < fixture.getMappedChannels().length; i++) {
                ChannelModel channel = fixture.getMappedChannels()[i];
                if (channel == null) {
                    continue;
                }
                librarySize += BASE_SIZE_CHANNEL;
                // Slots 7 and 15 are sized as a constant-value table built from the channel's
                // constant. For example, one fixture with three channels and one two-value table
                // gives 26 + 54 + 72 + 16 = 168.
                if (i == 7 || i == 15) {
                    LookupTableModel fixedChannelTable =
                        LookupTableModel.CreateConstantValueTable(channel.getConstantValue());
                    tables.add(fixedChannelTable);
                } else if (channel.getTable() != null) {
                    tables.add(channel.getTable());
                }
            }
        }
        for (LookupTableModel table : tables) {
            librarySize += BASE_SIZE_TABLEVAL * table.getValues().size();
        }
        return librarySize;
    }
}
