package studio.telrotro.dropish;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static studio.telrotro.dropish.MainActivityTest.*;

@RunWith(RobolectricTestRunner.class)
public class CleanupJobTest {
    private Uri a, b;

    @Before public void setUp() throws Exception {
        MediaStoreStandIn.register();
        a = Phone.download("a.pdf", "first".getBytes(StandardCharsets.UTF_8));
        b = Phone.download("b.jpg", "second file".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the job without JobParameters; true from onStartJob means work continues afterwards,
     * so the helper waits until the shadow reports jobFinished.
     */
    private static void runJob() throws Exception {
        CleanupJob job = Robolectric.buildService(CleanupJob.class).create().get();
        assertTrue(job.onStartJob(null));
        Phone.await(() -> shadowOf(job).getIsJobFinished());
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    /**
     * Finds a row by display name in any folder and returns its row URI; the test fails if no row
     * matches.
     */
    private static Uri row(MainActivity activity, String name) {
        try (Cursor c = activity.getContentResolver().query(MediaStoreStandIn.BASE, new String[] {"_id"},
                "_display_name=?", new String[] {name}, null)) {
            assertTrue(c.moveToFirst());
            return Uri.withAppendedPath(MediaStoreStandIn.BASE, c.getString(0));
        }
    }

    @Test public void confirmedCopyAndItsReceiptAreDeleted() throws Exception {
        MainActivity activity = launch(share(a, b));
        List<String> copies = rows(activity, "DS1_", false);
        // Copy names are DS1_<32-hex id>_..., so characters 4 to 35 are the transfer id, which
        // also names the receipt DR4_<id>.txt.
        String first = copies.get(0).substring(4, 36), second = copies.get(1).substring(4, 36);
        Mac.confirm(activity.getContentResolver(), first::equals);
        runJob();
        // Only the confirmed first copy and its receipt are gone; the second copy and its receipt
        // remain.
        assertEquals(List.of(copies.get(1)), rows(activity, "DS1_", false));
        assertEquals(List.of("DR4_" + second + ".txt"), rows(activity, "DR4_", false));
        // After its receipt is deleted, a recheck must still count the first file as saved.
        Phone.find(activity, "Check again").performClick();
        Phone.await(() -> status(activity).equals("1 of 2 saved on Mac"));
        assertEquals("1 of 2 saved on Mac", status(activity));
    }

    @Test public void copiesThatAreNotProvablyConfirmedAndUnchangedStay() throws Exception {
        Uri c = Phone.download("c.txt", "third".getBytes(StandardCharsets.UTF_8));
        Uri d = Phone.download("d.txt", "fourth".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = launch(share(a, b, c, d));
        List<String> copies = rows(activity, "DS1_", false);
        // All four receipts are confirmed, then each copy is disturbed in a different way so that
        // none qualifies.
        Mac.confirm(activity.getContentResolver(), id -> true);
        String id = copies.get(0).substring(4, 36);
        // The first receipt gains a trailing newline, so its content differs from the confirmed
        // text even though it still starts with DONE.
        write(row(activity, "DR4_" + id + ".txt"), "DONE " + id + "\n");
        // The second copy grows by one byte, so its size no longer matches.
        write(row(activity, copies.get(1)), "second file!");
        // The third copy keeps its length but changes its bytes, so only the recorded hash can
        // tell.
        write(row(activity, copies.get(2)), "THIRD");
        // The fourth copy is reassigned to another owner package.
        ContentValues other = new ContentValues();
        other.put(MediaStore.Downloads.OWNER_PACKAGE_NAME, "com.example.other");
        activity.getContentResolver().update(row(activity, copies.get(3)), other, null, null);
        runJob();
        // All four copies stay, and all four stay tracked.
        assertEquals(copies, rows(activity, "DS1_", false));
        assertEquals(4, activity.getSharedPreferences("transferCopies", 0).getAll().size());
    }

    @Test public void invalidTicketsAndUrisOutsideDownloadsAreNotTracked() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        String key = "0123456789abcdef0123456789abcdef";
        byte[] sha = new byte[32];
        // A well-formed copy name: DS1_, the 32-hex key, the first 24 hex characters of the hash,
        // then the file name.
        String name = "DS1_" + key + "_" + TransferCleanup.hex(sha).substring(0, 24) + "_a.pdf";
        Uri receipt = Uri.withAppendedPath(MediaStoreStandIn.BASE, "2");
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // Each call breaks one rule: a key that is not 32 hex, a name without the DS1_ form, and a
        // URI from the Images collection rather than Downloads.
        CleanupJob.track(app, "not-a-key", new CleanupJob.Copy(a, name, 5, sha), receipt);
        CleanupJob.track(app, key, new CleanupJob.Copy(a, "a.pdf", 5, sha), receipt);
        CleanupJob.track(app, key, new CleanupJob.Copy(image, name, 5, sha), receipt);
        assertTrue(app.getSharedPreferences("transferCopies", 0).getAll().isEmpty());
        // The same call with every part valid stores exactly one entry.
        CleanupJob.track(app, key, new CleanupJob.Copy(a, name, 5, sha), receipt);
        assertEquals(1, app.getSharedPreferences("transferCopies", 0).getAll().size());
    }
}
