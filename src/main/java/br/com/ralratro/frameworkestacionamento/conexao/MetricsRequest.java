/*
 * Reports the outcome of another ApiTask to the metrics endpoint as a JSON POST. The constructor
 * snapshots that task's status code and sanitized request and response together with device data;
 * the caller may then set hasError and errorLabel, which are read only when the body is built.
 * prepare starts the task itself, and parseResponse ignores the reply.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;
import android.os.Build;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworknepos.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class MetricsRequest extends ApiTask
{

    private String type;
    private String deviceId;
    private String deviceModel;
    private String appVersion;
    private String statusCode;
    private String parameters;
    private String response;
    private String ticket;

    public boolean hasError;
    public String errorLabel;

    public MetricsRequest(Context c, ApiTask task, String type, String deviceId, String ticket)
    {
        super(c, null);

        this.type = type;
        this.deviceId = deviceId;
        this.ticket = ticket;

        // The reported task must already carry a status code; a null Integer throws here.
        this.statusCode = String.valueOf(task.statusCode.intValue());
        this.parameters = task.getSanitizedRequest();
        this.response = task.getSanitizedResponse();

        this.deviceModel = Build.MODEL;
        this.appVersion = "2.3.1";
    }

    @Override
    public final void prepare() {
        // Starts the task directly on the thread-pool executor rather than through the base
        // prepare.
        executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected final String getUrl()
    {
        return context.getString(R.string.base_url_parkmonit) + getPath();
    }

    @Override
    protected final String getPath()
    {
        return "/api/v1/metricas";
    }

    @Override
    protected final String getMethod()
    {
        return "POST";
    }

    @Override
    protected final Map<String, String> getHeaders()
    {
        Map<String, String> header = new HashMap<>();
        // The token comes from the framework's tracking id, read each time headers are built.
        header.put("Authorization", "Token " + MBFrameworkEstacionamento.getInstance(context).getTrackingId());
        header.put("Content-Type", "application/json");
        return header;
    }

    @Override
    protected final HttpEntity getBody()
    {
        JSONObject json;

        try
        {
            json = new JSONObject();
            json.put("tipo", type);
            json.put("uuid", deviceId);
            json.put("versao_do_aplicativo", appVersion);
            json.put("plataforma", "android");
            json.put("modelo_do_aparelho", deviceModel);
            json.put("ticket", ticket);
            json.put("parametros", parameters);
            json.put("status_code", statusCode);
            json.put("resposta", response);
            // org.json drops a key put with null, so label_erro is absent while errorLabel is
            // unset.
            json.put("label_erro", errorLabel);
            json.put("erro", hasError);

            return new StringEntity(json.toString(), "UTF-8");
        }
        catch (Throwable throwable)
        {
            // JSON and encoding failures leave through sneakyThrow unwrapped, though the method
            // declares no checked exception.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    protected final Object parseResponse(String data)
    {
        // Nothing in the metrics reply is used; the result is always null.
        return null;
    }

    // Rethrows any throwable without wrapping it, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
