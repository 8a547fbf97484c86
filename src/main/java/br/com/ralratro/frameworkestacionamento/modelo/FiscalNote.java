/*
 * Holds one coupon scanned for a promotion and travels as a Parcelable inside Ticket's fiscalNotes
 * list. The JSON constructor requires numero and valida, and defaults mensagemErro to null and
 * valor to 0. The no-arg constructor leaves valid false and amount 0 until they are filled.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fiscal note (coupon) sent with a ticket: its scanned code and, after validation, whether it is
 * valid, the server's error text and its value.
 */
public class FiscalNote implements Parcelable {
    public String code;
    public boolean valid;
    public String errorMessage;
    public double amount;

    public FiscalNote() {
    }

    public FiscalNote(JSONObject json) throws JSONException {
        code = json.getString("numero");
        valid = json.getBoolean("valida");
        errorMessage = json.isNull("mensagemErro") ? null : json.getString("mensagemErro");
        // A missing valor becomes 0, so callers cannot tell a missing amount from a zero one.
        amount = json.isNull("valor") ? 0 : json.getDouble("valor");
    }

    protected FiscalNote(Parcel in) {
        code = in.readString();
        valid = in.readByte() != 0;
        errorMessage = in.readString();
        amount = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        // valid crosses the Parcel as a byte, and the constructor above reads any non-zero byte
        // back as true.
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeString(errorMessage);
        dest.writeDouble(amount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FiscalNote> CREATOR = new Creator<FiscalNote>() {
        @Override
        public FiscalNote createFromParcel(Parcel in) {
            return new FiscalNote(in);
        }

        @Override
        public FiscalNote[] newArray(int size) {
            return new FiscalNote[size];
        }
    };
}
