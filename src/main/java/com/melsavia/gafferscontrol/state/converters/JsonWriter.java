/*
 * Builds org.json objects from query responses and writes them as text, to a file or a string,
 * using the keys the reader expects. A library is written as its hash, name and a list of fixture
 * hashes only. A fixture carries its channel map, with each non-null slot index stored as that
 * channel's position. A lookup table carries its hash, symmetry flag and values. Channels named
 * "fixed value" are encoded differently from regular ones, with their constant packed into the
 * color array.
 */
package com.melsavia.gafferscontrol.state.converters;

import com.melsavia.gafferscontrol.application.fixture.usecase.query.ChannelQueryResponse;
import com.melsavia.gafferscontrol.application.fixture.usecase.query.FixtureQueryResponse;
import com.melsavia.gafferscontrol.application.library.usecase.query.LibraryQueryResponse;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.LookupTableQueryResponse;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.TableValueQueryResponse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsonWriter {
    private static final Logger logger = LoggerFactory.getLogger(JsonWriter.class);

    public static void writeLibraryFile(final LibraryQueryResponse lib,
                                        final File libFile) throws IOException {
        writeLibraryFile(lib, libFile.toPath());
    }

    /**
     * A null library writes nothing and leaves any existing file untouched. Otherwise the file is
     * created or truncated and replaced with the compact JSON text.
     */
    public static void writeLibraryFile(final LibraryQueryResponse lib,
                                        final Path libFilePath) throws IOException {
        if (lib == null) {
            return;
        }
        try (BufferedWriter writer = java.nio.file.Files.newBufferedWriter(libFilePath)) {
            writer.write(createLibrary(lib).toString());
        }
    }

    public static String writeLibraryString(final FixtureQueryResponse fixture) {
        return createFixture(fixture).toString();
    }

    public static JSONObject createLibrary(final LibraryQueryResponse library) {
        logger.debug("Preparing json object for library with hash {}",
            library.getHash());
        final JSONObject json = new JSONObject();
        final JSONArray fixtures = new JSONArray();

        json.put("hash", library.getHash());
        json.put("name", library.getName());
        json.put("fixtures", fixtures);
        // Only hashes are stored, so reading the file back needs the same fixtures to be available
        // through the fixture use case.
        for (FixtureQueryResponse fixture : library.getFixtures()) {
            fixtures.put(fixture.getHash());
        }
        return json;
    }

    public static void writeFixtureFile(final FixtureQueryResponse fixture,
                                        final File fixtureFile) throws IOException {
        writeFixtureFile(fixture, fixtureFile.toPath());
    }

    public static void writeFixtureFile(final FixtureQueryResponse fixture,
                                        final Path filePath) throws IOException {
        if (fixture == null) {
            return;
        }
        try (BufferedWriter writer = java.nio.file.Files.newBufferedWriter(filePath)) {
            writer.write(createFixture(fixture).toString());
        }
    }

    public static String writeFixtureString(final FixtureQueryResponse fixture) {
        return createFixture(fixture).toString();
    }

    public static JSONObject createFixture(final FixtureQueryResponse fixture) {
        logger.debug("Preparing json object for fixture with hash {}",
            fixture.getHash());
        final JSONObject json = new JSONObject();
        final JSONArray channels = new JSONArray();

        json.put("name", fixture.getName());
        json.put("manufacturer", fixture.getManufacturer());
        json.put("dmx_channels", fixture.getChannelCount());
        // org.json drops a key put with a null value, so a fixture without notes has no user_notes
        // key, which the reader treats as no notes.
        json.put("user_notes", fixture.getUserNotes());
        json.put("deviceVersion", fixture.getDeviceVersion().getApiKey());
        json.put("channel_map", channels);

        // The array index becomes the stored position, so slot numbering survives a round trip.
        // Empty slots produce no entry.
        for (int i = 0; i < fixture.getMappedChannels().length; i++) {
            if (fixture.getMappedChannels()[i] == null) {
                continue;
            }
            channels.put(createChannel(fixture.getMappedChannels()[i], i));
        }
        return json;
    }

    public static JSONObject createChannel(final ChannelQueryResponse channel, int position) {
        // The name match is exact and case-sensitive.
        if ("fixed value".equals(channel.getName())) {
            return createFixedValueChannel(channel, position);
        }
        return createRegularChannel(channel, position);
    }

    private static JSONObject createRegularChannel(final ChannelQueryResponse channel,
                                                   final int position) {

        final JSONObject json = new JSONObject();

        json.put("name", channel.getName());
        json.put("position", position);
        json.put("address", channel.getAddress());
        json.put("color", new JSONArray(new int[]{
            channel.getColorRed(),
            channel.getColorGreen(),
            channel.getColorBlue()
        }));
        json.put("dimmable", channel.isDimmable());
        json.put("pushable", channel.isPushable());
        json.put("resolution", channel.isHighRes());
        if (channel.getTable() != null) {
            json.put("lookup_table", channel.getTable().getHash());
        } else {
            json.put("lookup_table", "");
        }
        return json;
    }

    private static JSONObject createFixedValueChannel(ChannelQueryResponse channel,
                                                      int position) {

        final JSONObject json = new JSONObject();
        json.put("name", channel.getName());
        json.put("position", position);
        json.put("address", channel.getAddress());
        // The constant is stored as a 16-bit value split over the green and blue bytes, with red
        // fixed at 0; a first table value of 1000 gives [0, 3, 232].
        json.put("color", new JSONArray(new int[]{
                0,
                calculateHighByte(channel),
                calculateLowByte(channel)
            })
        );
        json.put("dimmable", false);
        json.put("pushable", false);
        json.put("resolution", channel.isHighRes());
        json.put("lookup_table", "");
        return json;
    }

    /**
     * Both byte helpers take the first value of the channel's table and return 0 when there is no
     * table or it has no values.
     */
    private static int calculateLowByte(ChannelQueryResponse channel) {
        if (channel.getTable() != null
            && channel.getTable().getValues() != null
            && !channel.getTable().getValues().isEmpty()) {

            return channel.getTable().getValues().get(0).getValue() % 256;
        }
        return 0;
    }

    private static int calculateHighByte(ChannelQueryResponse channel) {
        if (channel.getTable() != null
            && channel.getTable().getValues() != null
            && !channel.getTable().getValues().isEmpty()) {

            // Integer division already drops the remainder, so 1000 / 256 gives 3 before floor is
            // applied.
            return (int) Math.floor(channel.getTable().getValues().get(0).getValue() / 256);
        }
        return 0;
    }

    public static void writeLookupTableFile(final LookupTableQueryResponse table,
                                            final File tableFile) throws IOException {
        writeLookupTableFile(table, tableFile.toPath());
    }

    public static void writeLookupTableFile(final LookupTableQueryResponse table,
                                            final Path filePath) throws IOException {
        if (table == null) {
            return;
        }
        try (BufferedWriter writer = java.nio.file.Files.newBufferedWriter(filePath)) {
            writer.write(createLookupTable(table).toString());
        }
    }

    public static String writeLookupTableString(final LookupTableQueryResponse table) {
        return createLookupTable(table).toString();
    }

    public static JSONObject createLookupTable(final LookupTableQueryResponse table) {
        logger.debug("Preparing json object for lookup table with hash {} and name {}",
            table.getHash(), table.getName());
        final JSONObject json = new JSONObject();
        final JSONArray vals = new JSONArray();

        json.put("hash", table.getHash());
        json.put("name", table.getName());
        json.put("symmetric", table.isSymmetric());
        json.put("values", vals);
        for (final TableValueQueryResponse val : table.getValues()) {
            final JSONObject valJson = new JSONObject();
            // The value object is added before it is filled. The array keeps that same object, so
            // the later puts still appear in the output.
            vals.put(valJson);
            valJson.put("text", val.getText());
            valJson.put("value", val.getValue());
        }
        return json;
    }
}
