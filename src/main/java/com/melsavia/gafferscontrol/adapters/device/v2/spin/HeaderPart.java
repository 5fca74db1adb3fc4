/*
 * Opens the spin source with a CON block setting MBR_base, then DAT.
 */
package com.melsavia.gafferscontrol.adapters.device.v2.spin;

class HeaderPart extends Part {

    HeaderPart() {
        addLine("CON");
        addLine("MBR_base = $20_00_00");
        addLine("");
        addLine("DAT");
    }
}
