/*
 * Sends a POST to /consulta/ticket whose JSON body carries the session token and user id from the
 * public fields token and codigo, plus the garage id, ticket number and query type. These fields
 * are read when getBody runs in prepareRequest, so they must be set before execute. A true
 * response flag yields a TicketNEPOS built from the ticket object; a false one becomes an
 * ApiException.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.TicketNEPOS;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks a ticket up at NEPOS. Callers fill the public fields before the request runs; the result
 * is a TicketNEPOS.
 */
public final class ConsultaTicketTask extends ApiTask {
    public String codigo;
    public String token;
    public String numeroTicket;
    /**
     * Sent as a JSON number; it is 0 unless the caller sets it.
     */
    public int tipoConsulta;
    public ConsultaTicketTask(Context c, ConnectionListener caller) {
        super(c, caller);
    }
    @Override
    protected final String getMethod() {
        return "POST";
    }
    @Override
    protected final String getPath() {
        return "/consulta/ticket";
    }
    @Override
    protected final Map<String, String> getHeaders() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Content-Type", "application/json");
        return map;
    }
    @Override
    protected final HttpEntity getBody() {
        try	{
            // Body shape: {"nepos":{"user":{"token","idUsuario"},"parametros":{"idEc","numeroTicket","tipoConsulta"}}}.
            JSONObject user = new JSONObject();
            user.put("token", token);
            // Sent under idUsuario, the same server key that sign-up returns under codigo.
            user.put("idUsuario", codigo);
            JSONObject parametros = new JSONObject();
            parametros.put("idEc", MBFrameworkEstacionamento.getInstance(context).getGaragem());
            parametros.put("numeroTicket", numeroTicket);
            parametros.put("tipoConsulta", tipoConsulta);
            JSONObject nepos = new JSONObject();
            nepos.put("user", user);
            nepos.put("parametros", parametros);
            JSONObject obj = new JSONObject();
            obj.put("nepos", nepos);
            return new StringEntity(obj.toString(), "UTF-8");
        }
        catch (Throwable t){
            throw sneakyThrow(t);
        }
    }
    @Override
    protected final Object parseResponse(String response) throws ApiException, JSONException {
        JSONObject nepos = new JSONObject(response).getJSONObject("nepos");
        if(!nepos.getBoolean("response")){
            // An invalid-session flag takes priority over any message and maps to -401, the code
            // ApiTask gives an HTTP 401.
            if(!nepos.isNull("sessaoInvalida") && nepos.getBoolean("sessaoInvalida")) {
                throw new ApiException(context, -401);
            }
            // Unlike sign-up, any non-null message is passed on, even an empty one.
            if(!nepos.isNull("message")) {
                throw new ApiException(-422, nepos.getString("message"));
            }
            throw new ApiException(context, -422);
        }
        // A missing ticket object throws JSONException, which ApiTask reports as -1001.
        return new TicketNEPOS(nepos.getJSONObject("ticket"));
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast rethrows the original exception unwrapped; the return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}
