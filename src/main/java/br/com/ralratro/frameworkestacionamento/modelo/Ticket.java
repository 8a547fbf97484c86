/*
 * Decodes a ticket from JSON and carries it, with its promotion and fiscal notes, between screens
 * as a Parcelable. The JSON constructor never fills promotion or fiscalNotes; callers attach them
 * later, and the Parcel keeps them with the other fields. Text and date keys become null when
 * missing, money values become BigDecimal or null, and the two optional flags default to false and
 * 0.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * A WPS ticket: built from the ticket validation or payment answer, then carried with its
 * promotion and fiscal notes between the lookup, discount and payment screens.
 */
public class Ticket implements Parcelable {
    public String number;
    public ParkingPromotion promotion;
    public ArrayList<FiscalNote> fiscalNotes;
    public Date entryTime;
    public Date exitTime;
    /**
     * Private, and read through getAmount or getValue; only the JSON valor and the Parcel set it.
     */
    private BigDecimal amount;
    public BigDecimal discount;
    public String text;
    public String message;
    public boolean discountAvailable;
    public int couponCount;
    public String encryptedCard;
    public String maskedCard;
    public Date paymentTime;
    public String rpsNumber;
    public String series;

    public Ticket() {
    }

    public Ticket(JSONObject json) throws JSONException {
        number = text(json, "numeroTicket");
        entryTime = date(json, "dataEntrada");
        exitTime = date(json, "dataSaida");
        amount = money(json, "valor");
        discount = money(json, "valorDesconto");
        text = text(json, "texto");
        message = text(json, "mensagem");
        // optBoolean and optInt give false and 0 for a missing key instead of throwing.
        discountAvailable = json.optBoolean("descontoDisponivel");
        couponCount = json.optInt("quantidadeCupons");
        encryptedCard = text(json, "cartaoCriptografado");
        maskedCard = text(json, "cartaoMascarado");
        paymentTime = date(json, "dataPagamento");
        rpsNumber = text(json, "numeroRps");
        series = text(json, "serie");
    }

    private static String text(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    private static Date date(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : new Date(json.getLong(key));
    }

    private static BigDecimal money(JSONObject json, String key) throws JSONException {
        // valueOf(double) goes through the double's shortest decimal text, so 0.1 becomes 0.1 and
        // not the long binary expansion that new BigDecimal(0.1) would give.
        return json.isNull(key) ? null : BigDecimal.valueOf(json.getDouble(key));
    }

    /**
     * The amount to pay, after any discount.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * A plain double view of amount, for code that needs a primitive.
     */
    public double getValue() {
        return amount.doubleValue();
    }

    protected Ticket(Parcel in) {
        number = in.readString();
        // readParcelable needs ParkingPromotion's class loader to find its CREATOR; a null
        // promotion written with writeParcelable reads back as null.
        promotion = in.readParcelable(ParkingPromotion.class.getClassLoader());
        // A null list passed to writeTypedList is written as a marker that createTypedArrayList
        // turns back into null.
        fiscalNotes = in.createTypedArrayList(FiscalNote.CREATOR);
        entryTime = (Date) in.readSerializable();
        exitTime = (Date) in.readSerializable();
        // BigDecimal is Serializable, so amounts keep their exact scale across the Parcel.
        amount = (BigDecimal) in.readSerializable();
        discount = (BigDecimal) in.readSerializable();
        text = in.readString();
        message = in.readString();
        discountAvailable = in.readByte() != 0;
        couponCount = in.readInt();
        encryptedCard = in.readString();
        maskedCard = in.readString();
        paymentTime = (Date) in.readSerializable();
        rpsNumber = in.readString();
        series = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeParcelable(promotion, flags);
        dest.writeTypedList(fiscalNotes);
        dest.writeSerializable(entryTime);
        dest.writeSerializable(exitTime);
        dest.writeSerializable(amount);
        dest.writeSerializable(discount);
        dest.writeString(text);
        dest.writeString(message);
        dest.writeByte((byte) (discountAvailable ? 1 : 0));
        dest.writeInt(couponCount);
        dest.writeString(encryptedCard);
        dest.writeString(maskedCard);
        dest.writeSerializable(paymentTime);
        dest.writeString(rpsNumber);
        dest.writeString(series);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel in) {
            return new Ticket(in);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };
}
