/*
 * Turns a LibraryModel into a spin source file: a fixed loader header copied from a classpath
 * resource, then a DAT section describing the library. That section starts with an MBR index of
 * word offsets to the library label and each fixture type, then has one block per fixture with
 * padded text fields, channel counts and per-channel records, then each referenced lookup table
 * once, and ends with END_OF_MBR. getLibraryPath supplies one temporary file per JVM, which
 * writeToSpinFile overwrites on each call.
 */
package com.melsavia.gafferscontrol.adapters.device.v1;

import com.melsavia.gafferscontrol.state.ChannelModel;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.melsavia.gafferscontrol.state.LibraryModel;
import com.melsavia.gafferscontrol.state.LookupTableModel;
import com.melsavia.gafferscontrol.state.TableValueModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public final class SpinWriterV1Device {

    /**
     * Static, so the one cached path is shared by all callers in the JVM.
     */
    private static String libraryFilePathCache;

    public static Path getLibraryPath() throws IOException {
        Path path;
        // The first call creates the file and marks it for deletion at JVM exit; later calls
        // rebuild a Path from the cached string, so every upload writes to the same file.
        if (libraryFilePathCache == null) {
            File tempFile = File.createTempFile("gaffers_library_", ".spin");
            tempFile.deleteOnExit();
            path = tempFile.toPath();
            libraryFilePathCache = path.toAbsolutePath().toString();
        } else {
            path = FileSystems.getDefault().getPath(libraryFilePathCache);
        }
        return path;
    }

    public static void writeToSpinFile(LibraryModel library, Path path) throws IOException {
        // Files.newOutputStream with no options creates or truncates the file, so content from an
        // earlier upload is replaced.
        OutputStream stream = Files.newOutputStream(path);
        PrintStream out = new PrintStream(stream);

        writeHeader(out);

        writeLibrary(library, out);

        out.close();
        // PrintStream hides write and close errors; checkError tells of them, so no incomplete
        // file is compiled.
        if (out.checkError()) {
            throw new IOException("Cannot write the spin file " + path);
        }
    }

    private static void writeLibrary(LibraryModel library, PrintStream out) {
        // A TreeSet keeps each table once even when several channels share it and orders tables by
        // LookupTableModel's natural ordering, which that class must therefore provide.
        Set<LookupTableModel> tables = new TreeSet<>();

        out.print("DAT \n");
        out.print("    long    0 \n");

        // write type index
        out.print("MBR\n");
        // Each pointer is written as the label's distance from MBR plus MBR_base, so the index
        // holds offsets rather than absolute addresses.
        out.print("    word    @library_label - @MBR + MBR_base \n");

        // pointers to individual fixture types
        for (FixtureModel fixture : library.getFixtures()) {
            out.printf("    word    @type_%s - @MBR + MBR_base \n",
                    fixture.getHash());
        }

        out.print("    long    0 \n\n\n");

        // library label
        out.print("library_label\n");
        // Text fields are cut or padded to exactly 15 characters; the label is right-aligned, so
        // "Stage" becomes ten spaces then "Stage".
        out.printf("    byte    \"%s\",0 \n\n\n", alignRight(library.getName(), 15));

        // write fixtures
        for (FixtureModel fixture : library.getFixtures()) {
            out.printf("type_%s \n", fixture.getHash());
            out.printf("    byte    \"%s\",0 \n",
                    alignLeft(fixture.getManufacturer(), 15));
            out.printf("    byte    \"%s\",0 \n",
                    alignLeft(fixture.getName(), 15));
            out.printf("    byte    \"%s\",0 \n", alignCenter(fixture.getName(), 15));
            out.print("    word    0 \n");
            // The visible channel count is written first, then the total channel count.
            out.printf("    byte    %d \n", fixture.visibleChannelCount());
            out.printf("    byte    %d \n", fixture.channelCount());

            // Array index i is zero-based and printed one-based in the comment line; null slots
            // write nothing, so records exist only for mapped channels.
            for (int i = 0; i < fixture.getMappedChannels().length; i++) {
                ChannelModel channel = fixture.getMappedChannels()[i];
                if (channel != null) {
                    out.printf("'channel %d\n", i + 1);

                    out.printf("    byte    \"%s\" \n",
                            alignCenter(channel.getName(), 15));
                    // Indexes 7 and 15 use the constant-record layout in the else branch; all
                    // other indexes use the regular layout.
                    if (i != 7 && i != 15) {
                        // At index 0 a dimmable channel writes address 0 in place of its own
                        // address.
                        if (i == 0 && channel.isDimmable()) {
                            out.printf("    byte    %d \n", 0);
                        } else {
                            out.printf("    byte    %d \n",
                                    channel.getAddress());
                        }
                        out.printf("    byte    %s \n",
                                strChannelOptions(channel, i));
                        out.printf("    byte    %d,%d,%d \n", channel.getColorBlue(), channel.getColorGreen(),
                                channel.getColorRed());

                        if (channel.getTable() == null) {
                            // Without a table, the words 100 and 0 fill the places of the table
                            // size and table pointer.
                            out.print("    word    100 \n");
                            out.print("    word    0 \n");
                        } else {
                            LookupTableModel table = channel.getTable();
                            tables.add(table);
                            // The word is the table's value count minus one, plus 512 when
                            // symmetric; 10 values give 9, or 521 when symmetric.
                            out.printf("    word    %d \n", table.getValues().size()
                                    + (table.isSymmetric() ? 512 : 0) - 1);
                            out.printf(
                                    "    word    @lookup_%s - @MBR + MBR_base \n",
                                    table.getHash());
                        }
                    } else {
                        // Here getTable() must not be null, since getHash() is called on it below
                        // and the TreeSet would receive it.
                        tables.add(channel.getTable());
                        out.printf("    byte    %d \n",
                                channel.getAddress());
                        out.printf(
                                "    byte    %s \n",
                                strChannelOptionsConstant(channel, i));
                        // In this layout the colour bytes are zero and the size word is 1.
                        out.print("    byte    0,0,0 \n");
                        out.print("    word    1 \n");
                        out.printf(
                                "    word    @lookup_%s - @MBR + MBR_base \n",
                                channel.getTable().getHash());
                    }
                }
            }
            out.print("\n\n");
        }

        // write tables
        for (LookupTableModel table : tables) {
            // Each label matches the lookup_<hash> references in the channel records; each value
            // line holds its text right-aligned to 6 characters, then the low and high values.
            out.printf("lookup_%s \n", table.getHash());
            for (TableValueModel value : table.getValues()) {
                out.printf("    byte    \"%s\",%d,%d \n", alignRight(value.getText(), 6),
                        value.getValueLow(), value.getValueHigh());
            }
            out.print("\n\n");
        }

        // footer
        out.print("END_OF_MBR\n");
    }

    private static void writeHeader(PrintStream out) throws IOException {

        // The header is copied byte for byte from a classpath resource; a missing resource gives a
        // null stream and a NullPointerException at the first read.
        InputStream in = SpinWriterV1Device.class.getResourceAsStream("/com/melsavia/gafferscontrol/tools/firmware/loader.spin");


        byte[] buffer = new byte[4096];
        int length;
        // read returns -1 only at end of stream, so a read of zero bytes does not end the loop.
        while ((length = in.read(buffer)) >= 0) {
            out.write(buffer, 0, length);
        }
        in.close();
    }

    /**
     * Each align helper first cuts the string to length and then pads it with spaces, giving
     * exactly length characters; null input stays null and printf prints it as "null".
     */
    private static String alignLeft(String string, int length) {
        return StringUtils.rightPad(StringUtils.left(string, length), length);
    }

    private static String alignCenter(String string, int length) {
        // When the padding is odd the extra space goes on the right, so "Dim" in 6 gives " Dim  ".
        return StringUtils.center(StringUtils.left(string, length), length);
    }

    private static String alignRight(String string, int length) {
        return StringUtils.leftPad(StringUtils.left(string, length), length);
    }

    private static String strChannelOptions(ChannelModel channel, int position) {
        // Builds a spin binary literal of flags for dimmable (forced on at index 0), pushable, has
        // a table and high-res, then the index in 4 bits; index 5, dimmable with a table, gives
        // %1_0_1_0_0101.
        return "%" + (channel.isDimmable() || position == 0 ? "1" : "0") + "_"
                + (channel.isPushable() ? "1" : "0") + "_"
                + (channel.getTable() != null ? "1" : "0") + "_"
                + (channel.isHighRes() ? "1" : "0") + "_"
                + StringUtils.leftPad(StringUtils.left(Integer.toBinaryString(position), 4), 4, '0');
    }

    private static String strChannelOptionsConstant(ChannelModel channel, int position) {
        // Same layout with dimmable and pushable cleared and the table flag set; index 7 with
        // high-res gives %0_0_1_1_0111.
        return "%0_0_1_" + (channel.isHighRes() ? "1" : "0") + "_"
                + StringUtils.leftPad(StringUtils.left(Integer.toBinaryString(position), 4), 4, '0');
    }
}
