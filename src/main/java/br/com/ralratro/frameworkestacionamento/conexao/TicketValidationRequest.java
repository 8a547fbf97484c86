/*
 * Validates a ticket with a POST to /2/ticket on base_url_wps and returns the server's view of it.
 * The api key is derived from the udid once in the constructor, and getPath puts it in the query
 * string. getBody sends the garage id, promotion, fixed promotion types, fiscal-note codes, ticket
 * number and udid. parseResponse builds a fresh Ticket with fiscal notes parsed from the reply.
 * handleError maps error bodies and HTTP statuses to ApiException codes, giving a listed set of
 * server error codes precedence as -1003.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;
import android.util.Log;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.util.ApiKeyHelper;
import br.com.ralratro.frameworkestacionamento.modelo.FiscalNote;
import br.com.ralratro.frameworkestacionamento.modelo.Ticket;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consulta de Ticket.
 */
public final class TicketValidationRequest extends ApiTask {
    public Ticket ticket;
    protected String udid, apiKey;
    private String[] promotionTypes = null;

    public TicketValidationRequest(Context c, ConnectionListener caller, Ticket ticket, String udid){
        super(c, caller);
        this.ticket = ticket;
        this.udid = udid;
        // Computed once per instance, so later changes to udid do not alter the key in the path.
        this.apiKey = ApiKeyHelper.generateApiKey(c, udid);
    }

    @Override
    protected final String getMethod(){
        return "POST";
    }

    @Override
    protected final String getUrl(){
        return this.context.getString(R.string.base_url_wps) + getPath();
    }

    @Override
    protected final String getPath(){
        StringBuffer s = new StringBuffer();
        s.append("/2/ticket");
        s.append("?");
        s.append("apiKey=");
        s.append(apiKey);
        // The promotion-type suffix appears only when promotionTypes is non-null; i counts entries
        // so a comma precedes every type but the first.
        if(promotionTypes != null){
            s.append("&");
            s.append("tiposPromocao");
            int i = 0;
            for (String type : promotionTypes){
                if(i > 0)
                    s.append(",");

                s.append(type);
                i++;
            }
        }
        return s.toString();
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
            object.put("idGaragem", codigo_garagem);
            if(ticket.promotion != null){
                object.put("idPromocao", ticket.promotion.id);
            }else{
                object.put("idPromocao", null);
            }
            // These two types are sent on every validation regardless of the ticket or of
            // promotionTypes.
            JSONArray tiposPromocao = new JSONArray();
            tiposPromocao.put("SIMPLE");
            tiposPromocao.put("CUPOM");
            object.put("tiposPromocao", tiposPromocao);

            JSONArray notas = new JSONArray();
            // A ticket with no fiscal notes still sends an empty notas array.
            if(ticket.fiscalNotes != null){
                for (FiscalNote n : ticket.fiscalNotes)
                    notas.put(n.code);
            }
            object.put("notas", notas);

            object.put("numeroTicket", ticket.number);
            object.put("udid", udid);

            String json = object.toString();
            json = json.replace("\\/", "/");

            return new StringEntity(json, "UTF-8");

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected final Object parseResponse(String response) throws ApiException, JSONException {
        Log.e("json", response);

        JSONObject json = new JSONObject(response);

        // Invalid tickets raise -422, with mensagemValidacao as the text when the server supplies
        // it.
        if(!json.getBoolean("ticketValido")){
            if(json.isNull("mensagemValidacao")){
                throw new ApiException(context, -422);
            }

            throw new ApiException(-422, json.getString("mensagemValidacao"));
        }
        // The returned Ticket is new, not the one passed in; its fiscalNotes is replaced by the
        // parsed list, which is empty rather than null when notas is absent or null.
        Ticket ticket = new Ticket(json);
        ArrayList<FiscalNote> notas = new ArrayList<FiscalNote>();
        if(json.isNull("notas") == false){
            JSONArray ja_notas = json.getJSONArray("notas");
            for(int i = 0;i < ja_notas.length();i++){
                JSONObject j_nota = ja_notas.getJSONObject(i);
                FiscalNote nota = new FiscalNote(j_nota);
                notas.add(nota);
            }
        }
        ticket.fiscalNotes = notas;
        return ticket;
    }
    @Override
    protected final void handleError(int statusCode, String body) throws ApiException, JSONException {
        JSONObject json = new JSONObject(body);
        boolean maintenance = false;
        // errorCode is read only when present and non-null; any of the listed values marks the
        // error as maintenance.
        if(json.isNull("errorCode") == false){
            int errorCode = json.getInt("errorCode");
            if(errorCode == 30 || errorCode == 27 || errorCode == 27 || errorCode == 45 || errorCode == 37
                    || errorCode == 8 || errorCode == 33 || errorCode == 31 || errorCode == 28 || errorCode == 7){
                maintenance = true;
            }
        }

        String message = "";
        if ((json.isNull("mensagem") == false))
            message = json.getString("mensagem");

        // Maintenance wins over the HTTP status: errorCode 31 with status 401 yields -1003, not
        // -401.
        if(maintenance){
            throw new ApiException(-1003, message);
        }

        // Without a maintenance code, 401, 500, 403 and 404 map to -401, -500, -422 and -404;
        // other statuses return from this method without throwing.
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
            if(maintenance == false)
                throw new ApiException(-404, message);
            else
                throw new ApiException(-500, message);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
