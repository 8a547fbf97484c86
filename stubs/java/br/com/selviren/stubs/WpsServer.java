/*
 * Serves the WPS endpoints from in-memory maps guarded by the class lock; test helpers seed
 * tickets, promotions and fiscal notes, and reset clears everything but the id counters. handle
 * routes by path, answers 404 for other paths and 401 for a missing apiKey, and turns any thrown
 * exception into a 400. Ticket checks and payments both go through price, which charges the tariff
 * per started hour (a ticket 61 minutes in at 500 centavos costs 1000) and marks each listed note
 * valid or not. It returns null, giving a 403, for a promotion that is unknown, expired or of
 * another garage. A payment marks the ticket paid, uses up its valid notes and records a receipt
 * that the statement endpoint lists newest first.
 */
package br.com.selviren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static br.com.selviren.stubs.StubHttp.read;
import static br.com.selviren.stubs.StubHttp.send;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the WPS parking server (R.string.base_url_wps). It replaces the endpoints the
 * framework calls: POST /2/ticket (TicketValidationRequest), POST /2/pagamento (PaymentRequest,
 * PaymentRequest2), GET /2/promocoes (PromotionsRequest) and POST
 * /consultarPagamentos/anid/{anid}/apiKey/{key} (PaymentsRequest). A payment with a new card is
 * answered nested under "pagamento" (with no "mensagem", which there means a refusal), as
 * PaymentRequest2 reads it; one with a saved card at the top.
 * State lives in memory: tickets (entry time, tariff per started hour), promotions (SIMPLE, or CUPOM
 * needing fiscal notes worth a minimum), fiscal notes (valid when registered and not yet used),
 * saved cards and the payments made.
 */
public final class WpsServer {

    private static final Locale BR = new Locale("pt", "BR");
    private static final long HOUR = 3600000L, EXIT_TOLERANCE = 15 * 60000L;

    private static final class Ticket { String number; long entry, paidAt; int tariff; boolean paid; }
    private static final class Promotion { int id, garage, discount, minPurchase; String type, title, description; long expiry; }
    private static final class Card { String number, brand, expiry; }

    /** A price computed for a ticket: what the request asked for, checked against the state. */
    private static final class Price {
        int value, discount, validAmount, validNotes;
        boolean discountAvailable;
        Promotion promotion;
        JSONArray notes = new JSONArray();
        List<String> validCodes = new ArrayList<>();
    }

    private static HttpServer server;
    private static int nextPromotion = 1, nextRps = 1, nextCard = 1;
    private static final Map<String, Ticket> tickets = new HashMap<>();
    private static final Map<Integer, Promotion> promotions = new HashMap<>();
    private static final Map<String, Integer> fiscalNotes = new HashMap<>();   // code -> centavos
    private static final Set<String> usedNotes = new HashSet<>();
    private static final Map<String, Card> cards = new HashMap<>();            // encrypted token -> card
    private static final List<JSONObject> payments = new ArrayList<>();         // newest last; "anid" = payer

    private WpsServer() {}

    public static synchronized void start(int port) {
        if (server != null) return;
        server = StubHttp.serve(port, WpsServer::handle);
    }

    // ---- helpers for tests ----

    /** A ticket that entered at entryMillis; it costs tariffCentavos per started hour (at least one). */
    public static synchronized void addTicket(String number, long entryMillis, int tariffCentavos) {
        Ticket t = new Ticket();
        t.number = number;
        t.entry = entryMillis;
        t.tariff = tariffCentavos;
        tickets.put(number, t);
    }

    /** type "SIMPLE" or "CUPOM" (CUPOM: the discount needs valid fiscal notes worth minPurchaseCentavos). */
    public static synchronized int addPromotion(int garage, String type, String title, String description,
                                                int discountCentavos, int minPurchaseCentavos, long expiryMillis) {
        Promotion p = new Promotion();
        p.id = nextPromotion++;
        p.garage = garage;
        p.type = type;
        p.title = title;
        p.description = description;
        p.discount = discountCentavos;
        p.minPurchase = minPurchaseCentavos;
        p.expiry = expiryMillis;
        promotions.put(p.id, p);
        return p.id;
    }

    /** A fiscal note the server knows, with its purchase amount. */
    public static synchronized void addFiscalNote(String code, int amountCentavos) {
        fiscalNotes.put(code, amountCentavos);
    }

    public static synchronized boolean isPaid(String number) {
        Ticket t = tickets.get(number);
        return t != null && t.paid;
    }

    /** The payments recorded, oldest first. */
    public static synchronized List<JSONObject> payments() {
        return new ArrayList<>(payments);
    }

    public static synchronized void reset() {
        tickets.clear(); promotions.clear(); fiscalNotes.clear(); usedNotes.clear();
        cards.clear(); payments.clear();
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String body = read(ex.getRequestBody());
            String[] parts = path.split("/");
            boolean statement = parts.length == 6 && "consultarPagamentos".equals(parts[1]) && "anid".equals(parts[2]) && "apiKey".equals(parts[4]);
            String apiKey = statement ? parts[5] : query.get("apiKey");
            if (!statement && !path.equals("/2/ticket") && !path.equals("/2/pagamento") && !path.equals("/2/promocoes")) {
                send(ex, 404, error(0, "Não encontrado"));
                return;
            }
            if (apiKey == null || apiKey.isEmpty() || apiKey.equals("null")) {
                send(ex, 401, error(0, "apiKey inválida"));
                return;
            }
            synchronized (WpsServer.class) {
                if (statement) send(ex, 200, listPayments(parts[3]));
                else if (path.equals("/2/promocoes")) send(ex, 200, listPromotions(query));
                else if (path.equals("/2/ticket")) ticket(ex, new JSONObject(body));
                else pay(ex, new JSONObject(body));
            }
        } catch (Exception e) {
            try { send(ex, 400, error(0, String.valueOf(e.getMessage()))); } catch (Exception ignored) { }
        }
    }

    private static void ticket(HttpExchange ex, JSONObject req) throws Exception {
        Ticket t = tickets.get(req.optString("numeroTicket"));
        if (t == null || t.paid) {
            send(ex, 200, new JSONObject().put("ticketValido", false)
                    .put("mensagemValidacao", t == null ? "Ticket não encontrado" : "Ticket já pago").toString());
            return;
        }
        Price price = price(t, req);
        if (price == null) {
            send(ex, 403, error(30, "O desconto não pode ser aplicado a este ticket"));
            return;
        }
        JSONObject answer = ticketJson(t, req, price, System.currentTimeMillis());
        answer.put("ticketValido", true);
        answer.put("notas", price.notes);
        send(ex, 200, answer.toString());
    }

    private static void pay(HttpExchange ex, JSONObject req) throws Exception {
        Ticket t = tickets.get(req.optString("numeroTicket"));
        if (t == null || t.paid) {
            send(ex, 200, refused(t == null ? "Ticket não encontrado" : "Ticket já pago"));
            return;
        }
        Price price = price(t, req);
        if (price == null) {
            send(ex, 403, error(30, "O desconto não pode ser aplicado a este ticket"));
            return;
        }

        Card card;
        String token = req.optString("cartaoCriptografado");
        if (!token.isEmpty()) {
            card = cards.get(token);
            if (card == null) {
                send(ex, 200, refused("Cartão gravado não encontrado"));
                return;
            }
        } else {
            card = new Card();
            card.number = req.optString("cartaoDeCredito");
            card.expiry = req.optString("validade");
            card.brand = req.optString("bandeira");
            if (!luhn(card.number)) {
                send(ex, 200, refused("Número do cartão inválido"));
                return;
            }
            if (expired(card.expiry)) {
                send(ex, 200, refused("Cartão vencido"));
                return;
            }
        }
        if (!req.optString("codigoDeSeguranca").matches("\\d{3,4}")) {
            send(ex, 200, refused("Código de segurança inválido"));
            return;
        }

        long now = System.currentTimeMillis();
        t.paid = true;
        t.paidAt = now;
        usedNotes.addAll(price.validCodes);
        int rps = nextRps++;
        int garage = req.optInt("idGaragem");

        JSONObject answer = ticketJson(t, req, price, now);
        answer.put("ticketPago", true);
        answer.put("dataPagamento", now);
        answer.put("numeroRps", String.valueOf(rps));
        answer.put("serie", "1");
        answer.put("bandeira", card.brand);
        String masked = card.number.replaceAll(".(?=.{4})", "*");
        answer.put("cartaoMascarado", masked);
        answer.put("texto", "Pagamento aprovado no cartão " + masked);
        if (token.isEmpty() && req.optInt("criptografarCartao") == 1) {
            String newToken = "wps-card-" + nextCard++;
            cards.put(newToken, card);
            answer.put("cartaoCriptografado", newToken);
        }

        JSONObject payment = new JSONObject();
        payment.put("anid", req.optString("udid"));
        payment.put("numeroTicket", t.number);
        payment.put("idGaragem", garage);
        payment.put("valorPago", (price.value - price.discount) / 100.0);
        payment.put("valorDesconto", price.discount / 100.0);
        payment.put("dataEntrada", t.entry);
        payment.put("dataPagamento", now);
        payment.put("cnpjEstabelecimento", "");
        payment.put("cpfCnpj", req.optString("cpfCnpj"));
        payment.put("rps", String.valueOf(rps));
        payment.put("codigoAutorizacao", String.format("%06d", (rps * 7919) % 1000000));
        payment.put("codigoVerificacao", Integer.toHexString((t.number + now).hashCode()).toUpperCase());
        payment.put("numeroNfse", String.valueOf(rps));
        payment.put("nsu", String.valueOf(100000 + rps));
        payment.put("urlNotaFiscal", "http://127.0.0.1:" + server.getAddress().getPort() + "/nfse/" + rps + ".pdf");
        payments.add(payment);

        if (token.isEmpty()) {
            answer.remove("mensagem");   // a message nested there would fail the payment
            answer = new JSONObject().put("pagamento", answer);
        }
        send(ex, 200, answer.toString());
    }

    /**
     * Value and discount for the promotion and fiscal notes the request names; null when the asked
     * promotion cannot be applied (unknown, expired or of another garage).
     */
    private static Price price(Ticket t, JSONObject req) throws Exception {
        Price price = new Price();
        long hours = Math.max(1, (System.currentTimeMillis() - t.entry + HOUR - 1) / HOUR);
        price.value = (int) (hours * t.tariff);

        JSONArray codes = req.optJSONArray("notas");
        Set<String> seen = new HashSet<>();
        for (int i = 0; codes != null && i < codes.length(); i++) {
            String code = codes.optString(i);
            Integer amount = fiscalNotes.get(code);
            String problem = amount == null ? "Cupom fiscal não encontrado"
                    : usedNotes.contains(code) ? "Cupom fiscal já utilizado"
                    : !seen.add(code) ? "Cupom fiscal repetido" : null;
            JSONObject note = new JSONObject();
            note.put("numero", code);
            note.put("valida", problem == null);
            note.put("valor", amount == null ? 0 : amount / 100.0);
            if (problem != null) {
                note.put("mensagemErro", problem);
            } else {
                price.validNotes++;
                price.validAmount += amount;
                price.validCodes.add(code);
            }
            price.notes.put(note);
        }

        if (req.has("idPromocao")) {
            Promotion p = promotions.get(req.optInt("idPromocao"));
            if (p == null || p.expiry < System.currentTimeMillis() || p.garage != req.optInt("idGaragem"))
                return null;
            price.promotion = p;
            price.discountAvailable = !"CUPOM".equals(p.type) || price.validAmount >= p.minPurchase;
            if (price.discountAvailable)
                price.discount = Math.min(price.value, p.discount);
        }
        return price;
    }

    private static JSONObject ticketJson(Ticket t, JSONObject req, Price price, long now) throws Exception {
        JSONObject json = new JSONObject();
        json.put("numeroTicket", t.number);
        json.put("idGaragem", req.optInt("idGaragem"));
        json.put("dataEntrada", t.entry);
        json.put("dataSaida", now + EXIT_TOLERANCE);
        json.put("valor", (price.value - price.discount) / 100.0);
        json.put("valorOriginal", price.value / 100.0);
        json.put("valorDesconto", price.discount / 100.0);
        json.put("descontoDisponivel", price.discountAvailable);
        json.put("quantidadeCupons", price.validNotes);
        long hours = Math.max(1, (now - t.entry + HOUR - 1) / HOUR);
        json.put("texto", "Permanência de " + hours + " h");
        if (price.promotion != null) {
            Promotion p = price.promotion;
            json.put("idPromocao", p.id);
            json.put("mensagem", "CUPOM".equals(p.type)
                    ? String.format(BR, "Cupons válidos: %d. Compras: R$ %.2f de R$ %.2f.", price.validNotes, price.validAmount / 100.0, p.minPurchase / 100.0)
                    : String.format(BR, "Desconto de R$ %.2f", price.discount / 100.0));
        }
        return json;
    }

    private static String listPromotions(Map<String, String> query) throws Exception {
        int garage = Integer.parseInt(query.get("idGaragem"));
        String types = query.get("tiposPromocao");
        List<String> wanted = new ArrayList<>();
        if (types != null && !types.isEmpty())
            for (String type : types.split(",")) wanted.add(type);
        JSONArray list = new JSONArray();
        for (int id = 1; id < nextPromotion; id++) {
            Promotion p = promotions.get(id);
            if (p == null || p.garage != garage || p.expiry < System.currentTimeMillis()) continue;
            if (!wanted.isEmpty() && !wanted.contains(p.type)) continue;
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("titulo", p.title);
            json.put("descricao", p.description);
            json.put("dataValidade", p.expiry);
            json.put("tipo", p.type);
            json.put("valorDesconto", p.discount / 100.0);
            if ("CUPOM".equals(p.type)) json.put("valorMinimoCompras", p.minPurchase / 100.0);
            list.put(json);
        }
        return list.toString();
    }

    private static String listPayments(String anid) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = payments.size() - 1; i >= 0; i--)
            if (payments.get(i).optString("anid").equals(anid)) list.put(payments.get(i));
        return new JSONObject().put("pagamentos", list).toString();
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** "MM/yyyy" before the current month, or not a date. */
    private static boolean expired(String expiry) {
        if (!expiry.matches("(0[1-9]|1[0-2])/\\d{4}")) return true;
        Calendar now = Calendar.getInstance();
        int month = Integer.parseInt(expiry.substring(0, 2)), year = Integer.parseInt(expiry.substring(3));
        return year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }

    private static String refused(String message) throws Exception {
        return new JSONObject().put("ticketPago", false).put("mensagem", message).toString();
    }

    private static String error(int code, String message) throws Exception {
        return new JSONObject().put("errorCode", code).put("mensagem", message).toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return map;
    }

}
