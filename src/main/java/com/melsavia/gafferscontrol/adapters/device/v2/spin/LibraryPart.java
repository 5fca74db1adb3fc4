/*
 * Writes library_label, the target of the first MBR entry, with the library name right-aligned to
 * 15 characters and a zero terminator.
 */
package com.melsavia.gafferscontrol.adapters.device.v2.spin;

import com.melsavia.gafferscontrol.state.LibraryModel;

class LibraryPart extends Part {
    public LibraryPart(LibraryModel library) {
        addLine("library_label");
        addLine(String.format("    byte    \"%s\",0 'Library name", alignLabelRight(library.getName())));
    }
}
