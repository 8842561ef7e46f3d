/*
 * Static helpers used by the bridges. send checks the method and address, applies default and
 * page-supplied headers, writes a body only for POST or PUT, and returns {Integer code, body,
 * error name}. appFile turns page-supplied names into files under filesDir after a pattern check.
 * notify makes sure the alert channel exists and posts a notification that reopens MainActivity
 * with the alert key; scheduleJob registers AlertJob as a persisted 15-minute periodic job that
 * needs a network, or cancels it.
 */
package com.calmenix.boursechart;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Behaviour shared by the bridges: HTTP sending, app file names,
 * notifications and the periodic job.
 */
final class Core {

    private Core() { }

    /**
     * The same id is used to schedule, look up and cancel the AlertJob entry.
     */
    static final int JOB_ID = 7;
    /**
     * Used both to create the channel and to build notifications on API 26 and above, so the two
     * must match.
     */
    static final String CHANNEL = "alerts";

    /**
     * Sends a request and returns { status code, body, error class name };
     * a failure is reported as code 0 with the exception's simple name.
     */
    static Object[] send(String method, String url, String headersJson, String body,
                         String userAgent) {
        HttpURLConnection con = null;
        int code = 0; String data = null; String err = null;
        // A null method counts as GET and the method is upper-cased, so "post" passes while
        // "PATCH" is refused with code 0 and "Method not allowed" before any connection is opened.
        try {
            /* Only a few methods and http(s) addresses are allowed. */
            if (!(method == null ? "GET" : method.toUpperCase())
                    .matches("GET|POST|PUT|DELETE")) return new Object[] { 0, null, "Method not allowed" };
            if (url == null || !url.matches("https?://.+")) return new Object[] { 0, null, "Bad address" };
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method == null ? "GET" : method.toUpperCase());
            con.setConnectTimeout(20000);
            con.setReadTimeout(60000);
            con.setRequestProperty("User-Agent", userAgent);
            con.setRequestProperty("Accept", "*/*");
            // The length check skips null, "" and "{}". Malformed JSON throws and is reported as
            // code 0 with "JSONException". Non-string values are turned into text by optString.
            if (headersJson != null && headersJson.length() > 2) {
                JSONObject h = new JSONObject(headersJson);
                Iterator<String> keys = h.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // setRequestProperty replaces an existing value, so page headers can override
                    // the User-Agent and Accept set above.
                    con.setRequestProperty(k, h.optString(k));
                }
            }
            // A body given with GET or DELETE is ignored.
            if (body != null && (con.getRequestMethod().equals("POST") || con.getRequestMethod().equals("PUT"))) {
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                con.setDoOutput(true);
                // The length is in UTF-8 bytes, not characters, so "é" counts as 2; it has to be
                // set before the output stream is opened.
                con.setFixedLengthStreamingMode(b.length);
                OutputStream os = con.getOutputStream();
                os.write(b);
                os.close();
            }
            code = con.getResponseCode();
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in != null) data = new String(MainActivity.readBytes(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 0;
            err = e.getClass().getSimpleName();
        } finally {
            if (con != null) con.disconnect();
        }
        // The code is boxed as an Integer; callers cast the other two slots to String.
        return new Object[] { code, data, err };
    }

    /**
     * Validate an app-data file name against a strict whitelist
     * ([A-Za-z0-9._-]{1,80}) so a page-supplied name can never produce a path
     * outside filesDir. Null = rejected.
     */
    static File appFile(Context ctx, String name) {
        if (name == null || !name.matches("[A-Za-z0-9._-]{1,80}")) return null;
        return new File(ctx.getFilesDir(), name);
    }

    /**
     * Register the alert channel. No-op below Oreo (26), which has no
     * channels.
     */
    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so changes made here later do not update its sound
        // or importance on devices that already have it.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Alerts",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Line break alerts");
        ch.enableVibration(true);
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
        nm.createNotificationChannel(ch);
    }

    /**
     * Post an alert that opens the app with the alert key. Failures are
     * ignored.
     */
    static void notify(Context ctx, String key, String title, String text) {
        try {
            ensureChannel(ctx);
            Intent open = new Intent(ctx, MainActivity.class);
            open.putExtra("alert", key);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            /* one distinct id per alert, so unrelated alerts that fire in
             * the same check stack instead of replacing one another */
            int id = (key == null ? 0 : key.hashCode()) ^ (int) (System.currentTimeMillis() & 0xFFFF);
            // Each alert gets its own request code, so their intents stay apart. The code is the
            // key's hash XOR the low 16 bits of the clock, with 0 for a null key, so the same key
            // fired twice usually gets two ids, although ids can still collide. FLAG_IMMUTABLE is
            // required on newer Android versions.
            PendingIntent pending = PendingIntent.getActivity(ctx, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(ctx, CHANNEL)
                    : new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_stat_nc)
             .setContentTitle(title)
             .setContentText(text)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .setAutoCancel(true)
             .setContentIntent(pending);
            // Below API 26 there is no channel, so sound, vibration and high priority are set on
            // each notification instead.
            if (Build.VERSION.SDK_INT < 26)
                b.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(id, b.build());
        } catch (Exception ignored) { /* never let a notification kill a check */ }
    }

    /**
     * Schedule or cancel the periodic background check. Re-asking while it
     * is already pending is a no-op.
     */
    static void scheduleJob(Context ctx, boolean enabled) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        if (!enabled) { js.cancel(JOB_ID); return; }
        // Calling schedule again with the same id would replace the pending job and restart its
        // period, so an existing entry is left untouched.
        for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return; /* already pending: no-op */
        // 15 × 60 × 1000 = 900000 ms, the shortest period the platform allows; being persisted
        // keeps the job across reboots.
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, AlertJob.class))
                .setPeriodic(15 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        /* A refused schedule is ignored. */
        try { js.schedule(info); } catch (Exception ignored) { }
    }
}
