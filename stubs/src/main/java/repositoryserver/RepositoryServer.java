// Stand-in for the online Gaffers repository, the web API at the "RepoUrl" preference that
// tools/ApiConnection and repository/RepoSearchTask, RepoDownloadTask and RepoUploadTask talk to:
// log-in with bearer tokens, search, download and upload of libraries, fixtures and lookup tables.
// It serves on 127.0.0.1 and keeps users, tokens and uploads in memory until it stops.
package repositoryserver;

import com.melsavia.gafferscontrol.GaffersPreferences;
import com.melsavia.gafferscontrol.application.fixture.entity.ChannelEntity;
import com.melsavia.gafferscontrol.application.lookup.entity.TableEntity;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.helpers.HashUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The repository server. Paths are "v1/auth/login", "v1/auth/refresh" and, for a type of
 * "libraries", "fixtures" or "lookup-tables", "v2/type" (GET searches, POST uploads),
 * "v2/type/hash" and "v2/type/hash/fixtures|lookup-tables". Every body is one JSON object.
 */
public final class RepositoryServer {

    private static final DateTimeFormatter DATE =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    /** The keys of a search result. */
    private static final String[] SUMMARY = {"hash", "name", "manufacturer", "user_id", "user_notes",
        "public", "verified", "deprecated", "created_at"};

    private final HttpServer server;

    /** Password by e-mail; the first login of an e-mail registers it. */
    private final Map<String, String> passwords = new HashMap<>();

    /** E-mail by the tokens issued and not yet refreshed. */
    private final Map<String, String> tokens = new HashMap<>();

    /** The uploaded objects by hash, by type. */
    private final Map<String, Map<String, JSONObject>> items = new HashMap<>();

    /**
     * Starts serving on 127.0.0.1 at the given port, 0 for a free one.
     */
    public RepositoryServer(int port) throws IOException {
        for (String type : new String[] {"libraries", "fixtures", "lookup-tables"}) {
            items.put(type, new LinkedHashMap<>());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The base URL, ending in "/", as the client's "RepoUrl" preference takes it.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Serves at the port given as "--port N" (8080 without it) until killed, and points the
     * client's "RepoUrl" preference at it.
     */
    public static void main(String[] args) throws IOException {
        RepositoryServer server = new RepositoryServer(
            args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 8080);
        GaffersPreferences.preferences.put(GaffersPreferences.REPO_URL, server.getUrl());
        GaffersPreferences.sync();
        System.out.println("Repository stand-in serving at " + server.getUrl() + " (set as RepoUrl)");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String method = exchange.getRequestMethod();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isBlank() ? null : new JSONObject(text);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        String user = tokens.get(token);

        if (method.equals("POST") && String.join("/", path).equals("v1/auth/login")) {
            String email = body.getJSONObject("data").getString("email");
            String password = body.getJSONObject("data").getString("password");
            if (!passwords.computeIfAbsent(email, e -> password).equals(password)) {
                send(exchange, 401, "message", "Wrong e-mail or password");
            } else {
                send(exchange, 200, "data", token(email));
            }
        } else if (user == null) {
            send(exchange, 401, "message", "Unauthenticated");
        } else if (method.equals("POST") && String.join("/", path).equals("v1/auth/refresh")) {
            tokens.remove(token);
            send(exchange, 200, "data", token(user));
        } else if (path.length < 2 || !path[0].equals("v2") || !items.containsKey(path[1])) {
            send(exchange, 404, "message", "Not found");
        } else if (path.length == 2 && method.equals("GET")) {
            send(exchange, 200, "data", search(items.get(path[1]), user, exchange.getRequestURI().getRawQuery()));
        } else if (path.length == 2 && method.equals("POST")) {
            send(exchange, 201, "data", store(path[1], body.getJSONObject("data"), user));
        } else if (!method.equals("GET") || !items.get(path[1]).containsKey(path[2]) || path.length > 4) {
            send(exchange, 404, "message", "Not found");
        } else if (path.length == 3) {
            send(exchange, 200, "data", items.get(path[1]).get(path[2]));
        } else {
            JSONObject item = items.get(path[1]).get(path[2]);
            Map<String, JSONObject> fixtures = new LinkedHashMap<>();
            if (path[1].equals("fixtures")) {
                fixtures.put(path[2], item);
            } else if (path[1].equals("libraries")) {
                for (Object hash : item.getJSONArray("fixtures")) {
                    if (items.get("fixtures").containsKey(hash)) {
                        fixtures.put((String) hash, items.get("fixtures").get(hash));
                    }
                }
            }
            if (path[3].equals("fixtures") && path[1].equals("libraries")) {
                send(exchange, 200, "data", new JSONArray(fixtures.values()));
            } else if (path[3].equals("lookup-tables") && !path[1].equals("lookup-tables")) {
                Map<String, JSONObject> tables = new LinkedHashMap<>();
                for (JSONObject fixture : fixtures.values()) {
                    for (Object channel : fixture.getJSONArray("channel_map")) {
                        String hash = ((JSONObject) channel).optString("lookup_table");
                        if (items.get("lookup-tables").containsKey(hash)) {
                            tables.put(hash, items.get("lookup-tables").get(hash));
                        }
                    }
                }
                send(exchange, 200, "data", new JSONArray(tables.values()));
            } else {
                send(exchange, 404, "message", "Not found");
            }
        }
    }

    private JSONObject token(String email) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return new JSONObject().put("access_token", token);
    }

    /**
     * The items the user may see (public ones and the user's own), whose name or manufacturer
     * holds the "search" text. "public" and "private" ask for public items and the user's own
     * private ones (both without either); "verified" asks for verified items only; deprecated items
     * are left out without "deprecated". At most "count" items.
     */
    private static JSONArray search(Map<String, JSONObject> stored, String user, String query) {
        Map<String, String> params = new HashMap<>();
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], pair.length == 1 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        String text = params.getOrDefault("search", "").toLowerCase();
        boolean withPublic = params.containsKey("public") || !params.containsKey("private");
        boolean withPrivate = params.containsKey("private") || !params.containsKey("public");
        int count = Integer.parseInt(params.getOrDefault("count", "" + Integer.MAX_VALUE));
        JSONArray result = new JSONArray();
        for (JSONObject item : stored.values()) {
            boolean isPublic = item.getBoolean("public");
            if (result.length() < count
                && (isPublic ? withPublic : withPrivate && user.equals(item.getString("user_id")))
                && (item.getBoolean("verified") || !params.containsKey("verified"))
                && (!item.getBoolean("deprecated") || params.containsKey("deprecated"))
                && (item.getString("name") + " " + item.optString("manufacturer")).toLowerCase().contains(text)) {
                result.put(new JSONObject(item, SUMMARY));
            }
        }
        return result;
    }

    /**
     * Keeps an upload under its hash, replacing what was there. A fixture gets the hash the client
     * computes for it, and its channels' empty "lookup_table" is kept as none.
     */
    private JSONObject store(String type, JSONObject item, String user) {
        if (type.equals("fixtures")) {
            for (Object channel : item.getJSONArray("channel_map")) {
                if ("".equals(((JSONObject) channel).opt("lookup_table"))) {
                    ((JSONObject) channel).remove("lookup_table");
                }
            }
            item.put("hash", fixtureHash(item));
        }
        item.put("user_id", user).put("verified", false).put("deprecated", false)
            .put("created_at", new JSONObject().put("date", DATE.format(Instant.now())).put("timezone", "UTC"));
        items.get(type).put(item.getString("hash"), item);
        return item;
    }

    /**
     * FixtureEntity.calculateHash over the fixture as JsonReader reads it: name, manufacturer,
     * channel count, then each slot of its device version's pages (a channel by
     * ChannelEntity.addHash, an empty slot as "null").
     */
    private static String fixtureHash(JSONObject fixture) {
        DeviceVersion version = DeviceVersion.getDeviceVersionForApiKey(fixture.getString("deviceVersion")).orElseThrow();
        ChannelEntity[] slots = new ChannelEntity[version.getNumberOfFixtureEditorPages() * 8];
        for (Object o : fixture.getJSONArray("channel_map")) {
            JSONObject channel = (JSONObject) o;
            int position = channel.getInt("position");
            JSONArray color = channel.getJSONArray("color");
            if (position >= 0 && position < slots.length && slots[position] == null) {
                slots[position] = new ChannelEntity(channel.getString("name"), channel.getInt("address"),
                    channel.getBoolean("resolution"), channel.getBoolean("dimmable"), channel.getBoolean("pushable"),
                    color.getInt(0), color.getInt(1), color.getInt(2),
                    channel.has("lookup_table") ? new TableEntity(channel.getString("lookup_table"), null, false, null, null) : null);
            }
        }
        MessageDigest md = HashUtils.getModelHashInstance();
        HashUtils.addValue(md, fixture.getString("name"));
        HashUtils.addValue(md, fixture.getString("manufacturer"));
        HashUtils.addValue(md, fixture.getInt("dmx_channels"));
        for (ChannelEntity slot : slots) {
            if (slot == null) {
                HashUtils.addValue(md, "null");
            } else {
                slot.addHash(md);
            }
        }
        return DatatypeConverter.printHexBinary(md.digest()).toUpperCase();
    }

    private static void send(HttpExchange exchange, int code, String key, Object value) throws IOException {
        byte[] bytes = new JSONObject().put(key, value).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
