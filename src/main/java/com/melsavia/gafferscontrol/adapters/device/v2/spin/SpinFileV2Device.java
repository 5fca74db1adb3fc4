/*
 * Assembles the whole spin source from its sections and writes it to a path. All section text is
 * built in the constructor; write only prints the stored lines in a fixed order, separated by
 * blank lines, so calling it again yields the same content.
 */
package com.melsavia.gafferscontrol.adapters.device.v2.spin;

import com.melsavia.gafferscontrol.state.LibraryModel;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpinFileV2Device  {

    private static final Logger logger = LoggerFactory.getLogger(SpinFileV2Device.class);

    private final LibraryModel library;
    private final HeaderPart headerPart = new HeaderPart();
    private final MBRPart mbrPart;
    private final LibraryPart libraryPart;
    private final FixturesPart fixturesPart;
    private final LookupTablesPart lookupTablesPart;
    private final FooterPart footerPart = new FooterPart();

    /**
     * MBRPart must be built before the fixture and lookup sections, because both read its map of
     * lookup table hashes to MBR indexes to write their references.
     */
    public SpinFileV2Device(LibraryModel library) {
        this.library = library;
        this.mbrPart = new MBRPart(library);
        this.libraryPart = new LibraryPart(library);
        this.fixturesPart = new FixturesPart(library, mbrPart.getPositions());
        this.lookupTablesPart = new LookupTablesPart(library.getLookupTables(), mbrPart.getPositions());
    }

    public void write(Path path) {
        // PrintWriter hides write errors, so checkError asks for them once all is written. A
        // failure is logged and rethrown, so compilation does not go ahead.
        try (PrintWriter printWriter = new PrintWriter(Files.newOutputStream(path))) {
            // Files.newOutputStream with no options creates or truncates the file. Sections go out
            // as header, MBR, library, fixtures, lookup tables and footer, with no extra line
            // before the footer.
            headerPart.getLines().forEach(printWriter::println);
            printWriter.println();
            mbrPart.getLines().forEach(printWriter::println);
            printWriter.println();
            libraryPart.getLines().forEach(printWriter::println);
            printWriter.println();
            fixturesPart.getLines().forEach(printWriter::println);
            printWriter.println();
            lookupTablesPart.getLines().forEach(printWriter::println);
            footerPart.getLines().forEach(printWriter::println);
            if (printWriter.checkError()) {
                throw new IOException("Cannot write the spin file " + path);
            }
        } catch (IOException e) {
            logger.error("Error occured when writing the spin to the file system", e);
            throw new UncheckedIOException(e);
        }
    }
}
