package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ticket found at NEPOS: its number and what ReceiptRequest needs to pay it (parking card id,
 * validation date-time, amount and NEPOS id).
 */
public class TicketNEPOS implements Parcelable {
    public String number;
    public String parkingCardId;
    public String validationDateTime;
    public int amount;
    public String neposId;

    public TicketNEPOS(JSONObject json) throws JSONException {
        number = json.getString("numeroTicket");
        parkingCardId = json.getString("idCardEstacionamento");
        validationDateTime = json.getString("dataHoraValidar");
        amount = json.getInt("valorPagamento");
        neposId = json.getString("idNepos");
    }

    protected TicketNEPOS(Parcel in) {
        number = in.readString();
        parkingCardId = in.readString();
        validationDateTime = in.readString();
        amount = in.readInt();
        neposId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(parkingCardId);
        dest.writeString(validationDateTime);
        dest.writeInt(amount);
        dest.writeString(neposId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TicketNEPOS> CREATOR = new Creator<TicketNEPOS>() {
        @Override
        public TicketNEPOS createFromParcel(Parcel in) {
            return new TicketNEPOS(in);
        }

        @Override
        public TicketNEPOS[] newArray(int size) {
            return new TicketNEPOS[size];
        }
    };
}
