/*
 * Requests the receipt for one payment with a POST to /pagamento and maps the reply into an
 * ExtratoItem. Callers fill the public fields after construction and before the body is built,
 * since getBody reads them only then. User token, id and document go under nepos.user, while the
 * card, capture, amount and validation data sit beside them with the garage id. parseResponse
 * turns failure flags into ApiException codes and copies each receipt field, using "" for any that
 * is absent or null.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.ExtratoItem;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReceiptRequest extends ApiTask {
    /**
     * Public and not set by the constructor; Strings left unassigned are still null, and ints 0,
     * when getBody runs.
     */
    public String cardNumber;
    public int captureType;
    public String parkingCardId;
    public int amount;
    public String pan;
    public boolean encrypted;
    public String token;
    public String userId;
    public String document;
    public String validationDateTime;
    public String neposId;
    public ReceiptRequest(Context c, ConnectionListener caller) {
        super(c, caller);
    }
    @Override
    protected final String getMethod() {
        return "POST";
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
            JSONObject user = new JSONObject();
            user.put("token", token);
            user.put("idUsuario", userId);
            user.put("documento", document);
            nepos.put("user", user);
            nepos.put("numeroCartao", cardNumber);
            nepos.put("tipoCaptura", captureType);
            nepos.put("dataHoraValidar", validationDateTime);
            nepos.put("idCardEstacionamento", parkingCardId);
            nepos.put("valorPagamento", amount);
            nepos.put("pan", pan);
            // Sent as a JSON boolean, while amount and captureType go out as JSON integers.
            nepos.put("cript", encrypted);
            nepos.put("idNepos", neposId);
            // The garage id is read from MBFrameworkEstacionamento at body build time and placed
            // directly inside nepos beside the payment fields, not in a nested object.
            int codigo_garagem = MBFrameworkEstacionamento.getInstance(context).getGaragem();
            nepos.put("idEc", codigo_garagem);
            obj.put("nepos", nepos);
            return new StringEntity(obj.toString(), "UTF-8");
        }
        catch (Throwable t){
            throw sneakyThrow(t);
        }
    }
    @Override
    public final String getSanitizedRequest() {
        String resultado = super.getSanitizedRequest();
        JSONObject json = null;
        try
        {
            json = new JSONObject(resultado);
            // getJSONObject throws if nepos or user is missing, which lands in the catch and makes
            // the method return "" instead of a partially filtered body.
            json.getJSONObject("nepos").getJSONObject("user").remove("documento");
            json.getJSONObject("nepos").remove("pan");
        }
        catch (Exception ex)
        {
            json = null;
        }
        if(json != null){
            return json.toString();
        }
        else
        {
            return "";
        }
    }
    @Override
    public final String getSanitizedResponse() {
        String resultado = super.getSanitizedResponse();
        JSONObject json = null;
        try
        {
            json = new JSONObject(resultado);
            // A response without a nepos object also yields "".
            json.getJSONObject("nepos").remove("pan");
        }
        catch (Exception ex)
        {
            json = null;
        }
        if(json != null){
            return json.toString();
        }
        else
        {
            return "";
        }
    }
    @Override
    protected final String getPath() {
        return "/pagamento";
    }
    @Override
    protected final void handleError(int statusCode, String body) throws ApiException, JSONException {
        // Adds nothing to the inherited handling.
        super.handleError(statusCode, body);
    }
    @Override
    protected final Object parseResponse(String response) throws ApiException, JSONException {
        JSONObject json = new JSONObject(response);
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // gives -1001.
        if(json.isNull("nepos")){
            throw new ApiException(context, -1001);
        }
        // This parses the response a second time, giving the same content as json.
        JSONObject nepos = new JSONObject(response).getJSONObject("nepos");
        if(!nepos.getBoolean("response")){
            // Checked in order: an invalid session gives -401, then a non-empty message gives -422
            // with that text, else -422 from the context-based constructor; an empty message
            // string falls through to that default.
            if(!nepos.isNull("sessaoInvalida") && nepos.getBoolean("sessaoInvalida")) {
                throw new ApiException(-401, "sessão expirada");
            }
            if(!nepos.isNull("message") && !nepos.getString("message").equalsIgnoreCase("")) {
                throw new ApiException(-422, nepos.getString("message"));
            }
            throw new ApiException(context, -422);
        }
        ExtratoItem item = new ExtratoItem();
        // Each field below follows one rule: copied as a string when present and not null,
        // otherwise "", so none of these fields is left null by this method.
        if(!nepos.isNull("nomeEstabelecimento")) {
            item.establishmentName = nepos.getString("nomeEstabelecimento");
        }else{
            item.establishmentName = "";
        }
        if(!nepos.isNull("enderecoEstabelecimento")) {
            item.establishmentAddress = nepos.getString("enderecoEstabelecimento");
        }else{
            item.establishmentAddress = "";
        }
        if(!nepos.isNull("cnpjEstabelecimento")) {
            item.establishmentCnpj = nepos.getString("cnpjEstabelecimento");
        }else{
            item.establishmentCnpj = "";
        }
        if(!nepos.isNull("ccm")) {
            item.ccm = nepos.getString("ccm");
        }else{
            item.ccm = "";
        }
        if(!nepos.isNull("ieEstabelecimento")) {
            item.establishmentIe = nepos.getString("ieEstabelecimento");
        }else {
            item.establishmentIe = "";
        }
        if(!nepos.isNull("codAutorizacao")){
            item.authorizationCode = nepos.getString("codAutorizacao");
        }else{
            item.authorizationCode = "";
        }
        if(!nepos.isNull("tid")) {
            item.tid = nepos.getString("tid");
        }else{
            item.tid = "";
        }
        if(!nepos.isNull("codBarras")) {
            item.barcode = nepos.getString("codBarras");
        }else{
            item.barcode = "";
        }
        if(!nepos.isNull("numeroCartao")) {
            item.cardNumber = nepos.getString("numeroCartao");
        }else{
            item.cardNumber = "";
        }
        if(!nepos.isNull("serie")) {
            item.series = nepos.getString("serie");
        }else {
            item.series = "";
        }
        if(!nepos.isNull("numeroRps")) {
            item.rpsNumber = nepos.getString("numeroRps");
        }else{
            item.rpsNumber = "";
        }
        if(!nepos.isNull("operador")) {
            item.operator = nepos.getString("operador");
        }else{
            item.operator = "";
        }
        if(!nepos.isNull("dataEntrada")) {
            item.entryDate = nepos.getString("dataEntrada");
        }else{
            item.entryDate = "";
        }
        if(!nepos.isNull("horaEntrada")) {
            item.entryTime = nepos.getString("horaEntrada");
        } else{
            item.entryTime = "";
        }
        if(!nepos.isNull("dataPagamento")) {
            item.paymentDate = nepos.getString("dataPagamento");
        }else{
            item.paymentDate = "";
        }
        if(!nepos.isNull("horaPagamento")) {
            item.paymentTime = nepos.getString("horaPagamento");
        } else{
            item.paymentTime = "";
        }
        if(!nepos.isNull("periodoTotal")) {
            item.totalPeriod = nepos.getString("periodoTotal");
        }else{
            item.totalPeriod = "";
        }
        if(!nepos.isNull("saidaAte")) {
            item.exitUntil = nepos.getString("saidaAte");
        }else {
            item.exitUntil = "";
        }
        if(!nepos.isNull("valorPago")) {
            item.amountPaid = nepos.getString("valorPago");
        }else{
            item.amountPaid = "";
        }
        if(!nepos.isNull("total")) {
            item.total = nepos.getString("total");
        }else{
            item.total = "";
        }
        if(!nepos.isNull("nomeGateway")){
            item.gatewayName = nepos.getString("nomeGateway");
        }else{
            item.gatewayName = "";
        }
        if(!nepos.isNull("pan")){
            item.pan = nepos.getString("pan");
        }else{
            item.pan = "";
        }
        if(!nepos.isNull("reciboNFECompleto")){
            item.fullNfeReceipt = nepos.getString("reciboNFECompleto");
        }else{
            item.fullNfeReceipt = "";
        }
        // Set last, after every field is filled, marking the item as carrying receipt data.
        item.receiptLoaded = true;
        return item;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
