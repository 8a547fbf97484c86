/*
 * Serves the framework's NEPOS calls from in-memory maps behind one class-wide lock shared by the
 * handler and the test helpers, so tests can seed users, tickets and establishments and then read
 * payment state. Each body must hold a "nepos" object: an unknown path answers 404, and a body
 * that fails to parse answers 400 with the exception message. Ticket lookups, payments and
 * transaction lists need a token from sign-up, login or openSession whose user id matches
 * idUsuario. A payment is accepted only after a lookup of the same ticket set dataHoraValidar, and
 * only for the exact amount. A payment with a plain card number saves that card under a new pan,
 * which later payments can send with cript true.
 */
package br.com.selviren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static br.com.selviren.stubs.StubHttp.read;
import static br.com.selviren.stubs.StubHttp.send;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the NEPOS parking server (R.string.base_url_nepos). It replaces the endpoints the
 * framework calls: /cadastro (AutorizacaoNeposTask), /login (LoginRequest), /consulta/ticket
 * (ConsultaTicketTask), /pagamento (ReceiptRequest) and /lista/transacoes (TransactionListRequest).
 * Every answer is {"nepos":{"response":true|false, ...}}; a refusal carries "message", an unknown
 * or expired token "sessaoInvalida":true, and a CPF already signed up "codigoErro":-423.
 * State lives in memory: users by CPF, sessions by token, tickets, saved cards and payments.
 */
public final class NeposServer {

    private static final class User { String id, nome, cpf, email, senha; }
    private static final class Ticket { String numero, idCard, idNepos, dataHoraValidar; int valor; Date entrada; boolean pago; }
    private static final class Payment { String userId; int idEc; JSONObject recibo; }

    private static HttpServer server;
    private static int nextId = 1, nextRps = 1;
    private static final Map<String, User> usersByCpf = new HashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();       // token -> user id
    private static final Map<String, String> sessionKeys = new HashMap<>();    // token -> key
    private static final Map<String, Ticket> tickets = new HashMap<>();        // number -> ticket
    private static final Map<String, String> savedCards = new HashMap<>();     // user id + pan -> card number
    private static final Map<Integer, String[]> establishments = new HashMap<>(); // idEc -> nome, endereco, cnpj, ccm, ie
    private static final List<Payment> payments = new ArrayList<>();

    private NeposServer() {}

    public static synchronized void start(int port) {
        if (server != null) return;
        server = StubHttp.serve(port, NeposServer::handle);
    }

    // ---- helpers for tests ----

    /** Signs a user up directly; returns the user id (idUsuario). */
    public static synchronized String addUser(String cpf, String nome, String email, String senha) {
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.cpf = cpf; u.nome = nome; u.email = email; u.senha = senha;
        usersByCpf.put(cpf, u);
        return u.id;
    }

    /** Opens a session for a signed-up CPF, as a login does: keys token, chave, codigo. */
    public static synchronized Map<String, String> openSession(String cpf) {
        User u = usersByCpf.get(cpf);
        if (u == null) return null;
        Map<String, String> m = new HashMap<>();
        m.put("codigo", u.id);
        m.put("token", newSession(u));
        m.put("chave", sessionKeys.get(m.get("token")));
        return m;
    }

    /** Adds a ticket to look up; amount in centavos, entry now. */
    public static synchronized void addTicket(String numero, int valorCentavos) {
        Ticket t = new Ticket();
        t.numero = numero;
        t.valor = valorCentavos;
        t.entrada = new Date();
        t.idCard = "C" + numero;
        t.idNepos = UUID.randomUUID().toString();
        tickets.put(numero, t);
    }

    public static synchronized void setEstablishment(int idEc, String nome, String endereco, String cnpj, String ccm, String ie) {
        establishments.put(idEc, new String[]{nome, endereco, cnpj, ccm, ie});
    }

    public static synchronized boolean isPaid(String numero) {
        Ticket t = tickets.get(numero);
        return t != null && t.pago;
    }

    /** Ends every open session: the next call with a token answers sessaoInvalida. */
    public static synchronized void expireSessions() {
        sessions.clear();
        sessionKeys.clear();
    }

    public static synchronized void reset() {
        usersByCpf.clear(); sessions.clear(); sessionKeys.clear(); tickets.clear();
        savedCards.clear(); establishments.clear(); payments.clear();
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) {
        try {
            JSONObject nepos = new JSONObject(read(ex.getRequestBody())).getJSONObject("nepos");
            JSONObject answer;
            synchronized (NeposServer.class) {
                switch (ex.getRequestURI().getPath()) {
                    case "/cadastro": answer = cadastro(nepos); break;
                    case "/login": answer = login(nepos); break;
                    case "/consulta/ticket": answer = consultaTicket(nepos); break;
                    case "/pagamento": answer = pagamento(nepos); break;
                    case "/lista/transacoes": answer = transacoes(nepos); break;
                    default: send(ex, 404, "not found"); return;
                }
            }
            send(ex, 200, new JSONObject().put("nepos", answer).toString());
        } catch (Exception e) {
            try { send(ex, 400, String.valueOf(e.getMessage())); } catch (Exception ignored) { }
        }
    }

    private static JSONObject cadastro(JSONObject nepos) throws Exception {
        JSONObject user = nepos.getJSONObject("user");
        String cpf = user.optString("cpf");
        if (cpf.isEmpty() || user.optString("email").isEmpty() || user.optString("senha").isEmpty())
            return refusal("Dados de cadastro incompletos");
        if (usersByCpf.containsKey(cpf))
            return refusal("Cliente já cadastrado").put("codigoErro", -423);
        addUser(cpf, user.optString("nome"), user.optString("email"), user.optString("senha"));
        return sessionAnswer(usersByCpf.get(cpf));
    }

    private static JSONObject login(JSONObject nepos) throws Exception {
        JSONObject user = nepos.getJSONObject("user");
        for (User u : usersByCpf.values()) {
            if (u.email.equals(user.optString("email")) && u.senha.equals(user.optString("senha")))
                return sessionAnswer(u);
        }
        return refusal("E-mail ou senha inválidos");
    }

    private static JSONObject consultaTicket(JSONObject nepos) throws Exception {
        if (sessionUser(nepos) == null) return invalidSession();
        Ticket t = tickets.get(nepos.getJSONObject("parametros").optString("numeroTicket"));
        if (t == null) return refusal("Ticket não encontrado");
        if (t.pago) return refusal("Ticket já pago");
        t.dataHoraValidar = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        JSONObject ticket = new JSONObject()
                .put("numeroTicket", t.numero)
                .put("idCardEstacionamento", t.idCard)
                .put("dataHoraValidar", t.dataHoraValidar)
                .put("valorPagamento", t.valor)
                .put("idNepos", t.idNepos);
        return new JSONObject().put("response", true).put("ticket", ticket);
    }

    private static JSONObject pagamento(JSONObject nepos) throws Exception {
        User u = sessionUser(nepos);
        if (u == null) return invalidSession();
        Ticket t = null;
        for (Ticket c : tickets.values()) if (c.idCard.equals(nepos.optString("idCardEstacionamento"))) t = c;
        if (t == null || !t.idNepos.equals(nepos.optString("idNepos"))) return refusal("Ticket não encontrado");
        if (t.pago) return refusal("Ticket já pago");
        if (t.dataHoraValidar == null || !t.dataHoraValidar.equals(nepos.optString("dataHoraValidar")))
            return refusal("Consulte o ticket novamente");
        if (nepos.optInt("valorPagamento") != t.valor) return refusal("Valor diferente do valor do ticket");

        // A saved card comes encrypted as pan (cript true); a new card as numeroCartao.
        String pan, cartao;
        if (nepos.optBoolean("cript")) {
            pan = nepos.optString("pan");
            cartao = savedCards.get(u.id + pan);
            if (cartao == null) return refusal("Cartão salvo inválido");
        } else {
            cartao = nepos.optString("numeroCartao");
            if (!cartao.matches("[0-9]{13,19}")) return refusal("Número do cartão inválido");
            pan = "NP" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + cartao.substring(cartao.length() - 4);
            savedCards.put(u.id + pan, cartao);
        }

        t.pago = true;
        int idEc = nepos.optInt("idEc");
        String[] ec = establishments.get(idEc);
        if (ec == null) ec = new String[]{"Estacionamento " + idEc, "", "", "", ""};
        Date agora = new Date();
        SimpleDateFormat data = new SimpleDateFormat("dd/MM/yyyy", Locale.US), hora = new SimpleDateFormat("HH:mm", Locale.US);
        long minutos = (agora.getTime() - t.entrada.getTime()) / 60000;
        String valor = String.format(new Locale("pt", "BR"), "%.2f", t.valor / 100.0);
        String rps = String.valueOf(nextRps++);
        String mascarado = "**** **** **** " + cartao.substring(cartao.length() - 4);
        String saidaAte = hora.format(new Date(agora.getTime() + 15 * 60000));

        JSONObject recibo = new JSONObject()
                .put("nomeEstabelecimento", ec[0]).put("enderecoEstabelecimento", ec[1])
                .put("cnpjEstabelecimento", ec[2]).put("ccm", ec[3]).put("ieEstabelecimento", ec[4])
                .put("codAutorizacao", String.format(Locale.US, "%06d", (int) (Math.random() * 1000000)))
                .put("tid", UUID.randomUUID().toString().replace("-", "").substring(0, 20))
                .put("codBarras", t.numero)
                .put("numeroCartao", mascarado)
                .put("serie", "A")
                .put("numeroRps", rps)
                .put("operador", "Aplicativo")
                .put("dataEntrada", data.format(t.entrada)).put("horaEntrada", hora.format(t.entrada))
                .put("dataPagamento", data.format(agora)).put("horaPagamento", hora.format(agora))
                .put("periodoTotal", (minutos / 60) + "h" + String.format(Locale.US, "%02d", minutos % 60) + "min")
                .put("saidaAte", saidaAte)
                .put("valorPago", valor).put("total", valor)
                .put("nomeGateway", "Gate2all")
                .put("pan", pan)
                .put("reciboNFECompleto", ec[0] + "\nCNPJ: " + ec[2] + "\nRPS " + rps + " série A\nTicket " + t.numero
                        + "\nPago em " + data.format(agora) + " " + hora.format(agora) + "\nValor: R$ " + valor + "\n");
        Payment p = new Payment();
        p.userId = u.id; p.idEc = idEc; p.recibo = recibo;
        payments.add(p);
        return new JSONObject(recibo.toString()).put("response", true);
    }

    private static JSONObject transacoes(JSONObject nepos) throws Exception {
        User u = sessionUser(nepos);
        if (u == null) return invalidSession();
        int idEc = nepos.getJSONObject("parametros").optInt("idEc");
        JSONArray lista = new JSONArray();
        for (Payment p : payments) if (p.userId.equals(u.id) && p.idEc == idEc) lista.put(p.recibo);
        return new JSONObject().put("response", true).put("transacoes", lista);
    }

    // ---- state ----

    private static String newSession(User u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.id);
        sessionKeys.put(token, UUID.randomUUID().toString().replace("-", ""));
        return token;
    }

    private static JSONObject sessionAnswer(User u) throws Exception {
        String token = newSession(u);
        return new JSONObject().put("response", true).put("token", token)
                .put("key", sessionKeys.get(token)).put("idUsuario", u.id);
    }

    /** The user of the body's user.token, when it is open and belongs to user.idUsuario. */
    private static User sessionUser(JSONObject nepos) {
        JSONObject user = nepos.optJSONObject("user");
        if (user == null) return null;
        String id = sessions.get(user.optString("token"));
        if (id == null || !id.equals(user.optString("idUsuario"))) return null;
        for (User u : usersByCpf.values()) if (u.id.equals(id)) return u;
        return null;
    }

    private static JSONObject refusal(String message) throws Exception {
        return new JSONObject().put("response", false).put("message", message);
    }

    private static JSONObject invalidSession() throws Exception {
        return new JSONObject().put("response", false).put("sessaoInvalida", true).put("message", "Sessão inválida");
    }

}
