/*
 * Closes the spin source with the END_OF_MBR label and a PUB start line.
 */
package com.melsavia.gafferscontrol.adapters.device.v2.spin;

class FooterPart extends Part {
    FooterPart() {
        addLine("END_OF_MBR");
        addLine("PUB start");
    }
}
