/*
 * Holds receipt fields as display strings and carries them between components as a Parcelable. The
 * JSON constructor maps the server's Portuguese keys to English fields and turns missing or null
 * keys into empty strings, so views can show them without null checks. That constructor never sets
 * receiptLoaded, so it stays false; the no-arg constructor leaves every field null for code that
 * fills them by hand. Reading a Parcel mirrors writeToParcel field by field, with receiptLoaded
 * written last as one byte.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A NEPOS receipt: filled by ReceiptRequest after a payment (receiptLoaded true) or read from a
 * statement line of TransactionListRequest (receiptLoaded false). Missing keys read as "".
 */
public class ExtratoItem implements Parcelable {
    public String establishmentName;
    public String establishmentAddress;
    public String establishmentCnpj;
    public String ccm;
    public String establishmentIe;
    public String authorizationCode;
    public String tid;
    public String barcode;
    public String cardNumber;
    public String series;
    public String rpsNumber;
    public String operator;
    public String entryDate;
    public String entryTime;
    public String paymentDate;
    public String paymentTime;
    public String totalPeriod;
    public String exitUntil;
    /**
     * Amounts are kept as the server's text, not parsed, so their formatting is whatever the
     * server sent.
     */
    public String amountPaid;
    public String total;
    public String gatewayName;
    public String pan;
    public String fullNfeReceipt;
    /**
     * Set only by the Parcel constructor or by outside code; the JSON constructor leaves it false.
     */
    public boolean receiptLoaded;

    /**
     * All fields stay null here, unlike the JSON path, which uses empty strings.
     */
    public ExtratoItem() {
    }

    /**
     * getString also turns a non-string value into text, so a numeric valorPago of 12.5 is stored
     * as "12.5".
     */
    public ExtratoItem(JSONObject json) throws JSONException {
        establishmentName = text(json, "nomeEstabelecimento");
        establishmentAddress = text(json, "enderecoEstabelecimento");
        establishmentCnpj = text(json, "cnpjEstabelecimento");
        ccm = text(json, "ccm");
        establishmentIe = text(json, "ieEstabelecimento");
        authorizationCode = text(json, "codAutorizacao");
        tid = text(json, "tid");
        barcode = text(json, "codBarras");
        cardNumber = text(json, "numeroCartao");
        series = text(json, "serie");
        rpsNumber = text(json, "numeroRps");
        operator = text(json, "operador");
        entryDate = text(json, "dataEntrada");
        entryTime = text(json, "horaEntrada");
        paymentDate = text(json, "dataPagamento");
        paymentTime = text(json, "horaPagamento");
        totalPeriod = text(json, "periodoTotal");
        exitUntil = text(json, "saidaAte");
        amountPaid = text(json, "valorPago");
        total = text(json, "total");
        gatewayName = text(json, "nomeGateway");
        pan = text(json, "pan");
        fullNfeReceipt = text(json, "reciboNFECompleto");
    }

    private static String text(JSONObject json, String key) throws JSONException {
        // This returns empty strings, where ExtratoEntry and Ticket return null, so code that
        // reads more than one of these types must test accordingly.
        return json.isNull(key) ? "" : json.getString(key);
    }

    /**
     * The order must match writeToParcel exactly; a field added to only one of the two shifts
     * every later value.
     */
    protected ExtratoItem(Parcel in) {
        establishmentName = in.readString();
        establishmentAddress = in.readString();
        establishmentCnpj = in.readString();
        ccm = in.readString();
        establishmentIe = in.readString();
        authorizationCode = in.readString();
        tid = in.readString();
        barcode = in.readString();
        cardNumber = in.readString();
        series = in.readString();
        rpsNumber = in.readString();
        operator = in.readString();
        entryDate = in.readString();
        entryTime = in.readString();
        paymentDate = in.readString();
        paymentTime = in.readString();
        totalPeriod = in.readString();
        exitUntil = in.readString();
        amountPaid = in.readString();
        total = in.readString();
        gatewayName = in.readString();
        pan = in.readString();
        fullNfeReceipt = in.readString();
        // A boolean crosses the Parcel as a byte, 1 for true and 0 for false; any non-zero byte
        // reads back as true.
        receiptLoaded = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(establishmentName);
        dest.writeString(establishmentAddress);
        dest.writeString(establishmentCnpj);
        dest.writeString(ccm);
        dest.writeString(establishmentIe);
        dest.writeString(authorizationCode);
        dest.writeString(tid);
        dest.writeString(barcode);
        dest.writeString(cardNumber);
        dest.writeString(series);
        dest.writeString(rpsNumber);
        dest.writeString(operator);
        dest.writeString(entryDate);
        dest.writeString(entryTime);
        dest.writeString(paymentDate);
        dest.writeString(paymentTime);
        dest.writeString(totalPeriod);
        dest.writeString(exitUntil);
        dest.writeString(amountPaid);
        dest.writeString(total);
        dest.writeString(gatewayName);
        dest.writeString(pan);
        dest.writeString(fullNfeReceipt);
        dest.writeByte((byte) (receiptLoaded ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by this exact name to rebuild items from a Parcel.
     */
    public static final Creator<ExtratoItem> CREATOR = new Creator<ExtratoItem>() {
        @Override
        public ExtratoItem createFromParcel(Parcel in) {
            return new ExtratoItem(in);
        }

        @Override
        public ExtratoItem[] newArray(int size) {
            return new ExtratoItem[size];
        }
    };
}
