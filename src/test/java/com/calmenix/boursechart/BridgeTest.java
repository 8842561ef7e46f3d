/*
 * Drives MainActivity's page bridge directly under Robolectric. The tests cover HTTP calls,
 * notifications, app files, the alert job, pack downloads read back in pieces, file import, URLs,
 * window modes, the clipboard, crash notes, MediaStore export with the share sheet, and back
 * handling. Each test starts a real activity and takes its WebView as the first child of the
 * content view. A loopback HTTP server records the last request in seen and answers with pack for
 * /pack, or "ok" otherwise. Asynchronous results arrive as JavaScript that the bridge evaluates on
 * the WebView, so tests poll the last evaluated script for a prefix.
 */
package com.calmenix.boursechart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;
    private MainActivity.Bridge bridge;
    private WebView web;
    private HttpServer server;
    /**
     * This is written on the server thread as "METHOD Content-Type body" and read only after the
     * matching callback has arrived.
     */
    private String seen;
    /**
     * The download test must set this before it asks for /pack, or the handler has no bytes to
     * send.
     */
    private byte[] pack;

    @Before public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = activity.new Bridge();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            x.getRequestBody().transferTo(in);
            seen = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + " " + in;
            // Only the path /pack serves pack, so other paths still answer "ok" when pack is null.
            byte[] out = x.getRequestURI().getPath().equals("/pack") ? pack : "ok".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
    }

    @After public void stop() { server.stop(0); }

    private String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /** Waits at most ten seconds for the page callback that starts with prefix. */
    private String callback(String prefix) throws InterruptedException {
        // This checks before it sleeps, so a callback that is already there returns at once. It
        // gives up after 100 rounds of 100 ms.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) return js;
            Thread.sleep(100);
        }
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test public void webRequestsReachTheServerAsAsked() throws Exception {
        // MainActivity.Bridge.httpSend takes id, url, method, content type, body. This is a
        // different order from BgBridge.httpSend.
        bridge.httpSend("s1", url("/x"), "POST", "application/json", "{\"a\":1}");
        assertEquals("window.__net(\"s1\",200,\"ok\",null)", callback("window.__net(\"s1\""));
        assertEquals("POST application/json {\"a\":1}", seen);
        bridge.httpGet("g1", url("/x"));
        assertEquals("window.__net(\"g1\",200,\"ok\",null)", callback("window.__net(\"g1\""));
        // PATCH is refused without a request, with status 0 and the error text.
        bridge.httpSend("s2", url("/x"), "PATCH", null, "b");
        assertEquals("window.__net(\"s2\",0,null,\"Method not allowed\")", callback("window.__net(\"s2\""));
    }

    @Test public void notifyPostsTitleTextAndAlertKey() {
        bridge.notify("ABC crossed", "ABC is 120", "ABC@120");
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("alerts", n.getChannelId());
        assertEquals("ABC crossed", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ABC is 120", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ABC@120", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("alert"));
    }

    @Test public void appFilesWriteReadListRemove() {
        assertTrue(bridge.writeFile("setup.json", "{\"lines\":[]}"));
        assertEquals("{\"lines\":[]}", bridge.readFile("setup.json"));
        assertTrue(bridge.listFiles().contains("\"setup.json\""));
        bridge.removeFile("setup.json");
        assertNull(bridge.readFile("setup.json"));
        // A name containing ".." is refused.
        assertFalse(bridge.writeFile("../evil", "x"));
    }

    @Test public void alertsOnAndOffScheduleAndCancelJob7() {
        // No notification permission has been granted in the fresh test app, so this is false.
        assertFalse(bridge.notifyAllowed());
        bridge.askNotify();
        shadowOf(Looper.getMainLooper()).idle();
        // askNotify posts its request to the main looper, and 51 is the request code it uses.
        assertEquals(51, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        JobScheduler js = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        bridge.setAlertJob(true);
        // The second call still leaves one pending job, because JobScheduler replaces a job
        // scheduled with the same id.
        bridge.setAlertJob(true);
        List<JobInfo> jobs = js.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(Core.JOB_ID, jobs.get(0).getId());
        assertTrue(jobs.get(0).isPersisted());
        // Fifteen minutes is JobScheduler's shortest periodic interval.
        assertEquals(15 * 60 * 1000L, jobs.get(0).getIntervalMillis());
        bridge.setAlertJob(false);
        // Turning alerts off cancels the job by its id, which leaves nothing pending.
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    @Test public void downloadThenReadPackInPiecesCutAtRecords() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int s = 0; s < 3; s++) {
            sb.append("@SYM").append(s).append('\n');
            // Each row such as "20200101,100\n" is 13 bytes. A symbol block is 6 + 20000 × 13 =
            // 260006 bytes, so the pack is 780018 bytes, far more than one 100000-byte read.
            for (int d = 0; d < 20000; d++) sb.append(20200101 + d).append(",100\n");
        }
        pack = sb.toString().getBytes(StandardCharsets.UTF_8);
        bridge.downloadToFile("d1", url("/pack"), "pack.txt");
        // The download callback carries id, status, byte count and error.
        assertEquals("window.__dl(\"d1\",200," + pack.length + ",null)", callback("window.__dl("));
        assertEquals(sb.toString(), readInPieces("pack.txt", "@"));
        // With no record marker the piece is cut at a character boundary, not inside "é".
        String plain = "a" + "é".repeat(200000);
        assertTrue(bridge.writeFile("plain.txt", plain));
        assertEquals(plain, readInPieces("plain.txt", ""));
    }

    private String readInPieces(String name, String head) {
        StringBuilder read = new StringBuilder();
        long start = 0;
        int pieces = 0;
        // readPackPart returns "next start\ntext", and a negative next start means the end. The
        // limit of 10 pieces stops a loop that never ends.
        while (start >= 0 && pieces < 10) {
            String part = bridge.readPackPart(name, start, 100000);
            int nl = part.indexOf('\n');
            String text = part.substring(nl + 1);
            // With head "@", every piece must begin at a symbol line, so no record is cut apart.
            assertTrue(text.startsWith(head));
            read.append(text);
            start = Long.parseLong(part.substring(0, nl));
            pieces++;
        }
        // More than one piece proves that the file was really split.
        assertTrue(pieces > 1);
        return read.toString();
    }

    private String pick(byte[] content, int result) throws Exception {
        // All three picks share the prefix window.__file(, so this clears the last script first.
        // The poll then waits for the new callback instead of matching the old one.
        web.evaluateJavascript("picking", null);
        bridge.pickTextFile("f1");
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        File f = new File(activity.getCacheDir(), "in.json");
        Files.write(f.toPath(), content);
        // The picker is answered with a file URI for the cache file just written.
        shadowOf(activity).receiveResult(asked, result, new Intent().setData(Uri.fromFile(f)));
        return callback("window.__file(");
    }

    @Test public void importDecodesUtf8ElseWindows1256AndReportsCancel() throws Exception {
        assertEquals("window.__file(\"f1\",\"é\",null)", pick("é".getBytes(StandardCharsets.UTF_8), Activity.RESULT_OK));
        // A lone 0xDA byte is not valid UTF-8, so the fallback charset decodes it into the
        // character the test expects.
        assertEquals("window.__file(\"f1\",\"\u0639\",null)", pick(new byte[] { (byte) 0xDA }, Activity.RESULT_OK));
        // Cancelling gives null text and the error "cancelled".
        assertEquals("window.__file(\"f1\",null,\"cancelled\")", pick(new byte[0], Activity.RESULT_CANCELED));
    }

    @Test public void launchAlertIsHandedOnceAndNewIntentOpensIt() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("alert", "ABC@120")).setup().get();
        MainActivity.Bridge b = a.new Bridge();
        assertEquals("ABC@120", b.takeLaunchAlert());
        // The launch key is handed over once, and the next call gives null.
        assertNull(b.takeLaunchAlert());
        activity.onNewIntent(new Intent().putExtra("alert", "XYZ@40"));
        // The call is guarded, so a page without __openAlert ignores it.
        assertEquals("window.__openAlert && window.__openAlert(\"XYZ@40\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void openUrlOpensWebAndOwnStoreLinksOnly() {
        bridge.openUrl("file:///etc/passwd");
        // A file URL and a store link for another package both start nothing. Only the app's own
        // package id and web links open.
        bridge.openUrl("bazaar://details?id=other.app");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openUrl("bazaar://details?id=com.calmenix.boursechart");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bazaar://details?id=com.calmenix.boursechart", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.openUrl("https://example.org/help");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/help", shadowOf(activity).getNextStartedActivity().getDataString());
        // appVersion reports the version name, here "1.0".
        assertEquals("1.0", bridge.appVersion());
    }

    @Test public void screenModesAndClipboard() {
        bridge.setBarColors("#FFFFFF", true);
        bridge.keepScreenOn(true);
        // The window changes are posted to the main looper, so they show only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("p", "123.5"));
        assertEquals("123.5", bridge.readClip());
    }

    @Test public void crashNoteKeepsTheLastState() {
        bridge.writeFile("beat.txt", "{\"sym\":\"ABC\"}");
        // The handler writes crash.txt with the exception line and "last state:" followed by what
        // beat.txt holds.
        new MainActivity.NoteHandler(activity, null).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String note = bridge.readFile("crash.txt");
        assertTrue(note.contains("IllegalStateException: boom"));
        assertTrue(note.contains("last state: {\"sym\":\"ABC\"}"));
    }

    /** The share sheet opened last: its inner intent. */
    private Intent shared() {
        // The share sheet is a chooser, which carries the real send intent in EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test public void exportSaveDataAndShareChartsWriteMediaStoreAndOpenTheShareSheet() throws Exception {
        android.content.ContentResolver cr = activity.getContentResolver();
        // Insert ids start at 1 and follow call order: 1 is the text file, 2 is the CSV, and 3 to
        // 5 are images. That is why the streams are registered at those ids. All images share one
        // stream, so its size counts the image bytes written so far.
        shadowOf(cr).setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream txt = new ByteArrayOutputStream(), csv = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
        Uri txtUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        shadowOf(cr).registerOutputStream(txtUri, txt);
        shadowOf(cr).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2), csv);
        for (int id = 3; id <= 5; id++) shadowOf(cr).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), png);
        bridge.saveText("bourse-setup.json", "{\"lines\":[]}");
        assertEquals("window.__txt(true,null)", callback("window.__txt("));
        assertEquals("{\"lines\":[]}", txt.toString("UTF-8"));
        // Text files go under Download/BourseChart.
        assertEquals("Download/BourseChart", shadowOf(cr).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        Intent s = shared();
        assertEquals("application/json", s.getType());
        assertEquals(txtUri, s.getParcelableExtra(Intent.EXTRA_STREAM));

        bridge.saveBytes(Base64.encodeToString("d,c\n1,2\n".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "ABC.csv", "text/csv");
        assertEquals("window.__file2(true,null)", callback("window.__file2("));
        assertEquals("d,c\n1,2\n", csv.toString("UTF-8"));
        assertEquals("text/csv", shared().getType());
        bridge.saveBytes("A", "bad.csv", "text/csv");
        // "A" is not valid base-64, so the save fails with this error and no share sheet opens.
        assertEquals("window.__file2(false,\"bad base-64\")", callback("window.__file2(false,"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge.saveImage(Base64.encodeToString(new byte[] { 1, 2 }, Base64.DEFAULT), "ABC.png");
        assertEquals("window.__img(true,null)", callback("window.__img("));
        assertEquals(2, png.size());
        assertEquals(Intent.ACTION_SEND, shared().getAction());
        // This clears the last script so that the poll does not match the earlier window.__img(
        // callback.
        web.evaluateJavascript("saving", null);
        bridge.saveImages("[{\"d\":\"AQ==\",\"n\":\"A.png\"},{\"d\":\"Ag==\",\"n\":\"B.png\"}]");
        assertEquals("window.__img(true,null)", callback("window.__img("));
        Intent all = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, all.getAction());
        assertEquals(2, all.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // The size goes from 2 to 4, so the two images together wrote two bytes.
        assertEquals(4, png.size());
    }

    @Test public void backClosesAPanelOrEndsTheActivity() {
        activity.onBackPressed();
        // Back asks the page first whether it closed something.
        assertEquals("(window.onBack && window.onBack()) ? 'y' : 'n'", shadowOf(web).getLastEvaluatedJavascript());
        // The value arrives quoted as a JSON string. "y" means the page handled back, so the
        // activity stays open, and "n" finishes it.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"y\"");
        assertFalse(activity.isFinishing());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"n\"");
        assertTrue(activity.isFinishing());
    }
}
