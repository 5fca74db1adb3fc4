package com.melsavia.gafferscontrol.state.converters;

import com.melsavia.gafferscontrol.state.Channel;
import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Library;
import com.melsavia.gafferscontrol.state.Table;
import com.melsavia.gafferscontrol.state.TableValue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static serializers producing the JSON that JsonReader parses. Fixtures and tables are referenced
 * by hash, so the reading side must already have them locally.
 */
public final class JsonWriter
{
    /**
     * Write a library to a file
     * @param l library to serialize
     * @param f file to write to
     * @throws java.io.IOException
     */
    static public void writeLibraryFile(Library l, File f) throws IOException
    {
        writeLibraryFile(l, f.toPath());
    }

    /**
     * Write a library to a file
     * @param l library to serialize
     * @param p Path to write to
     * @throws IOException
     */
    static public void writeLibraryFile(Library l, Path p) throws IOException
    {
        // A null library returns before the file is opened, so no file is created or truncated.
        if (l == null) return;
        // Creates the file, or truncates an existing one, and writes UTF-8.
        BufferedWriter w = Files.newBufferedWriter(p);
        w.write(createLibrary(l).toString());
        w.close();
    }

    /**
     * Write a fixture to a string
     * @param f fixture to serialize
     * @return String of json
     */
    static public String writeLibraryString(Fixture f)
    {
        // Serializes a fixture; the output is the same as writeFixtureString.
        return createFixture(f).toString();
    }

    /**
     * Write an library to a JSON object
     * @param l library to write
     * @return JSONObject
     */
    static public JSONObject createLibrary(Library l)
    {
        JSONObject o = new JSONObject();
        JSONArray list = new JSONArray();

        // JsonReader ignores "hash". No created_at is written, so reading stamps the current time.
        o.put("hash", l.getHash());
        o.put("name", l.getName());
        o.put("fixtures", list);

        for (Fixture f : l.getFixtures())
        {
            // Only hashes are stored; each fixture must exist in the reader's FixtureManager.
            list.put(f.getHash());
        }

        return o;
    }

    /**
     * Write a fixture to a file
     * @param f Fixture
     * @param dest destination file
     * @throws java.io.IOException
     */
    static public void writeFixtureFile(Fixture f, File dest) throws IOException
    {
        writeFixtureFile(f, dest.toPath());
    }

    /**
     * Write a fixture to a file
     * @param f Fixture to serialize
     * @param p Path
     * @throws IOException
     */
    static public void writeFixtureFile(Fixture f, Path p) throws IOException
    {
        if (f == null) return;
        BufferedWriter w = Files.newBufferedWriter(p);
        w.write(createFixture(f).toString());
        w.close();
    }

    /**
     * Write a fixture to a string
     * @param f Fixture to serialize
     * @return String of json
     */
    static public String writeFixtureString(Fixture f)
    {
        return createFixture(f).toString();
    }

    /**
     * Write an fixture to a JSON object
     * @param f Fixture to write
     * @return JSONObject
     */
    static public JSONObject createFixture(Fixture f)
    {
        JSONObject o = new JSONObject();
        JSONArray map = new JSONArray();

        o.put("name", f.getName());
        o.put("manufacturer", f.getManufacturer());
        o.put("dmx_channels", f.getChannelCount());
        o.put("channel_map", map);

        // Null slots are skipped. The slot index becomes "position", so reading puts each channel
        // back in its slot; a channel in slot 3 is written with position 3.
        for (int i = 0; i < f.getMappedChannels().length; i++)
        {
            if (f.getMappedChannels()[i] != null)
            {
                map.put(createChannel(f.getMappedChannels()[i], i));
            }
        }

        return o;
    }

    /**
     * Write an channel to a JSON object
     * @param c channel to write
     * @param idx position of the channel in the fixture
     * @return JSONObject
     */
    static public JSONObject createChannel(Channel c, int idx)
    {
        JSONObject o = new JSONObject();

        o.put("name", c.getName());
        o.put("position", idx);
        o.put("address", c.getAddress());
        // Stored as [r, g, b], the shape getOptColor reads back.
        o.put("color", new JSONArray(new int[]{
            c.getColorRed(), c.getColorGreen(),
            c.getColorBlue()}));
        o.put("dimmable", c.isDimmable());
        o.put("pushable", c.isPushable());
        o.put("resolution", c.isHighRes());
        if (c.getTable() != null)
        {
            // The table is stored by hash and resolved through TableManager on read.
            o.put("lookup_table", c.getTable().getHash());
        }
        else
        {
            o.put("lookup_table", "");
        }

        return o;
    }

    /**
     * Write a table to a file
     * @param t Table
     * @param dest destination file
     * @throws java.io.IOException
     */
    static public void writeLookupTableFile(Table t, File dest) throws IOException
    {
        writeLookupTableFile(t, dest.toPath());
    }

    /**
     * Write a table to a file
     * @param t Table to serialize
     * @param p Path
     * @throws IOException
     */
    static public void writeLookupTableFile(Table t, Path p) throws IOException
    {
        if (t == null) return;
        BufferedWriter w = Files.newBufferedWriter(p);
        w.write(createLookupTable(t).toString());
        w.close();
    }

    /**
     * Write a table to a string
     * @param t Table to serialize
     * @return String of json
     */
    static public String writeLookupTableString(Table t)
    {
        return createLookupTable(t).toString();
    }

    /**
     * Write an table to a JSON object
     * @param t table to write
     * @return JSONObject
     */
    static public JSONObject createLookupTable(Table t)
    {
        JSONObject o = new JSONObject();
        JSONArray values = new JSONArray();

        // JsonReader ignores "hash"; "name", "symmetric" and "values" are required on read.
        o.put("hash", t.getHash());
        o.put("name", t.getName());
        o.put("symmetric", t.isSymmetric());
        o.put("values", values);

        for (TableValue v : t.getValues())
        {
            JSONObject vo = new JSONObject();
            // The object is added before it is filled; the array keeps this same instance, so the
            // later puts still appear in the output.
            values.put(vo);
            vo.put("text", v.getText());
            vo.put("value", v.getValue());
        }

        return o;
    }

}
