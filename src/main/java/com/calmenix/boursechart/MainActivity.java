/*
 * Hosts one WebView that loads a local HTML page and exposes a native object named "Android"
 * through which the page reaches the clipboard, notifications, settings screens, HTTP, app-private
 * files, the document picker and the public Downloads and Pictures folders. Quick calls return a
 * value directly; slow ones run on a new thread and answer later by evaluating a page callback
 * such as window.__net, window.__dl, window.__file, window.__txt, window.__file2 or window.__img,
 * passing back the id the page supplied. Lifecycle hooks tell the page about visibility, back
 * presses and notification taps. The web field is nulled when the page engine dies, and every call
 * into the page checks it first. A process-wide crash handler and the render-death handler both
 * write a note to crash.txt.
 */
package com.calmenix.boursechart;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The single screen; all page communication goes through the web field and the inner Bridge, and
 * the activity rebuilds itself when the page engine is lost.
 */
public class MainActivity extends Activity {

    /**
     * Null once the render process has died and the view was destroyed; onResume and onBackPressed
     * treat null as "screen must be rebuilt or closed".
     */
    private WebView web;
    /**
     * Filled in onCreate from the launching intent's "alert" extra and cleared by takeLaunchAlert,
     * so the page gets the alert at most once.
     */
    private String launchAlert = null;
    /**
     * Links pickTextFile to onActivityResult: it holds the page's id for the one pick in progress,
     * and a newer pick replaces it, so only the latest id gets an answer.
     */
    private String pickId = null;
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores any result carrying
     * a different code.
     */
    private static final int PICK_FILE = 41;
    /**
     * Whether the page asked for fullscreen; kept so focus changes and theme changes can hide the
     * bars again.
     */
    private boolean full = false;
    /**
     * Legacy flags for Android below 11; applyFullscreen clears exactly these bits and sets them
     * again when needed, leaving other bits such as the light status bar flag alone.
     */
    private static final int FULL_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;

    // When the page engine dies, the activity rebuilds itself; restarts are
    // capped at 3 in a 2-minute window, after which it hands back to the launcher.
    static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:100.0) Gecko/20100101 Firefox/100.0";
    /**
     * Static so the static crashNote can record it, and so the render-death handler only acts
     * while the user can see the screen.
     */
    static boolean visible; // is the activity in front (between onResume and onPause)
    /**
     * Start, in epoch milliseconds, of the current two-minute restart window.
     */
    private static long restartAt;
    /**
     * Number of rebuilds counted inside the current window; reset to 0 when a new window opens.
     */
    private static int restarts;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // crash diary first, so every later crash leaves a note on disk
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is shared by the whole process and onCreate runs again on every
        // recreate(); the instanceof test keeps a NoteHandler from wrapping another NoteHandler
        // each time, which would write the note twice.
        if (!(prev instanceof NoteHandler)) Thread.setDefaultUncaughtExceptionHandler(new NoteHandler(getApplicationContext(), prev));
        // paint the chart background colors behind the system bars and the web view
        getWindow().setStatusBarColor(Color.parseColor("#1E222D")); // top bar (time/battery)
        getWindow().setNavigationBarColor(Color.parseColor("#131722")); // bottom bar
        // A new WebView on every onCreate, so a recreate() after render death starts with a fresh
        // page engine.
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#131722"));
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setTextZoom(100); // ignore system font-size so layout is stable
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // didCrash() separates a real crash from the system killing the renderer to free
                // memory; the difference only shows up in the note text.
                crashNote(MainActivity.this, "page engine stopped" + (d != null && d.didCrash() ? " (crash)" : " (memory)"));
                // if it's our page that died, destroy the dead webview and rebuild the activity
                if (v == web) {
                    try { web.destroy(); } catch (Throwable ignored) {}
                    web = null;
                    long now = System.currentTimeMillis();
                    // Example: deaths at 0 s, 30 s and 60 s count 1, 2, 3 and each rebuilds; a
                    // fourth at 90 s makes 4, which is over 3, so the activity finishes. A death
                    // more than 120000 ms after restartAt opens a new window at count 0. When not
                    // visible the short-circuit skips ++restarts entirely, and onResume rebuilds
                    // later because web is null.
                    if (now - restartAt > 120000) { restartAt = now; restarts = 0; } // quiet 2min resets the counter
                    if (visible && ++restarts <= 3) recreate();
                    else if (visible) finish(); // repeated death: hand back to the launcher
                }
                return true; // we handled it; don't bring the whole process down
            }
        });
        // The page reaches the Bridge methods as window.Android.<name>.
        web.addJavascriptInterface(new Bridge(), "Android");
        // open straight into the alert screen if a notification was tapped
        launchAlert = getIntent() != null ? getIntent().getStringExtra("alert") : null;
        // The alert from the intent is not pushed into the page here; the page pulls it with
        // takeLaunchAlert once its script is ready.
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        AlertJob.stopRunning();
        if (web == null) { recreate(); return; } // page died in the background — bring the screen back
        // The && guard makes this a no-op when the page has not defined window.__vis, instead of
        // raising a script error.
        if (web != null) web.evaluateJavascript("window.__vis && window.__vis(true)", null);
    }

    @Override protected void onPause() {
        super.onPause();
        visible = false;
        if (web != null) web.evaluateJavascript("window.__vis && window.__vis(false)", null);
    }

    /**
     * Runs when a notification is tapped while this activity already exists; JSONObject.quote
     * turns the alert into a quoted, escaped JavaScript string literal. With no web view the alert
     * is dropped.
     */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        String a = i != null ? i.getStringExtra("alert") : null;
        if (a != null && web != null) web.evaluateJavascript("window.__openAlert && window.__openAlert(" + JSONObject.quote(a) + ")", null);
    }

    // Immersive/fullscreen mode: hide the status + navigation bars until the
    // user swipes them in. Works via the modern WindowInsetsController on
    // Android 11+, and the legacy visibility flags on older versions.
    private void applyFullscreen() {
        // API 30 is Android 11, the first version with WindowInsetsController.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c == null) return; // not attached yet
            if (full) {
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            } else {
                c.show(WindowInsets.Type.systemBars());
            }
        } else {
            View d = getWindow().getDecorView();
            // Example: if the current bits are LIGHT_STATUS_BAR plus FULLSCREEN, f keeps only
            // LIGHT_STATUS_BAR, and the three full flags are OR-ed back in only when full is true.
            int f = d.getSystemUiVisibility() & ~FULL_FLAGS;
            d.setSystemUiVisibility(full ? f | FULL_FLAGS : f);
        }
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus && full) applyFullscreen(); // re-hide after a dialog/permission dismisses
    }

    @Override public void onBackPressed() {
        if (web == null) { finish(); return; } // already torn down; no webview left to ask
        // The callback receives the script result JSON-encoded, so the string n arrives as "n"
        // including the quote marks; any truthy return from window.onBack means the page consumed
        // the press and the activity stays open.
        web.evaluateJavascript("(window.onBack && window.onBack()) ? 'y' : 'n'", v -> {
            if ("\"n\"".equals(v)) finish(); // page had nothing to close — back out of the app
        });
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Results for other request codes, or a result with no pick pending, are left alone.
        if (code != PICK_FILE || pickId == null) return;
        // pickId is cleared before the read starts, so a new pick can begin while this one is
        // still being delivered.
        final String id = pickId; pickId = null;
        // A cancelled or empty result is reported as text null with the error "cancelled".
        if (result != RESULT_OK || data == null || data.getData() == null) { deliverFile(id, null, "cancelled"); return; }
        final Uri uri = data.getData();
        // Content streams may be slow, so reading happens off the UI thread; deliverFile posts the
        // answer back through callJs.
        new Thread(() -> {
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                // readBytes closes the stream, and decode chooses the character set from the
                // bytes.
                final String text = decode(readBytes(in));
                deliverFile(id, text, null);
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null", so the page
                // always sees a non-null error.
                deliverFile(id, null, String.valueOf(e.getMessage()));
            }
        }).start();
    }

    // Overwrite crash.txt with the latest crash note (plus the last saved
    // state from beat.txt). Invoked from crash handlers, so it must never throw.
    static void crashNote(Context ctx, String note) {
        // FileOutputStream truncates the file, and the outer catch swallows everything, so a
        // failing note never replaces the crash being recorded.
        try (FileOutputStream o = new FileOutputStream(new File(ctx.getFilesDir(), "crash.txt"))) {
            String beat = "";
            try { File b = new File(ctx.getFilesDir(), "beat.txt");
                  // beat.txt is optional; any failure reading it only drops the "last state" part.
                  if (b.exists()) beat = "\nlast state: " + new String(readBytes(new FileInputStream(b)), StandardCharsets.UTF_8); } catch (Throwable ig) {}
            o.write((new Date().toString() + " (on screen " + visible + ")\n" + note + beat).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}
    }
    /**
     * Calls window.__file(id, text, err); in every call here exactly one of text and err is
     * non-null.
     */
    private void deliverFile(String id, String text, String err) {
        callJs("window.__file(" + JSONObject.quote(id) + "," + q(text) + "," + q(err) + ")");
    }
    /**
     * A null becomes the bare literal null instead of the quoted string "null", which the page can
     * tell apart.
     */
    private static String q(String s) { return s == null ? "null" : JSONObject.quote(s); }

    /**
     * WebView methods belong to the UI thread, so background workers post through here; if the
     * view is gone by then the call is silently dropped.
     */
    private void callJs(String js) { runOnUiThread(() -> { if (web != null) web.evaluateJavascript(js, null); }); }

    /**
     * A null stream is reported as an IOException "empty" rather than a NullPointerException; the
     * input is closed by the try-with-resources in every case.
     */
    static byte[] readBytes(InputStream in) throws IOException {
        if (in == null) throw new IOException("empty");
        try (InputStream s = in; ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            byte[] b = new byte[65536]; int n;
            while ((n = s.read(b)) > 0) o.write(b, 0, n);
            return o.toByteArray();
        }
    }
    // Strict UTF-8 first; on malformed input fall back to windows-1256,
    // and to ISO-8859-1 if that codepage isn't available.
    static String decode(byte[] b) {
        // UTF-8 is tried strictly, with REPORT on errors, so any malformed sequence throws instead
        // of being replaced with U+FFFD. Example: a lone byte 0xE9 with no continuation bytes
        // fails here and the whole buffer is decoded by the fallback.
        try {
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            // The String constructor that takes a charset name throws UnsupportedEncodingException
            // when the runtime lacks that charset; ISO-8859-1 is always present and maps every
            // byte.
            try { return new String(b, "windows-1256"); } catch (UnsupportedEncodingException x) { return new String(b, StandardCharsets.ISO_8859_1); }
        }
    }

    // resolves a file name the page asks for to a real path in app storage
    // — returns null for anything that isn't a plain <=80-char filename, so
    // a call can never reach outside the app's own files directory
    private File appFile(String name) { return (name != null && name.matches("[A-Za-z0-9._-]{1,80}")) ? new File(getFilesDir(), name) : null; }

    // writes the java stack to crash.txt when a thread dies, then still lets
    // the previous handler (or the system) do its usual thing
    static class NoteHandler implements Thread.UncaughtExceptionHandler {
        /**
         * ctx is the application context, so the handler does not hold the activity; prev is the
         * handler that was installed before this one.
         */
        final Context ctx; final Thread.UncaughtExceptionHandler prev;
        NoteHandler(Context c, Thread.UncaughtExceptionHandler p) { ctx = c; prev = p; }
        @Override public void uncaughtException(Thread t, Throwable e) {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String s = sw.toString();
                // The trace is cut to 2500 characters so the note stays small.
                crashNote(ctx, "app error: " + (s.length() > 2500 ? s.substring(0, 2500) : s));
            } catch (Throwable ignored) {}
            // Passing the error on lets the earlier handler, or the system default, still end the
            // process as usual.
            if (prev != null) prev.uncaughtException(t, e);
        }
    }

    // Bridge object exposed to JavaScript. Methods run on a background binder
    // thread, so anything that touches UI hops to the main thread explicitly.
    class Bridge {
        // clipboard must be read on the UI thread; waits up to 2 seconds for it
        @JavascriptInterface public String readClip() {
            // A one-element array lets the UI-thread lambda hand its result back to this thread.
            final String[] out = { null };
            final CountDownLatch latch = new CountDownLatch(1);
            runOnUiThread(() -> {
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip() != null
                            && cm.getPrimaryClip().getItemCount() > 0) {
                        CharSequence t = cm.getPrimaryClip().getItemAt(0).coerceToText(MainActivity.this);
                        if (t != null) out[0] = t.toString();
                    }
                } catch (Exception ignored) {}
                latch.countDown();
            });
            // If the UI thread does not run the task within 2 seconds, or the wait is interrupted,
            // this returns whatever out[0] holds at that moment, usually null.
            try { latch.await(2L, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            return out[0];
        }
        // the alert from the launching notification, handed out once
        @JavascriptInterface public String takeLaunchAlert() {
            // Read-then-clear, so a second call returns null.
            String a = launchAlert;
            launchAlert = null;
            return a;
        }
        @JavascriptInterface public void notify(String title, String text, String tag) {
            Core.notify(MainActivity.this, tag, title, text);
        }
        @JavascriptInterface public void setAlertJob(boolean on) {
            Core.scheduleJob(MainActivity.this, on);
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 on
        @JavascriptInterface public boolean notifyAllowed() {
            return Build.VERSION.SDK_INT < 33
                || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        // 51 is the request code for the POST_NOTIFICATIONS prompt (API 33+ only)
        @JavascriptInterface public void askNotify() {
            if (Build.VERSION.SDK_INT >= 33)
                runOnUiThread(() -> requestPermissions(new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 51));
        }
        @JavascriptInterface public void openBattery() {
            // First tries the system list of battery optimisation settings; if no activity handles
            // that action, it opens this app's details page, and a second failure is ignored.
            runOnUiThread(() -> { try {
                    startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Exception e) {
                    try { startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); } catch (Exception ig) {}
                } });
        }
        // open an http(s) url (or the Bazaar market page) in an external app
        @JavascriptInterface public void openUrl(String url) {
            // Only http/https URLs, or the exact store link for this app's own package, are
            // opened; anything else is ignored without any reply.
            if (url != null && (url.matches("https?://.+") || url.equals("bazaar://details?id=" + getPackageName()))) runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) {}
            });
        }
        // package name of the installer, or null if unknown
        @JavascriptInterface public String installerName() {
            try {
                // getInstallSourceInfo exists from API 30; older versions use
                // getInstallerPackageName, and any exception gives null.
                if (Build.VERSION.SDK_INT >= 30)
                    return getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName();
                return getPackageManager().getInstallerPackageName(getPackageName());
            } catch (Throwable t) { return null; }
        }
        // CORS-free GET via native HttpURLConnection (the WebView may block fetch).
        @JavascriptInterface public void httpGet(String id, String url) {
            // Each request gets its own thread and answers with window.__net(id, status, body,
            // err).
            new Thread(() -> {
                // Status 0 means the request never produced an HTTP answer; err then says why.
                int status = 0; String body = null, err = null;
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(20000); c.setReadTimeout(90000);
                    c.setRequestProperty("User-Agent", UA);
                    c.setRequestProperty("Accept", "*/*");
                    status = c.getResponseCode();
                    // For status 400 and above the error stream is read, so the page still sees
                    // the server's error text; that stream can be null, leaving body null.
                    InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                    // The body is always decoded as UTF-8, whatever the response headers say.
                    if (in != null) body = new String(readBytes(in), StandardCharsets.UTF_8);
                } catch (Throwable t) { status = 0; err = t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : ""); }
                finally { if (c != null) c.disconnect(); }
                // a body too large to build the call from reports as an error instead of failing silently
                String js;
                // Catching Throwable also catches OutOfMemoryError while a huge body is quoted and
                // concatenated.
                try { js = "window.__net(" + JSONObject.quote(id) + "," + status + "," + q(body) + "," + q(err) + ")"; }
                catch (Throwable t) { js = "window.__net(" + JSONObject.quote(id) + ",0,null,\"too big\")"; }
                callJs(js);
            }).start();
        }
        // requests with a method and body, relayed through Core.send
        @JavascriptInterface public void httpSend(String id, String url, String method, String ctype, String body) {
            new Thread(() -> {
                // Core.send's result is used as a three-slot array: status, then body and error as
                // Strings.
                Object[] r = Core.send(method, url, ctype == null ? null : "{\"Content-Type\":" + JSONObject.quote(ctype) + "}", body, UA);
                callJs("window.__net(" + JSONObject.quote(id) + "," + r[0] + "," + q((String) r[1]) + "," + q((String) r[2]) + ")");
            }).start();
        }
        // streams a download straight to internal storage and reports status,
        // bytes and error. <name>.part + rename keeps a truncated file from
        // ever being mistaken for a finished one
        @JavascriptInterface public void downloadToFile(String id, String url, String name) {
            new Thread(() -> {
                long bytes = 0; int status = 0; String err = null;
                // A rejected name makes out null, which the try turns into an IOException and so
                // status 0 with err "IOException".
                File out = appFile(name); HttpURLConnection c = null;
                try {
                    if (out == null) throw new IOException("bad name");
                    // Data goes to "<name>.part" first; the real name appears only after the copy
                    // completes.
                    File part = new File(out.getPath() + ".part");
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(20000); c.setReadTimeout(120000);
                    c.setRequestProperty("User-Agent", UA); c.setRequestProperty("Accept", "*/*");
                    status = c.getResponseCode();
                    // Only 200 is saved; any other status is reported as is, with bytes 0 and err
                    // null, and the existing file is left untouched.
                    if (status == 200) {
                        try (InputStream in = c.getInputStream(); OutputStream o = new FileOutputStream(part)) {
                            byte[] b = new byte[65536]; int n;
                            while ((n = in.read(b)) > 0) { o.write(b, 0, n); bytes += n; }
                        }
                        // File.renameTo is not guaranteed to replace an existing target, so the
                        // old file is removed first.
                        if (out.exists()) out.delete();
                        if (!part.renameTo(out)) throw new IOException("could not save");
                    }
                } catch (Throwable t) { status = 0; err = t.getClass().getSimpleName(); }
                finally { if (c != null) c.disconnect(); }
                // Reports window.__dl(id, status, bytes, err) on the UI thread.
                callJs("window.__dl(" + JSONObject.quote(id) + "," + status + "," + bytes + "," + q(err) + ")");
            }).start();
        }
        // hands the page one piece of a file from disk. The piece is read with
        // up to 256KB of slack and cut just before the first "\n@" record
        // marker at or after len (else the last one before it); the reply is
        // "<next offset or -1>\n<text>"
        @JavascriptInterface public String readPackPart(String name, long start, int len) {
            // null for a rejected or missing name; a start at or past the end gives "-1\n", an
            // empty final piece.
            File f = appFile(name); if (f == null || !f.exists()) return null;
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                long total = raf.length(); if (start >= total) return "-1\n";
                raf.seek(start);
                // The 64-bit sum avoids int overflow. Example: total 1,000,000, start 0, len
                // 100,000 reads min(1,000,000, 362,144) = 362,144 bytes.
                byte[] b = new byte[(int) Math.min(total - start, len + 262144L)];
                raf.readFully(b);
                int end = b.length;
                // A piece that already reaches the end of the file is sent whole, without looking
                // for a marker.
                if (start + b.length < total) {
                    int cut = -1;
                    // Searches forward from len for "\n@"; cut is i+1, so the newline stays in
                    // this piece and the next piece starts at "@". Example: the marker's newline
                    // at index 130 with len 100 gives end 131 and next start+131.
                    for (int i = Math.min(len, b.length - 2); i < b.length - 1; i++)
                        if (b[i] == '\n' && b[i + 1] == '@') { cut = i + 1; break; }
                    // Only when no marker lies at or after len does it search backwards from len;
                    // the loop stops before index 0, so a piece is never cut to zero length.
                    if (cut < 0) for (int i = Math.min(len, b.length - 2); i > 0; i--)
                        if (b[i] == '\n' && b[i + 1] == '@') { cut = i + 1; break; }
                    if (cut >= 0) end = cut;
                    // No marker found: the piece ends before any UTF-8 continuation byte, so no
                    // character is split (nb is the byte just after the piece).
                    else for (int nb = raf.read(); end > 1 && (nb & 0xC0) == 0x80; nb = b[--end]) { }
                }
                // next is where the page's following call should start; -1 tells it this piece
                // reached the end of the file.
                long next = start + end; if (next >= total) next = -1;
                // Cut points sit right after a newline byte or before a character's first byte,
                // both UTF-8 character boundaries.
                return next + "\n" + new String(b, 0, end, StandardCharsets.UTF_8);
            } catch (Throwable t) { return null; }
        }
        @JavascriptInterface public String readFile(String name) {
            File f = appFile(name); if (f == null || !f.exists()) return null;
            // Returns the whole file as UTF-8 text, or null on a bad name, a missing file or an
            // I/O error.
            try { return new String(readBytes(new FileInputStream(f)), StandardCharsets.UTF_8); }
            catch (IOException e) { return null; }
        }
        @JavascriptInterface public boolean writeFile(String name, String data) {
            File f = appFile(name); if (f == null || data == null) return false;
            // The temp file sits next to the target, in the same directory, so the rename below
            // stays within one file system.
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) {
                o.write(data.getBytes(StandardCharsets.UTF_8));
                o.getFD().sync(); // make sure the bytes are on disk before the rename
            } catch (IOException e) { return false; }
            return tmp.renameTo(f); // all-or-nothing replace of the old file
        }

        /**
         * The delete result is not reported back to the page.
         */
        @JavascriptInterface public void removeFile(String name) { File f = appFile(name); if (f != null) f.delete(); }
        @JavascriptInterface public void pickTextFile(String id) {
            runOnUiThread(() -> {
                pickId = id;
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
                try { startActivityForResult(i, PICK_FILE); }
                catch (Exception ex) { pickId = null; deliverFile(id, null, "No file app found"); }
            });
        }
        /**
         * Returns a JSON array of every name in the files directory, including leftovers such as
         * .part and .tmp files and crash.txt; an unreadable directory gives [].
         */
        @JavascriptInterface public String listFiles() {
            JSONArray a = new JSONArray();
            String[] l = getFilesDir().list();
            if (l != null) for (String n : l) a.put(n);
            return a.toString();
        }

        @JavascriptInterface public boolean isBg() { return false; }
        /**
         * FLAG_KEEP_SCREEN_ON only holds while this window is showing, so it needs no cleanup on
         * exit.
         */
        @JavascriptInterface public void keepScreenOn(boolean on) {
            runOnUiThread(() -> {
                if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
        // match the system status/nav bar colour and icon colour to the app theme,
        // so the clock / signal / battery stay readable when the user flips light/dark.
        // light bar = dark icons; dark bar = light icons.
        @JavascriptInterface public void setBarColors(String bar, boolean light) {
            runOnUiThread(() -> {
                try {
                    // Color.parseColor throws on bad input such as "#12345" before anything
                    // changes, and the catch below then leaves the bars as they were.
                    int c = Color.parseColor(bar);
                    // top bar, bottom bar and web view all get the same colour
                    getWindow().setStatusBarColor(c);
                    getWindow().setNavigationBarColor(c);
                    if (web != null) web.setBackgroundColor(c);
                    View v = getWindow().getDecorView();
                    int f = v.getSystemUiVisibility();
                    // Example: light=true sets LIGHT_STATUS_BAR, which draws dark clock and
                    // battery icons on a light bar; false clears it for light icons.
                    f = light ? (f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    // API 26 (Android 8.0) introduced the light navigation bar flag.
                    if (Build.VERSION.SDK_INT >= 26)
                        f = light ? (f | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) : (f & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    v.setSystemUiVisibility(f);
                    if (full) applyFullscreen(); // theme change can reset the bar visibility
                } catch (Exception e) {}
            });
        }
        /**
         * full is written on the UI thread, the same thread that reads it in onWindowFocusChanged
         * and setBarColors.
         */
        @JavascriptInterface public void setFullscreen(boolean on) { runOnUiThread(() -> { full = on; applyFullscreen(); }); }
        // save a JSON text file to the public Downloads/BourseChart/ folder
        // and put it on the share sheet.
        @JavascriptInterface public void saveText(String filename, String content) {
            // Runs on its own thread; below API 29 it reports an error at once, since
            // RELATIVE_PATH and the Downloads collection do not exist there.
            new Thread(() -> {
                String err = null; Uri uri = null;
                try {
                    if (Build.VERSION.SDK_INT < 29) throw new IOException("saving files needs Android 10 or newer");
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                    cv.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                    cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/BourseChart");
                    // MediaStore places the row under Download/BourseChart and may rename the file
                    // if that display name is already taken.
                    uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (uri == null) throw new IOException("Downloads refused the file");
                    try (OutputStream o = getContentResolver().openOutputStream(uri)) {
                        if (o == null) throw new IOException("cannot write");
                        o.write(content.getBytes("UTF-8"));
                    }
                } catch (Exception e) { err = String.valueOf(e.getMessage()); }
                final String fe = err; final Uri fu = uri;
                runOnUiThread(() -> {
                    // window.__txt receives (true, null) on success or (false, message) on
                    // failure; the share sheet opens whenever an entry was created.
                    if (web != null) web.evaluateJavascript("window.__txt(" + (fe == null) + "," + q(fe) + ")", null);
                    if (fu != null) {
                        try {
                            Intent s = new Intent(Intent.ACTION_SEND); s.setType("application/json");
                            s.putExtra(Intent.EXTRA_STREAM, fu); s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(s, "Send setup file"));
                        } catch (Exception ignored) {}
                    }
                });
            }).start();
        }
        // same idea but for binary blobs (base64-encoded in) with a given mime type
        @JavascriptInterface public void saveBytes(String b64, String filename, String mime) {
            new Thread(() -> {
                String err = null; Uri uri = null;
                try {
                    if (Build.VERSION.SDK_INT < 29) throw new IOException("saving files needs Android 10 or newer");
                    // Base64.decode throws IllegalArgumentException on bad input, which the catch
                    // reports to the page as the error.
                    byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                    cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                    cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/BourseChart");
                    uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (uri == null) throw new IOException("Downloads refused the file");
                    try (OutputStream o = getContentResolver().openOutputStream(uri)) {
                        if (o == null) throw new IOException("cannot write");
                        o.write(bytes);
                    }
                } catch (Exception e) { err = String.valueOf(e.getMessage()); }
                final String fe = err; final Uri fu = uri;
                runOnUiThread(() -> {
                    // Same reply pattern as saveText, but through window.__file2 and with the
                    // caller's MIME type.
                    if (web != null) web.evaluateJavascript("window.__file2(" + (fe == null) + "," + q(fe) + ")", null);
                    if (fu != null) { // open the share sheet
                        try {
                            Intent s = new Intent(Intent.ACTION_SEND); s.setType(mime);
                            s.putExtra(Intent.EXTRA_STREAM, fu); s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(s, "Send file"));
                        } catch (Exception ignored) {}
                    }
                });
            }).start();
        }
        // Save MANY PNGs + open share sheet for all of them
        @JavascriptInterface public void saveImages(String json){
            // Expects a JSON array of objects with "d" (base64 PNG data) and "n" (file name). The
            // first failure stops the loop; images saved before it are still shared while the page
            // is told of the error.
            new Thread(()->{
                ArrayList<Uri> uris=new ArrayList<>();
                String err=null;
                try{
                    JSONArray arr=new JSONArray(json);
                    for(int i=0;i<arr.length();i++){
                        JSONObject o=arr.getJSONObject(i);
                        byte[] b=Base64.decode(o.getString("d"),Base64.DEFAULT);
                        String fn=o.getString("n");
                        Uri u;
                        // API 29 and up writes the PNG bytes unchanged into Pictures/BourseChart;
                        // older versions decode them to a Bitmap and let insertImage store it.
                        if(Build.VERSION.SDK_INT>=29){
                            ContentValues cv=new ContentValues();
                            cv.put(MediaStore.Images.Media.DISPLAY_NAME,fn);
                            cv.put(MediaStore.Images.Media.MIME_TYPE,"image/png");
                            cv.put(MediaStore.Images.Media.RELATIVE_PATH,"Pictures/BourseChart");
                            u=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cv);
                            if(u==null)throw new IOException("gallery refused the file");
                            try(OutputStream out=getContentResolver().openOutputStream(u)){
                                if(out==null)throw new IOException("cannot write");
                                out.write(b);
                            }
                        } else {
                            Bitmap bm=BitmapFactory.decodeByteArray(b,0,b.length);
                            String path=MediaStore.Images.Media.insertImage(getContentResolver(),bm,fn,"Bourse Chart");
                            // insertImage returns null when it cannot store the picture, and that
                            // case is reported with this message.
                            if(path==null)throw new IOException("saving pictures needs Android 10 or newer");
                            u=Uri.parse(path);
                        }
                        uris.add(u);
                    }
                } catch(Exception e){err=String.valueOf(e.getMessage());}
                final String fe=err; final ArrayList<Uri> fl=uris;
                runOnUiThread(()->{
                    if(web!=null)web.evaluateJavascript("window.__img("+(fe==null)+","+q(fe)+")",null);
                    if(!fl.isEmpty()){
                        try{
                            // One image uses ACTION_SEND with a single stream; two or more use
                            // ACTION_SEND_MULTIPLE with the whole list.
                            Intent s=new Intent(fl.size()>1?Intent.ACTION_SEND_MULTIPLE:Intent.ACTION_SEND);
                            s.setType("image/png");
                            if(fl.size()>1)s.putParcelableArrayListExtra(Intent.EXTRA_STREAM,fl);
                            else s.putExtra(Intent.EXTRA_STREAM,fl.get(0));
                            s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(s,"Share pictures"));
                        }catch(Exception ignored){}
                    }
                });
            }).start();
        }
        // Save a base64 image (PNG) to the public Pictures/BourseChart subfolder
        // (MediaStore on Android 10+; legacy insertImage before), then open the share sheet.
        @JavascriptInterface public void saveImage(String b64, String filename) {
            new Thread(() -> {
                String err = null; Uri u = null;
                try {
                    byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                    if (Build.VERSION.SDK_INT >= 29) {
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                        cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/BourseChart");
                        u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        if (u == null) throw new IOException("gallery refused the file");
                        try (OutputStream out = getContentResolver().openOutputStream(u)) {
                            if (out == null) throw new IOException("cannot write");
                            out.write(bytes);
                        }
                    } else {
                        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bm, filename, "Bourse Chart");
                        if (path == null) throw new IOException("saving pictures needs Android 10 or newer");
                        u = Uri.parse(path);
                    }
                } catch (Exception e) { err = String.valueOf(e.getMessage()); }
                final String fe = err; final Uri fu = u;
                runOnUiThread(() -> {
                    // Shares the window.__img callback with saveImages, so the page handles both
                    // the same way.
                    if (web != null) web.evaluateJavascript("window.__img(" + (fe == null) + "," + q(fe) + ")", null);
                    if (fu != null) { // open the share sheet
                        try {
                            Intent s = new Intent(Intent.ACTION_SEND);
                            s.setType("image/png");
                            s.putExtra(Intent.EXTRA_STREAM, fu);
                            s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(s, "Share chart"));
                        } catch (Exception ignored) {}
                    }
                });
            }).start();
        }
        /**
         * Returns the manifest versionName, or "?" when the package lookup fails.
         */
        @JavascriptInterface public String appVersion(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception e){return "?";}}
    }
}
