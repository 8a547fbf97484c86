/*
 * Robolectric tests of MBFrameworkEstacionamento as the app calls it for WPS. They cover how
 * iniciarWPS launches the lookup screen against a garage block kept in shared preferences, and
 * that the framework lets go of a destroyed activity. They also check the metrics report a ticket
 * lookup sends, and the analytics that reach MPAnalytics through a ParkingListener. setUp resets
 * MonitorServer and WpsServer and gets the framework with a fresh activity for each test.
 * reportsOf filters metrics by ticket number, because a report from an earlier test may still
 * arrive after the reset.
 */
package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import br.com.ralratro.frameworkestacionamento.util.ApiKeyHelper;
import br.com.ralratro.frameworknepos.R;
import br.com.selviren.multishopping.ParkingHandler;
import br.com.selviren.multishopping.TestSupport;
import br.com.selviren.multishopping.listener.ParkingListener;
import br.com.selviren.multishopping.utils.MPAnalytics;
import br.com.selviren.stubs.MonitorServer;
import br.com.selviren.stubs.StubServers;
import br.com.selviren.stubs.WpsServer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The WPS start as the app calls it, the lookup's metrics report and the analytics chain. */
@RunWith(RobolectricTestRunner.class)
public class MBFrameworkEstacionamentoWPSTest {

    private Activity app;
    private MBFrameworkEstacionamento framework;

    @Before
    public void setUp() {
        StubServers.start();
        MonitorServer.reset();
        WpsServer.reset();
        // The app hands the framework its MainActivity, as here an activity.
        app = Robolectric.buildActivity(Activity.class).setup().get();
        // getInstance is handed each test's new activity. frameworkKeepsNoDestroyedActivity checks
        // what the framework keeps from such a call.
        framework = MBFrameworkEstacionamento.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    // The screen opens at once; a 403 from the block check blocks the next start, a success clears it.
    @Test
    public void iniciarWPSOpensLookupAndA403BlocksTheNextStartUntilASuccess() throws Exception {
        // With garage 7 blocked, the first start still opens the lookup screen at once. The block
        // answer then writes key "trk7", the tracking id "trk" followed by garage 7, as true.
        MonitorServer.blockGarage(7);
        framework.iniciarWPS(7, "cli1", "trk");
        assertEquals(EstacionamentoWPSActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Preferences file named by R.string.shared_pref_bloqueio_gragem, in private mode (0).
        SharedPreferences blocks = app.getSharedPreferences(app.getString(R.string.shared_pref_bloqueio_gragem), 0);
        TestSupport.waitUntil(() -> blocks.getBoolean("trk7", false));

        MonitorServer.unblockGarage(7);
        // With the block stored, this start launches nothing synchronously; the screen appears
        // only after the check succeeds.
        framework.iniciarWPS(7, "cli1", "trk");
        assertNull(shadowOf(app).getNextStartedActivity());
        TestSupport.waitUntil(() -> shadowOf(app).getNextStartedActivity() != null);
        // Reading with default true and getting false shows the key was written as false, not just
        // left out.
        assertFalse(blocks.getBoolean("trk7", true));
    }

    // The framework keeps no screen alive: the activity it was first given can be collected once
    // destroyed, and a start from another one still opens the lookup screen.
    @Test
    public void frameworkKeepsNoDestroyedActivity() throws Exception {
        // TestSupport.tearDown runs before the new activity is built, so the getInstance call
        // below comes after that reset.
        TestSupport.tearDown();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        MBFrameworkEstacionamento.getInstance(first.get());
        // The activity goes through the full lifecycle to destroy. Afterwards only the
        // WeakReference points to it, and setting first to null drops the controller's strong
        // reference.
        WeakReference<Activity> destroyed = new WeakReference<>(first.pause().stop().destroy().get());
        first = null;
        // System.gc is only a request, so the loop retries up to 50 times with a 20 ms pause,
        // roughly one second, before asserting collection.
        for (int i = 0; i < 50 && destroyed.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(destroyed.get());
        // After collection, a start from another activity must still launch the lookup screen from
        // that activity.
        MBFrameworkEstacionamento.getInstance(app).iniciarWPS(7, "cli1", "trk");
        assertEquals(EstacionamentoWPSActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // A lookup typed on the screen sends one metrics report with the request it sent and the status.
    @Test
    public void ticketLookupSendsOneMetricsReport() throws Exception {
        // The ticket's entry time is 7,200,000 ms, two hours, before now.
        WpsServer.addTicket("123456789012", System.currentTimeMillis() - 7200000L, 500);
        EstacionamentoWPSActivity screen = Robolectric.buildActivity(EstacionamentoWPSActivity.class, TestSupport.startWps(app, "cli1")).setup().get();
        ((EditText) screen.findViewById(R.id.estacionamento_numero_ticket)).setText("123456789012");
        screen.findViewById(R.id.estacionamento_consultar_ticket).performClick();

        // Waits for a report about this ticket to exist, then expects exactly one. The payment
        // screen having started shows the lookup succeeded.
        TestSupport.waitUntil(() -> !reportsOf("123456789012").isEmpty());
        assertEquals(PagarTicketWPSActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, reportsOf("123456789012").size());
        JSONObject report = reportsOf("123456789012").get(0);
        assertEquals("consulta_ticket", report.getString("tipo"));
        assertEquals("200", report.getString("status_code"));
        assertFalse(report.getBoolean("erro"));
        // "parametros" holds the request as a JSON string. The udid it carries equals the client
        // id given to startWps.
        JSONObject sent = new JSONObject(report.getString("parametros"));
        assertEquals("123456789012", sent.getString("numeroTicket"));
        assertEquals(7, sent.getInt("idGaragem"));
        assertEquals("cli1", sent.getString("udid"));
    }

    /** The metrics reports about this ticket (a report of an earlier test may still arrive). */
    private static List<JSONObject> reportsOf(String ticket) {
        // Matches on a substring of "parametros", so any report whose request text contains the
        // ticket number counts.
        List<JSONObject> reports = new ArrayList<>();
        for (JSONObject report : MonitorServer.metrics())
            if (report.optString("parametros").contains(ticket)) reports.add(report);
        return reports;
    }

    // The lookup screen's view and its scanner button reach the app's ParkingListener with the card flag
    // and user code, and from there Mixpanel.
    @Test
    public void screenAndEventReachParkingListenerAndMixpanel() throws Exception {
        // MPAnalytics is a mock. ParkingListener is a spy around a real instance, so its own
        // forwarding to the mock runs and its calls can still be verified. UserParking is read by
        // Gson from a JSON with slug and type.
        MPAnalytics mixpanel = mock(MPAnalytics.class);
        ParkingHandler.UserParking user = new Gson().fromJson("{\"shoppingSlug\":\"morumbishopping\",\"type\":\"wps\"}", ParkingHandler.UserParking.class);
        ParkingListener listener = spy(new ParkingListener(user, mixpanel));
        framework.setAnalyticsListener(listener);
        Intent lookup = TestSupport.startWps(app, "cli1");
        // The intent is made first and the card saved before the screen is built. That is why the
        // card flag is true both in the listener calls and in "Record Card".
        ApiKeyHelper.saveWpsCard(app, "************1111", "wps-card-1");

        EstacionamentoWPSActivity screen = Robolectric.buildActivity(EstacionamentoWPSActivity.class, lookup).setup().get();
        screen.findViewById(R.id.estacionamento_scanner_ticket).performClick();

        // Expected arguments are the screen name, the card flag true, the client id "cli1" and
        // null.
        verify(listener).exibiuTela("Estacionamento", true, "cli1", null);
        // atLeastOnce, because the scanner tap may report this event more than once.
        verify(listener, atLeastOnce()).realizouEvento(eq("Estacionamento"), eq("Escanear código de barras"), any(), eq(true), eq("cli1"), any(), any());
        ArgumentCaptor<JSONObject> screenEvent = ArgumentCaptor.forClass(JSONObject.class);
        // verify without a count expects exactly one "Parking Screen" track call. Its JSON is
        // captured to read the screen name and the card flag.
        verify(mixpanel).track(eq("Parking Screen"), screenEvent.capture());
        assertEquals("Estacionamento", screenEvent.getValue().getString("Screen"));
        assertTrue(screenEvent.getValue().getBoolean("Record Card"));
        verify(mixpanel, atLeastOnce()).track(eq("Parking Event"), any());
    }
}
