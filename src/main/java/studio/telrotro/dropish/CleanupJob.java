/*
 * Tracks app-made copies in the public Downloads collection and deletes each one once its receipt
 * confirms the transfer. track stores one ticket per key in a preferences journal and schedules a
 * job. Both that job and check run sweep on one shared single-thread executor, so sweeps never
 * overlap. sweep hands each decoded ticket to TransferCleanup.clean through the MediaStore-backed
 * Store and drops entries that were cleaned. Entries that are left over cause another run to be
 * scheduled.
 */
package studio.telrotro.dropish;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CleanupJob extends JobService {
    /**
     * The digest is kept as lowercase hex so it can be compared with the hex that clean computes.
     */
    static final class Copy {
        final Uri uri; final String name, sha; final long length;

        Copy(Uri uri, String name, long length, byte[] sha) {
            this.uri = uri; this.name = name; this.length = length;
            this.sha = TransferCleanup.hex(sha);
        }
    }

    private static final int ID = 71_910;
    static final Uri BASE = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    /**
     * Having a single worker keeps sweeps from check and from job runs serial, so they never race
     * on the same journal entries.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * This flag collapses repeated check calls into one queued sweep. It is cleared only after
     * that sweep ends.
     */
    private static final AtomicBoolean queued = new AtomicBoolean();
    private Future<?> task; private JobParameters current;

    private static SharedPreferences journal(Context context) {
        return context.getSharedPreferences("transferCopies", MODE_PRIVATE);
    }

    /**
     * Accepts only URIs that are exactly a row of BASE. A URI with a parsable id under another
     * collection throws.
     */
    private static long insertedId(Uri uri) {
        long id = ContentUris.parseId(uri);
        if (!ContentUris.withAppendedId(BASE, id).equals(uri)) throw new IllegalArgumentException();
        return id;
    }

    /**
     * Any failure, such as an invalid ticket or a URI outside BASE, leaves the journal untouched.
     * A job is scheduled only after a successful synchronous commit. Tracking the same key again
     * overwrites the earlier ticket.
     */
    static void track(Context app, String key, Copy copy, Uri receipt) {
        boolean written;
        try {
            var ticket = new TransferCleanup.Ticket(key, insertedId(copy.uri), insertedId(receipt),
                    copy.name, copy.length, copy.sha);
            written = journal(app).edit().putString(key, ticket.encode()).commit();
        } catch (Exception e) { return; }
        if (written) schedule(app);
    }

    private static void schedule(Context context) {
        try {
            var scheduler = context.getSystemService(JobScheduler.class);
            // If a job is already pending it is left as is, so repeated calls don't replace it and
            // restart its ten-second delay.
            if (scheduler == null || scheduler.getPendingJob(ID) != null) return;
            scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, CleanupJob.class))
                    .setMinimumLatency(10_000).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        } catch (RuntimeException ignored) {}
    }

    static void check(Context context) {
        if (!queued.compareAndSet(false, true)) return;
        var app = context.getApplicationContext();
        WORK.execute(() -> {
            // If entries remain after the sweep, a job is scheduled to retry. The finally block
            // clears the flag even when the sweep throws, so later checks can queue again.
            try { if (sweep(app)) schedule(app); } finally { queued.set(false); }
        });
    }

    private static boolean sweep(Context context) {
        SharedPreferences prefs = journal(context);
        Store store = new Store(context);
        for (var entry : prefs.getAll().entrySet()) {
            // An interrupt (job cancel) returns true so the remaining entries are retried later.
            if (Thread.currentThread().isInterrupted()) return true;
            try {
                var ticket = TransferCleanup.Ticket.decode(entry.getKey(), (String) entry.getValue());
                // An entry is removed only when clean returns true. Decode errors and failed
                // cleans are skipped and kept for the next sweep.
                if (TransferCleanup.clean(ticket, store)) prefs.edit().remove(ticket.key).apply();
            } catch (Exception ignored) {}
        }
        // apply updates the in-memory map at once, so this count already excludes the entries
        // removed above.
        return !prefs.getAll().isEmpty();
    }

    /**
     * Returning true keeps the job alive while the worker sweeps. jobFinished is posted to the
     * main thread, and only if params is still current, so a job stopped in the meantime is not
     * finished twice. A throw asks for a retry.
     */
    @Override public boolean onStartJob(JobParameters params) {
        current = params;
        task = WORK.submit(() -> {
            boolean more;
            try { more = sweep(getApplicationContext()); }
            catch (Throwable e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (current == params) { current = null; jobFinished(params, true); }
                });
                throw e;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (current == params) { current = null; jobFinished(params, more); }
            });
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Only the running job is cancelled, by interrupting its sweep. Returning true asks the
        // scheduler to retry.
        if (current == params) { current = null; if (task != null) task.cancel(true); }
        return true;
    }

    private static final class Store implements TransferCleanup.Store {
        final Context app; final ContentResolver resolver;
        private static final String[] FIELDS = {MediaStore.Downloads._ID, MediaStore.Downloads.RELATIVE_PATH,
                MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.SIZE, MediaStore.Downloads.OWNER_PACKAGE_NAME,
                MediaStore.Downloads.IS_PENDING};

        Store(Context app) { this.app = app; resolver = app.getContentResolver(); }
        private Uri row(long id) { return ContentUris.withAppendedId(BASE, id); }

        /**
         * A row counts as owned only when exactly one row matches id, the directory, the name, a
         * non-null size equal to length and this package as owner, and it is no longer pending.
         */
        @Override public boolean owned(long id, String name, long length) {
            try (var c = resolver.query(row(id), FIELDS, null, null, null)) {
                return c != null && c.getCount() == 1 && c.moveToFirst() && c.getLong(0) == id &&
                        TransferCleanup.DIR.equals(c.getString(1)) && name.equals(c.getString(2)) &&
                        !c.isNull(3) && c.getLong(3) == length && app.getPackageName().equals(c.getString(4)) &&
                        c.getInt(5) == 0;
            }
        }

        @Override public InputStream open(long id) throws Exception { return resolver.openInputStream(row(id)); }

        /**
         * This writes the same "id."+key entry that TransferAlerts reads, where "ok" counts as a
         * confirmed receipt.
         */
        @Override public boolean remember(String key) {
            return app.getSharedPreferences("receipts", MODE_PRIVATE).edit().putString("id." + key, "ok").commit();
        }

        /**
         * Ownership is checked again, and the delete repeats every condition in its selection. A
         * row that changed in between is therefore left alone, and success means exactly one row
         * was deleted.
         */
        @Override public boolean remove(long id, String name, long length) {
            if (Thread.currentThread().isInterrupted() || !owned(id, name, length)) return false;
            String[] args = {Long.toString(id), TransferCleanup.DIR, name, Long.toString(length), app.getPackageName()};
            return resolver.delete(row(id),
                    MediaStore.Downloads._ID + "=? AND " + MediaStore.Downloads.RELATIVE_PATH + "=? AND " +
                    MediaStore.Downloads.DISPLAY_NAME + "=? AND " + MediaStore.Downloads.SIZE + "=? AND " +
                    MediaStore.Downloads.OWNER_PACKAGE_NAME + "=? AND " + MediaStore.Downloads.IS_PENDING + "=0", args) == 1;
        }
    }
}
