/*
 * Writes each non-null lookup table as a lookup_<hash> label, one line per value and a blank line;
 * the label's trailing comment shows its MBR index taken from positions.
 */
package com.melsavia.gafferscontrol.adapters.device.v2.spin;

import com.google.common.base.Strings;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.state.LookupTableModel;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class LookupTablesPart extends Part {

    static final int LOOKUP_LABEL_LENGHT = DeviceVersion.V2.getLookupTableLabelLength();

    public LookupTablesPart(Set<LookupTableModel> lookupTables, Map<String, Integer> positions) {

        lookupTables.stream()
                .filter(Objects::nonNull)
                .forEach(lt -> {
                    addLine(String.format("lookup_%s '%d", lt.getHash(), positions.get(lt.getHash())));
                    // Each value's text is right-padded to the V2 lookup label length, never cut,
                    // and is followed by two zero bytes and then its low and high bytes.
                    lt.getValues().forEach(v -> addLine(
                            String.format(
                                    "    byte    \"%s\",%d,%d,%d,%d 'name,0,0,byte low, byte high",
                                    Strings.padEnd(v.getText(), LOOKUP_LABEL_LENGHT, ' '), 0, 0, v.getValueLow(), v.getValueHigh()
                            )
                    ));
                    addLine("");
                });
    }
}
