package studio.telrotro.dropish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Uri a, b;

    @Before public void setUp() throws Exception {
        MediaStoreStandIn.register();
        a = Phone.download("a.pdf", "first".getBytes(StandardCharsets.UTF_8));
        b = Phone.download("b.jpg", "second file".getBytes(StandardCharsets.UTF_8));
    }

    static MainActivity launch(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume; preparing the copies
        // continues after that, so launch pumps the looper until the status no longer starts with
        // Preparing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView status = Phone.statusView(activity);
        Phone.await(() -> !status.getText().toString().startsWith("Preparing"));
        return activity;
    }

    static Intent share(Uri... files) {
        // putParcelableArrayListExtra needs an ArrayList, so the immutable List.of is copied into
        // one.
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(files)));
    }

    /** Names, and contents when asked, of the rows under Download/Drop!sh/ whose name starts with prefix. */
    static List<String> rows(Activity activity, String prefix, boolean content) throws Exception {
        List<String> out = new ArrayList<>();
        // Ordering by _id gives insertion order, so list positions follow the order in which files
        // were shared.
        try (Cursor c = activity.getContentResolver().query(MediaStoreStandIn.BASE, new String[] {"_id", "_display_name"},
                "relative_path=? AND _display_name LIKE ?", new String[] {TransferCleanup.DIR, prefix + "%"}, "_id")) {
            while (c.moveToNext()) out.add(content ? Mac.read(activity.getContentResolver(),
                    Uri.withAppendedPath(MediaStoreStandIn.BASE, c.getString(0))) : c.getString(1));
        }
        return out;
    }

    /** Overwrites the row's file with text, as another app or the Mac would. */
    static void write(Uri uri, String text) throws Exception {
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri, "w")) {
            // US_ASCII encoding writes any non-ASCII character as '?'.
            out.write(text.getBytes(StandardCharsets.US_ASCII));
        }
    }

    /**
     * Reads the transfer card's first line through Phone.statusView.
     */
    static String status(MainActivity activity) { return Phone.statusView(activity).getText().toString(); }

    @Test public void opensWithEveryViewAndPublishesTheVersionNoteOnce() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Waits for the "report" string in receipts to be filled in before counting views and note
        // rows.
        Phone.await(() -> !activity.getSharedPreferences("receipts", 0).getString("report", "").isEmpty());
        List<ImageView> images = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), images);
        // Sixteen image views are expected, and each must have a drawable.
        assertEquals(16, images.size());
        for (ImageView image : images) assertNotNull(image.getDrawable());
        assertEquals("Ready to send", status(activity));
        assertNotNull(Phone.find(activity, "v1.7"));
        // The version note is named DSV_7_ followed by digits, with .txt, and its content is
        // Drop!sh7.
        assertTrue(rows(activity, "DSV_7_", false).get(0).matches("DSV_7_\\d+\\.txt"));
        assertEquals(List.of("Drop!sh7"), rows(activity, "DSV_", true));
        launch(new Intent(Intent.ACTION_MAIN));
        // A second launch must not add another note; the sleep leaves time for any background
        // write before the rows are counted.
        Thread.sleep(300);
        assertEquals(1, rows(activity, "DSV_", false).size());
    }

    private static void collect(View view, List<ImageView> images) {
        if (view instanceof ImageView image) images.add(image);
        // Depth-first walk of the view tree that collects every ImageView.
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), images);
    }

    @Test public void shareCopiesEachFileWithItsReceipt() throws Exception {
        MainActivity activity = launch(share(a, b));
        List<String> copies = rows(activity, "DS1_", false);
        assertEquals(2, copies.size());
        // Copy names are DS1_, a 32-hex id, an underscore, 24 hex characters, then the original
        // file name.
        assertTrue(copies.get(0).matches("DS1_[0-9a-f]{32}_[0-9a-f]{24}_a\\.pdf"));
        assertEquals(List.of("first", "second file"), rows(activity, "DS1_", true));
        for (String copy : copies) {
            String id = copy.substring(4, 36);
            // Each receipt starts as WAIT followed by its copy's id.
            assertEquals(List.of("WAIT " + id), rows(activity, "DR4_" + id, true));
        }
        // The batch set in receipts holds one entry for each copied file.
        assertEquals(2, activity.getSharedPreferences("receipts", 0).getStringSet("batch", null).size());
        assertEquals("Waiting for Mac", status(activity));

        MainActivity text = launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        // Shared plain text becomes a third copy; it is at index 2 because rows sorts by _id.
        assertTrue(rows(text, "DS1_", false).get(2).endsWith("_Shared text.txt"));

        launch(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.pdf")));
        assertEquals("Select local files to share.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows(activity, "DS1_", false).size());
    }

    @Test public void pickersStartWithTheirTypeAndFolderAndCopyTheResult() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The Screenshots shortcut opens ACTION_OPEN_DOCUMENT for images, starting in
        // primary:Pictures/Screenshots.
        Phone.find(activity, "Screenshots").performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals("primary:Pictures/Screenshots", DocumentsContract.getDocumentId(pick.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)));
        ((View) Phone.find(activity, "Select files or drop them here").getParent()).performClick();
        // Tapping the send card opens the general picker, with any type and no starting folder.
        var forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("*/*", forResult.intent.getType());
        assertNull(forResult.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        Intent result = new Intent();
        // A multi-select result carries its files as ClipData items, and both are copied.
        result.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(a)));
        result.getClipData().addItem(new ClipData.Item(b));
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, result);
        Phone.await(() -> status(activity).startsWith("Waiting"));
        assertEquals(2, rows(activity, "DS1_", false).size());
    }

    @Test public void dropOntoTheSendCardCopiesTheFiles() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        View card = (View) Phone.find(activity, "Select files or drop them here").getParent();
        ClipData clip = new ClipData("files", new String[] {"*/*"}, new ClipData.Item(a));
        clip.addItem(new ClipData.Item(b));
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip).build();
        // The drag listener is read from the view's private listener info so the drop can be
        // delivered directly; true means the drop was accepted.
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(card, "mListenerInfo"), "mOnDragListener");
        assertTrue(listener.onDrag(card, drop));
        Phone.await(() -> status(activity).startsWith("Waiting"));
        assertEquals(List.of("first", "second file"), rows(activity, "DS1_", true));
    }

    @Test public void statusCountsConfirmedReceipts() throws Exception {
        MainActivity activity = launch(share(a, b));
        String first = rows(activity, "DS1_", false).get(0).substring(4, 36);
        // The filter passes only the first id, so confirm reports one receipt.
        assertEquals(1, Mac.confirm(activity.getContentResolver(), first::equals));
        Phone.await(() -> status(activity).equals("1 of 2 saved on Mac"));
        assertEquals("1 of 2 saved on Mac", status(activity));
        assertEquals(View.VISIBLE, Phone.find(activity, "Check again").getVisibility());
        Mac.confirm(activity.getContentResolver(), id -> true);
        Phone.await(() -> status(activity).equals("2 files saved on Mac"));
        assertEquals("2 files saved on Mac", status(activity));

        MainActivity failed = launch(share(Uri.withAppendedPath(MediaStoreStandIn.BASE, "999")));
        Phone.await(() -> status(failed).equals("Couldn’t send"));
        assertEquals("Couldn’t send", status(failed));
    }

    @Test public void soundsPlayOnlyWhileOnAndTheSwitchFlipsThem() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The SoundPool is taken from the activity's private field; marking both raw sounds as
        // loaded lets their playback be recorded.
        var pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "pool"));
        int prepared = activity.getResources().getIdentifier("prepared", "raw", activity.getPackageName());
        int saved = activity.getResources().getIdentifier("saved", "raw", activity.getPackageName());
        pool.notifyResourceLoaded(prepared, true);
        pool.notifyResourceLoaded(saved, true);
        Phone.find(activity, "Recents").performClick();
        var pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A single pick returns its URI as data rather than as ClipData.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(a));
        Phone.await(() -> status(activity).startsWith("Waiting"));
        assertTrue(pool.wasResourcePlayed(prepared));
        Mac.confirm(activity.getContentResolver(), id -> true);
        Phone.await(() -> status(activity).equals("1 file saved on Mac"));
        assertTrue(pool.wasResourcePlayed(saved));

        pool.clearPlayed();
        // Switching sounds off stores phoneSounds false and relabels the switch; after that, the
        // second transfer plays neither sound.
        Phone.find(activity, "Phone sounds").performClick();
        assertFalse(activity.getSharedPreferences("receipts", 0).getBoolean("phoneSounds", true));
        assertEquals("Sound off", ((TextView) Phone.find(activity, "Sound off")).getText().toString());
        // The same pick intent is reused to deliver b as a new result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(b));
        Phone.await(() -> status(activity).startsWith("Waiting"));
        Mac.confirm(activity.getContentResolver(), id -> true);
        Phone.await(() -> status(activity).equals("1 file saved on Mac"));
        assertFalse(pool.wasResourcePlayed(prepared));
        assertFalse(pool.wasResourcePlayed(saved));
    }

    @Test public void usbSetupOpensHelpWhoseButtonStartsDeveloperSettings() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        Phone.find(activity, "USB setup").performClick();
        // The dialog is shown through the main looper, so the looper is idled before and after the
        // click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        help.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void siteButtonOpensTheSiteInABrowser() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        Phone.find(activity, "Open SHY website").performClick();
        // The site button starts ACTION_VIEW with the site URL, for a browser to handle.
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://studio.example/", site.getDataString());
    }
}
