/*
 * Turns JSON text, read from a file or a string, into library, fixture and lookup table models.
 * Each entry point parses the whole input into a JSONObject and hands it to a create method. That
 * method reads the required keys and descends into nested arrays: a library lists fixture hashes,
 * a fixture lists channel objects, and a table lists value objects. Fixtures and lookup tables
 * named by hash are fetched through the use cases from BeanConfiguration rather than from the
 * JSON, so those must be ready before a read. Missing required keys surface as JSONException, and
 * only the creation date and channel color fall back to defaults.
 */
package com.melsavia.gafferscontrol.state.converters;

import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.state.ChannelModel;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.melsavia.gafferscontrol.state.LibraryModel;
import com.melsavia.gafferscontrol.state.LookupTableModel;
import com.melsavia.gafferscontrol.state.TableValueModel;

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

public final class JsonReader {
    public static LibraryModel readLibraryFile(final File libFile) throws IOException {
        return readLibraryFile(libFile.toPath());
    }

    /**
     * Anything that is not a regular file, such as a missing path or a directory, yields null
     * instead of an exception. Malformed JSON throws a JSONException, and try-with-resources
     * closes the reader in either case.
     */
    public static LibraryModel readLibraryFile(final Path filePath) throws IOException {
        if (!java.nio.file.Files.isRegularFile(filePath)) {
            return null;
        }
        try (final BufferedReader reader = java.nio.file.Files.newBufferedReader(filePath)) {
            final JSONTokener tokener = new JSONTokener(reader);
            return createLibrary(new JSONObject(tokener));
        }
    }

    public static LibraryModel readLibraryString(final String str) {
        JSONTokener tokener = new JSONTokener(str);
        return createLibrary(new JSONObject(tokener));
    }

    /**
     * Requires "name" and a "fixtures" array. Entries that are not strings are skipped, and each
     * string is treated as a fixture hash and resolved through the fixture use case, so a library
     * file holds references rather than fixture data. A missing or malformed created_at falls back
     * to the current time.
     */
    public static LibraryModel createLibrary(JSONObject json) {
        final LibraryModel library = new LibraryModel(json.getString("name"));
        library.setDateCreated(getOptDate(json, "created_at", new Date()));
        final JSONArray fixtureArray = json.getJSONArray("fixtures");
        for (Object fixtureEntry : fixtureArray) {
            if (!(fixtureEntry instanceof String)) {
                continue;
            }
            final String fixtureHash = (String) fixtureEntry;
            FixtureModel fixture = FixtureModel.fromQueryResponse(
                BeanConfiguration.getFixtureUseCase().apply(fixtureHash)
            );
            library.getFixtures().add(fixture);
            library.invalidateHash();
        }
        return library;
    }

    public static FixtureModel readFixtureFile(final File fixtureFile) throws IOException {
        return readFixtureFile(fixtureFile.toPath());
    }

    public static FixtureModel readFixtureFile(final Path filePath) throws IOException {
        if (!java.nio.file.Files.isRegularFile(filePath)) {
            return null;
        }
        try (final BufferedReader reader = java.nio.file.Files.newBufferedReader(filePath)) {
            final JSONTokener tokener = new JSONTokener(reader);
            return createFixture(new JSONObject(tokener));
        }
    }

    public static FixtureModel readFixtureString(final String str) {
        JSONTokener tokener = new JSONTokener(str);
        return createFixture(new JSONObject(tokener));
    }

    public static FixtureModel createFixture(JSONObject json) {
        // The device version decides the channel slot count: each fixture editor page holds 8
        // slots, so a version with 2 pages gives an array of 16. An unknown or missing api key
        // aborts with a RuntimeException before anything else is read.
        DeviceVersion deviceVersion =
            DeviceVersion.getDeviceVersionForApiKey(json.getString("deviceVersion"))
            .orElseThrow(() -> new RuntimeException(
                "Downloaded fixture without a device version "
                    + "(possibly and old api version is used)"));
        final FixtureModel fixture =
            new FixtureModel(deviceVersion.getNumberOfFixtureEditorPages() * 8);

        // Slot 0 is cleared before the channel map is read, so it can only be filled from a
        // channel_map entry.
        fixture.getMappedChannels()[0] = null;
        fixture.setName(json.getString("name"));
        fixture.setManufacturer(json.getString("manufacturer"));
        fixture.setChannelCount(json.getInt("dmx_channels"));
        // isNull is true both for a missing key and for JSON null, so either case leaves the notes
        // unset.
        if (!json.isNull("user_notes")) {
            fixture.setUserNotes(json.getString("user_notes"));
        }
        fixture.setDeviceVersion(deviceVersion);
        fixture.setDateCreated(getOptDate(json, "created_at", new Date()));
        final JSONArray channelArray = json.getJSONArray("channel_map");
        for (Object chan : channelArray) {
            if (!(chan instanceof JSONObject)) {
                continue;
            }
            final JSONObject chanJson = (JSONObject) chan;
            final int pos = getChannelPosition(chanJson);
            // Entries outside 0 to length-1 are dropped, and when two entries share a position the
            // first one in the array wins. With 16 slots, positions -1 and 16 are ignored.
            if (pos < 0
                || pos >= fixture.getMappedChannels().length
                || fixture.getMappedChannels()[pos] != null) {
                continue;
            }
            fixture.getMappedChannels()[pos] = createChannel(chanJson);
        }
        return fixture;
    }

    public static ChannelModel createChannel(JSONObject json) {
        final ChannelModel chan = new ChannelModel();
        chan.setName(json.getString("name"));
        chan.setAddress(json.getInt("address"));
        // The JSON "resolution" flag is a boolean and maps directly to the high-resolution
        // setting.
        chan.setHighRes(json.getBoolean("resolution"));
        chan.setColor(getOptColor(json, "color", Color.WHITE));
        chan.setDimmable(json.getBoolean("dimmable"));
        chan.setPushable(json.getBoolean("pushable"));
        // A null or absent lookup_table means no table. Any other value is taken as a table hash
        // and looked up locally, and a miss stops the whole fixture load with a RuntimeException.
        if (json.isNull("lookup_table")) {
            chan.setTable(null);
        } else {
            LookupTableModel table =
                LookupTableModel.fromQueryResponse(
                    BeanConfiguration.getLookupTableUseCase()
                        .apply(json.getString("lookup_table")), false
                );
            if (table == null) {
                throw new RuntimeException(
                    "Table '" + json.getString("lookup_table") + "' not found in local database");
            } else {
                chan.setTable(table);
            }
        }
        return chan;
    }

    public static int getChannelPosition(JSONObject json) {
        return json.getInt("position");
    }

    public static LookupTableModel readTableFile(final File tableFile) throws IOException {
        return readTableFile(tableFile.toPath());
    }

    public static LookupTableModel readTableFile(final Path tableFilePath) throws IOException {
        if (!java.nio.file.Files.isRegularFile(tableFilePath)) {
            return null;
        }
        try (final BufferedReader reader = java.nio.file.Files.newBufferedReader(tableFilePath)) {
            final JSONTokener tokener = new JSONTokener(reader);
            return createTable(new JSONObject(tokener));
        }
    }

    public static LookupTableModel readTableString(final String str) {
        JSONTokener tokener = new JSONTokener(str);
        return createTable(new JSONObject(tokener));
    }

    /**
     * Values keep their array order. Entries that are not objects are skipped, and each kept entry
     * needs both "text" and an integer "value".
     */
    public static LookupTableModel createTable(JSONObject json) {
        final LookupTableModel table =
            new LookupTableModel(
                json.getString("name"),
                json.getBoolean("symmetric"));

        table.setDateCreated(getOptDate(json, "created_at", new Date()));

        final JSONArray valueArray = json.getJSONArray("values");
        for (Object val : valueArray) {
            if (!(val instanceof JSONObject)) {
                continue;
            }
            final JSONObject valJson = (JSONObject) val;
            table.getValues().add(createTableValue(valJson));
        }
        return table;
    }

    public static TableValueModel createTableValue(JSONObject json) {
        return new TableValueModel(json.getString("text"), json.getInt("value"));
    }

    private static Color getOptColor(
        final JSONObject json,
        final String key,
        final Color undefined
    ) {
        // Any JSON problem returns the given default, such as a missing key, a non-array value or
        // fewer than three elements. Only JSONException is caught, and the three components are
        // passed to Color.rgb as read.
        try {
            final JSONArray color = json.getJSONArray(key);
            return Color.rgb(
                color.getInt(0),
                color.getInt(1),
                color.getInt(2));
        } catch (final JSONException ex) {
            return undefined;
        }
    }

    private static <T> T getOptJson(final JSONObject json,
                                    final String key, final T defaultValue) {
        try {
            final T o = (T) json.get(key);
            return o != null ? o : defaultValue;
        } catch (JSONException | ClassCastException ex) {
            return defaultValue;
        }
    }

    /**
     * Expects an object with a "date" string in the form yyyy-MM-dd HH:mm:ss.SSS and a "timezone"
     * ID. It returns the undefined value when either key is missing or the date does not parse.
     */
    public static Date getOptDate(
        final JSONObject json,
        final String key,
        final Date undefined
    ) {
        try {
            final JSONObject dateJson = json.getJSONObject(key);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // the date string is given in the server's timezone
            sdf.setTimeZone(TimeZone.getTimeZone(dateJson.getString("timezone")));
            // Parsing with the formatter set to the server zone turns the wall-clock text into the
            // matching instant; for example, 12:00:00.000 in a zone at UTC+2 becomes 10:00 UTC.
            ZonedDateTime serverDate = sdf.parse(dateJson.getString("date")).toInstant()
                .atZone(ZoneId.of(dateJson.getString("timezone")));

            // Shifting to the system zone keeps the same instant, so the returned Date equals the
            // parsed moment and only its zoned view changes.
            ZonedDateTime dateLocalTime = serverDate.withZoneSameInstant(ZoneId.systemDefault());

            return Date.from(dateLocalTime.toInstant());
        } catch (JSONException | ParseException ex) {
            return undefined;
        }
    }
}
