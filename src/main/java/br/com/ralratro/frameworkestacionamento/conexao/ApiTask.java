/*
 * Runs one HTTP request on a background thread through AsyncTask. onPreExecute calls
 * prepareRequest, which asks the subclass hooks for the url, method, headers and body and keeps
 * them in private fields. doInBackground then sends them with HttpURLConnection and records
 * statusCode, the raw bodies, and either result or error. A 2xx answer goes to parseResponse and
 * any other status goes to handleError; a transport failure becomes -1002 for a timeout or -1000
 * otherwise. onPostExecute tests error alone to choose the listener callback, and an instance can
 * be executed only once, as AsyncTask allows.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;
import android.os.AsyncTask;

import br.com.ralratro.frameworknepos.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * One HTTP request: subclasses describe it (url, method, headers, body) and parse the answer. When
 * done the listener hears the outcome on the main thread; a cancelled task tells nobody.
 */
public abstract class ApiTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds, so each phase can
     * wait up to 30 s.
     */
    private static final int TIMEOUT = 30000;

    protected Context context;
    protected ConnectionListener listener;

    /** The HTTP status, 0 when no answer came. */
    public Integer statusCode;
    /**
     * Set only when the status is 2xx and parseResponse returns normally; it stays null in every
     * other case.
     */
    public Object result;
    public ApiException error;

    /**
     * Filled by prepareRequest before the worker starts and read by doInBackground; requestBody
     * and responseBody keep the texts sent and received, for the getSanitized accessors.
     */
    private String url, method, requestBody, responseBody;
    private Map<String, String> headers;
    private HttpEntity body;

    public ApiTask(Context context, ConnectionListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    protected String getUrl()
    {
        // A subclass that talks to another server overrides this whole method; the default joins
        // the NEPOS base url resource and the subclass path.
        return context.getString(R.string.base_url_nepos) + getPath();
    }

    protected abstract String getPath();

    protected abstract String getMethod();

    protected Map<String, String> getHeaders()
    {
        return null;
    }

    protected HttpEntity getBody()
    {
        return null;
    }

    protected abstract Object parseResponse(String response) throws ApiException, JSONException;

    /**
     * Hook for non-2xx answers, where a subclass may read the body and throw a more precise
     * ApiException. The default uses the status alone: 404 gives -404 and 503 gives -500.
     */
    protected void handleError(int statusCode, String body) throws ApiException, JSONException
    {
        throw new ApiException(context, errorCode(statusCode));
    }

    private static int errorCode(int statusCode)
    {
        // Only 401, 404, 409 and 422 keep their own number, negated; any other status, such as 403
        // or 500, maps to -500.
        switch (statusCode) {
            case 401:
            case 404:
            case 409:
            case 422:
                return -statusCode;
            default:
                return -500;
        }
    }

    public void prepareRequest()
    {
        url = getUrl();
        method = getMethod();
        headers = getHeaders();
        body = getBody();
    }

    public void prepare()
    {
        // start and prepare both end here, on AsyncTask's default executor.
        execute();
    }

    public void start()
    {
        prepare();
    }

    @Override
    protected void onPreExecute()
    {
        // Built here so that a subclass running the task on its own executor is built as well.
        prepareRequest();
    }

    public String getSanitizedRequest()
    {
        return requestBody;
    }

    public String getSanitizedResponse()
    {
        return responseBody;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());

            if (body != null)
            {
                // The entity is read into a string so it can be kept for getSanitizedRequest and
                // then written as UTF-8 bytes.
                requestBody = EntityUtils.toString(body, "UTF-8");
                // Must come before getOutputStream, or the connection refuses to send a body.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(requestBody.getBytes("UTF-8"));
                out.close();
            }

            statusCode = connection.getResponseCode();
            // Statuses of 400 and above deliver their body on the error stream, which can be null;
            // read turns null into "".
            responseBody = read(statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream());
        }
        catch (IOException e)
        {
            // Reset to 0 even when getResponseCode had already succeeded and only the body read
            // failed.
            statusCode = 0;
            error = new ApiException(context, (e instanceof SocketTimeoutException) ? -1002 : -1000);
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        try
        {
            if (statusCode >= 200 && statusCode < 300)
            {
                result = parseResponse(responseBody);
            }
            else
            {
                try
                {
                    handleError(statusCode, responseBody);
                }
                catch (JSONException e)
                {
                    // An error body that is not JSON: the status decides.
                }
                // Reached only when handleError returns normally or fails reading JSON; an
                // ApiException from handleError skips this line and is kept by the catch below.
                error = new ApiException(context, errorCode(statusCode));
            }
        }
        catch (ApiException e)
        {
            error = e;
        }
        catch (JSONException e)
        {
            // Only parseResponse can reach here, since JSON errors in handleError are caught
            // above; a 2xx body of the wrong shape gives -1001.
            error = new ApiException(context, -1001);
        }
        return null;
    }

    private static String read(InputStream in) throws IOException
    {
        if (in == null)
            return "";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        in.close();
        // The whole body is decoded at once, so a multibyte UTF-8 character split across two
        // 4096-byte chunks stays intact.
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        // With no listener, the outcome is only visible through the public fields.
        if (listener == null)
            return;

        if (error == null)
            listener.conexaoRetornouComSucesso(this);
        else
            listener.conexaoRetornouComErro(this);
    }
}
