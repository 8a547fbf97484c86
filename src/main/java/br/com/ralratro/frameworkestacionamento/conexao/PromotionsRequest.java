/*
 * Fetches the parking promotions available at the current garage, optionally for one ticket, with
 * a GET and no body. The constructor reads the promotion type list from resources and the api key;
 * getPath then builds the query from those, the garage id and the ticket number. The reply must be
 * a JSON array, each element becoming a ParkingPromotion in the returned list.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.ParkingPromotion;
import br.com.ralratro.frameworkestacionamento.util.ApiKeyHelper;
import br.com.ralratro.frameworknepos.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PromotionsRequest extends ApiTask
{
    private String[] promotionTypes;
    protected String udid;
    protected String ticketNumber;
    protected String apiKey;

    public PromotionsRequest(Context context, ConnectionListener listener, String ticketNumber, String udid)
    {
        super(context, listener);
        promotionTypes = context.getResources().getStringArray(R.array.tipos_promocao_estacionamento_wps);
        this.udid = udid;
        this.ticketNumber = ticketNumber;
        apiKey = ApiKeyHelper.getApiKey(context);
    }

    @Override
    protected final String getMethod()
    {
        return "GET";
    }

    @Override
    protected final String getUrl()
    {
        return context.getString(R.string.base_url_wps) + getPath();
    }

    @Override
    protected final HttpEntity getBody()
    {
        return null;
    }

    @Override
    protected final Object parseResponse(String data) throws JSONException
    {
        JSONArray json = new JSONArray(data);
        ArrayList<ParkingPromotion> promoList = new ArrayList<>();

        // An empty array yields an empty list; any element that is not an object throws
        // JSONException.
        for (int i = 0; i < json.length(); i++)
        {
            JSONObject promo = json.getJSONObject(i);
            promoList.add(new ParkingPromotion(promo));
        }

        return promoList;
    }

    @Override
    protected final String getPath()
    {
        // The garage id is read at each call, so the path follows the current garage.
        int garagem = MBFrameworkEstacionamento.getInstance(context).getGaragem();

        StringBuffer buffer = new StringBuffer();
        buffer.append("/2/promocoes");
        buffer.append("?apiKey=");
        buffer.append(apiKey);
        buffer.append("&idGaragem=");
        buffer.append(garagem);

        // A null ticket number leaves numeroTicket out of the query.
        if (ticketNumber != null)
        {
            buffer.append("&numeroTicket=");
            buffer.append(ticketNumber);
        }

        buffer.append("&tiposPromocao=");

        // Types are joined with commas and no trailing one, e.g. types A and B give
        // &tiposPromocao=A,B; an empty array leaves the parameter empty.
        for (int i = 0; i < promotionTypes.length; i++)
        {
            if (i > 0)
                buffer.append(",");

            buffer.append(promotionTypes[i]);
        }

        return buffer.toString();
    }

    @Override
    protected final void handleError(int statusCode, String error) throws ApiException, JSONException
    {
        // Same mapping as the payment request: 401, 500, 403 and 404 become -401, -500, -422 and
        // -404, other statuses return quietly; a non-JSON body throws JSONException.
        JSONObject json = new JSONObject(error);
        String errorMsg = json.isNull("mensagem") ? "" : json.getString("mensagem");

        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            throw new ApiException(-401, errorMsg);
        else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
            throw new ApiException(-500, errorMsg);
        else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN)
            throw new ApiException(-422, errorMsg);
        else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND)
            throw new ApiException(-404, errorMsg);
    }
}
