/*
 * Runs the repository jobs through the client's tasks against a repository server on a free
 * loopback port. The class starts the server once and logs in once directly through ApiConnection,
 * which registers the user and keeps the token for all tests. Before each test, user.home points
 * at a temporary folder holding a fresh database. Uploads, searches and downloads run as tasks on
 * the test thread, and downloads are checked in another database file by comparing JsonWriter
 * output. Tests that need the login dialog start their task on its own thread and answer the
 * dialog on the FX thread through onFx.
 */
package com.melsavia.gafferscontrol.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsavia.gafferscontrol.application.fixture.usecase.query.FixtureQueryResponse;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveChannelCommand;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveFixtureCommand;
import com.melsavia.gafferscontrol.application.library.usecase.query.LibraryQueryResponse;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveLibraryCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.LookupTableQueryResponse;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveLookupTableCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveTableValueCommand;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.repository.RepoSearchTask.RepoSearchFilter;
import com.melsavia.gafferscontrol.state.converters.JsonWriter;
import com.melsavia.gafferscontrol.state.storage.EntityManagerDecorator;
import com.melsavia.gafferscontrol.tools.ApiConnection;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.json.JSONObject;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

import repositoryserver.RepositoryServer;

/**
 * The repository jobs through the client's tasks against the repository stand-in on a free
 * loopback port, with the database stand-in on a temporary file. The login dialog is answered as
 * the user would, on the headless JavaFX toolkit.
 */
@Timeout(60)
class RepoTasksTest {

    /**
     * Used both for the first log-in and for the answers typed into the login dialog.
     */
    private static final String EMAIL = "gaffer@example.com";
    private static final String PASSWORD = "secret";

    /**
     * Read when the class loads, before useDatabase overrides it, so stopServer can restore it.
     */
    private static final String HOME = System.getProperty("user.home");

    private static RepositoryServer server;

    /** The token of the first log-in, as the RepoToken preference keeps it. */
    private static String token;

    @TempDir
    Path home;

    @BeforeAll
    static void startServerAndLogIn() throws Exception {
        // Gets the JavaFX toolkit running headlessly, so dialogs can show and runLater works.
        FxToolkit.registerPrimaryStage();
        // Port 0 lets the system choose a free port; getUrl gives the address to use.
        server = new RepositoryServer(0);
        // The first log-in registers the user: made here through the client's request code, without
        // the dialog.
        ApiConnection api = new ApiConnection("", server.getUrl(), EMAIL);
        HttpURLConnection login = api.constructRequest("POST", "v1/auth/login");
        api.writeJson(login, new JSONObject().put("data", new JSONObject().put("email", EMAIL).put("password", PASSWORD)));
        // The access token sits under data.access_token in the reply.
        token = api.readJson(login).getJSONObject("data").getString("access_token");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
        System.setProperty("user.home", HOME);
    }

    @BeforeEach
    void newDatabase() {
        useDatabase("local.odb");
    }

    @Test
    void logInAsksAgainAfterAWrongPasswordOrAnEmptyField() throws Exception {
        // A token the server does not know fails, then fails to refresh, then asks to log in.
        ApiConnection api = new ApiConnection("stale", server.getUrl(), EMAIL);
        // Started on its own thread because it blocks until the dialog is answered.
        RepoSearchTask search = start(new RepoSearchTask(api, RepoModelType.FIXTURE, List.of(), null));
        // A wrong password shows the dialog again, and so does an empty e-mail; only the third
        // answer logs in.
        answerLogin(EMAIL, "wrong");
        answerLogin("", PASSWORD);
        answerLogin(EMAIL, PASSWORD);
        assertNotNull(search.get());
        // The successful dialog log-in replaced the token.
        assertNotEquals("stale", api.getBearerToken());
    }

    @Test
    void logOutAsksToLogInAgain() throws Exception {
        ApiConnection api = api();
        // What Log Out does.
        api.setBearerToken("");
        // With an empty token the task goes straight to the login dialog.
        RepoSearchTask search = start(new RepoSearchTask(api, RepoModelType.LIBRARY, List.of(), null));
        // A null e-mail presses Cancel, which makes the task fail.
        answerLogin(null, null);
        assertThrows(ExecutionException.class, search::get);
    }

    @Test
    void anAnswerWithoutABodyGivesNoData() throws Exception {
        // A redirect and a "no content" come with no error stream.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", "/elsewhere");
            // Paths ending in "moved" get a 302, all others a 204; a length of -1 sends no body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("moved") ? 302 : 204, -1);
            exchange.close();
        });
        empty.start();
        try {
            ApiConnection api = new ApiConnection(token, "http://127.0.0.1:" + empty.getAddress().getPort() + "/", EMAIL);
            // Both the redirect and the empty reply give null data rather than an error.
            assertNull(api.requestData("GET", "v2/fixtures/moved", null));
            assertNull(api.requestData("GET", "v2/fixtures", null));
        } finally {
            // Stopped with no delay, even when an assertion fails.
            empty.stop(0);
        }
    }

    @Test
    void uploadsPublicOrNotAndSearchesEachTypeByTextAndFilter() throws Exception {
        LibraryQueryResponse library = saveLibrary("Search");
        FixtureQueryResponse fixture = library.getFixtures().get(0);
        LookupTableQueryResponse table = fixture.getMappedChannels()[0].getTable();
        // The library takes its fixture and table along, all private; then the table goes public.
        assertTrue(run(new RepoUploadTask(api(), RepoModelType.LIBRARY, List.of(library.getHash()), false)));
        // The table is uploaded again, this time public.
        assertTrue(run(new RepoUploadTask(api(), RepoModelType.LOOKUP_TABLE, List.of(table.getHash()), true)));

        // Lower-case search text finds "Search Show", so matching ignores case.
        assertEquals(List.of(library.getHash()), search(RepoModelType.LIBRARY, "search show", RepoSearchFilter.PRIVATE));
        assertEquals(List.of(), search(RepoModelType.LIBRARY, "search show", RepoSearchFilter.PUBLIC));
        assertEquals(List.of(fixture.getHash()), search(RepoModelType.FIXTURE, "Search Spot", RepoSearchFilter.PRIVATE));
        assertEquals(List.of(table.getHash()), search(RepoModelType.LOOKUP_TABLE, "search curve", RepoSearchFilter.PUBLIC));
        // Once public, the table is no longer found under the private filter.
        assertEquals(List.of(), search(RepoModelType.LOOKUP_TABLE, "search curve", RepoSearchFilter.PRIVATE));
    }

    @Test
    void libraryUploadedThenDownloadedBringsItsFixturesAndTables() throws Exception {
        LibraryQueryResponse library = saveLibrary("Trip");
        assertTrue(run(new RepoUploadTask(api(), RepoModelType.LIBRARY, List.of(library.getHash()), true)));

        // A new database file, so the download cannot find local copies.
        useDatabase("downloaded.odb");
        assertTrue(run(new RepoDownloadTask(api(), RepoModelType.LIBRARY, List.of(library.getHash()), false)));
        LibraryQueryResponse downloaded = BeanConfiguration.findLibraryUseCase().apply(library.getHash()).orElseThrow();
        // similar compares the JSON contents, not object identity.
        assertTrue(JsonWriter.createLibrary(library).similar(JsonWriter.createLibrary(downloaded)));
        assertTrue(JsonWriter.createFixture(library.getFixtures().get(0)).similar(JsonWriter.createFixture(downloaded.getFixtures().get(0))));
        LookupTableQueryResponse table = library.getFixtures().get(0).getMappedChannels()[0].getTable();
        assertTrue(JsonWriter.createLookupTable(table).similar(
            JsonWriter.createLookupTable(BeanConfiguration.getLookupTableUseCase().apply(table.getHash()))));
    }

    @Test
    void downloadsAFixtureWithItsTablesAndATableByHash() throws Exception {
        FixtureQueryResponse fixture = saveLibrary("Hash").getFixtures().get(0);
        String table = fixture.getMappedChannels()[0].getTable().getHash();
        assertTrue(run(new RepoUploadTask(api(), RepoModelType.FIXTURE, List.of(fixture.getHash()), true)));

        useDatabase("table.odb");
        // A table downloads on its own by hash.
        assertTrue(run(new RepoDownloadTask(api(), RepoModelType.LOOKUP_TABLE, List.of(table), false)));
        assertEquals(table, BeanConfiguration.getLookupTableUseCase().apply(table).getHash());
        // An unknown hash makes the task fail.
        assertThrows(ExecutionException.class, () -> run(new RepoDownloadTask(api(), RepoModelType.LOOKUP_TABLE, List.of("UNKNOWN"), false)));

        useDatabase("fixture.odb");
        // The fixture download fills an empty database, bringing its table along.
        assertTrue(run(new RepoDownloadTask(api(), RepoModelType.FIXTURE, List.of(fixture.getHash()), false)));
        assertTrue(JsonWriter.createFixture(fixture).similar(
            JsonWriter.createFixture(BeanConfiguration.findFixtureUseCase().apply(fixture.getHash()).orElseThrow())));
    }

    private void useDatabase(String name) {
        // Set again each time because the database file is opened under the temporary home.
        System.setProperty("user.home", home.toString());
        EntityManagerDecorator.getTestInstance(name, "gafferscontrol-repo-local");
    }

    private static ApiConnection api() {
        // A new connection per call, all sharing the token from the first log-in.
        return new ApiConnection(token, server.getUrl(), EMAIL);
    }

    /**
     * Saves a library holding one fixture, with notes beyond ASCII, whose first channel uses a
     * lookup table and whose eighth holds the 8-bit fixed value 200.
     */
    private static LibraryQueryResponse saveLibrary(String name) {
        SaveLookupTableCommand table = new SaveLookupTableCommand(name + " curve", false,
            List.of(new SaveTableValueCommand("off", 0), new SaveTableValueCommand("full", 255)), null, null);
        // A one-row table named static-200 holding 200, used as the fixed value of the last slot.
        SaveLookupTableCommand fixedValue = new SaveLookupTableCommand("static-200", false,
            List.of(new SaveTableValueCommand("static", 200)), null, null);
        // Eight slots: index 0 uses the curve table, index 1 is pan, indices 2 to 6 are empty and
        // index 7 is the fixed value. The channel count is 3, and the notes carry characters
        // beyond ASCII.
        SaveFixtureCommand fixture = new SaveFixtureCommand(name + " Spot", "Acme", 3, "Rigged ‘high’ – café", new SaveChannelCommand[] {
            new SaveChannelCommand("dim", 0, false, true, false, 255, 255, 255, table),
            new SaveChannelCommand("pan", 1, false, false, false, 0, 0, 255, null), null, null, null, null, null,
            new SaveChannelCommand("fixed value", 2, false, false, false, 0, 0, 0, fixedValue)});
        return BeanConfiguration.saveLibraryUseCase().apply(new SaveLibraryCommand(name + " Show", List.of(fixture), null, null));
    }

    private static List<String> search(RepoModelType type, String text, RepoSearchFilter filter) throws Exception {
        // Keeps only each result's hash, in the order the search returns them.
        return run(new RepoSearchTask(api(), type, List.of(filter), text)).stream().map(r -> r.hash).collect(Collectors.toList());
    }

    private static <T> T run(Task<T> task) throws Exception {
        // Runs on the calling thread; get rethrows a failure as ExecutionException.
        task.run();
        return task.get();
    }

    private static <T extends Task<?>> T start(T task) {
        new Thread(task).start();
        return task;
    }

    /**
     * Waits for the login dialog, types the e-mail and password in and presses Login, or presses
     * Cancel when the e-mail is null.
     */
    private static void answerLogin(String email, String password) throws Exception {
        DialogPane pane = null;
        // Polls every 50 ms with no limit of its own; the class-wide @Timeout of 60 seconds bounds
        // the wait.
        while (pane == null) {
            Thread.sleep(50);
            // Takes the first showing window whose root holds a dialog pane.
            pane = onFx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null));
        }
        DialogPane dialog = pane;
        onFx(() -> {
            if (email != null) {
                // The password field gets the password; every other text field gets the e-mail.
                dialog.lookupAll(".text-field").forEach(f -> ((TextField) f).setText(f instanceof PasswordField ? password : email));
            }
            // Picks the button by its data, so the match works whatever the button's label says.
            ButtonData data = email == null ? ButtonData.CANCEL_CLOSE : ButtonData.OK_DONE;
            ((Button) dialog.lookupButton(dialog.getButtonTypes().stream().filter(b -> b.getButtonData() == data).findFirst().orElseThrow())).fire();
            return null;
        });
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        // Node lookups and button presses must happen on the FX thread; the caller blocks until
        // they finish.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get();
    }
}
