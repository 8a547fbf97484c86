/*
 * Builds a Ticket from JSON, attaches a ParkingPromotion and one FiscalNote, then writes it to a
 * Parcel and reads it back through CREATOR. The test checks that each field, the promotion and the
 * note all survive the round trip.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import br.com.selviren.multishopping.TestSupport;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    // A ticket travels between the lookup, discount and payment screens in intents.
    @Test
    public void parcelKeepsPromotionAndFiscalNotes() throws Exception {
        Ticket ticket = new Ticket(new JSONObject("{\"numeroTicket\":\"123456789012\",\"dataEntrada\":1000,\"valor\":12.5}"));
        ticket.promotion = new ParkingPromotion(new JSONObject("{\"id\":3,\"titulo\":\"Cinema\",\"tipo\":\"CUPOM\"}"));
        ticket.fiscalNotes = new ArrayList<>();
        ticket.fiscalNotes.add(new FiscalNote(new JSONObject("{\"numero\":\"NF1\",\"valida\":true,\"valor\":80}")));

        Parcel parcel = Parcel.obtain();
        ticket.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, and rewinding to 0 makes createFromParcel read
        // from the first value written.
        parcel.setDataPosition(0);
        Ticket copy = Ticket.CREATOR.createFromParcel(parcel);

        assertEquals("123456789012", copy.number);
        assertEquals(1000, copy.entryTime.getTime());
        // BigDecimal.equals compares scale, so the amount must come back as 12.5 with one decimal
        // place, not as 12.50.
        assertEquals(new BigDecimal("12.5"), copy.getAmount());
        assertEquals(3, copy.promotion.id);
        assertEquals("Cinema", copy.promotion.title);
        // The promotion's tipo is "CUPOM", and for that value usesCoupons is expected to be true.
        assertTrue(copy.promotion.usesCoupons());
        assertEquals("NF1", copy.fiscalNotes.get(0).code);
        assertTrue(copy.fiscalNotes.get(0).valid);
        assertEquals(80, copy.fiscalNotes.get(0).amount, 0);
    }
}
