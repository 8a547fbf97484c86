/*
 * Sends an email and password as a POST to /login and turns a successful reply into a map of
 * session values. The body nests the credentials under nepos.user and puts the current garage id,
 * read from the MBFrameworkEstacionamento instance, under nepos.estabelecimento.idEc.
 * parseResponse rejects any reply whose nepos.response flag is false, and otherwise copies three
 * strings out of it.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginRequest extends ApiTask {
    private String email, password;
    public LoginRequest(Context c, ConnectionListener caller, String email, String password) {
        super(c, caller);
        this.email = email;
        this.password = password;
    }
    @Override
    protected final String getMethod() {
        return "POST";
    }
    @Override
    protected final String getPath() {
        return "/login";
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
            JSONObject obj = new JSONObject();
            JSONObject nepos = new JSONObject();
            JSONObject cliente_nepos = new JSONObject();
            cliente_nepos.put("email", this.email);
            cliente_nepos.put("senha", this.password);
            nepos.put("user", cliente_nepos);
            // The garage id is read when the body is built, not when the request is constructed,
            // so it reflects the garage set at send time.
            int codigo_garagem = MBFrameworkEstacionamento.getInstance(context).getGaragem();
            JSONObject garagem = new JSONObject();
            garagem.put("idEc", codigo_garagem);
            nepos.put("estabelecimento", garagem);
            obj.put("nepos", nepos);
            // StringEntity's UTF-8 constructor declares a checked encoding exception; the catch
            // below passes it, and any JSONException, on unchecked through sneakyThrow.
            return new StringEntity(obj.toString(), "UTF-8");
        }
        catch (Throwable t){
            throw sneakyThrow(t);
        }
    }
    @Override
    protected final Object parseResponse(String response) throws ApiException, JSONException {
        JSONObject json = new JSONObject(response);
        JSONObject nepos = json.getJSONObject("nepos");
        // A false flag always maps to -404, whatever else the reply says.
        if(!nepos.getBoolean("response"))
            throw new ApiException(context, -404);

        Map<String, String> map = new HashMap<String, String>();
        // Server keys are renamed for callers: key becomes chave and idUsuario becomes codigo;
        // getString throws JSONException if any of the three is missing.
        map.put("token", nepos.getString("token"));
        map.put("chave", nepos.getString("key"));
        map.put("codigo", nepos.getString("idUsuario"));
        return map;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
