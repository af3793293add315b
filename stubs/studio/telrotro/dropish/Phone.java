/*
 * The start: runs the app under Robolectric with the stand-ins. It puts the files named by
 * -Dshare=a.pdf,b.jpg under Download/, launches MainActivity with ACTION_SEND_MULTIPLE of their
 * URIs (a plain launch when none is named), prints the screen and the rows under Download/Drop!sh/,
 * lets the Mac stand-in confirm, runs the scheduled CleanupJob, prints them again and saves the
 * screen as target/screen.png.
 */
package studio.telrotro.dropish;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /** Runs the main looper, and lets the app's worker threads run, until done holds or 10 s pass. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Puts a file under Download/ through the MediaStore stand-in and returns its URI. */
    public static Uri download(String name, byte[] bytes) throws Exception {
        var resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("relative_path", "Download/");
        values.put("_display_name", name);
        String type = URLConnection.guessContentTypeFromName(name);
        values.put("mime_type", type == null ? "application/octet-stream" : type);
        Uri row = resolver.insert(MediaStoreStandIn.BASE, values);
        try (OutputStream out = resolver.openOutputStream(row, "w")) { out.write(bytes); }
        return row;
    }

    private static void print(MainActivity activity, TextView status) {
        var resolver = activity.getContentResolver();
        System.out.println("status: " + status.getText());
        System.out.println("detail: " + ((TextView) ((ViewGroup) status.getParent()).getChildAt(1)).getText());
        try (Cursor c = resolver.query(MediaStoreStandIn.BASE, new String[] {"_display_name", "_size"},
                "relative_path=?", new String[] {TransferCleanup.DIR}, "_id")) {
            while (c.moveToNext()) System.out.println("  Download/Drop!sh/" + c.getString(0) + "  " + c.getLong(1) + " B");
        }
    }

    @Test public void start() throws Exception {
        MediaStoreStandIn.register();
        ArrayList<Uri> files = new ArrayList<>();
        String share = System.getProperty("share", "");
        for (String path : share.split(",")) {
            if (path.isBlank()) continue;
            File local = new File(path.trim());
            files.add(download(local.getName(), Files.readAllBytes(local.toPath())));
        }
        Intent intent = files.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        TextView status = statusView(activity);
        await(() -> !status.getText().toString().startsWith("Preparing"));
        await(() -> !activity.getSharedPreferences("receipts", 0).getString("report", "").isEmpty());
        print(activity, status);
        System.out.println("Mac confirms " + Mac.confirm(activity.getContentResolver(), id -> true) + " receipt(s)");
        await(() -> !status.getText().toString().startsWith("Waiting"));
        print(activity, status);
        System.out.println("CleanupJob runs");
        CleanupJob job = Robolectric.buildService(CleanupJob.class).create().get();
        job.onStartJob(null);
        await(() -> shadowOf(job).getIsJobFinished());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        print(activity, status);
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(picture));
        try (var out = new FileOutputStream("target/screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen saved as target/screen.png");
    }

    /** The view whose text or content description is the given one. */
    public static View find(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** The transfer card's first line: the card is the screen's third block, after header and send card. */
    public static TextView statusView(MainActivity activity) {
        var root = (ViewGroup) find(activity, "ON THIS PHONE").getParent();
        return (TextView) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
    }
}
