/*
 * Decodes one promotion from JSON and carries it as a Parcelable, including inside Ticket. id is
 * required, while optional text keys and the expiry date become null when absent. The raw tipo
 * string stays private and is exposed only through usesCoupons.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A WPS parking promotion (discount). A "CUPOM" promotion asks for fiscal-note QR codes; a
 * "SIMPLE" one applies as is.
 */
public class ParkingPromotion implements Parcelable {
    public int id;
    public String title;
    public String description;
    public String imageUrl;
    public Date expiryDate;
    public String regulationUrl;
    private String type;

    public ParkingPromotion() {
    }

    public ParkingPromotion(JSONObject json) throws JSONException {
        // getInt throws JSONException when id is missing, so the whole promotion fails to build.
        id = json.getInt("id");
        title = text(json, "titulo");
        description = text(json, "descricao");
        imageUrl = text(json, "urlImagem");
        // The expiry arrives as epoch milliseconds.
        expiryDate = json.isNull("dataValidade") ? null : new Date(json.getLong("dataValidade"));
        regulationUrl = text(json, "urlRegulamento");
        type = text(json, "tipo");
    }

    private static String text(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    public boolean usesCoupons() {
        // The comparison is case-sensitive and a null type gives false, so only the exact text
        // CUPOM asks for coupons; "SIMPLE", any other value and no value at all behave the same.
        return "CUPOM".equals(type);
    }

    protected ParkingPromotion(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        // This must stay in step with writeToParcel, which writes the Date through Java
        // serialization at this position.
        expiryDate = (Date) in.readSerializable();
        regulationUrl = in.readString();
        type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeSerializable(expiryDate);
        dest.writeString(regulationUrl);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParkingPromotion> CREATOR = new Creator<ParkingPromotion>() {
        @Override
        public ParkingPromotion createFromParcel(Parcel in) {
            return new ParkingPromotion(in);
        }

        @Override
        public ParkingPromotion[] newArray(int size) {
            return new ParkingPromotion[size];
        }
    };
}
