/*
 * Robolectric tests of WPS ticket lookup and payment against WpsServer. They cover the
 * number-length check, a retry when a discount is refused, and payment with a new card through the
 * expiry dialog. They also cover the saved card with its security-code dialog, a refused card,
 * promotion list and coupon validation, and deleting the saved card from the menu. setUp resets
 * the servers, adds TICKET, gets the framework with MainActivity and installs a listener that
 * records each callback as one string in heard. Screens chain through startWps, pay, next and
 * open: next waits for a start of the wanted class and returns a parcelled copy of its intent.
 */
package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import br.com.ralratro.frameworkestacionamento.modelo.Ticket;
import br.com.ralratro.frameworkestacionamento.util.ApiKeyHelper;
import br.com.ralratro.frameworkestacionamento.util.DateFormatter;
import br.com.ralratro.frameworknepos.R;
import br.com.selviren.multishopping.TestSupport;
import br.com.selviren.multishopping.view.MainActivity;
import br.com.selviren.stubs.MonitorServer;
import br.com.selviren.stubs.StubServers;
import br.com.selviren.stubs.WpsServer;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** WPS ticket lookup, payment, discounts and saved card, against WpsServer. */
@RunWith(RobolectricTestRunner.class)
public class WpsPagamentoTest {

    /**
     * GARAGE goes to iniciarWPS and addPromotion, so the promotions belong to the garage the
     * lookup runs for.
     */
    private static final int GARAGE = 7;
    private static final String CLIENT = "cli-1", TICKET = "123456789012", TICKET2 = "210987654321";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private MBFrameworkEstacionamento framework;
    private EstacionamentoWPSActivity lookup;

    @Before
    public void setUp() {
        StubServers.start();
        WpsServer.reset();
        MonitorServer.reset();
        WpsServer.addTicket(TICKET, System.currentTimeMillis() - 90 * 60000L, 500);   // 2 h: R$ 10
        // The app hands the framework its MainActivity.
        framework = MBFrameworkEstacionamento.getInstance(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Each callback appends one string. The payment success keeps only number and value, for
        // example "pago 123456789012 10.0".
        framework.setWpsListener(new MBFrameworkEstacionamentoWPSListener() {
            public void cartaoGravadoComBandeira(String bandeira, String ultimosDigitos) {
                heard.add("cartão " + bandeira + " " + ultimosDigitos);
            }

            public void sucessoAoRealizarPagamento(String saida, String numero, String hora, String valor,
                    String desconto, String rps, String serie, String garagem, String idPromocao) {
                heard.add("pago " + numero + " " + valor);
            }

            public void erroAoRealizarPagamento(String numero, String mensagem) {
                heard.add("erro " + numero + " " + mensagem);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    // 11 characters only warn and send nothing; 12 open the payment screen with the ticket's value.
    @Test
    public void lookupOpensPaymentScreenWithValueAndRefusesShortNumber() throws Exception {
        startWps();
        // TICKET has 12 characters, so this 11-character number is one short.
        type(lookup.findViewById(R.id.estacionamento_numero_ticket), "12345678901");
        lookup.findViewById(R.id.estacionamento_consultar_ticket).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The warning appears in a snackbar. No dialog at all, not even a progress dialog, shows
        // that no request went out.
        assertEquals(lookup.getString(R.string.numero_ticket_incorreto_wps),
                text(lookup.findViewById(com.google.android.material.R.id.snackbar_text)));
        assertNull(ShadowDialog.getLatestDialog());

        PagarTicketWPSActivity pay = pay(TICKET);
        assertEquals(TICKET, text(pay.findViewById(R.id.pagar_ticket_numero)));
        assertEquals(money(10), text(pay.findViewById(R.id.pagar_ticket_valor)));
    }

    // A discount the server cannot apply (-1003) is asked again without it, and the payment screen says so.
    @Test
    public void lookupRetriesWithoutDiscountThatCannotBeApplied() throws Exception {
        // This overload also passes promotion id 99 and a name. No promotion was added to
        // WpsServer in this test, so the lookup is answered without a discount: the discount error
        // is visible and the full R$ 10 is shown.
        framework.iniciarWPS(GARAGE, CLIENT, "track-1", 99, "Promo");
        lookup = open(EstacionamentoWPSActivity.class, next(EstacionamentoWPSActivity.class));
        PagarTicketWPSActivity pay = pay(TICKET);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.pagar_ticket_erro_desconto).getVisibility());
        assertEquals(money(10), text(pay.findViewById(R.id.pagar_ticket_valor)));
    }

    // A new card (expiry dialog refuses a missing month) pays, is saved and shows the receipt;
    // the saved card then pays the next ticket once the security-code dialog has a code.
    @Test
    public void newCardPaysAndIsSavedThenSavedCardPaysAfterSecurityCode() throws Exception {
        // TICKET2 entered 30 minutes ago. Later it pays "5.0", against 10.0 for TICKET.
        WpsServer.addTicket(TICKET2, System.currentTimeMillis() - 30 * 60000L, 500);
        startWps();
        PagarTicketWPSActivity pay = pay(TICKET);
        type(pay.findViewById(R.id.pagar_ticket_portador), "Ana Souza");
        type(pay.findViewById(R.id.pagar_ticket_cpf_cnpj), "12345678909");
        type(pay.findViewById(R.id.pagar_ticket_numero_cartao), "4111111111111111");
        type(pay.findViewById(R.id.pagar_ticket_codigo_seguranca), "123");
        ((CheckBox) pay.findViewById(R.id.pagar_ticket_gravar_cartao)).setChecked(true);

        // The expiry field opens a DialogFragment tagged "validade".
        pay.findViewById(R.id.pagar_ticket_validade).performClick();
        AlertDialog expiry = dialog(pay, "validade");
        ((Spinner) expiry.findViewById(R.id.validade_cartao_ano)).setSelection(2);
        expiry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(pay.getString(R.string.mes_vazio), text(expiry.findViewById(R.id.validade_erro)));
        ((Spinner) expiry.findViewById(R.id.validade_cartao_mes)).setSelection(12);
        expiry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("12/" + (Calendar.getInstance().get(Calendar.YEAR) + 1), text(pay.findViewById(R.id.pagar_ticket_validade)));

        // The receipt's exit time is the server's payment time plus 15 minutes.
        click(pay, R.string.wps_pagar_pagar);
        ComprovantePagamentoEstacionamentoActivity receipt = open(ComprovantePagamentoEstacionamentoActivity.class,
                next(ComprovantePagamentoEstacionamentoActivity.class));
        long paidAt = WpsServer.payments().get(0).getLong("dataPagamento");
        assertEquals(TICKET, text(receipt.findViewById(R.id.comprovante_numero_ticket)));
        assertEquals(DateFormatter.format(new Date(paidAt + 15 * 60000L)), text(receipt.findViewById(R.id.comprovante_hora_de_saida)));
        // heard must hold exactly two entries in this order: the saved card's brand and last
        // digits, then the payment with value 10.0.
        assertEquals(Arrays.asList("cartão Visa 1111", "pago " + TICKET + " 10.0"), heard);
        // The payment's metrics report carries the answer (nested under "pagamento") without the card.
        TestSupport.waitUntil(() -> !MonitorServer.metrics().isEmpty() && MonitorServer.metrics().get(MonitorServer.metrics().size() - 1).optString("tipo").equals("pagamento_ticket"));
        JSONObject answer = new JSONObject(MonitorServer.metrics().get(MonitorServer.metrics().size() - 1).getString("resposta")).getJSONObject("pagamento");
        assertTrue(answer.getBoolean("ticketPago"));
        assertFalse(answer.has("cartaoMascarado") || answer.has("cartaoCriptografado"));

        pay = pay(TICKET2);
        // The second payment screen shows the card saved by the first payment, masked.
        assertEquals("**** **** **** 1111", text(pay.findViewById(R.id.pagar_ticket_cartao_gravado)));
        click(pay, R.string.wps_pagar_com_cartao_gravado);
        // Paying with the saved card opens a DialogFragment tagged "codigoSeguranca". Confirming
        // with no code sets cod_seguranca_vazio as the layout's error.
        AlertDialog code = dialog(pay, "codigoSeguranca");
        code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // String.valueOf is used because getError returns a CharSequence.
        assertEquals(pay.getString(R.string.cod_seguranca_vazio),
                String.valueOf(((TextInputLayout) code.findViewById(R.id.codigo_seguranca_layout)).getError()));
        type(code.findViewById(R.id.numero_codigo_seguranca), "321");
        code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the receipt screen. The third recorded entry is TICKET2's payment with 5.0.
        next(ComprovantePagamentoEstacionamentoActivity.class);
        assertTrue(WpsServer.isPaid(TICKET2));
        assertEquals("pago " + TICKET2 + " 5.0", heard.get(2));
    }

    // A refused card reaches erroAoRealizarPagamento and the screen stays.
    @Test
    public void refusedPaymentTellsTheListener() throws Exception {
        startWps();
        PagarTicketWPSActivity pay = pay(TICKET);
        // A card number that differs only in the last digit is refused. The listener gets the
        // server's message, the screen stays open and the ticket stays unpaid.
        type(pay.findViewById(R.id.pagar_ticket_numero_cartao), "4111111111111112");
        click(pay, R.string.wps_pagar_pagar);
        TestSupport.waitUntil(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("erro " + TICKET + " Número do cartão inválido"), heard);
        assertFalse(pay.isFinishing());
        assertFalse(WpsServer.isPaid(TICKET));
    }

    // A coupon promotion validates the scanned fiscal note; a simple one comes back through the
    // list to the payment screen, which shows the discounted value.
    @Test
    public void promotionsDiscountTheTicketAndCouponValidatesScannedNote() throws Exception {
        long tomorrow = System.currentTimeMillis() + 86400000L;
        // SIMPLE and CUPOM promotions for GARAGE valid until tomorrow, plus fiscal note NF-1. The
        // expected values are R$ 10 less 3 (simple, 7) and R$ 10 less 5 (coupon, 5), matching the
        // promotions' descriptions.
        WpsServer.addPromotion(GARAGE, "SIMPLE", "Cinema", "R$ 3 de desconto", 300, 0, tomorrow);
        WpsServer.addPromotion(GARAGE, "CUPOM", "Compras", "R$ 5 com R$ 50 em compras", 500, 5000, tomorrow);
        WpsServer.addFiscalNote("NF-1", 6000);
        startWps();
        PagarTicketWPSActivity pay = pay(TICKET);
        click(pay, R.string.wps_pagar_descontos);
        Intent listIntent = next(ListarPromocoesEstacionamentoWPSActivity.class);
        // A list that arrives after the screen was left (its state saved) is shown on return.
        ActivityController<ListarPromocoesEstacionamentoWPSActivity> left;
        // Build, pause, stop and state save all run while this thread holds WpsServer's class
        // monitor. The answer is awaited afterwards through the progress dialog.
        synchronized (WpsServer.class) {
            left = Robolectric.buildActivity(ListarPromocoesEstacionamentoWPSActivity.class, listIntent).setup().pause().stop().saveInstanceState(new Bundle());
        }
        TestSupport.waitUntil(() -> !left.get().progressDialog.isShowing());
        left.restart().resume();
        assertNotNull(left.get().getSupportFragmentManager().findFragmentById(R.id.promocoes_estacionamento_lista_frag));

        // A second list screen is built from the same intent; this is the one the promotions are
        // picked from.
        ListarPromocoesEstacionamentoWPSActivity list = open(ListarPromocoesEstacionamentoWPSActivity.class, listIntent);
        TestSupport.waitUntil(() -> list.getSupportFragmentManager().findFragmentById(R.id.promocoes_estacionamento_lista_frag) != null);
        ListView promotions = ((ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.promocoes_estacionamento_lista_frag)).getListView();
        assertEquals(2, promotions.getCount());

        // Position 1 is the CUPOM promotion, the second one added. The test relies on the list
        // keeping the order they were added in.
        promotions.performItemClick(null, 1, 1);
        PromocaoEstacionamentoWPSActivity coupon = open(PromocaoEstacionamentoWPSActivity.class, next(PromocaoEstacionamentoWPSActivity.class));
        coupon.findViewById(R.id.promocao_estacionamento_bt_enviar_cupons).performClick();
        Barcode note = new Barcode();
        note.displayValue = "NF-1";
        // The scanner result is delivered by hand: the intent that started BarcodeActivity,
        // SUCCESS, and a Barcode whose displayValue is the note's number.
        shadowOf(coupon).receiveResult(next(BarcodeActivity.class), CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", note));
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.findViewById(android.R.id.message)).contains("Cupons válidos: 1"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // AlertDialog buttons call back through a Handler
        assertEquals(Activity.RESULT_OK, shadowOf(coupon).getResultCode());
        // The coupon screen returns the ticket with value 5.0, that is 10 less 5.
        assertEquals(5.0, ((Ticket) shadowOf(coupon).getResultIntent().getParcelableExtra("ticket")).getValue(), 0);

        promotions.performItemClick(null, 0, 0);
        Intent simpleIntent = next(PromocaoEstacionamentoWPSActivity.class);
        // After recreate() the screen must still hold one fragment, so recreation must not add a
        // second one.
        PromocaoEstacionamentoWPSActivity simple = Robolectric.buildActivity(PromocaoEstacionamentoWPSActivity.class, simpleIntent).setup().recreate().get();
        assertEquals(1, simple.getSupportFragmentManager().getFragments().size());
        simple.findViewById(R.id.promocao_estacionamento_bt_utilizar_desconto).performClick();
        TestSupport.waitUntil(simple::isFinishing);
        // Results travel back by hand, simple screen to list and list to payment. Each result
        // intent is parcelled first so the Ticket extra goes through Parcelable as on a real
        // return.
        shadowOf(list).receiveResult(simpleIntent, shadowOf(simple).getResultCode(), parcel(shadowOf(simple).getResultIntent()));
        shadowOf(pay).receiveResult(listIntent, shadowOf(list).getResultCode(), parcel(shadowOf(list).getResultIntent()));
        assertEquals(money(7), text(pay.findViewById(R.id.pagar_ticket_valor)));
        assertEquals("Cinema", text(pay.findViewById(R.id.pagar_ticket_nome_desconto)));
    }

    // The lookup menu offers to delete the saved card (masked) and hides the item once it is gone.
    @Test
    public void lookupMenuDeletesTheSavedCard() throws Exception {
        framework.iniciarWPS(GARAGE, CLIENT, "track-1");
        // The card is saved after the start but before the lookup screen is built. idleFor then
        // lets the toolbar menu reflect it.
        ApiKeyHelper.saveWpsCard(app, "************1111", "wps-card-9");
        lookup = open(EstacionamentoWPSActivity.class, next(EstacionamentoWPSActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Menu menu = ((Toolbar) lookup.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_bt_apagar_cartao).isVisible());
        assertEquals(lookup.getString(R.string.apagar_cartao), menu.findItem(R.id.menu_bt_apagar_cartao).getTitle().toString());

        // The item handler is called directly. The confirm message ends with the masked card and
        // "?".
        lookup.onOptionsItemSelected(menu.findItem(R.id.menu_bt_apagar_cartao));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(lookup.getString(R.string.apagar_cartao_mensagem) + " **** **** **** 1111?",
                text(confirm.findViewById(android.R.id.message)));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(menu.findItem(R.id.menu_bt_apagar_cartao).isVisible());
        // After deletion the menu item is hidden and the stored card number for CLIENT comes back
        // empty.
        assertEquals("", ApiKeyHelper.getWpsCardNumber(app, CLIENT));
    }

    /** Starts WPS as the app does and opens the lookup screen it launches. */
    private void startWps() throws InterruptedException {
        framework.iniciarWPS(GARAGE, CLIENT, "track-1");
        lookup = open(EstacionamentoWPSActivity.class, next(EstacionamentoWPSActivity.class));
    }

    /** Types the number on the lookup screen, taps "consultar" and opens the payment screen. */
    private PagarTicketWPSActivity pay(String number) throws InterruptedException {
        type(lookup.findViewById(R.id.estacionamento_numero_ticket), number);
        lookup.findViewById(R.id.estacionamento_consultar_ticket).performClick();
        return open(PagarTicketWPSActivity.class, next(PagarTicketWPSActivity.class));
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The oldest start of that screen (later ones and other screens dropped: the garage check opens
     * the lookup screen again), its extras parcelled as Android does.
     */
    private Intent next(Class<?> cls) throws InterruptedException {
        // One-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        TestSupport.waitUntil(() -> {
            // Each poll drains the whole queue, so any start of another class is lost. Because the
            // loop keeps overwriting found, the last match seen, the oldest, is kept.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )   // newest first
                if (i.getComponent().getClassName().equals(cls.getName()))
                    found[0] = parcel(i);
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The intent is written, the position reset to 0 so reading starts from the beginning, and the
     * parcel recycled after the copy is made.
     */
    private static Intent parcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static AlertDialog dialog(AppCompatActivity activity, String tag) {
        // Idles first so the DialogFragment's pending transaction has run before it is looked up
        // by tag. An unknown tag makes the cast or getDialog call fail.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps the button with that text (the layouts wire these through android:onClick). */
    private static void click(Activity activity, int textId) {
        String label = activity.getString(textId);
        // Breadth-first walk from the decor view that clicks the first Button whose label equals
        // the resource text. contentEquals compares the String with the CharSequence text.
        ArrayDeque<View> views = new ArrayDeque<>(Arrays.asList(activity.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                view.performClick();
                return;
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
                views.add(((ViewGroup) view).getChildAt(i));
        }
        // Reached only after every view was visited without a match.
        throw new AssertionError("no button " + label);
    }

    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Uses the default locale for the decimal separator, like the screens under test, so money(10)
     * must match their text under the same locale.
     */
    private static String money(double value) {
        return "R$ " + String.format("%.02f", value);
    }
}
