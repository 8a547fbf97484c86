package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworknepos.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the monitoring server whether the garage is blocked for this tracking id: a 2xx answer is a
 * success, a 403 means blocked (the caller reads statusCode).
 */
public final class GarageBlockConnection extends ApiTask
{
    private int garagem;
    private String trackingId;

    public GarageBlockConnection(Context context, ConnectionListener listener, int garagem, String trackingId)
    {
        super(context, listener);
        this.garagem = garagem;
        this.trackingId = trackingId;
    }

    @Override
    protected final String getUrl()
    {
        return context.getString(R.string.base_url_parkmonit) + getPath();
    }

    @Override
    protected final String getPath()
    {
        return "/api/v1/garagens/" + garagem + "/bloqueio";
    }

    @Override
    protected final String getMethod()
    {
        return "GET";
    }

    @Override
    protected final Map<String, String> getHeaders()
    {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Token " + trackingId);
        return header;
    }

    @Override
    protected final Object parseResponse(String data)
    {
        return null;
    }
}
