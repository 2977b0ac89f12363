/*
 * Drives device binding under Robolectric: a broadcast with action 10002 and a clientid reaches
 * the app's receiver, which posts bindDevice to a local ApiServer on the api_url port. The tests
 * then check the devices the server recorded and the bindDevice flag in the "em" preferences.
 * Outcomes arrive on the main looper, so each test waits for it to become busy, then idles it to
 * run the callback.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.receiver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.taltanix.daijia.consumer.gzjinshunxingcheclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import stubs.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push service's client-id broadcast, answered by the API server stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest {
    private Application app;
    private SharedPreferences em;
    private ApiServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        em = app.getSharedPreferences("em", Context.MODE_PRIVATE);
        // commit writes at once, so the phone is stored before any broadcast reads it.
        em.edit().putString("phone", "13800000000").commit();
    }

    @After
    public void tearDown() {
        // Stopping frees the port for the next test; server stays null if a test fails before
        // serve.
        if (server != null) {
            server.stop();
        }
    }

    private void serve(String appKey) throws Exception {
        // Listens on the port of the app's own api_url so the app's requests reach it; the appKey
        // decides whether it accepts them.
        server = new ApiServer(Uri.parse(app.getString(R.string.api_url)).getPort(), appKey);
    }

    private void clientId(String cid) {
        Intent intent = new Intent("com.igexin.sdk.action.YOUR_APP_ID");
        intent.putExtra("action", 10002);
        // A null cid sends the broadcast with no clientid extra at all.
        if (cid != null) {
            intent.putExtra("clientid", cid);
        }
        app.sendBroadcast(intent);
        // Idling runs the receiver; the HTTP call itself finishes later on another thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s for the call's outcome to reach the main looper. */
    private boolean replied() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A test that expects no reply spends the whole wait here before returning false.
        for (int i = 0; i < 500 && looper.isIdle(); i++) {
            Thread.sleep(10);
        }
        return !looper.isIdle();
    }

    @Test
    public void clientIdBindsDevice() throws Exception {
        serve("YOUR_APP_KEY");
        clientId("cid-1");
        assertTrue(replied());
        // Runs the queued callback, which stores the flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13800000000", server.devices.get("cid-1"));
        assertTrue(em.getBoolean("bindDevice", false));
    }

    @Test
    public void refusedBindingStaysUnbound() throws Exception {
        // A different key makes the server answer code 1, so no device is recorded and the flag
        // stays false.
        serve("ANOTHER_APP_KEY");
        clientId("cid-1");
        assertTrue(replied());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.devices.isEmpty());
        assertFalse(em.getBoolean("bindDevice", false));
    }

    @Test
    public void networkFailureRetries() throws Exception {
        // No server is listening yet, so the first call fails.
        clientId("cid-1");
        assertTrue(replied());
        // The server starts before the failure callback runs, so the delayed retry finds it.
        serve("YOUR_APP_KEY");
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // the failure holds the main thread for no second; the retry waits 1 s on its clock
        assertTrue(System.currentTimeMillis() - start < 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(replied());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(em.getBoolean("bindDevice", false));
    }

    @Test
    public void noCallWhenBoundOrWithoutClientId() throws Exception {
        serve("YOUR_APP_KEY");
        clientId(null);
        // The flag is set only after the broadcast without a cid, so that case is checked while
        // still unbound.
        em.edit().putBoolean("bindDevice", true).commit();
        clientId("cid-1");
        assertFalse(replied());
        assertTrue(server.devices.isEmpty());
    }
}
