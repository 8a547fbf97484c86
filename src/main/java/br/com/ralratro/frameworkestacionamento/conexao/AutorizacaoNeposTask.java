/*
 * Sends a POST to /cadastro with a JSON body that nests the client's name and CPF, the given email
 * and password, and the garage id from the framework singleton, then reads the nepos object of the
 * answer. A false response flag becomes an ApiException, carrying the server's message when there
 * is one. Otherwise the token, key and user id come back as a String map under the keys token,
 * chave and codigo. The body is built in prepareRequest, before the request is sent.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.MBClienteNEPOS;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the client up at NEPOS by CPF. Success gives the same token/chave/codigo map as
 * LoginRequest; an existing client answers -423.
 */
public final class AutorizacaoNeposTask extends ApiTask {
    private MBClienteNEPOS cliente;
    private String email, password;
    public AutorizacaoNeposTask(Context c, ConnectionListener caller, MBClienteNEPOS cliente, String email, String password) {
        super(c, caller);
        this.cliente = cliente;
        this.email = email;
        this.password = password;
    }
    @Override
    protected final String getMethod() {
        return "POST";
    }
    @Override
    protected final String getPath() {
        return "/cadastro";
    }
    @Override
    protected final Map<String, String> getHeaders() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Content-Type", "application/json");
        return map;
    }
    @Override
    protected final HttpEntity getBody() {
        // JSONObject.put and the StringEntity constructor declare checked exceptions that this
        // override cannot declare, so any Throwable is rethrown unchanged through sneakyThrow and
        // escapes prepareRequest.
        try	{
            // Body shape: {"nepos":{"user":{"nome","cpf","email","senha"},"estabelecimento":{"idEc":garage}}}.
            JSONObject user = new JSONObject();
            user.put("nome", cliente.getNome());
            user.put("cpf", cliente.getCPF());
            user.put("email", email);
            user.put("senha", password);
            JSONObject garagem = new JSONObject();
            garagem.put("idEc", MBFrameworkEstacionamento.getInstance(context).getGaragem());
            JSONObject nepos = new JSONObject();
            nepos.put("user", user);
            nepos.put("estabelecimento", garagem);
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
            // "codigoErro" carries -423 when the CPF is already signed up.
            int codigo = nepos.isNull("codigoErro") ? -422 : nepos.getInt("codigoErro");
            // Only a present, non-empty message is passed on as the text; a null or empty one
            // leaves the text to the ApiException built from the context and code.
            if(!nepos.isNull("message") && !nepos.getString("message").equalsIgnoreCase("")) {
                throw new ApiException(codigo, nepos.getString("message"));
            }
            throw new ApiException(context, codigo);
        }
        Map<String, String> map = new HashMap<String, String>();
        // getString throws JSONException if any of these keys is missing, and ApiTask reports that
        // as -1001.
        map.put("token", nepos.getString("token"));
        map.put("chave", nepos.getString("key"));
        map.put("codigo", nepos.getString("idUsuario"));
        return map;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception leaves unwrapped; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
