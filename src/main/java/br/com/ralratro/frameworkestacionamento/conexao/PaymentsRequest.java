/*
 * Fetches the payment history for an anid with a bodiless POST to base_url_wps, carrying the anid
 * and an api key derived from it in the path, and turns the reply's pagamentos array into
 * ExtratoEntry objects.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.util.ApiKeyHelper;
import br.com.ralratro.frameworkestacionamento.modelo.ExtratoEntry;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentsRequest extends ApiTask {
    private String anid;
    public PaymentsRequest(Context c, ConnectionListener caller, String anid){
        super(c, caller);
        this.anid = anid;
    }

    @Override
    protected final String getMethod(){
        return "POST";
    }

    @Override
    protected final String getUrl(){
        return this.context.getString(R.string.base_url_wps) + this.getPath();
    }

    @Override
    protected final String getPath(){
        // The key is regenerated from context and anid on every call to getPath().
        return "/consultarPagamentos/anid/" + anid + "/apiKey/" + ApiKeyHelper.generateApiKey(context, anid);
    }

    @Override
    protected final HttpEntity getBody(){
        return null;
    }

    @Override
    public final Object parseResponse(String response) throws JSONException{
        JSONObject json = new JSONObject(response);
        // No success flag is checked: a missing pagamentos array throws JSONException, and an
        // empty one returns an empty list.
        JSONArray pagamentos = json.getJSONArray("pagamentos");

        ArrayList<ExtratoEntry> entries = new ArrayList<ExtratoEntry>();
        for(int i = 0;i < pagamentos.length();i++){
            JSONObject pagamento = pagamentos.getJSONObject(i);
            ExtratoEntry entry = new ExtratoEntry(pagamento);
            entries.add(entry);
        }

        return entries;
    }
}
