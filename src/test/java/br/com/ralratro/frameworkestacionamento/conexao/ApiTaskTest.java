/*
 * Drives ApiTask subclasses against a local JDK HttpServer to pin how an HTTP status, a refused
 * connection, an unparsable body and a cancel are reported. The server answers GET
 * /{status}/{body} with that status and body. Probe points a task at such a URL and parses the
 * answer as a JSONObject, and run starts it, may cancel it, and waits for FINISHED. Each listener
 * callback appends to heard, which the tests compare with the expected run of "sucesso" and "erro
 * <code>" entries.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import br.com.selviren.multishopping.TestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ApiTask rules every request rests on: status → error code, no connection, unparsable answer, cancel. */
@RunWith(RobolectricTestRunner.class)
public class ApiTaskTest {

    /**
     * One server is shared by every test in the class: it starts once before them, stops after
     * them, and binds a port the system picks.
     */
    private static HttpServer server;
    /**
     * JUnit builds a fresh instance for each test, so entries from one test never reach another
     * test's assertion.
     */
    private final List<String> heard = new ArrayList<>();

    /** GET /{status}/{body}: answers that status with that body ("json" stands for "{}"). */
    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The path starts with a slash, so splitting "/404/json" gives ["", "404", "json"]:
            // index 1 is the status and index 2 is the body.
            String[] parts = ex.getRequestURI().getPath().split("/");
            byte[] body = (parts[2].equals("json") ? "{}" : parts[2]).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(parts[1]), body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    private final class Probe extends ApiTask {
        private final String url;

        Probe(String url) {
            // Probe is an inner class, so the anonymous listener can append to the enclosing
            // test's heard list.
            super(RuntimeEnvironment.getApplication(), new ConnectionListener() {
                @Override
                public void conexaoRetornouComSucesso(ApiTask task) { heard.add("sucesso"); }

                @Override
                public void conexaoRetornouComErro(ApiTask task) { heard.add("erro " + task.error.code); }
            });
            this.url = url;
        }

        @Override protected String getUrl() { return url; }
        @Override protected String getPath() { return ""; }
        @Override protected String getMethod() { return "GET"; }
        @Override protected Object parseResponse(String response) throws JSONException { return new JSONObject(response); }
    }

    private Probe run(String url, boolean cancel) throws Exception {
        Probe task = new Probe(url);
        task.start();
        // Cancelling straight after start lets the third test expect no callback at all; a
        // cancelled AsyncTask still reaches FINISHED, so the wait below returns for it too.
        if (cancel) task.cancel(true);
        TestSupport.waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return task;
    }

    private Probe run(String path) throws Exception {
        return run("http://127.0.0.1:" + server.getAddress().getPort() + path, false);
    }

    @Test
    public void statusMapsToErrorCodeAndUnparsableAnswerToMinus1001() throws Exception {
        assertEquals(Integer.valueOf(404), run("/404/json").statusCode);
        run("/503/json");
        // "oops" is not JSON, so parseResponse throws JSONException and the expected entry is
        // -1001; the 503 above is expected to come out as -500, not -503.
        run("/200/oops");
        assertTrue(run("/200/json").result instanceof JSONObject);
        assertEquals(List.of("erro -404", "erro -500", "erro -1001", "sucesso"), heard);
    }

    @Test
    public void noConnectionIsMinus1000WithStatusZero() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that nothing listens on, so
        // the task's request is refused.
        try (ServerSocket closed = new ServerSocket(0)) { port = closed.getLocalPort(); }
        Probe task = run("http://127.0.0.1:" + port + "/", false);
        assertEquals(Integer.valueOf(0), task.statusCode);
        assertEquals(List.of("erro -1000"), heard);
    }

    @Test
    public void cancelledTaskCallsNeitherCallback() throws Exception {
        run("http://127.0.0.1:" + server.getAddress().getPort() + "/200/json", true);
        assertEquals(List.of(), heard);
    }
}
