/*
 * Sends a card payment for a parking ticket as a JSON POST and turns the reply into a paid Ticket.
 * The constructor fixes the IP address and a transaction id from the udid; the caller then fills
 * the public card fields and calls setCardBrand, and prepare derives the api key from ticket
 * number, udid, IP, brand, holder and transaction id before the base prepare runs. The path
 * carries that key, the body reuses the same transaction id, and the sanitized request and
 * response drop card data before being reported, e.g. by MetricsRequest.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.FiscalNote;
import br.com.ralratro.frameworkestacionamento.modelo.Ticket;
import br.com.ralratro.frameworkestacionamento.util.ApiKeyHelper;
import br.com.ralratro.frameworknepos.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentRequest2 extends ApiTask
{
    private Ticket ticket;
    public String cardNumber;
    public String securityCode;
    public String taxId;
    public String expiry;
    public int encryptCard;
    private String ipAddress;
    private String cardBrand;
    private String udid;
    private String cardholder;
    private String apiKey;
    /**
     * Generated once per request so the api key and the body's idTransacao match.
     */
    private String transactionId;

    public PaymentRequest2(Context context, ConnectionListener listener, Ticket ticket, String udid, String cardholder)
    {
        super(context, listener);
        this.udid = udid;
        this.cardholder = cardholder;
        this.ticket = ticket;
        ipAddress = ApiKeyHelper.getIpAddress();
        transactionId = ApiKeyHelper.generateTransactionId(this.udid);
    }

    @Override
    public final void prepare()
    {
        // cardBrand must be set first: it feeds the key, and a later setCardBrand leaves the key
        // built from the old brand.
        apiKey = ApiKeyHelper.generatePaymentApiKey(context,
            ticket.number,
            udid,
            ipAddress,
            cardBrand,
            cardholder,
            transactionId);
        super.prepare();
    }

    @Override
    protected final String getUrl()
    {
        return context.getString(R.string.base_url_wps) + getPath();
    }

    @Override
    protected final String getPath()
    {
        // Valid only after prepare; before it the key is null and the path ends with apiKey=null.
        return "/2/pagamento" + "?apiKey=" + apiKey;
    }

    @Override
    protected final String getMethod()
    {
        return "POST";
    }

    @Override
    protected final Map<String, String> getHeaders()
    {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    protected final HttpEntity getBody()
    {
        JSONObject json;
        try
        {
            // The garage is read from the framework singleton each time the body is built.
            int garagem = MBFrameworkEstacionamento.getInstance(context).getGaragem();

            json = new JSONObject();
            json.put("bandeira", cardBrand);
            json.put("cartaoDeCredito", cardNumber);
            json.put("codigoDeSeguranca", securityCode);
            json.put("cpfCnpj", taxId);
            json.put("criptografarCartao", encryptCard);
            json.put("enderecoIp", ipAddress);
            json.put("idGaragem", garagem);

            // A null put removes the key in org.json, so with no promotion idPromocao is absent
            // rather than null.
            if (ticket.promotion != null)
                json.put("idPromocao", ticket.promotion.id);
            else
                json.put("idPromocao", null);

            json.put("idTransacao", transactionId);
            JSONArray notas = new JSONArray();

            // No fiscal notes still sends an empty notas array.
            if (ticket.fiscalNotes != null)
                for (FiscalNote n : ticket.fiscalNotes)
                    notas.put(n.code);

            json.put("notas", notas);
            json.put("numeroTicket", ticket.number);
            json.put("portador", cardholder);
            json.put("udid", udid);
            json.put("validade", expiry);

            // A negative value is sent as the number 0; otherwise the value goes as its string
            // form.
            if (ticket.getValue() < 0)
                json.put("valor", 0);
            else
                json.put("valor", String.valueOf(ticket.getValue()));

            // org.json escapes slashes as \/; this restores plain slashes in any value of the
            // body.
            return new StringEntity(json.toString().replace("\\/", "/"), "UTF-8");
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    protected final Object parseResponse(String data) throws ApiException, JSONException
    {
        // Three outcomes: a top-level ticketPago of false fails with the server message or,
        // without one, the generic -422 text; a nested pagamento object fails if it has a message
        // or lacks ticketPago; otherwise a Ticket is built from the nested object if present, else
        // from the top level. E.g. {"pagamento":{"ticketPago":true}} yields a Ticket from the
        // inner object.
        JSONObject json = new JSONObject(data);

        if (json.has("ticketPago") && !json.getBoolean("ticketPago"))
        {
            if (!json.isNull("mensagem"))
                throw new ApiException(-422, json.getString("mensagem"));
            else
                throw new ApiException(context, (-422));
        }

        if (json.has("pagamento"))
        {
            json = json.getJSONObject("pagamento");

            if (!json.isNull("mensagem"))
                throw new ApiException(-422, json.getString("mensagem"));

            if (!json.has("ticketPago"))
                throw new ApiException(context, (-422));
        }

        return new Ticket(json);
    }

    @Override
    protected final void handleError(int statusCode, String error) throws ApiException, JSONException
    {
        // The error body must be JSON, or a JSONException escapes. 401, 500, 403 and 404 map to
        // -401, -500, -422 and -404; any other status returns without throwing.
        JSONObject json = new JSONObject(error);
        String errorMsg = json.isNull("mensagem") ? "" : json.getString("mensagem");

        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            throw new ApiException(-401, errorMsg);
        else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
            throw new ApiException(-500, errorMsg);
        else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN)
            throw new ApiException(-422, errorMsg);
        else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND)
            throw new ApiException(-404, errorMsg);
    }

    @Override
    public final String getSanitizedRequest()
    {
        // Returns "" if the base request is not JSON; otherwise the same object minus brand, card
        // number, security code, tax id, holder, expiry and encrypted card.
        String request = super.getSanitizedRequest();

        JSONObject json;
        try
        {
            json = new JSONObject(request);
            json.remove("bandeira");
            json.remove("cartaoDeCredito");
            json.remove("codigoDeSeguranca");
            json.remove("cpfCnpj");
            json.remove("portador");
            json.remove("validade");
            json.remove("cartaoCriptografado");
        }
        catch (Exception e)
        {
            json = null;
        }

        return (json != null) ? json.toString() : "";
    }

    @Override
    public final String getSanitizedResponse()
    {
        // A body that does not parse as JSON yields "". The card fields are removed at the top and,
        // when the answer is nested (see parseResponse), under "pagamento".
        String response = super.getSanitizedResponse();

        JSONObject json;
        try
        {
            json = new JSONObject(response);
            json.remove("cartaoCriptografado");
            json.remove("portador");
            json.remove("cartaoMascarado");
            json.remove("cartaoCriptografado");

            JSONObject pagamento = json.optJSONObject("pagamento");
            if (pagamento != null)
            {
                pagamento.remove("cartaoCriptografado");
                pagamento.remove("portador");
                pagamento.remove("cartaoMascarado");
            }
        }
        catch (Exception e)
        {
            json = null;
        }

        return (json != null) ? json.toString() : "";
    }

    public final void setCardBrand(String cardBrand)
    {
        // Stored lower-case; a null brand throws here.
        this.cardBrand = cardBrand.toLowerCase();
    }

    // Rethrows any throwable without wrapping it, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
