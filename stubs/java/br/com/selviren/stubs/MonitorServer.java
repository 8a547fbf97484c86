/*
 * Once running, start ignores later calls. A body or path that fails to parse answers 400 with the
 * exception message. The HTTP handler and the test helpers share one class-wide lock, and reset
 * clears both collections.
 */
package br.com.selviren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static br.com.selviren.stubs.StubHttp.read;
import static br.com.selviren.stubs.StubHttp.send;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the parking monitoring server (R.string.base_url_parkmonit). It replaces the
 * endpoints the framework calls, both authenticated with "Authorization: Token <trackingId>":
 * POST /api/v1/metricas (MetricsRequest; each report is recorded) and
 * GET /api/v1/garagens/{garagem}/bloqueio (GarageBlockConnection; 403 for a blocked garage).
 */
public final class MonitorServer {

    private static HttpServer server;
    private static final List<JSONObject> metrics = new ArrayList<>();
    private static final Set<Integer> blockedGarages = new HashSet<>();

    private MonitorServer() {}

    public static synchronized void start(int port) {
        if (server != null) return;
        server = StubHttp.serve(port, MonitorServer::handle);
    }

    // ---- helpers for tests ----

    public static synchronized void blockGarage(int garage) {
        blockedGarages.add(garage);
    }

    public static synchronized void unblockGarage(int garage) {
        blockedGarages.remove(garage);
    }

    /** The metrics reports received, oldest first. */
    public static synchronized List<JSONObject> metrics() {
        return new ArrayList<>(metrics);
    }

    public static synchronized void reset() {
        metrics.clear();
        blockedGarages.clear();
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.split("/");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Token ") || auth.substring(6).trim().isEmpty()) {
                send(ex, 401, new JSONObject().put("mensagem", "Token inválido").toString());
                return;
            }
            synchronized (MonitorServer.class) {
                if (path.equals("/api/v1/metricas") && ex.getRequestMethod().equals("POST")) {
                    metrics.add(new JSONObject(read(ex.getRequestBody())));
                    send(ex, 201, new JSONObject().put("id", metrics.size()).toString());
                } else if (parts.length == 6 && path.startsWith("/api/v1/garagens/") && parts[5].equals("bloqueio")) {
                    boolean blocked = blockedGarages.contains(Integer.parseInt(parts[4]));
                    JSONObject answer = new JSONObject().put("bloqueada", blocked);
                    if (blocked) answer.put("mensagem", "Garagem bloqueada");
                    send(ex, blocked ? 403 : 200, answer.toString());
                } else {
                    send(ex, 404, new JSONObject().put("mensagem", "Não encontrado").toString());
                }
            }
        } catch (Exception e) {
            try { send(ex, 400, String.valueOf(e.getMessage())); } catch (Exception ignored) { }
        }
    }

}
