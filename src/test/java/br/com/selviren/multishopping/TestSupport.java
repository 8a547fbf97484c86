package br.com.selviren.multishopping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.koin.core.context.GlobalContext;

/**
 * What every Robolectric test shares: Robolectric reuses its sandbox, so Koin and the framework's
 * singleton are cleared after each test, and background requests are awaited on the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void tearDown() throws Exception {
        GlobalContext.INSTANCE.stopKoin();
        Field instance = MBFrameworkEstacionamento.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 30 s");
            Thread.sleep(20);
        }
    }

    /**
     * Starts WPS at garage 7 for the client from the host activity, as the app does; returns the lookup
     * screen's intent once the garage-block check answered and opened it again.
     */
    public static Intent startWps(Activity host, String client) throws InterruptedException {
        MBFrameworkEstacionamento.getInstance(host).iniciarWPS(7, client, "trk");
        Intent opened = shadowOf(host).getNextStartedActivity();
        waitUntil(() -> shadowOf(host).getNextStartedActivity() != null);
        return opened;
    }
}
