/*
 * Runs a background check by loading the bundled page in an off-screen WebView and letting that
 * page's script do the work through a JavaScript bridge. onStartJob builds the WebView, registers
 * BgBridge as "Android", loads the page with bg=1 and arms a five-minute timeout. Each exit path
 * (the script calling bgDone, loss of the render process, the timeout, a system stop, or
 * stopRunning) ends in done(), which destroys the WebView and reports completion to the scheduler
 * at most once. Network requests run on their own threads and return their results by posting a
 * call to window.__net on the main looper.
 */
package com.calmenix.boursechart;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The background check. Runs the same index.html the app shows, inside a
 * WebView, with ?bg=1, and exposes a reduced bridge to it.
 */
public class AlertJob extends JobService {

    /**
     * Every done() call and every script evaluation is posted here, so WebView access stays on the
     * main thread; done() clears this queue, which also cancels the pending timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web;
    private JobParameters params;
    /**
     * Set on the main thread in onStartJob and done() but read by stopRunning from any thread, so
     * it is volatile.
     */
    private static volatile AlertJob running;

    /* Stops a running check, if any, on the main looper. */
    static void stopRunning() {
        // Copied to a local so that the null check and the post use the same instance even if
        // done() clears the field in between.
        AlertJob r = running;
        if (r != null) r.handler.post(r::done);
    }

    /* Safety rail: even if the JS forgets bgDone(), never run past this. */
    private static final long MAX_RUN_MS = 5 * 60 * 1000;

    /**
     * Returning true tells the scheduler that work goes on asynchronously until jobFinished is
     * called; returning false means the run is already over.
     */
    @Override public boolean onStartJob(JobParameters p) {
        // When MainActivity reports itself visible, no WebView is created and the run counts as
        // finished at once.
        if (MainActivity.visible) {
            /* the foreground app is showing: skip this run */
            return false;
        }
        params = p;
        try {
            web = new WebView(getApplicationContext());
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setAllowFileAccess(true); /* read the bundled asset */
            /* If the render process dies, note it and end the job. */
            web.setWebViewClient(new WebViewClient() {
                @Override public boolean onRenderProcessGone(
                        WebView v, RenderProcessGoneDetail detail) {
                    MainActivity.crashNote(AlertJob.this,
                            "background check: page engine stopped");
                    // Returning true tells the WebView that the app handled the render-process
                    // loss, so the app process is not killed; the cleanup itself is posted to the
                    // main looper.
                    handler.post(AlertJob.this::done);
                    return true;
                }
            });
            // Published before the page loads so that stopRunning can reach this instance while
            // the script runs.
            running = this;
            web.addJavascriptInterface(new BgBridge(), "Android");
            web.loadUrl("file:///android_asset/index.html?bg=1");
            // 5 × 60 × 1000 = 300000 ms; done() removes this callback, so it only fires if nothing
            // else ended the run first.
            handler.postDelayed(this::done, MAX_RUN_MS);
            return true;
        } catch (Throwable t) {
            /* no usable WebView */
            done();
            return false;
        }
    }

    /**
     * params is cleared first so that done() does not call jobFinished after the system has
     * stopped the job; returning true asks the scheduler to reschedule it.
     */
    @Override public boolean onStopJob(JobParameters p) {
        params = null; /* already asked to stop; don't call back */
        done();
        return true;
    }

    /**
     * Can be called more than once: a second call finds web and params already null. The running
     * field is cleared only while it still points to this instance, so a newer run is not dropped.
     */
    private void done() {
        if (running == this) running = null;
        handler.removeCallbacksAndMessages(null);
        if (web != null) { try { web.destroy(); } catch (Throwable ignore) {} web = null; }
        JobParameters p = params;
        // params is cleared before jobFinished so that completion is reported only once; false
        // means no retry.
        if (p != null) { params = null; jobFinished(p, false); }
    }

    /**
     * The evaluation is queued on the main thread; if done() has destroyed the WebView by then,
     * the script is dropped and no result is collected.
     */
    private void callJs(final String js) {
        handler.post(() -> { if (web != null) web.evaluateJavascript(js, null); });
    }

    /** JSONObject.quote, but with the JSON "null" for a missing value. */
    private static String quoteOrNull(String s) {
        // For example, null gives the bare literal null and a"b gives "a\"b", so either value can
        // be pasted straight into a script call.
        return s == null ? "null" : JSONObject.quote(s);
    }

    /**
     * Its methods are called from the page's script on the WebView's bridge thread, not the main
     * thread; that is why bgDone and callJs post their work to the handler.
     */
    @SuppressWarnings("unused")
    class BgBridge {
        @JavascriptInterface public boolean isBg() { return true; }
        /* No-op in the background. */
        @JavascriptInterface public void keepScreenOn(boolean on) { }

        @JavascriptInterface public String appVersion() {
            try {
                // Any failure to look up the package gives "?" instead of an exception in the
                // script.
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) { return "?"; }
        }

        @JavascriptInterface
        public void httpGet(final String id, final String url) {
            // One thread per request. The page's id is passed back unchanged so the page can match
            // each asynchronous __net call to its request.
            new Thread(() -> {
                HttpURLConnection con = null;
                int code = 0; String body = null; String err = null;
                try {
                    con = (HttpURLConnection) new URL(url).openConnection();
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(60000);
                    con.setRequestProperty("User-Agent", MainActivity.UA);
                    con.setRequestProperty("Accept", "*/*");
                    code = con.getResponseCode();
                    // For status 400 and above, the error stream is read so that error bodies
                    // still reach the page; if that stream is null, body stays null.
                    InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
                    if (in != null)
                        body = new String(MainActivity.readBytes(in), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // Any failure, such as a timeout after 15 s of connecting or 60 s of reading,
                    // is reported as code 0 with the exception's simple class name.
                    code = 0;
                    err = e.getClass().getSimpleName();
                } finally {
                    if (con != null) con.disconnect();
                }
                // For example, id "q1", status 200 and body ok produce
                // window.__net("q1",200,"ok",null).
                callJs("window.__net(" + JSONObject.quote(id) + ","
                        + code + "," + quoteOrNull(body) + "," + quoteOrNull(err) + ")");
            }).start();
        }

        /* Generic sibling of httpGet (any allowed method, with headers and body). */
        @JavascriptInterface
        public void httpSend(final String id, final String method, final String url,
                final String headersJson, final String body) {
            new Thread(() -> {
                // r[0] is the boxed status code and r[1], r[2] are the body and error strings, in
                // the same order as httpGet reports them.
                Object[] r = Core.send(method, url, headersJson, body, MainActivity.UA);
                callJs("window.__net(" + JSONObject.quote(id) + "," + r[0]
                        + "," + quoteOrNull((String) r[1])
                        + "," + quoteOrNull((String) r[2]) + ")");
            }).start();
        }

        @JavascriptInterface
        public String readFile(String name) {
            // A rejected name, a missing file and a read error all give the script the same null.
            File f = Core.appFile(AlertJob.this, name);
            if (f == null || !f.exists()) return null;
            try {
                return new String(MainActivity.readBytes(new FileInputStream(f)),
                        StandardCharsets.UTF_8);
            } catch (IOException e) { return null; }
        }

        @JavascriptInterface
        public boolean writeFile(String name, String content) {
            File f = Core.appFile(AlertJob.this, name);
            if (f == null || content == null) return false;
            /* write tmp, fsync, then rename over the old file */
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            } catch (IOException e) { return false; }
            return tmp.renameTo(f);
        }

        @JavascriptInterface
        public void removeFile(String name) {
            File f = Core.appFile(AlertJob.this, name);
            // The result of the delete is ignored, and a rejected name does nothing.
            if (f != null) f.delete();
        }

        @JavascriptInterface
        public String listFiles() {
            JSONArray a = new JSONArray();
            // Lists every entry in filesDir, including leftover .tmp files; a null listing gives
            // "[]".
            String[] names = getFilesDir().list();
            if (names != null) for (String n : names) a.put(n);
            return a.toString();
        }

        @JavascriptInterface
        public void notify(String key, String title, String text) {
            Core.notify(AlertJob.this, key, title, text);
        }

        @JavascriptInterface
        public void setAlertJob(boolean enabled) {
            // Lets the page turn its own periodic schedule on or off; turning it off cancels
            // future runs but not this one.
            Core.scheduleJob(AlertJob.this, enabled);
        }

        /* The JS tells us when its work is finished */
        @JavascriptInterface public void bgDone() { handler.post(AlertJob.this::done); }
    }
}
