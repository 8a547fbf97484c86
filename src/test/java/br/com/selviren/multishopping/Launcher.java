package br.com.selviren.multishopping;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import br.com.selviren.multishopping.view.MainActivity;
import br.com.selviren.stubs.StubServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric boots MultiShoppingApp, the stand-in servers run, and
 * MainActivity is launched; prints the URL its WebView loaded. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    @Test
    public void start() throws Exception {
        StubServers.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
