package com.melsavia.gafferscontrol.state.converters;

import com.melsavia.gafferscontrol.state.Channel;
import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Library;
import com.melsavia.gafferscontrol.state.Table;
import com.melsavia.gafferscontrol.state.TableValue;
import com.melsavia.gafferscontrol.state.storage.FixtureManager;
import com.melsavia.gafferscontrol.state.storage.TableManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import javafx.scene.paint.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static parsers that turn JSON into Library, Fixture and Table objects. Fixture and table
 * references are resolved against the local FixtureManager and TableManager, so those must already
 * hold them.
 */
public final class JsonReader
{
    /**
     * Create a library from a file
     * @param f file
     * @return library
     * @throws java.io.IOException
     */
    static public Library readLibraryFile(File f) throws IOException
    {
        return readLibraryFile(f.toPath());
    }

    /**
     * Create a library from a file
     * @param p Path
     * @return Library library
     * @throws IOException
     */
    static public Library readLibraryFile(Path p) throws IOException
    {
        // A missing path or a directory gives null rather than an exception, so callers must check
        // for null.
        if (!Files.isRegularFile(p))
        {
            return null;
        }

        try (BufferedReader r = Files.newBufferedReader(p))
        {
            JSONTokener t = new JSONTokener(r);
            // Throws if any listed fixture hash is not found locally; no partial library is
            // returned.
            return createLibrary(new JSONObject(t));
        }
    }

    /**
     * Create a library from a string
     * @param s library string
     * @return Library
     */
    static public Library readLibraryString(String s)
    {
        JSONTokener t = new JSONTokener(s);
        return createLibrary(new JSONObject(t));
    }


    /**
     * Create a library from a JSON object
     * @param o JSONObject
     * @return Library
     * @throws JSONException
     */
    static public Library createLibrary(JSONObject o)
    {
        FixtureManager fm = FixtureManager.instance();
        // "name" and "fixtures" are required; getString and getJSONArray throw JSONException when
        // they are absent.
        Library l = new Library(o.getString("name"));
        // A missing or unparseable created_at stamps the library with the current time.
        l.setDateCreated(getOptDate(o, "created_at", new Date()));

        JSONArray list = o.getJSONArray("fixtures");
        for (Object e : list)
        {
            // Entries that are not strings are skipped without error.
            if (e instanceof String)
            {
                String fh = (String) e;
                // Each entry is a fixture hash, the same value JsonWriter stores for each fixture.
                Fixture f = fm.find(fh);
                if (f != null)
                {
                    l.getFixtures().add(f);
                    // Marks the library hash stale after every change to its fixture list.
                    l.invalidateHash();
                }
                else
                {
                    // A single unknown hash aborts the whole load.
                    throw new RuntimeException(
                        "Fixture '" + fh + "' not found in local database");
                }
            }
        }
        return l;
    }

    /**
     * Create a fixture from a file
     * @param f file
     * @return Fixture
     * @throws java.io.IOException
     */
    static public Fixture readFixtureFile(File f) throws IOException
    {
        return readFixtureFile(f.toPath());
    }

    /**
     * Create a fixture from a file
     * @param p Path
     * @return Fixture
     * @throws IOException
     */
    static public Fixture readFixtureFile(Path p) throws IOException
    {
        if (!Files.isRegularFile(p))
        {
            return null;
        }

        try (BufferedReader r = Files.newBufferedReader(p))
        {
            JSONTokener t = new JSONTokener(r);
            return createFixture(new JSONObject(t));
        }
    }

    /**
     * Create a fixture from a string
     * @param s fixture string
     * @return Fixture
     */
    static public Fixture readFixtureString(String s)
    {
        JSONTokener t = new JSONTokener(s);
        return createFixture(new JSONObject(t));
    }

    /**
     * Create a fixture from a JSON object
     * @param o JSONObject
     * @return Fixture
     * @throws JSONException
     */
    static public Fixture createFixture(JSONObject o)
    {
        Fixture f = new Fixture();
        // Slot 0 is cleared first because the loop below only fills null slots. Otherwise a value
        // already in slot 0 would block a position-0 entry.
        f.getMappedChannels()[0] = null;
        f.setName(o.getString("name"));
        f.setManufacturer(o.getString("manufacturer"));
        // Stored as given and not checked against the size of the channel map.
        f.setChannelCount(o.getInt("dmx_channels"));
        f.setDateCreated(getOptDate(o, "created_at", new Date()));

        JSONArray map = o.getJSONArray("channel_map");

        for (Object e : map)
        {
            if (e instanceof JSONObject)
            {
                JSONObject co = (JSONObject) e;
                int p = getChannelPosition(co);

                // Positions outside the mapped array are dropped. For a duplicate position, the
                // first entry wins and later ones are ignored.
                if (p >= 0 && p < f.getMappedChannels().length &&
                    f.getMappedChannels()[p] == null)
                {
                    f.getMappedChannels()[p] = createChannel(co);
                }
            }
        }

        return f;
    }

    /**
     * Create a channel from a JSON object
     * @param o JSONObject
     * @return Channel
     * @throws JSONException
     */
    static public Channel createChannel(JSONObject o)
    {
        Channel c = new Channel();
        c.setName(o.getString("name"));
        c.setAddress(o.getInt("address"));
        // "resolution" is a boolean, true meaning high resolution.
        c.setHighRes(o.getBoolean("resolution"));
        // A missing or malformed color becomes white.
        c.setColor(getOptColor(o, "color", Color.WHITE));
        c.setDimmable(o.getBoolean("dimmable"));
        c.setPushable(o.getBoolean("pushable"));

        // isNull is true for both a missing key and JSON null; either means no table. Any string
        // is treated as a table hash and must resolve.
        if (o.isNull("lookup_table"))
        {
            c.setTable(null);
        }
        else
        {
            TableManager tm = TableManager.instance();
            Table t = tm.find(o.getString("lookup_table"));

            if (t != null)
            {
                c.setTable(t);
            }
            else
            {
                // An unknown table aborts this channel and therefore the whole fixture.
                throw new RuntimeException("Table '" +
                    o.getString("lookup_table") + "' not found in local database");
            }
        }

        return c;
    }

    /**
     * Get the channel position from a JSON object
     * @param o JSONObject
     * @return int
     */
    static public int getChannelPosition(JSONObject o)
    {
        return o.getInt("position");
    }

    /**
     * Create a table from a file
     * @param f file
     * @return Table
     * @throws java.io.IOException
     */
    static public Table readTableFile(File f) throws IOException
    {
        return readTableFile(f.toPath());
    }

    /**
     * Create a table from a file
     * @param p Path
     * @return Table
     * @throws IOException
     */
    static public Table readTableFile(Path p) throws IOException
    {
        if (!Files.isRegularFile(p))
        {
            return null;
        }

        try (BufferedReader r = Files.newBufferedReader(p))
        {
            JSONTokener t = new JSONTokener(r);
            return createTable(new JSONObject(t));
        }
    }

    /**
     * Create a table from a string
     * @param s table string
     * @return Table
     */
    static public Table readTableString(String s)
    {
        JSONTokener t = new JSONTokener(s);
        return createTable(new JSONObject(t));
    }

    /**
     * Create a table from a JSON object
     * @param o JSONObject
     * @return Table
     * @throws JSONException
     */
    static public Table createTable(JSONObject o)
    {
        Table t = new Table(
            o.getString("name"),
            o.getBoolean("symmetric")
        );
        t.setDateCreated(getOptDate(o, "created_at", new Date()));

        JSONArray values = o.getJSONArray("values");

        for (Object e : values)
        {
            // Entries that are not objects are skipped; the order of the remaining values is kept.
            if (e instanceof JSONObject)
            {
                JSONObject to = (JSONObject) e;
                t.getValues().add(createTableValue(to));
            }
        }

        return t;
    }

    /**
     * Create a table value from a JSON object
     * @param o JSONObject
     * @return TableValue
     * @throws JSONException
     */
    static public TableValue createTableValue(JSONObject o)
    {
        return new TableValue(
            o.getString("text"),
            o.getInt("value")
        );
    }

    /**
     * Get an optional color, falling back to an alternate color
     * @param o JSONObject
     * @param key JSON key
     * @param fallback fallback color
     * @return Color
     */
    static private Color getOptColor(JSONObject o, String key, Color fallback)
    {
        try
        {
            // Expects an array of at least three ints [r, g, b]. Color.rgb throws
            // IllegalArgumentException for values outside 0–255, and that exception is not caught
            // here.
            JSONArray rgb = o.getJSONArray(key);
            return Color.rgb(
                rgb.getInt(0),
                rgb.getInt(1),
                rgb.getInt(2)
            );
        }
        catch (JSONException e)
        {
            // Covers a missing key, a value that is not an array, and an array shorter than three
            // entries.
            return fallback;
        }
    }

    /**
     * Get an optional JSON object, falling back to an alternate value
     * @param <T> The type of the alternate value
     * @param o JSONObject
     * @param key json key
     * @param fallback fallback value
     * @return Object
     */
    @SuppressWarnings("unchecked")
    static private <T> T getOptJson(JSONObject o, String key, T fallback)
    {
        try
        {
            Object r = o.get(key);
            return r != null ? (T) r : fallback;
        }
        catch (JSONException | ClassCastException e)
        {
            return fallback;
        }
    }

    /**
     * Get an optional date, falling back to an alternate date
     * @param o JSONObject
     * @param key JSON key
     * @param fallback fallback date
     * @return Date
     */
    static public Date getOptDate(JSONObject o, String key, Date fallback)
    {
        try
        {
            // Expects an object {"date": "yyyy-MM-dd HH:mm:ss.SSS", "timezone": zone id}.
            JSONObject dateObj = o.getJSONObject(key);
            // A new formatter is created per call because SimpleDateFormat is not safe to share
            // between threads.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // the date string is given in the server's timezone
            df.setTimeZone(TimeZone.getTimeZone(dateObj.getString("timezone")));
            // ZoneId.of throws DateTimeException for an unknown id, and that exception is not
            // caught below.
            ZonedDateTime serverDate =
                df.parse(dateObj.getString("date")).toInstant()
                    .atZone(ZoneId.of(dateObj.getString("timezone")));
            ZonedDateTime localDateTime =
                serverDate.withZoneSameInstant(ZoneId.systemDefault());
            return Date.from(localDateTime.toInstant());
        }
        catch (JSONException | ParseException e)
        {
            // Covers a missing key or field, and date text that does not match the pattern.
            return fallback;
        }
    }
}
