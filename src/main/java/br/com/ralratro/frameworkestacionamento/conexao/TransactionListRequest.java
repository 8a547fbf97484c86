/*
 * Fetches the current user's transaction list with a POST to /lista/transacoes on the
 * base_url_nepos host, a different base URL from the payment and ticket requests. The body carries
 * the garage id under nepos.parametros and the stored token and user code under nepos.user, all
 * read from the MBFrameworkEstacionamento instance at send time. parseResponse maps failure flags
 * to ApiException codes and otherwise returns one ExtratoItem per entry of nepos.transacoes.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.ExtratoItem;
import br.com.ralratro.frameworkestacionamento.modelo.MBClienteNEPOS;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionListRequest extends ApiTask {
    MBClienteNEPOS client;
    public TransactionListRequest(Context c, ConnectionListener caller, MBClienteNEPOS client) {
        super(c, caller);
        this.client = client;
    }
    @Override
    protected final String getMethod() { return "POST"; }
    @Override
    protected final String getUrl() {
        return this.context.getResources().getString(R.string.base_url_nepos) + getPath();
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
            JSONObject nepos  = new JSONObject();
            JSONObject parametros = new JSONObject();
            JSONObject cliente = new JSONObject();
            // getInstance(context) is looked up three times; each value is whatever that instance
            // holds when the body is built.
            parametros.put("idEc", MBFrameworkEstacionamento.getInstance(context).getGaragem());
            cliente.put("token", MBFrameworkEstacionamento.getInstance(context).getTokenNEPOS());
            cliente.put("idUsuario", MBFrameworkEstacionamento.getInstance(context).getCodigoNEPOS());
            nepos.put("parametros", parametros);
            nepos.put("user", cliente);
            obj.put("nepos", nepos);
            return new StringEntity(obj.toString(), "UTF-8");
        }
        catch (Throwable t){
            throw sneakyThrow(t);
        }
    }
    @Override
    public final Object parseResponse(String response) throws ApiException, JSONException {
        JSONObject json = new JSONObject(response);
        JSONObject nepos = json.getJSONObject("nepos");
        if(!nepos.getBoolean("response")){

            // An invalid session gives -401 via the context-based constructor; otherwise any
            // non-null message, even an empty one, becomes the -422 text.
            if(!nepos.isNull("sessaoInvalida") && nepos.getBoolean("sessaoInvalida")) {
                throw new ApiException(context, -401);
            }

            if(!nepos.isNull("message")) {
                throw new ApiException(-422, nepos.getString("message"));
            }
            throw new ApiException(context, -422);
        }

        // A successful reply must contain transacoes, or getJSONArray throws JSONException; an
        // empty array yields an empty list.
        JSONArray transacoes = nepos.getJSONArray("transacoes");
        ArrayList<ExtratoItem> saida = new ArrayList<ExtratoItem>();
        for (int i = 0; i < transacoes.length(); i++) {
            JSONObject transacao = transacoes.getJSONObject(i);
            ExtratoItem item = new ExtratoItem(transacao);
            saida.add(item);
        }
        return saida;
    }
    @Override
    protected final String getPath() {
        return "/lista/transacoes";
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
