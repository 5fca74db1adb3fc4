package com.melsavia.gafferscontrol.state.converters;

import com.melsavia.gafferscontrol.state.Channel;
import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Library;
import com.melsavia.gafferscontrol.state.Table;

import java.util.TreeSet;

/**
 * Estimates the bytes a library occupies in the generated SPIN data, for comparison with
 * MAX_SPIN_SIZE.
 */
public class SpinSize
{
    private static final int BASE_SIZE_LIBRARY = 26;
    private static final int BASE_SIZE_FIXTURE = 54;
    private static final int BASE_SIZE_CHANNEL = 24;
    private static final int BASE_SIZE_TABLEVAL = 8;
    public static final int MAX_SPIN_SIZE = 32000;

    /**
     * Calculates the number of bytes that the provided library will occupy
     * in SPIN objects.
     *
     * @param lib library to measure
     *
     * @return size in bytes, 0 for no library
     */
    public static int calculateSpinSize(Library lib)
    {
        if (lib == null) { return 0; }

        int r = 0;
        // Total size of the initial Library record
        r += BASE_SIZE_LIBRARY;
        
        // Lookup tables used by the entire library
        TreeSet<Table> tables = new TreeSet<>();

        // Example: 3 fixtures add 162 bytes.
        r += BASE_SIZE_FIXTURE * lib.getFixtures().size();
        
        for (Fixture f : lib.getFixtures())
        {
            for (int i = 0; i < f.getMappedChannels().length; i++)
            {
                Channel c = f.getMappedChannels()[i];
                
                if (c != null)
                {
                    r += BASE_SIZE_CHANNEL;
                    
                    // Slots 7 and 15 always count a constant-value table, even if the channel has
                    // its own table; this mirrors SpinWriter.
                    if (i == 7 || i == 15)
                    {
                        // Create a mock lookup table for this constant value
                        // channel.
                        Table t = Table.CreateConstantValueTable(
                            c.getConstantValue());
                        tables.add(t);
                    }
                    else if (c.getTable() != null)
                    {
                        Table t = c.getTable();
                        tables.add(t);
                    }
                }
            }
        }

        // Count up all of the lookup tables and their values
        for (Table t : tables)
        {
            // Example: a 10-value table adds 80 bytes. Two channels sharing it still add 80, not
            // 160.
            r += BASE_SIZE_TABLEVAL * t.getValues().size();
        }

        return r;
    }
}
