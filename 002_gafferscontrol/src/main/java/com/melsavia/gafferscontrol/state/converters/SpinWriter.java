/*
 * Turns a Library into Spin source text. The bundled loader text is copied first, followed by a
 * DAT section. That section holds an MBR table of word offsets to the library name and to one type
 * record per fixture, then each fixture's channel records, then one lookup block per table
 * collected while writing channels, and finally END_OF_MBR. Tables go into a TreeSet as channels
 * are written, so tables that compare equal produce a single labelled block, and every @lookup_
 * reference points at that block. getLibraryPath keeps one temp-file path in a static field so
 * later calls reuse it.
 */
package com.melsavia.gafferscontrol.state.converters;

import com.melsavia.gafferscontrol.state.Channel;
import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Library;
import com.melsavia.gafferscontrol.state.Table;
import com.melsavia.gafferscontrol.state.TableValue;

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

public final class SpinWriter
{
    /**
     * Absolute path string of the temp library file; null until getLibraryPath first runs, then
     * shared by every later call.
     */
    private static String libraryFilePathCache = null;

    /**
     * Gets the path of the cached Spin Library
     *
     * If no path was ever created, it creates a temporary file.
     *
     * @return Path to the library file path
     * @throws IOException
     */
    static public Path getLibraryPath() throws IOException
    {
        Path p;

        if (libraryFilePathCache == null)
        {
            // Create a temp file for holding a Spin library after we first
            // serialize it.

            File temp = File.createTempFile("gaffers_library_", ".spin");
            // The temp file is removed when the JVM exits normally, so the cached path only stays
            // meaningful for this process.
            temp.deleteOnExit();
            p = temp.toPath();
            libraryFilePathCache = p.toAbsolutePath().toString();
        }
        else
        {
            // Later calls rebuild a Path from the cached string instead of creating another file,
            // so every call returns the same location.
            p = FileSystems.getDefault().getPath(libraryFilePathCache);
        }

        return p;
    }

    /**
     * Write library to a compiler-ready .spin file
     * @param l library to write
     * @param p destination to write to
     * @throws IOException
     */
    static public void writeToSpinFile(Library l, Path p) throws IOException
    {
        // With no open options, the file is created or truncated before writing.
        OutputStream os = Files.newOutputStream(p);
        PrintStream ps = new PrintStream(os);
        // The loader text must precede the DAT section, because the library data is appended
        // straight after it in the same stream.
        writeHeader(ps);
        writeLibrary(l, ps);
        ps.close();
    }

    /**
     * Write library to a compiler-ready .spin file
     * @param l library to write
     * @param f destination to write to
     * @throws IOException
     */
    static public void writeToSpinFile(Library l, File f) throws IOException
    {
        PrintStream ps = new PrintStream(f);
        writeHeader(ps);
        writeLibrary(l, ps);
        ps.close();
    }

    private static void writeLibrary(Library l, PrintStream s)
    {
        Set<Table> tables = new TreeSet<>();

        // Each MBR entry is a label's address relative to @MBR plus MBR_base. The first entry
        // points at the library name, then there is one entry per fixture, and a long 0 ends the
        // table.
        s.print("DAT \n");
        s.print("    long    0 \n");
        s.print("MBR\n");
        s.print("    word    @library_label - @MBR + MBR_base \n");
        for (Fixture f : l.getFixtures())
        {
            s.printf("    word    @type_%s - @MBR + MBR_base \n", f.getHash());
        }
        s.print("    long    0 \n\n\n");
        s.print("library_label\n");
        // The name is cut or left-padded to exactly 15 characters, then zero-terminated; for
        // example "Stage" becomes ten spaces followed by "Stage".
        s.printf("    byte    \"%s\",0 \n\n\n", alignRight(l.getName(), 15));
        for (Fixture f : l.getFixtures())
        {
            s.printf("type_%s \n", f.getHash());
            s.printf("    byte    \"%s\",0 \n", alignLeft(f.getManufacturer(), 15));
            s.printf("    byte    \"%s\",0 \n", alignLeft(f.getName(), 15));
            s.printf("    byte    \"%s\",0 \n", alignCenter(f.getName(), 15));
            s.print("    word    0 \n");
            // The visible channel count comes before the total DMX channel count.
            s.printf("    byte    %d \n", f.visibleChannelCount());
            s.printf("    byte    %d \n", f.getChannelCount());
            for (int i = 0; i < f.getMappedChannels().length; i++)
            {
                Channel c = f.getMappedChannels()[i];
                
                if (c != null)
                {
                    // Unmapped positions write nothing at all, so only mapped channels appear; the
                    // label numbers positions from 1.
                    s.printf("'channel %d\n", i + 1);
                    s.printf("    byte    \"%s\" \n", alignCenter(c.getName(), 15));
                    
                    // Positions 7 and 15 are written as constant channels. Their lookup comes from
                    // a table built from the constant value rather than from getTable(), the
                    // colour bytes are zero and the count word is 1.
                    if (i == 7 || i == 15)
                    {
                        // the 'constant' channel
                        // Create a mock lookup table for this constant value
                        // channel.
                        Table t = Table.CreateConstantValueTable(
                            c.getConstantValue());
                        tables.add(t);
                        s.printf("    byte    %d \n", c.getAddress());
                        s.printf("    byte    %s \n", strChannelOptionsConstant(c, i));
                        s.print("    byte    0,0,0 \n");
                        s.print("    word    1 \n");
                        s.printf("    word    @lookup_%s - @MBR + MBR_base \n",
                            t.getHash());
                    }
                    else
                    {
                        // At position 0 a dimmable channel is written with address 0 instead of
                        // its own address.
                        if (i == 0 && c.isDimmable())
                        {
                            // Special master channel override
                            s.printf("    byte    %d \n", 0);
                        }
                        else
                        {
                            s.printf("    byte    %d \n", c.getAddress());
                        }
                        s.printf("    byte    %s \n", strChannelOptions(c, i));
                        // Colour bytes are emitted in blue, green, red order.
                        s.printf("    byte    %d,%d,%d \n", c.getColorBlue(),
                            c.getColorGreen(), c.getColorRed());
                        if (c.getTable() == null)
                        {
                            // A channel without a table gets the count word 100 and a zero pointer
                            // word.
                            s.print("    word    100 \n");
                            s.print("    word    0 \n");
                        }
                        else
                        {
                            Table t = c.getTable();
                            tables.add(t);
                            // The count word is the number of values minus one, plus 512 if the
                            // table is symmetric; for example, 10 symmetric values give 521 and 10
                            // asymmetric values give 9.
                            s.printf("    word    %d \n",
                                (t.getValues().size() +
                                    ((t.isSymmetric()) ? 512 : 0)) - 1);
                            s.printf("    word    @lookup_%s - @MBR + MBR_base \n",
                                t.getHash());
                        }
                    }
                }
            }
            s.print("\n\n");
        }

        // Blocks follow the TreeSet's ordering, and each label uses the same hash that the channel
        // pointers above used.
        for (Table t : tables)
        {
            s.printf("lookup_%s \n", t.getHash());
            for (TableValue v : t.getValues())
            {
                // Each entry is the text right-aligned to 6 characters, followed by the value's
                // low byte and then its high byte.
                s.printf("    byte    \"%s\",%d,%d \n",
                    alignRight(v.getText(), 6), v.getValueLow(),
                    v.getValueHigh());
            }
            s.print("\n\n");
        }

        s.print("END_OF_MBR\n");
    }

    private static void writeHeader(PrintStream s) throws IOException
    {
        // Raw bytes of loader.spin are copied from the classpath in 4096-byte chunks until read
        // returns -1.
        try (InputStream is =
            SpinWriter.class.getResourceAsStream(
                "/com/melsavia/gafferscontrol/tools/firmware/loader.spin"))
        {
            byte[] buf = new byte[4096];
            int size;
            while ((size = is.read(buf)) >= 0)
            {
                s.write(buf, 0, size);
            }
        }
    }

    /**
     * Each align helper truncates to l characters before padding, so the result is always exactly
     * l long; for example, alignCenter("Par", 7) gives "  Par  ".
     */
    private static String alignLeft(String s, int l)
    {
        return StringUtils.rightPad(StringUtils.left(s, l), l);
    }

    private static String alignCenter(String s, int l)
    {
        return StringUtils.center(StringUtils.left(s, l), l);
    }

    private static String alignRight(String s, int l)
    {
        return StringUtils.leftPad(StringUtils.left(s, l), l);
    }

    private static String strChannelOptions(Channel c, int idx)
    {
        // Builds a % binary literal with _ separators: dimmable, pushable, has lookup and high-res
        // flags, then a 4-digit index. Position 0 is always flagged dimmable; index 3 with only
        // dimmable and a table set gives "%1_0_1_0_0011".
        String r = "%";
        r += ((c.isDimmable() || idx == 0) ? "1" : "0") + '_'; //dimmable
        r += (c.isPushable() ? "1" : "0") + '_'; // pushable
        r += (c.getTable() != null ? "1" : "0") + '_'; // has lookup
        r += (c.isHighRes() ? "1" : "0") + '_'; // highres
        r += StringUtils.leftPad(StringUtils.left(Integer.toBinaryString(idx), 4), 4, '0'); // channel index
        return r;
    }

    private static String strChannelOptionsConstant(Channel c, int idx)
    {
        // For constant channels the dimmable and pushable bits are fixed at 0 and the lookup bit
        // at 1, matching the generated constant table.
        String r = "%";
        r += "0" + '_'; //dimmable
        r += "0" + '_'; // pushable
        r += "1" + '_'; // has lookup
        r += (c.isHighRes() ? "1" : "0") + '_'; // highres
        r += StringUtils.leftPad(StringUtils.left(Integer.toBinaryString(idx), 4), 4, '0'); // channel index
        return r;
    }
}
