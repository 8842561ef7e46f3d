/*
 * Tests the background alert job under Robolectric. Each test starts the service, hands onStartJob
 * a parameters object, and reads the private web field by reflection to see whether a page run is
 * live. The tests call BgBridge directly, as the page would, and idle the main looper so that
 * posted teardown, network callbacks and delayed timeouts take effect. The network test runs a
 * real loopback HTTP server and polls the WebView's last evaluated script for the matching
 * callback.
 */
package com.calmenix.boursechart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertJobTest {
    private AlertJob job;

    @Before public void build() {
        // visible is static, so it outlives each test, and an activity started in another test
        // leaves it true. It is reset here so that onStartJob does not skip the run in the tests
        // that expect one.
        MainActivity.visible = false;
        job = Robolectric.setupService(AlertJob.class);
    }

    /** JobParameters has no public constructor; the scheduler hands one in. */
    private static JobParameters params() throws Exception {
        // allocateInstance makes a JobParameters without running any constructor, so all of its
        // fields hold default values. The tests only pass it as an argument.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (JobParameters) ((sun.misc.Unsafe) f.get(null)).allocateInstance(JobParameters.class);
    }

    private WebView web() throws Exception {
        // These tests treat a null in this private field as "no run in progress" and check it
        // after each way a run can end.
        Field f = AlertJob.class.getDeclaredField("web");
        f.setAccessible(true);
        return (WebView) f.get(job);
    }

    @Test public void skipsWhileTheAppIsShowing() throws Exception {
        MainActivity.visible = true;
        // A false return tells the scheduler that no work goes on past this call, and no WebView
        // is created.
        assertFalse(job.onStartJob(params()));
        assertNull(web());
    }

    @Test public void runLoadsTheBgPageAndBgDoneEndsItOnce() throws Exception {
        // A true return means the job keeps working after onStartJob returns, and the page is
        // loaded with the bg=1 query.
        assertTrue(job.onStartJob(params()));
        assertEquals("file:///android_asset/index.html?bg=1", shadowOf(web()).getLastLoadedUrl());
        // bgDone is called as the page would call it, and the run is only seen to end once the
        // main looper has run.
        job.new BgBridge().bgDone();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(web());
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test public void stopRunningAndTheRailEndTheRun() throws Exception {
        assertTrue(job.onStartJob(params()));
        // stopRunning is static, so it reaches the live run without a reference to the job.
        AlertJob.stopRunning();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(web());
        assertTrue(job.onStartJob(params()));
        // Moving the looper clock five minutes ahead lets the delayed limit the test calls the
        // rail end the run, with no bgDone.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        assertNull(web());
        assertTrue(job.onStartJob(params()));
        // onStopJob releases the WebView at once, with no looper idling. Its true return asks the
        // scheduler to run the job again later.
        assertTrue(job.onStopJob(params()));
        assertNull(web());
    }

    /** Waits at most ten seconds for the page callback that starts with prefix. */
    private static String callback(WebView w, String prefix) throws InterruptedException {
        String js = null;
        // This polls in at most 100 rounds of 100 ms, about ten seconds, because the HTTP work
        // runs off the main thread. If nothing matches, it returns the last script seen, so the
        // failed assertion shows what did arrive.
        for (int i = 0; i < 100 && (js == null || !js.startsWith(prefix)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            js = shadowOf(w).getLastEvaluatedJavascript();
        }
        return js;
    }

    @Test public void bgHttpGetAndSendReachTheServer() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda store the last request it saw.
        final String[] seen = { null };
        server.createContext("/missing", x -> {
            x.sendResponseHeaders(404, 2);
            x.getResponseBody().write("no".getBytes());
            x.close();
        });
        server.createContext("/", x -> {
            // The handler records the request as "METHOD X-Key body". A GET without the header
            // gives "GET null ", because a missing header comes back null and concatenation prints
            // it as "null".
            seen[0] = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Key") + " "
                    + new String(x.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("ok".getBytes());
            x.close();
        });
        server.start();
        try {
            assertTrue(job.onStartJob(params()));
            WebView w = web();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
            job.new BgBridge().httpGet("g1", url);
            // The callback arguments are id, status, body and error, and the error is null on
            // success.
            assertEquals("window.__net(\"g1\",200,\"ok\",null)", callback(w, "window.__net(\"g1\""));
            assertEquals("GET null ", seen[0]);
            // A 404 still reaches the page as a status with its body, not as an error.
            job.new BgBridge().httpGet("g2", url.replace("/x", "/missing"));
            assertEquals("window.__net(\"g2\",404,\"no\",null)", callback(w, "window.__net(\"g2\""));
            // BgBridge.httpSend takes id, method, url, headers as a JSON object, and body. The
            // headers here set X-Key to k, which the server records.
            job.new BgBridge().httpSend("b1", "PUT", url, "{\"X-Key\":\"k\"}", "v=1");
            assertEquals("window.__net(\"b1\",200,\"ok\",null)", callback(w, "window.__net(\"b1\""));
            assertEquals("PUT k v=1", seen[0]);
            job.new BgBridge().httpSend("b2", "PATCH", url, null, null);
            // PATCH is refused, giving status 0, a null body and the error text.
            assertEquals("window.__net(\"b2\",0,null,\"Method not allowed\")", callback(w, "window.__net(\"b2\""));
        } finally { server.stop(0); }
    }

    @Test public void bgFilesWriteReadListRemoveAndRefuseBadNames() {
        AlertJob.BgBridge b = job.new BgBridge();
        assertTrue(b.writeFile("setup.json", "{\"a\":1}"));
        assertEquals("{\"a\":1}", b.readFile("setup.json"));
        // listFiles returns the names quoted, so the test looks for the quoted name.
        assertTrue(b.listFiles().contains("\"setup.json\""));
        b.removeFile("setup.json");
        assertNull(b.readFile("setup.json"));
        // A name that steps out with ".." can't be written, and reading it gives null.
        assertFalse(b.writeFile("../x", "y"));
        assertNull(b.readFile("../x"));
    }

    @Test public void bgNotifyTakesKeyTitleText() {
        // The argument order here is key, title, text. MainActivity.Bridge.notify in BridgeTest
        // takes title, text, key.
        job.new BgBridge().notify("XYZ@40", "XYZ crossed 40", "XYZ is 39");
        NotificationManager nm = (NotificationManager) job.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("alerts", all.get(0).getChannelId());
        assertEquals("XYZ crossed 40", all.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The key reaches the tap intent as the "alert" extra.
        assertEquals("XYZ@40", shadowOf(all.get(0).contentIntent).getSavedIntent().getStringExtra("alert"));
    }
}
