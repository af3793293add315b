/*
 * A foreground service that watches for transfer events and posts notifications for them. A
 * battery receiver and the poll runnable drive a worker thread. Polling runs every second while
 * the device is plugged in, and once at start even when it is not. Each poll reads an arrival
 * marker through ArrivalSignal and checks whether every file in the pending upload batch has a
 * receipt. It also triggers a CleanupJob sweep no more than once every five seconds. Announcements
 * move to the main thread in complete, which checks its conditions again before notifying.
 */
package studio.telrotro.dropish;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.util.Collections;

public final class TransferAlerts extends Service {
    static final String LOUD = "usb_arrival", QUIET = "usb_silent", WATCH = "usb_watch";
    static final String ENABLED = "backgroundAlerts";
    /**
     * Set after startForeground and cleared in onDestroy. It is volatile so other threads see the
     * current state.
     */
    static volatile boolean active;

    private SharedPreferences prefs;
    private NotificationManager nm;
    private PendingIntent open;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HandlerThread thread = new HandlerThread("Drop!sh transfer alerts");
    private final ArrivalSignal incoming = new ArrivalSignal();
    private Handler worker;
    /**
     * plugged starts true so the first poll runs before any battery broadcast arrives. stopped
     * lets a poll already running on the worker see that the service was destroyed.
     */
    private volatile boolean plugged = true, stopped;
    /**
     * Zero means no cleanup has run yet, which lets the first poll do a pass even when unplugged.
     */
    private long nextCleanup;

    /**
     * Loud channels use default importance and play the bundled raw sound. The others are silent
     * at low importance. The ongoing watch channel shows no badge.
     */
    private void channel(String id, String label, boolean loud) {
        var c = new NotificationChannel(id, label, loud ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
        if (loud) {
            var uri = Uri.parse("android.resource://" + getPackageName() + "/raw/saved");
            c.setSound(uri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        } else c.setSound(null, null);
        c.enableVibration(false);
        c.setShowBadge(!WATCH.equals(id));
        nm.createNotificationChannel(c);
    }

    private Notification.Builder note(String channel, String title, String text) {
        return new Notification.Builder(this, channel)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(open).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
    }

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("receipts", MODE_PRIVATE);
        nm = getSystemService(NotificationManager.class);
        open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        channel(WATCH, "USB listener", false);
        channel(LOUD, "Transfer completed", true);
        channel(QUIET, "Silent transfers", false);
        var watch = note(WATCH, "Drop!sh · USB alerts on", "Tap to change background alerts.")
                .setOngoing(true).setAutoCancel(false).setShowWhen(false).build();
        // From API 34 a foreground service has to declare its type.
        if (Build.VERSION.SDK_INT >= 34) startForeground(101, watch, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(101, watch);
        active = true;
        thread.start();
        worker = new Handler(thread.getLooper());
        var battery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // RECEIVER_NOT_EXPORTED is passed from API 33, where the flag was introduced.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(power, battery, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(power, battery);
        worker.post(poll);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Keep running only while background alerts are enabled and notifications are allowed.
        if (!(prefs.getBoolean(ENABLED, false) && nm.areNotificationsEnabled())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // stopped is set first so a poll in progress won't post itself again after the callbacks
        // are removed.
        active = false; stopped = true; unregisterReceiver(power);
        worker.removeCallbacksAndMessages(null); thread.quitSafely();
        main.removeCallbacksAndMessages(null); super.onDestroy();
    }

    private final BroadcastReceiver power = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // EXTRA_PLUGGED is 0 on battery. Reposting poll runs a check at once. When unplugged
            // that run doesn't reschedule itself, so polling stops until power returns.
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            worker.removeCallbacks(poll); worker.post(poll);
        }
    };

    /**
     * Returns the content only if the stream holds exactly length bytes. A shorter stream fails
     * readFully, and a longer or missing one gives null. For example, length 37 fits "DONE " plus
     * a 32-character key.
     */
    private String read(String value, int length) {
        if (value.isEmpty()) return null;
        try (var in = getContentResolver().openInputStream(Uri.parse(value))) {
            var bytes = new byte[length];
            new DataInputStream(in).readFully(bytes);
            return in.read() == -1 ? new String(bytes, "US-ASCII") : null;
        } catch (Exception e) { return null; }
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (stopped) return;
            // Removes any queued copy, so a run started by the battery receiver doesn't leave two
            // loops going.
            worker.removeCallbacks(this);
            try {
                // When unplugged, work happens only on the very first pass, while nextCleanup is
                // still 0.
                if (plugged || nextCleanup == 0) {
                    check();
                    if (SystemClock.elapsedRealtime() >= nextCleanup) {
                        CleanupJob.check(getApplicationContext());
                        // Sweep leftover copies at most every five seconds.
                        nextCleanup = SystemClock.elapsedRealtime() + 5_000;
                    }
                }
                if (!plugged) incoming.pause(SystemClock.elapsedRealtime());
            } finally {
                // Keep polling every second while plugged in, even if this iteration failed.
                if (!stopped && plugged) worker.postDelayed(this, 1_000);
            }
        }
    };

    private void check() {
        String arrivalMarker = prefs.getString("arrivalMarker10", "");
        String arrival = read(arrivalMarker, 8);
        // The stored marker URI string serves as the provider, so a new marker URI resets the
        // baseline. A change posts an incoming alert.
        if (incoming.observe(arrivalMarker, arrival, SystemClock.elapsedRealtime())) {
            main.post(() -> complete(true, null));
        }

        String pending = prefs.getString("pendingSound", "");
        // An upload is announced only when the pending value is also the latest one.
        if (pending.isEmpty() || !pending.equals(prefs.getString("last", ""))) {
            return;
        }
        // Announce the upload only once every file in the batch has a confirmed receipt.
        var batch = prefs.getStringSet("batch", Collections.emptySet());
        if (batch.isEmpty()) return;
        for (String id : batch) {
            if (stopped) return;
            String value = prefs.getString("id." + id, "");
            // An entry counts as confirmed if it is "ok", written by CleanupJob's remember, or a
            // URI whose content is exactly "DONE " plus the id. Any other entry stops the check
            // until the next poll.
            if (!"ok".equals(value) && !("DONE " + id).equals(read(value, 37))) return;
        }
        main.post(() -> complete(false, pending));
    }

    private void complete(boolean incoming, String upload) {
        // Runs on the main thread, so enabled, pending and last are checked again. Removing
        // pendingSound makes sure an upload is announced once.
        if (stopped || !prefs.getBoolean(ENABLED, false)) return;
        if (!incoming) {
            if (!upload.equals(prefs.getString("pendingSound", ""))) return;
            if (!upload.equals(prefs.getString("last", ""))) return;
            prefs.edit().remove("pendingSound").apply();
        }
        if (MainActivity.playVisibleArrival()) return;
        // Incoming alerts always count as complete. An upload counts only if the stored failed
        // count is 0.
        boolean complete = incoming || prefs.getInt("failed", 0) == 0;
        boolean loud = prefs.getBoolean("phoneSounds", true) &&
                getSystemService(AudioManager.class).getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        String text = incoming ? "Files received from your Mac." : complete ? "Your Mac confirmed the transfer."
                : "Some files couldn’t be prepared. Tap to check.";
        try {
            // Separate ids 102 and 103 mean each kind replaces only its own earlier notice. If
            // posting is refused, the service stops.
            nm.notify(incoming ? 102 : 103, note(loud ? LOUD : QUIET, "Drop!sh", text).setShowWhen(true).build());
        } catch (SecurityException ignored) { stopSelf(); }
    }
}
