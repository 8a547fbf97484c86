/*
 * Submits a card payment for a ticket as a POST to the payment endpoint on the base_url_wps host,
 * with a signed api key in the query string. The constructor copies the ticket number, value and
 * encrypted card from the Ticket and creates one transaction id. prepareRequest signs the key from
 * those values before the base class goes on, and getPath reads that key. getBody sends card,
 * payer, promotion and fiscal-note data, and parseResponse returns a new Ticket only when
 * ticketPago is true. The sanitized copies drop card and payer fields from the text they return.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.util.ApiKeyHelper;
import br.com.ralratro.frameworkestacionamento.modelo.FiscalNote;
import br.com.ralratro.frameworkestacionamento.modelo.Ticket;
import br.com.ralratro.frameworknepos.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentRequest extends ApiTask {
    private Ticket ticket;
    /**
     * ipAddress is set by its initializer before the constructor body runs, once per instance.
     */
    private String ticketNumber, transactionId,
            udid, holder, cpfCnpj, securityCode, ipAddress = ApiKeyHelper.getIpAddress(),
            encryptedCard, signedApiKey;
    protected String cardBrand, value;
    public PaymentRequest(Context c, ConnectionListener caller, Ticket ticket, String cardBrand, String securityCode, String udid,
                          String cpfCnpj, String holder){
        super(c, caller);
        // The transaction id is made once here, so the same value is signed into the api key and
        // sent as idTransacao in the body.
        transactionId = ApiKeyHelper.generateTransactionId(udid);
        this.holder = holder;
        this.udid = udid;
        this.cpfCnpj = cpfCnpj;
        this.cardBrand = cardBrand;
        this.securityCode = securityCode;
        this.ticket = ticket;
        this.ticketNumber = ticket.number;
        this.value = String.valueOf(ticket.getValue());
        this.encryptedCard = ticket.encryptedCard;
    }
    @Override
    protected final String getMethod(){
        return "POST";
    }
    @Override
    public final void prepareRequest(){
        // signedApiKey stays null until this line, so it is set before super.prepareRequest()
        // continues; getPath() concatenates it and would otherwise yield apiKey=null.
        signedApiKey = ApiKeyHelper.generatePaymentApiKey(context, ticketNumber, udid, ipAddress, cardBrand, holder, transactionId);
        super.prepareRequest();
    }
    @Override
    protected final String getUrl(){
        return this.context.getString(R.string.base_url_wps) + this.getPath();
    }
    @Override
    protected final String getPath(){
        return "/2/pagamento?apiKey=" + signedApiKey;
    }
    @Override
    protected final Map<String, String> getHeaders(){
        Map<String, String> map = new HashMap<String, String>();
        map.put("Content-Type", "application/json");
        return map;
    }
    @Override
    protected final HttpEntity getBody(){
        try
        {
            int codigo_garagem = MBFrameworkEstacionamento.getInstance(context).getGaragem();

            JSONObject object = new JSONObject();

            object.put("bandeira", this.cardBrand);
            object.put("cartaoCriptografado", encryptedCard);
            object.put("codigoDeSeguranca", securityCode);
            object.put("cpfCnpj", cpfCnpj);
            object.put("enderecoIp", ipAddress);
            object.put("idGaragem", codigo_garagem);
            object.put("criptografarCartao", 0);

            if(ticket.promotion != null){
                object.put("idPromocao", ticket.promotion.id);
            }else{
                object.put("idPromocao", null);
            }
            object.put("idTransacao", transactionId);

            JSONArray notas = new JSONArray();
            // With no fiscal notes an empty notas array is still sent; otherwise each note
            // contributes only its code.
            if(ticket.fiscalNotes != null){
                for (FiscalNote n : ticket.fiscalNotes)
                    notas.put(n.code);
            }
            object.put("notas", notas);

            object.put("numeroTicket", ticket.number);
            object.put("portador", holder);
            object.put("udid", udid);
            // Negative values go out as the number 0, all others as the string form of getValue(),
            // so the JSON type of valor differs between the two cases.
            if(ticket.getValue() < 0) object.put("valor", 0);
            else object.put("valor", String.valueOf(ticket.getValue()));

            String json = object.toString();
            // org.json writes '/' as '\/' inside strings; this turns those back into plain slashes
            // before sending.
            json = json.replace("\\/", "/");

            return new StringEntity(json, "UTF-8");

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    @Override
    protected final Object parseResponse(String response) throws ApiException, JSONException {
        JSONObject json = new JSONObject(response);
        // A false ticketPago is -422 carrying the server's mensagem when present, otherwise built
        // from the context-based constructor; only a paid reply is turned into a Ticket.
        if(!json.getBoolean("ticketPago")){
            if(json.isNull("mensagem") == false){
                throw new ApiException(-422, json.getString("mensagem"));
            }
            throw new ApiException(context, -422);
        }
        return new Ticket(json);
    }
    @Override
    protected final void handleError(int statusCode, String body) throws ApiException, JSONException {
        // The body must be JSON even on error, or JSONException escapes first. mensagem defaults
        // to "" when absent. 401, 500, 403 and 404 map to -401, -500, -422 and -404; any other
        // status returns from this method without throwing.
        JSONObject json = new JSONObject(body);
        String message = "";
        if ((json.isNull("mensagem") == false))
            message = json.getString("mensagem");
        if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
            throw new ApiException(-401, message);
        }
        if(statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
            throw new ApiException(-500, message);
        }
        if(statusCode == HttpURLConnection.HTTP_FORBIDDEN){
            throw new ApiException(-422, message); // erro de validação...
        }
        if(statusCode == HttpURLConnection.HTTP_NOT_FOUND){
            throw new ApiException(-404, message);
        }
    }
    @Override
    public final String getSanitizedRequest() {
        // Parses the base class's request text and removes the card, security code, document and
        // holder keys; if the text is not a JSON object the method returns "" rather than the
        // unfiltered text.
        String resultado = super.getSanitizedRequest();
        JSONObject json = null;
        try
        {
            json = new JSONObject(resultado);
            json.remove("bandeira");
            json.remove("cartaoCriptografado");
            json.remove("codigoDeSeguranca");
            json.remove("cpfCnpj");
            json.remove("portador");
            json.remove("validade");
        }
        catch (Exception ex)
        {
            json = null;
        }
        if(json != null){
            return json.toString();
        }
        else
        {
            return "";
        }
    }
    @Override
    public final String getSanitizedResponse() {
        // Same pattern for the response, dropping only cartaoCriptografado; unparsable text yields
        // "".
        String resultado = super.getSanitizedResponse();
        JSONObject json = null;
        try
        {
            json = new JSONObject(resultado);
            json.remove("cartaoCriptografado");
        }
        catch (Exception ex)
        {
            json = null;
        }
        if(json != null){
            return json.toString();
        }
        else
        {
            return "";
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
