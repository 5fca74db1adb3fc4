/*
 * Writes one data block per fixture: a type_<hash> label that the MBR table points at, fixed-width
 * zero-terminated text fields, two count bytes, then one record per mapped channel. Channel
 * records refer to lookup tables through the MBR indexes passed in positions.
 */
package com.melsavia.gafferscontrol.adapters.device.v2.spin;

import com.google.common.base.Strings;
import com.melsavia.gafferscontrol.state.ChannelModel;
import com.melsavia.gafferscontrol.state.LibraryModel;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class FixturesPart extends Part {

    public FixturesPart(LibraryModel library, Map<String, Integer> positions) {
        library.getFixtures().forEach(f -> {
            addLine(String.format("type_%s", f.getHash()));
            addLine(String.format("    byte    \"%s\",0 'Manufacturer", alignLabelLeft(f.getManufacturer())));
            addLine(String.format("    byte    \"%s\",0 'Familiy of fixtures", alignLabelLeft("")));
            addLine(String.format("    byte    \"%s\",0 'Type of fixture", alignLabelLeft(f.getName())));
            addLine(String.format("    byte    \"%s\",0 'SubDivision 1", alignLabelLeft("")));
            addLine(String.format("    byte    \"%s\",0 'SubDevision 2", alignLabelLeft("")));
            addLine("    word    0 'Unused");
            addLine(String.format("    byte    %d 'Number of channel blocks", f.visibleChannelCount()));
            addLine(String.format("    byte    %d 'Number of DMX channels", f.channelCount()));

            // The loop index is the channel's slot, so a null slot writes nothing, yet the later
            // channels keep their own slot numbers.
            for (int i = 0; i < f.getMappedChannels().length; i++) {
                ChannelModel mappedChannel = f.getMappedChannels()[i];
                writeChannel(positions, i, mappedChannel);
            }
            // println adds its own line ending after this newline, which leaves blank lines
            // between fixture blocks.
            addLine("\n");
        });
    }

    private void writeChannel(Map<String, Integer> positions, int position, ChannelModel channel) {
        if (channel == null) {
            return;
        }

        addLine(String.format("'channel %d", position + 1));
        addLine(String.format("    byte    \"%s\" 'Name of the channel", StringUtils.center(channel.getName(), LABEL_LENGHT)));

        int channelAddress;
        // The first slot, when dimmable, is written with address 0 instead of its own address.
        if (position == 0 && channel.isDimmable()) {
            channelAddress = 0;
        } else {
            channelAddress = channel.getAddress();
        }
        addLine(String.format("    byte    %d 'DMX address", channelAddress));

        // The dim flag is 1 for a dimmable channel and always for slot 0. Example: slot 3,
        // dimmable, not pushable, high-res gives %1_0_1_00011.
        int dimm = !channel.isDimmable() && position != 0 ? 0 : 1;
        int push = channel.isPushable() ? 1 : 0;
        int highRes = channel.isHighRes() ? 1 : 0;
        addLine(String.format("    byte    %%%d_%d_%d_%s '%%A_B_D_EEEEE A=Dim, B=push, D=8/16, EEEEE=location on pages", dimm, push, highRes, Strings.padStart(Integer.toBinaryString(position), 5, '0')));

        addLine(String.format("    byte    %d,%d,%d 'Hexagonal RGB Color Code", channel.getColorBlue(), channel.getColorGreen(), channel.getColorRed()));
        // With no table the step count is 100; otherwise it is the value count minus one, plus 512
        // when symmetric, so 10 values give 9, or 521 when symmetric.
        addLine(String.format("    word    %d 'Number of steps", channel.getTable() == null ? 100 : channel.getTable().getValues().size() + (channel.getTable().isSymmetric() ? 512 : 0) - 1));
        addLine(String.format("    word    %d 'Reference to lookup or 0", channel.getTable() == null ? 0 : positions.get(channel.getTable().getHash())));
    }
}
