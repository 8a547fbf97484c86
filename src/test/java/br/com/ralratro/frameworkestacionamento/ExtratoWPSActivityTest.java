/*
 * Robolectric tests that follow a discounted WPS payment into the statement list, then its
 * receipt, then the invoice page, and also test the in-app browser's navigation buttons. setUp
 * starts the servers and resets WpsServer before each test. TestSupport.tearDown runs after each
 * test. Each screen is built from the intent the previous screen started, read through
 * shadowOf(...).getNextStartedActivity(), so the chain matches what a user drives. Server answers
 * arrive asynchronously, so the tests poll with TestSupport.waitUntil instead of assuming a result
 * is ready.
 */
package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.conexao.ApiTask;
import br.com.ralratro.frameworkestacionamento.conexao.ConnectionListener;
import br.com.ralratro.frameworkestacionamento.conexao.PaymentRequest2;
import br.com.ralratro.frameworkestacionamento.modelo.ParkingPromotion;
import br.com.ralratro.frameworkestacionamento.modelo.Ticket;
import br.com.ralratro.frameworknepos.R;
import br.com.selviren.multishopping.TestSupport;
import br.com.selviren.stubs.StubServers;
import br.com.selviren.stubs.WpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** WPS statement → receipt → invoice, and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class ExtratoWPSActivityTest {

    /**
     * Prefix the browser screen puts before a .pdf address. The first test expects the loaded URL
     * to be exactly this prefix followed by the raw invoice URL, with nothing encoded.
     */
    private static final String VIEWER = "http://docs.google.com/gview?embedded=true&url=";
    private Activity app;

    @Before
    public void setUp() {
        StubServers.start();
        WpsServer.reset();
        // Plain activity used as the context for TestSupport.startWps, PaymentRequest2 and
        // getString.
        app = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    /**
     * String.format without a Locale uses the default locale's decimal separator, so this only
     * matches the screens while both format under the same locale; money(8) gives "R$ " followed
     * by 8 with two decimals.
     */
    private static String money(double value) {
        return "R$ " + String.format("%.02f", value);
    }

    // A discounted payment is listed from the lookup menu, its receipt shows the amounts and
    // the invoice (.pdf) opens in the browser through the viewer URL.
    @Test
    public void paymentIsListedWithReceiptAmountsAndPdfInvoiceOpensThroughViewer() throws Exception {
        // This lookup screen is only needed later, to open the statement from its menu; the
        // payment itself is sent directly below.
        EstacionamentoWPSActivity lookup = Robolectric.buildActivity(EstacionamentoWPSActivity.class, TestSupport.startWps(app, "cli8")).setup().get();
        // The ticket's entry time is 90 minutes (90 * 60000 ms) before now.
        WpsServer.addTicket("123456789012", System.currentTimeMillis() - 90 * 60000L, 500);
        // Paid value 8.0 plus a promotion with the id WpsServer returned for garage 7. The receipt
        // later shows 8 paid, 2 discount and 10 original, and 10 is 8 + 2.
        Ticket ticket = new Ticket(new JSONObject().put("numeroTicket", "123456789012").put("valor", 8.0));
        ticket.promotion = new ParkingPromotion();
        ticket.promotion.id = WpsServer.addPromotion(7, "SIMPLE", "Promo", "R$ 2", 200, 0, System.currentTimeMillis() + 86400000L);
        // Both callbacks do nothing; the test detects completion by polling statusCode instead.
        PaymentRequest2 pay = new PaymentRequest2(app, new ConnectionListener() {
            @Override public void conexaoRetornouComSucesso(ApiTask task) { }
            @Override public void conexaoRetornouComErro(ApiTask task) { }
        }, ticket, "cli8", "Maria Silva");
        pay.setCardBrand("VISA");
        pay.cardNumber = "4111111111111111";
        pay.securityCode = "123";
        pay.taxId = "12345678909";
        pay.expiry = "12/2099";
        // start() does not hand back the result, so the test waits until statusCode is set before
        // checking the server.
        pay.start();
        TestSupport.waitUntil(() -> pay.statusCode != null);
        // The server must hold exactly this one payment before the statement is read, so that the
        // list count of 1 is meaningful.
        assertTrue(WpsServer.isPaid("123456789012"));

        // This intent is kept because it is used twice: once here and again to rebuild the
        // statement screen in the saved-state check at the end.
        shadowOf(lookup).clickMenuItem(R.id.menu_bt_comprovantes);
        Intent statementIntent = shadowOf(lookup).getNextStartedActivity();
        ExtratoWPSActivity statement = Robolectric.buildActivity(ExtratoWPSActivity.class, statementIntent).setup().get();
        // The list view can only be looked up once the statement answer has been handled, so the
        // test polls for it.
        TestSupport.waitUntil(() -> statement.findViewById(android.R.id.list) != null);
        ListView list = statement.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Passing a null convertView makes the adapter inflate a fresh row, so its value field can
        // be read without laying out the ListView.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(money(8), ((TextView) row.findViewById(R.id.models_item_extrato_valor)).getText().toString());
        // Clicking position 0 starts the receipt screen, which the statement screen's own
        // started-activity queue hands back.
        list.performItemClick(row, 0, 0);

        ReciboWPSActivity receipt = Robolectric.buildActivity(ReciboWPSActivity.class, shadowOf(statement).getNextStartedActivity()).setup().get();
        assertEquals("123456789012", ((TextView) receipt.findViewById(R.id.recibo_numero_ticket)).getText().toString());
        assertEquals(money(8), ((TextView) receipt.findViewById(R.id.recibo_valor_pago)).getText().toString());
        assertEquals(money(2), ((TextView) receipt.findViewById(R.id.recibo_valor_desconto)).getText().toString());
        // Original value 10 is paid 8 plus discount 2. The discount wrapper must be visible
        // because this payment carried a promotion.
        assertEquals(money(10), ((TextView) receipt.findViewById(R.id.recibo_valor_original)).getText().toString());
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.wrapper_desconto).getVisibility());

        // The receipt's QR-code button must start the browser with the "url" extra equal to the
        // urlNotaFiscal that WpsServer stored for the payment.
        receipt.findViewById(R.id.btn_recibo_nfse_qr_code).performClick();
        Intent browser = shadowOf(receipt).getNextStartedActivity();
        String invoice = WpsServer.payments().get(0).getString("urlNotaFiscal");
        assertEquals(invoice, browser.getStringExtra("url"));
        ExibirSiteActivity site = Robolectric.buildActivity(ExibirSiteActivity.class, browser).setup().get();
        WebView webView = site.findViewById(R.id.webview_exibicao);
        // The WebView receives the viewer prefix plus the invoice address. Compare the browser
        // test, where a non-pdf page is loaded with only a scheme added.
        assertEquals(VIEWER + invoice, shadowOf(webView).getLastLoadedUrl());

        // A statement that arrives after the screen was left (its state saved) is listed on return.
        ActivityController<ExtratoWPSActivity> left;
        // Building, pausing, stopping and saving the state all happen while this thread holds
        // WpsServer's class monitor. The statement answer is then awaited outside the block,
        // through the progress dialog.
        synchronized (WpsServer.class) {
            left = Robolectric.buildActivity(ExtratoWPSActivity.class, statementIntent).setup().pause().stop().saveInstanceState(new Bundle());
        }
        ExtratoWPSActivity away = left.get();
        // Once the dialog closes, the answer has been handled while the screen was stopped.
        // restart and resume must then show the same single payment.
        TestSupport.waitUntil(() -> !away.progressDialog.isShowing());
        left.restart().resume();
        assertEquals(1, ((ListView) away.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    // A client without payments sees the empty-list text.
    @Test
    public void emptyStatementShowsNoPaymentsText() throws Exception {
        ExtratoWPSActivity statement = Robolectric.buildActivity(ExtratoWPSActivity.class, TestSupport.startWps(app, "semPagamentos")).setup().get();
        View empty = statement.findViewById(R.id.lista_vazia_layout);
        TestSupport.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.nao_ha_pagamento_extrato),
                ((TextView) statement.findViewById(R.id.lista_vazia_texto)).getText().toString());
        assertEquals(View.GONE, statement.findViewById(R.id.extrato_wrapper_layout).getVisibility());
    }

    /** Taps the word that the layout lays over an icon button, as a user does. */
    private static void tapWordOf(View button) {
        // Takes child 1 of the button's parent as the label. This only works where the layout puts
        // the word second in the same container as the icon.
        View word = ((ViewGroup) button.getParent()).getChildAt(1);
        int[] at = new int[2];
        word.getLocationInWindow(at);
        // Centre of the label in window coordinates, so the touch lands where the user would
        // press.
        float x = at[0] + word.getWidth() / 2f, y = at[1] + word.getHeight() / 2f;
        View window = button.getRootView();
        long now = SystemClock.uptimeMillis();
        // DOWN and UP are dispatched from the root view, so normal hit-testing decides which view
        // gets the touch; calling performClick on the button would skip that.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // A View posts its click from ACTION_UP rather than running it inline, so the main looper
        // must be idled before the goBack count can be read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A "www" address gets http://; back/forward follow the history (dimmed when disabled), a tap on
    // a button's word reaches the button, reload reloads.
    @Test
    public void browserButtonsFollowHistoryAndReload() throws Exception {
        Intent intent = new Intent(app, ExibirSiteActivity.class).putExtra("url", "www.example.com/a.html");
        ExibirSiteActivity site = Robolectric.buildActivity(ExibirSiteActivity.class, intent).setup().get();
        WebView webView = site.findViewById(R.id.webview_exibicao);
        ShadowWebView web = shadowOf(webView);
        ImageButton back = site.findViewById(R.id.bt_voltar);
        ImageButton forward = site.findViewById(R.id.bt_avancar);
        assertEquals("http://www.example.com/a.html", web.getLastLoadedUrl());
        assertFalse(back.isEnabled());
        // A disabled button's background is dimmed to alpha 125. An enabled one is back at 255
        // once history allows it.
        assertEquals(125, back.getBackground().getAlpha());

        // The shadow WebView loads nothing, so the test pushes history by hand and calls
        // onPageFinished itself. That callback is where the screen updates the buttons and hides
        // the progress view.
        web.pushEntryToHistory("http://www.example.com/a.html");
        web.pushEntryToHistory("http://www.example.com/b.html");
        web.getWebViewClient().onPageFinished(webView, "http://www.example.com/b.html");
        assertTrue(back.isEnabled());
        assertEquals(255, back.getBackground().getAlpha());
        assertFalse(forward.isEnabled());
        assertEquals(View.GONE, site.findViewById(R.id.webview_progress_nota).getVisibility());

        // Tapping the label must count as one goBack. After the a.html page finishes, back is
        // disabled and forward is enabled.
        tapWordOf(back);
        web.getWebViewClient().onPageFinished(webView, "http://www.example.com/a.html");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        // Forward and reload are checked only by the shadow's invocation counters, one each.
        forward.performClick();
        assertEquals(1, web.getGoForwardInvocations());
        site.findViewById(R.id.bt_atualizar).performClick();
        assertEquals(1, web.getReloadInvocations());
    }
}
