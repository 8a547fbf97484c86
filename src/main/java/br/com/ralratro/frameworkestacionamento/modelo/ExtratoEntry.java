/*
 * Holds one payment line decoded from JSON and moves it between Android components as a
 * Parcelable. The JSON constructor reads absent text keys as null, reads dates from
 * epoch-millisecond numbers, and stores amounts as float. The Parcel constructor reads the fields
 * back in exactly the order writeToParcel writes them.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A WPS payment listed by PaymentsRequest, shown by ReciboWPSActivity. valorPago already has the
 * discount taken off.
 */
public class ExtratoEntry implements Parcelable {
    public String numeroTicket;
    public float valorPago;
    public float valorDesconto;
    public Date dataEntrada;
    public Date dataPagamento;
    public String cnpjEstabelecimento;
    public String cpfCnpj;
    public String rps;
    public String codigoAutorizacao;
    public String codigoVerificacao;
    public String numeroNfse;
    public String nsu;
    public String urlNotaFiscal;

    public ExtratoEntry(JSONObject json) throws JSONException {
        numeroTicket = text(json, "numeroTicket");
        // valorPago is required, so a missing or null key throws JSONException; valorDesconto
        // below falls back to 0 instead.
        valorPago = (float) json.getDouble("valorPago");
        valorDesconto = json.isNull("valorDesconto") ? 0 : (float) json.getDouble("valorDesconto");
        // Dates arrive as epoch milliseconds and become null when the key is missing or JSON null.
        dataEntrada = date(json, "dataEntrada");
        dataPagamento = date(json, "dataPagamento");
        cnpjEstabelecimento = text(json, "cnpjEstabelecimento");
        cpfCnpj = text(json, "cpfCnpj");
        rps = text(json, "rps");
        codigoAutorizacao = text(json, "codigoAutorizacao");
        codigoVerificacao = text(json, "codigoVerificacao");
        numeroNfse = text(json, "numeroNfse");
        nsu = text(json, "nsu");
        urlNotaFiscal = text(json, "urlNotaFiscal");
    }

    private static String text(JSONObject json, String key) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so either one becomes Java
        // null.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static Date date(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : new Date(json.getLong(key));
    }

    /**
     * Must match writeToParcel field by field; a field added at a different position in one of the
     * two shifts every later value.
     */
    protected ExtratoEntry(Parcel in) {
        numeroTicket = in.readString();
        valorPago = in.readFloat();
        valorDesconto = in.readFloat();
        dataEntrada = (Date) in.readSerializable();
        dataPagamento = (Date) in.readSerializable();
        cnpjEstabelecimento = in.readString();
        cpfCnpj = in.readString();
        rps = in.readString();
        codigoAutorizacao = in.readString();
        codigoVerificacao = in.readString();
        numeroNfse = in.readString();
        nsu = in.readString();
        urlNotaFiscal = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(numeroTicket);
        dest.writeFloat(valorPago);
        dest.writeFloat(valorDesconto);
        // Date goes through Java serialization; writeSerializable accepts null, and
        // readSerializable gives null back.
        dest.writeSerializable(dataEntrada);
        dest.writeSerializable(dataPagamento);
        dest.writeString(cnpjEstabelecimento);
        dest.writeString(cpfCnpj);
        dest.writeString(rps);
        dest.writeString(codigoAutorizacao);
        dest.writeString(codigoVerificacao);
        dest.writeString(numeroNfse);
        dest.writeString(nsu);
        dest.writeString(urlNotaFiscal);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by this exact name to rebuild entries from a Parcel, for
     * example one passed in an Intent.
     */
    public static final Creator<ExtratoEntry> CREATOR = new Creator<ExtratoEntry>() {
        @Override
        public ExtratoEntry createFromParcel(Parcel in) {
            return new ExtratoEntry(in);
        }

        @Override
        public ExtratoEntry[] newArray(int size) {
            return new ExtratoEntry[size];
        }
    };
}
