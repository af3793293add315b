/*
 * Checks the TransferAlerts service, which posts notifications while the screen is hidden: id 103
 * for the outcome of a transfer and id 102 for files arriving from the Mac. Each test hides a
 * MainActivity by pausing it, then starts the service with the ENABLED preference set. The
 * service's polling runs while Phone.await or settle pumps the main looper.
 */
package studio.telrotro.dropish;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static studio.telrotro.dropish.MainActivityTest.*;

@RunWith(RobolectricTestRunner.class)
public class TransferAlertsTest {
    private ServiceController<TransferAlerts> service;
    private SharedPreferences prefs;
    private NotificationManager nm;

    @Before public void setUp() {
        MediaStoreStandIn.register();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("receipts", 0);
        nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /**
     * Destroys any service a test started, so its polling stops before the next test.
     */
    @After public void tearDown() { if (service != null) service.destroy(); }

    /** Shares the files on a screen that is then hidden, so alerts go to notifications. */
    private void shareHidden(Uri... files) throws Exception {
        var screen = Robolectric.buildActivity(MainActivity.class, share(files)).setup();
        Phone.await(() -> status(screen.get()).equals("Waiting for Mac"));
        screen.pause();
        Mac.confirm(screen.get().getContentResolver(), id -> true);
    }

    /** Starts the service as the system does, with alerts turned on as another version would. */
    private TransferAlerts start(boolean enabled) {
        prefs.edit().putBoolean(TransferAlerts.ENABLED, enabled).apply();
        // startCommand(0, 1) delivers onStartCommand with no flags and start id 1.
        service = Robolectric.buildService(TransferAlerts.class).create().startCommand(0, 1);
        return service.get();
    }

    /** Lets a few polls of the service run. */
    private static void settle() throws InterruptedException {
        // Waits a fixed 2.5 s by giving await a condition that only time satisfies.
        long end = System.currentTimeMillis() + 2_500;
        Phone.await(() -> System.currentTimeMillis() > end);
    }

    private String text(int id) {
        Notification notice = shadowOf(nm).getNotification(id);
        // Returns null when no notification with that id is posted.
        return notice == null ? null : notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test public void confirmedUploadIsAnnouncedOnceAndAFailedItemAsksToCheck() throws Exception {
        shareHidden(Phone.download("a.pdf", "first".getBytes(StandardCharsets.UTF_8)),
                Phone.download("b.jpg", "second".getBytes(StandardCharsets.UTF_8)));
        start(true);
        Phone.await(() -> text(103) != null);
        assertEquals("Your Mac confirmed the transfer.", text(103));
        // After the notice is cancelled and polls run again, the same confirmation must not be
        // posted a second time.
        nm.cancel(103);
        settle();
        assertNull(text(103));
        service.destroy();

        // Second round: one real file and the missing row 999, so one item fails and the notice
        // asks the user to check.
        shareHidden(Phone.download("c.txt", "third".getBytes(StandardCharsets.UTF_8)),
                Uri.withAppendedPath(MediaStoreStandIn.BASE, "999"));
        start(true);
        Phone.await(() -> text(103) != null);
        assertEquals("Some files couldn’t be prepared. Tap to check.", text(103));
    }

    @Test public void changedArrivalMarkerPostsTheIncomingNotice() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().pause();
        Uri marker = Phone.download("marker.txt", "SHY90000".getBytes(StandardCharsets.US_ASCII));
        // The marker's URI is stored under arrivalMarker10 for the service to read.
        prefs.edit().putString("arrivalMarker10", marker.toString()).apply();
        start(true);
        settle();
        assertNull("the first reading posts nothing", text(102));
        // Changing the marker from SHY90000 to SHY90001 is a valid change from the baseline, so
        // the incoming notice is posted.
        write(marker, "SHY90001");
        Phone.await(() -> text(102) != null);
        assertEquals("Files received from your Mac.", text(102));
    }

    @Test public void alertsSwitchedOffStopTheService() {
        // With ENABLED false, the service stops itself as soon as it starts.
        assertTrue(shadowOf(start(false)).isStoppedBySelf());
    }
}
