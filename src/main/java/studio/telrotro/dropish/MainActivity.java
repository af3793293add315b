/*
 * Runs the phone side of a USB file transfer: it builds the whole screen in code, takes files from
 * the document picker, a drop onto the send card or a share intent, and copies each into a folder
 * under Downloads with a content digest in its final name. For every prepared item it publishes a
 * small receipt text file and stores that receipt's URI in preferences. `refresh` then polls those
 * receipts on a background thread and shows how many have turned into the expected "DONE" text.
 * Two worker threads (copy and receipt check) hand results back with `runOnUiThread`, and the
 * `busy` flag keeps a new batch from starting while one is being copied. A `SoundPool` plays short
 * clips when a batch is prepared and when it is fully confirmed.
 */
package studio.telrotro.dropish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    /**
     * Relative MediaStore path used for staged copies, receipt files and version notes. The
     * trailing slash matters because it is passed as-is to `RELATIVE_PATH`.
     */
    private static final String DIR =
        Environment.DIRECTORY_DOWNLOADS + "/Drop!sh/";
    private static final String SOUND_PREF = "phoneSounds";
    private static final int sky = 0xFF69CAFF, navy = 0xFF091729,
        tile = 0xFF162B43, dim = 0xFFB1C8DE, white = 0xFFFFFFFF;
    private static final String SHY_SITE =
        "https://studio.example/";
    /**
     * Request code that `onActivityResult` checks, so only results from `pick` are treated as file
     * selections.
     */
    private static final int PICK = 119;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::refresh;
    /**
     * Cancels a clip that is still loading, so a sound queued by `play` is dropped if loading
     * takes longer than the 1.2 s delay set there.
     */
    private final Runnable clearPending = () -> pendingClip = 0;
    private TextView status, detail, retry, soundText;
    private LinearLayout soundButton;
    private FrameLayout soundTrack;
    private ImageView soundThumb;
    private ProgressBar progress;
    private SharedPreferences prefs;
    private SoundPool pool;
    /**
     * IDs of clips whose load completed with status 0. `play` only calls `SoundPool.play` for IDs
     * in this set and otherwise queues the clip in `pendingClip`.
     */
    private final Set<Integer> loaded = new HashSet<>();
    /**
     * Zero means "no clip". `play` ignores 0, and `pendingClip` is reset to 0 to cancel a queued
     * sound.
     */
    private int preparedClip, savedClip, pendingClip;
    /**
     * True from the start of `receive` until its worker posts back to the UI thread. While it is
     * set, picks, drops, shares and receipt checks are refused.
     */
    private volatile boolean busy;
    /**
     * `visible` tracks onResume/onPause so sounds and polling stop off screen. `checking` keeps
     * `refresh` from starting a second receipt thread while one is running.
     */
    private boolean visible, checking;
    /**
     * URI read grant from a drop. It must stay held until the copy worker finishes, then
     * `releaseDrag` drops it.
     */
    private DragAndDropPermissions dragGrant;
    private int version;
    /**
     * The activity between onResume and onPause, read on the main thread by `playVisibleArrival`.
     */
    private static MainActivity shown;

    /**
     * Converts dp to pixels with the display density, rounding to the nearest pixel; for example
     * 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    private TextView text(LinearLayout root, String message, int sp, int color,
            boolean bold, int topMarginDp) {
        TextView v = add(root, new TextView(this), topMarginDp);
        v.setText(message);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        v.setLineSpacing(dp(2), 1f);
        return v;
    }

    /**
     * Appends the child at full width and wrapped height with a dp top margin, and returns it
     * typed so callers can keep configuring it.
     */
    private <T extends View> T add(LinearLayout root, T child, int topMarginDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(topMarginDp);
        root.addView(child, p);
        return child;
    }

    /**
     * Horizontal row with vertically centred children, used for the header, tile rows and footer.
     */
    private LinearLayout line(LinearLayout root, int topMarginDp) {
        LinearLayout row = add(root, new LinearLayout(this), topMarginDp);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Width 0 with weight 1 makes the text take whatever space its row has left after fixed-size
     * siblings such as icons.
     */
    private void expand(TextView v) {
        v.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    private ImageView icon(LinearLayout root, String name, int wDp, int hDp,
            String description) {
        ImageView v = new ImageView(this);
        // Drawables are looked up by name at run time. A name with no matching resource yields id
        // 0, which leaves the image empty rather than failing.
        v.setImageResource(getResources().getIdentifier(name, "drawable", getPackageName()));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(v, new LinearLayout.LayoutParams(dp(wDp), dp(hDp)));
        v.setContentDescription(description);
        return v;
    }

    /**
     * Adds a ripple foreground masked by a rounded shape, so the touch feedback follows the 16 dp
     * corners of the backgrounds drawn elsewhere.
     */
    private void tappable(View v, View.OnClickListener click) {
        v.setForeground(new RippleDrawable(
            ColorStateList.valueOf(0x4469CAFF), null, shape(white, 16)));
        v.setFocusable(true);
        v.setOnClickListener(click);
    }

    /**
     * Opens the system document picker with multiple selection allowed. The selection comes back
     * through `onActivityResult`, and nothing opens while a batch is being copied.
     */
    private void pick(String relative, String type) {
        if (busy) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // When a folder is given, the picker is hinted to start there on primary external storage.
        // The empty string used by "All files" points at the storage root, and null gives no hint.
        if (relative != null)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                    "primary:" + relative));
        try {
            startActivityForResult(intent, PICK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Use Share → Drop!sh in your files app.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates a single-stream pool for UI sounds and starts loading both clips. Loading is
     * asynchronous, so the clip IDs exist right away but are only playable once the listener
     * records them in `loaded`.
     */
    private void loadSounds() {
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            pool = new SoundPool.Builder().setMaxStreams(1)
                .setAudioAttributes(attributes).build();
            pool.setOnLoadCompleteListener((source, clip, status) -> {
                // Callbacks from a pool that was already released (and so is no longer `pool`) and
                // failed loads are ignored.
                if (source != pool || status != 0) return;
                loaded.add(clip);
                // Plays a clip that `play` asked for while it was still loading, provided the
                // request has not been cancelled in the meantime.
                if (clip == pendingClip) {
                    pendingClip = 0;
                    play(clip);
                }
            });
            preparedClip = pool.load(this,
                getResources().getIdentifier("prepared", "raw", getPackageName()), 1);
            savedClip = pool.load(this,
                getResources().getIdentifier("saved", "raw", getPackageName()), 1);
        } catch (RuntimeException e) {
            releaseSounds();
        }
    }

    /**
     * Cancels any queued clip and its timeout before releasing the pool, so a late callback or
     * timer finds nothing to act on.
     */
    private void releaseSounds() {
        pendingClip = 0;
        handler.removeCallbacks(clearPending);
        if (pool != null) {
            pool.release();
            pool = null;
        }
        loaded.clear();
    }

    private boolean soundOn() {
        return prefs.getBoolean(SOUND_PREF, true);
    }

    /**
     * Plays only when the screen is visible, sounds are switched on and the clip ID is real. An
     * unloaded clip is queued for at most 1.2 s instead of being played.
     */
    private void play(int clip) {
        if (!visible || !soundOn() || pool == null || clip == 0) return;
        try {
            AudioManager audio = getSystemService(AudioManager.class);
            // Silent and vibrate ringer modes suppress the clip entirely.
            if (audio == null || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                return;
            if (!loaded.contains(clip)) {
                pendingClip = clip;
                handler.removeCallbacks(clearPending);
                handler.postDelayed(clearPending, 1_200);
                return;
            }
            pool.play(clip, 1, 1, 1, 0, 1);
        } catch (RuntimeException ignored) {
            // Audio is never required to transfer a file.
        }
    }

    /**
     * Builds a row that works as a switch: the label, plus a track whose thumb moves from side to
     * side. The sound preference is the only state, and `drawSwitch` redraws everything from it.
     */
    private void addSoundSwitch(LinearLayout root) {
        soundButton = add(root, new LinearLayout(this), 12);
        soundButton.setGravity(Gravity.CENTER_VERTICAL);
        soundButton.setMinimumHeight(dp(56));
        soundButton.setPadding(dp(16), dp(9), dp(12), dp(9));
        soundButton.setBackground(shape(0xFF10243A, 16));
        soundText = text(soundButton, "Sound on", 15, white, true, 0);
        expand(soundText);
        soundText.setPadding(0, 0, dp(12), 0);

        soundTrack = new FrameLayout(this);
        soundTrack.setPadding(dp(4), dp(3), dp(4), dp(3));
        soundButton.addView(soundTrack, new LinearLayout.LayoutParams(dp(56), dp(31)));
        soundThumb = new ImageView(this);
        soundThumb.setImageResource(
            getResources().getIdentifier("drop", "drawable", getPackageName()));
        soundThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        soundTrack.addView(soundThumb, new FrameLayout.LayoutParams(dp(25), dp(25)));

        // Reports the row to accessibility services as a checkable switch whose checked state is
        // read from the preference each time the node is built.
        soundButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Switch");
                info.setCheckable(true);
                info.setChecked(soundOn());
            }
        });
        soundButton.setContentDescription("Phone sounds");
        soundText.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The platform click sound is turned off for this row, so toggling does not itself make a
        // noise.
        soundButton.setSoundEffectsEnabled(false);
        tappable(soundButton, v -> {
            // Flips the stored value and redraws. Turning on plays a preview of the prepared clip;
            // turning off cancels any queued clip and pauses whatever the pool is playing.
            prefs.edit().putBoolean(SOUND_PREF, !soundOn()).apply();
            drawSwitch();
            if (soundOn()) play(preparedClip);
            else {
                pendingClip = 0;
                if (pool != null) pool.autoPause();
            }
        });
        drawSwitch();
    }

    /**
     * Redraws label, track colour, thumb tint and thumb position from the preference. It is also
     * called in `onResume`, so the switch reflects the stored value when the screen comes back.
     */
    private void drawSwitch() {
        boolean on = soundOn();
        soundText.setText(on ? "Sound on" : "Sound off");
        soundTrack.setBackground(shape(on ? sky : 0xFF39506A, 16));
        soundThumb.setColorFilter(on ? 0xFF6A321B : white);
        FrameLayout.LayoutParams thumb =
            (FrameLayout.LayoutParams) soundThumb.getLayoutParams();
        // The thumb sits at the end of the track when sound is on and at the start when it is off.
        thumb.gravity = (on ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
        soundThumb.setLayoutParams(thumb);
    }

    private void addSiteButton(LinearLayout root) {
        LinearLayout button = new LinearLayout(this);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription("Open SHY website");
        root.addView(button, new LinearLayout.LayoutParams(dp(78), dp(48)));
        LinearLayout badge = new LinearLayout(this);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(shape(tile, 15));
        button.addView(badge, new LinearLayout.LayoutParams(dp(74), dp(34)));
        icon(badge, "shy", 39, 21, null);
        icon(badge, "outbound", 16, 16, null);
        // Opens the site in a browser and shows a toast with the address if no browser is
        // available.
        tappable(button, ignored -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SHY_SITE))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Open " + SHY_SITE + " in a browser.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The row is forced left-to-right, so the icon stays on the left and the wordmark (gravity
     * RIGHT) stays on the right even in right-to-left locales.
     */
    private void header(LinearLayout root) {
        LinearLayout row = line(root, 0);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        icon(row, "bird", 52, 52, null);

        FrameLayout letterSpace = new FrameLayout(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(52), 1);
        p.leftMargin = dp(12);
        row.addView(letterSpace, p);
        ImageView wordmark = new ImageView(this);
        wordmark.setImageResource(
            getResources().getIdentifier("wordmark", "drawable", getPackageName()));
        wordmark.setContentDescription("Drop!sh");
        wordmark.setAccessibilityHeading(true);
        wordmark.setAdjustViewBounds(true);
        wordmark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        wordmark.setMaxWidth(dp(168));
        wordmark.setMaxHeight(dp(48));
        letterSpace.addView(wordmark,
            new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    /**
     * Adds one of two equal-width cells to a row. Tapping it opens the picker at `relative` with
     * MIME filter `type`. A left margin is added only when the cell is not the first in its row.
     */
    private void tile(LinearLayout row, String label, String iconName,
            String relative, String type) {
        LinearLayout cell = new LinearLayout(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (row.getChildCount() != 0) p.leftMargin = dp(10);
        row.addView(cell, p);
        cell.setMinimumHeight(dp(56));
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setPadding(dp(12), dp(9), dp(8), dp(9));
        cell.setBackground(shape(tile, 16));
        icon(cell, iconName, 23, 23, null);
        TextView labelView = text(cell, label, 15, white, true, 0);
        expand(labelView);
        labelView.setPadding(dp(8), 0, 0, 0);
        // Only the second cell installs the listener, so each row gets exactly one and it can
        // re-lay out both children.
        if (row.getChildCount() == 2) {
            // Stack the pair when two of the widest labels don't fit side by side.
            row.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                // The threshold uses the width of the label "Screenshots" plus 60 dp for icon and
                // padding. For example, a 100 px label at density 2.5 gives 250 px, so a row
                // narrower than 2 × 250 + 25 = 525 px is stacked.
                int cellWidth = (int) Math.ceil(labelView.getPaint().measureText("Screenshots")) + dp(60);
                boolean stacked = (r - l) < cellWidth * 2 + dp(10);
                // Returns when the orientation is already right. Changing it causes another layout
                // pass, so without this check the listener would keep re-laying out the row.
                if (row.getOrientation() == (stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL))
                    return;
                row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                for (int i = 0; i < 2; i++) {
                    LinearLayout.LayoutParams child = new LinearLayout.LayoutParams(
                        stacked ? MATCH_PARENT : 0, WRAP_CONTENT, stacked ? 0 : 1);
                    // Only the second child gets spacing: 9 dp above it when stacked, 10 dp to its
                    // left when side by side.
                    if (i > 0)
                        if (stacked) child.topMargin = dp(9);
                        else child.leftMargin = dp(10);
                    row.getChildAt(i).setLayoutParams(child);
                }
            });
        }
        cell.setContentDescription(label);
        tappable(cell, v -> pick(relative, type));
    }

    /**
     * Shows the setup steps. The neutral button tries developer settings first and falls back to
     * the main settings screen if that activity cannot be started.
     */
    private void help() {
        new AlertDialog.Builder(this)
            .setTitle("Transfer over USB")
            .setMessage("1   Open Drop!sh on the Mac. Plug in your unlocked phone and choose File transfer in the USB notification.\n\n"
                + "2   Tap a folder here or use Share → Drop!sh in another app. "
                + "In split screen, drag files from a compatible app onto Send to Mac.\n\n"
                + "3   Check Receive on the Mac before unplugging. Change the destination there. "
                + "Extra copies stay in " + DIR + " until you remove them.\n\n"
                + "Below Audio and All files, the brown switch turns on phone sounds for prepared files and confirmed transfers. White mutes them. Mac sounds are separate.\n\n"
                + "If available, set Default USB configuration to File transfer in Developer options. This applies to all USB hosts. Use trusted ports and leave debugging off.")
            .setPositiveButton("Done", null)
            .setNeutralButton("USB setup", (d, w) -> {
                try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                } catch (Exception e) {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            }).show();
    }

    /**
     * Creates preferences, reads the version, builds every view, starts the sound loading and the
     * version note, and finally handles a share intent. The views must exist before `receive`
     * runs, because it writes to `status`, `detail`, `progress` and `retry`.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("receipts", MODE_PRIVATE);
        try {
            // On failure the fixed fallback value is used instead.
            version = (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (Exception ignored) { version = 7; }
        ScrollView screen = new ScrollView(this);
        screen.setBackgroundColor(navy);
        screen.setFillViewport(true);
        // Edge-to-edge inset control for gesture bars and cameras.
        screen.setOnApplyWindowInsetsListener((view, insets) -> {
            // On API 30 and later the padding comes from the system-bar and display-cutout insets;
            // older versions use the legacy system-window insets. Either way, content is kept
            // clear of the bars.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        getWindow().setStatusBarColor(navy);
        getWindow().setNavigationBarColor(navy);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(17), dp(12), dp(17), dp(10));
        screen.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(screen);
        loadSounds();

        header(root);
        LinearLayout sendCard = add(root, new LinearLayout(this), 13);
        sendCard.setOrientation(LinearLayout.VERTICAL);
        sendCard.setPadding(dp(18), dp(17), dp(18), dp(17));
        GradientDrawable baseCard = shape(0xFF103455, 21);
        baseCard.setStroke(dp(1), 0xFF387FA8);
        sendCard.setBackground(baseCard);
        LinearLayout sendHeader = line(sendCard, 0);
        icon(sendHeader, "mac", 30, 30, null);
        TextView sendTitle = text(sendHeader, "Send to Mac", 23, white, true, 0);
        expand(sendTitle);
        sendTitle.setPadding(dp(10), 0, 0, 0);
        icon(sendHeader, "choose", 25, 25, null);
        text(sendCard, "Select files or drop them here", 16, sky, true, 12);
        text(sendCard, "Saves to Downloads unless you change it on your Mac.", 14, dim, false, 4);
        tappable(sendCard, v -> pick(null, "*/*"));
        // Drop target for files dragged from another app. The card is highlighted while a drag is
        // over it and restored on exit or end.
        sendCard.setOnDragListener((view, event) -> {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning false while busy tells the system this view wants no further
                    // events for that drag.
                    return !busy;
                case DragEvent.ACTION_DRAG_ENTERED:
                    view.setBackground(shape(0xFF185680, 21));
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    view.setBackground(baseCard);
                    return true;
                case DragEvent.ACTION_DROP: {
                    if (busy) return false;
                    LinkedHashSet<Uri> files = new LinkedHashSet<>();
                    addClip(files, event.getClipData());
                    if (files.isEmpty()) return false;
                    // The permission grant is requested before `receive`, so the worker thread can
                    // still open the dropped URIs. It is released once the batch ends.
                    dragGrant = requestDragAndDropPermissions(event);
                    receive(files, null);
                    return true;
                }
                default:
                    return true;
            }
        });

        LinearLayout transferCard = add(root, new LinearLayout(this), 13);
        transferCard.setOrientation(LinearLayout.VERTICAL);
        transferCard.setPadding(dp(5), dp(5), dp(5), dp(4));
        status = text(transferCard, "Ready to send", 18, white, true, 0);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        detail = text(transferCard,
            "Open Drop!sh on your Mac and connect by USB. You can also use Share → Drop!sh.",
            14, dim, false, 4);
        progress = add(transferCard, new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal), 9);
        progress.setProgressTintList(ColorStateList.valueOf(sky));
        progress.setVisibility(View.GONE);
        retry = text(transferCard, "Check again", 14, sky, true, 2);
        retry.setMinHeight(dp(44));
        retry.setGravity(Gravity.CENTER_VERTICAL);
        retry.setVisibility(View.GONE);
        tappable(retry, v -> {
            refresh();
            Toast.makeText(this, "Checking for a Mac receipt…", Toast.LENGTH_SHORT).show();
        });

        TextView local = text(root, "ON THIS PHONE", 12, sky, true, 14);
        local.setLetterSpacing(0.13f);
        LinearLayout row1 = line(root, 11);
        tile(row1, "Recents", "clock", null, "*/*");
        tile(row1, "Downloads", "down", "Download", "*/*");
        LinearLayout row2 = line(root, 10);
        tile(row2, "Screenshots", "screen", "Pictures/Screenshots", "image/*");
        tile(row2, "Camera", "camera", "DCIM/Camera", "*/*");
        LinearLayout row3 = line(root, 10);
        tile(row3, "Videos", "video", null, "video/*");
        tile(row3, "Pictures", "photo", Environment.DIRECTORY_PICTURES, "image/*");
        LinearLayout row4 = line(root, 10);
        tile(row4, "Audio", "audio", null, "audio/*");
        tile(row4, "All files", "folder", "", "*/*");
        addSoundSwitch(root);

        // Weighted empty view that pushes the footer to the bottom when the content is shorter
        // than the screen (with `setFillViewport`).
        root.addView(new View(this), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        View rule = new View(this);
        rule.setBackgroundColor(0xFF233A51);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
        rp.topMargin = dp(17);
        root.addView(rule, rp);
        LinearLayout foot = line(root, 6);
        TextView setup = text(foot, "USB setup", 14, sky, true, 0);
        expand(setup);
        setup.setMinHeight(dp(48));
        setup.setGravity(Gravity.CENTER_VERTICAL);
        tappable(setup, v -> help());
        addSiteButton(foot);
        LinearLayout right = new LinearLayout(this);
        right.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        foot.addView(right, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView tag = text(right, "v1.7", 12, dim, false, 0);
        expand(tag);
        tag.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        tag.setPadding(0, 0, dp(5), 0);
        tag.setSingleLine(true);
        tag.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, TypedValue.COMPLEX_UNIT_DIP);
        ImageView signed = icon(right, "robin", 39, 34, "Robin");
        signed.setColorFilter(white);
        signed.setAlpha(0.56f);
        // The version label is hidden whenever its container is narrower than 72 dp, leaving only
        // the icon.
        right.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
            tag.setVisibility(r - l < dp(72) ? View.GONE : View.VISIBLE));
        // The version note does disk and MediaStore work, so it runs off the UI thread.
        new Thread(this::announce, "Drop!sh version").start();
        // A recreated activity has a saved state, and this return keeps the same share intent from
        // being sent a second time.
        if (saved != null) return;
        Intent intent = getIntent();
        String action = intent.getAction();
        // Collects stream URIs from both extras and the clip data. The `LinkedHashSet` removes
        // duplicates that appear in both places while keeping their order.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            LinkedHashSet<Uri> files = new LinkedHashSet<>();
            try {
                if (Intent.ACTION_SEND.equals(action)) {
                    Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (one != null) files.add(one);
                } else {
                    ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (many != null) files.addAll(many);
                }
                addClip(files, intent.getClipData());
                receive(files, intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
            } catch (RuntimeException e) {
                detail.setText("Select the files here to try again.");
            }
        }
    }

    /**
     * Adds every non-null item URI; text-only clip items are skipped.
     */
    private void addClip(Set<Uri> files, ClipData clip) {
        if (clip == null) return;
        for (int i = 0; i < clip.getItemCount(); i++) {
            Uri uri = clip.getItemAt(i).getUri();
            if (uri != null) files.add(uri);
        }
    }

    /**
     * Single picks arrive in `getData`, multiple picks in the clip data, and both are merged into
     * one ordered set.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK || result != RESULT_OK || data == null) return;
        LinkedHashSet<Uri> files = new LinkedHashSet<>();
        if (data.getData() != null) files.add(data.getData());
        addClip(files, data.getClipData());
        receive(files, null);
    }

    /**
     * Writes a text file under DIR through MediaStore. The row is inserted as pending, filled,
     * then marked not pending; any failure deletes the row and rethrows, so no half-written file
     * stays visible.
     */
    private Uri publish(String name, byte[] bytes) throws Exception {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, DIR);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri row = resolver.insert(
            MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (row == null) throw new IOException();
        try {
            try (OutputStream output = resolver.openOutputStream(row, "w")) {
                output.write(bytes);
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // An update that touched no row counts as failure, so the row is deleted.
            if (resolver.update(row, values, null, null) == 0) throw new IOException();
            return row;
        } catch (Exception e) {
            resolver.delete(row, null, null);
            throw e;
        }
    }

    /**
     * True only if the content is exactly `expected`. `readFully` fails on shorter content, and
     * the extra `read` rejects longer content. Any error, such as a deleted file, counts as no
     * match.
     */
    private boolean matches(Uri uri, String expected) {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            byte[] bytes = new byte[expected.length()];
            new DataInputStream(input).readFully(bytes);
            if (input.read() != -1) return false;
            return expected.equals(new String(bytes, "UTF-8"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Publishes a note recording the installed version, unless the note saved last time still
     * exists with exactly that text. `synchronized` keeps two calls from writing notes at the same
     * time.
     */
    private synchronized void announce() {
        String message = "Drop!sh" + version;
        String old = prefs.getString("report", "");
        if (!old.isEmpty() && matches(Uri.parse(old), message)) return;
        try {
            // The millisecond timestamp makes each note name new, and the note's URI is saved as
            // "report" for the check above.
            Uri row = publish("DSV_" + version + "_" + System.currentTimeMillis() + ".txt",
                message.getBytes("UTF-8"));
            prefs.edit().putString("report", row.toString()).apply();
        } catch (Exception ignored) {
            // A missing Downloads entry is acceptable.
        }
    }

    /**
     * Marks the screen visible before redrawing and polling, since both `play` and `refresh`
     * return early when it is false.
     */
    @Override protected void onResume() {
        super.onResume();
        visible = true;
        shown = this;
        drawSwitch();
        refresh();
    }

    /**
     * Plays the saved clip on the screen that is showing, so TransferAlerts posts no notice.
     */
    static boolean playVisibleArrival() {
        if (shown == null) return false;
        shown.play(shown.savedClip);
        return true;
    }

    /**
     * Stops scheduled polling and cancels any queued sound while the screen is hidden.
     */
    @Override protected void onPause() {
        visible = false;
        if (shown == this) shown = null;
        pendingClip = 0;
        handler.removeCallbacks(check);
        super.onPause();
    }

    /**
     * Releases the sound pool with the activity, as `loadSounds` makes a new one in each onCreate.
     */
    @Override protected void onDestroy() {
        releaseSounds();
        super.onDestroy();
    }

    /**
     * Counts confirmed receipts for the latest batch and updates the status text. It reschedules
     * itself while the batch is not complete, and any earlier scheduled run is cancelled first so
     * only one timer is pending.
     */
    private void refresh() {
        handler.removeCallbacks(check);
        if (!visible || busy || checking) return;
        String current = prefs.getString("last", "");
        // With no batch ever recorded ("last" empty), the initial "Ready to send" text stays.
        if (current.isEmpty()) return;
        checking = true;
        new Thread(() -> {
            // Each batch ID maps to either "ok" (already confirmed) or the URI of its receipt. A
            // receipt counts once its content is exactly "DONE " plus the ID, and it is then
            // cached as "ok" so it is not read again.
            Set<String> batch = new LinkedHashSet<>(prefs.getStringSet("batch", Collections.emptySet()));
            int saved = 0;
            for (String name : batch) {
                String known = prefs.getString("id." + name, "");
                if ("ok".equals(known)) saved++;
                else if (!known.isEmpty() && matches(Uri.parse(known), "DONE " + name)) {
                    saved++;
                    prefs.edit().putString("id." + name, "ok").apply();
                }
            }
            int confirmed = saved;
            runOnUiThread(() -> {
                checking = false;
                if (!visible || busy || isDestroyed()) return;
                // A newer batch was recorded while this check ran, so the counts are discarded and
                // the check restarts. `checking` was already cleared, so the new call is not
                // blocked.
                if (!current.equals(prefs.getString("last", ""))) { refresh(); return; }
                int count = batch.size();
                int failed = prefs.getInt("failed", 0);
                String skip = failed == 0 ? ""
                    : "  " + failed + " couldn’t be prepared. Check access and phone storage.";
                // An empty batch means every item failed to prepare.
                if (count == 0) {
                    status.setText("Couldn’t send");
                    detail.setText("Select local files and check phone storage.");
                    return;
                }
                boolean complete = confirmed == count;
                // Only the batch that queued a sound may play it.
                if (complete && current.equals(prefs.getString("pendingSound", ""))) {
                    prefs.edit().remove("pendingSound").apply();
                    // Plays the saved clip only if the batch was recorded less than 10 minutes
                    // (600 000 ms) ago; a negative difference from a clock change also skips it.
                    // "pendingSound" is removed first, so the sound plays only once.
                    long sent = System.currentTimeMillis() - prefs.getLong("time", 0);
                    if (sent >= 0 && sent < 600_000) play(savedClip);
                }
                // Age of the batch drives the wording. For example, 3 items with 1 confirmed shows
                // "1 of 3 saved"; with none confirmed it shows "Waiting" for the first 15 s and
                // then the "Check" message.
                long wait = System.currentTimeMillis() - prefs.getLong("time", 0);
                status.setText(complete
                    ? (count == 1 ? "1 file saved on Mac" : count + " files saved on Mac")
                    : confirmed > 0 ? confirmed + " of " + count + " saved on Mac"
                            : wait < 15_000 ? "Waiting for Mac" : "Check your Mac");
                status.setTextColor(complete ? sky : white);
                detail.setText((complete
                    ? "Last transfer confirmed. Open the receiving folder on your Mac."
                    : wait < 15_000 ? "Keep your phone unlocked. Open Drop!sh on your Mac to receive."
                    : "No receipt yet. Check Receive on the Mac before sending again. "
                        + "Some phones only confirm on the Mac.") + skip);
                retry.setVisibility(complete ? View.GONE : View.VISIBLE);
                // Polls every 1.1 s during the first minute after sending, then every 5 s.
                if (!complete)
                    handler.postDelayed(check, wait < 60_000 ? 1_100 : 5_000);
            });
        }, "Drop!sh receipts").start();
    }

    /**
     * Releases the drop grant at most once; later calls do nothing.
     */
    private void releaseDrag() {
        if (dragGrant != null) {
            dragGrant.release();
            dragGrant = null;
        }
    }

    /**
     * Copies a batch on a worker thread, publishes one receipt per prepared item, then records the
     * batch in preferences for `refresh`. Shared text is used only when no content URI remains
     * after filtering.
     */
    private void receive(Set<Uri> uris, CharSequence text) {
        if (busy) return;
        // Only local content URIs ever enter the worker.
        uris.removeIf(uri -> uri == null || !"content".equals(uri.getScheme()));
        // With nothing usable left, the drop grant is still released so it is not held.
        if (uris.isEmpty() && (text == null || text.length() == 0)) {
            releaseDrag();
            Toast.makeText(this, "Select local files to share.", Toast.LENGTH_LONG).show();
            return;
        }
        busy = true;
        retry.setVisibility(View.GONE);
        status.setTextColor(white);
        status.setText("Preparing files…");
        detail.setText("Keep the phone unlocked.");
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
        // Keeps the screen on during copying; the flag is cleared when the worker reports back.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Thread(() -> {
            LinkedHashSet<String> accepted = new LinkedHashSet<>();
            // `total` is at least 1, so a text-only share counts as one item.
            int total = Math.max(1, uris.size());
            int position = 0;
            // A null entry stands for the shared text inside the loop.
            if (uris.isEmpty()) uris.add(null);
            for (Uri uri : uris) {
                if (isDestroyed() || isFinishing()) break;
                // Each item gets its own random 32-hex-digit ID, which names both its staged file
                // and its receipt.
                String id = UUID.randomUUID().toString().replace("-", "");
                position++;
                try {
                    CleanupJob.Copy copy;
                    if (uri == null) {
                        byte[] bytes = text.toString().getBytes("UTF-8");
                        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
                        StringBuilder digest = new StringBuilder();
                        // The first 12 bytes of the SHA-256 become 24 hex digits in the published
                        // name, the same format `stage` uses.
                        for (int i = 0; i < 12; i++)
                            digest.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xFF));
                        String shared = "DS1_" + id + "_" + digest + "_Shared text.txt";
                        copy = new CleanupJob.Copy(publish(shared, bytes), shared, bytes.length, hash);
                    } else copy = stage(uri, position, total, id);
                    // The receipt starts as "WAIT " plus the ID, and its URI is stored under "id."
                    // plus the ID for `refresh`. An item whose copy or receipt fails is skipped
                    // and counted in "failed".
                    Uri receipt = publish("DR4_" + id + ".txt", ("WAIT " + id).getBytes("UTF-8"));
                    prefs.edit().putString("id." + id, receipt.toString()).apply();
                    accepted.add(id);
                    CleanupJob.track(getApplicationContext(), id, copy, receipt);
                } catch (Exception rejected) {
                    // Sources that can't be prepared are skipped.
                }
            }
            // A fresh run ID marks the new batch. "pendingSound" is set to the run ID only when
            // something was prepared and sound is on. For example, 3 URIs with one failure store a
            // 2-ID batch and failed = 1.
            String run = UUID.randomUUID().toString();
            prefs.edit().putString("last", run).putStringSet("batch", accepted)
                .putString("pendingSound", !accepted.isEmpty() && soundOn() ? run : "")
                .putLong("time", System.currentTimeMillis())
                .putInt("failed", total - accepted.size()).apply();
            runOnUiThread(() -> {
                busy = false;
                releaseDrag();
                // `busy` is cleared and the grant released even if the activity is gone; only the
                // view updates are skipped.
                if (isDestroyed()) return;
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progress.setVisibility(View.GONE);
                if (!accepted.isEmpty()) play(preparedClip);
                refresh();
            });
        }, "Drop!sh file copy").start();
    }

    /**
     * Copies one source into a pending MediaStore download named "staging_" plus the ID, hashing
     * as it goes, then renames it to "DS1_<id>_<24 hex digits>_<name>" and makes it visible. Every
     * failure path deletes the staged row.
     */
    private CleanupJob.Copy stage(Uri source, int position, int total, String id) throws Exception {
        ContentResolver resolver = getContentResolver();
        String name = "File-" + System.currentTimeMillis();
        long size = -1;
        try (Cursor info = resolver.query(source,
            new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            if (info != null && info.moveToFirst()) {
                if (!info.isNull(0)) name = info.getString(0);
                if (!info.isNull(1)) size = info.getLong(1);
            }
        }
        // Path separators become underscores; an empty or dot-leading name gets a "File-" prefix.
        name = name.replace('/', '_').replace('\\', '_');
        if (name.isEmpty() || name.startsWith(".")) name = "File-" + name;
        name = name.replaceAll("[\\p{Cntrl}]", "_");
        int dot = name.lastIndexOf('.');
        // A suffix is kept as the extension only if the dot is not the first character and the dot
        // plus suffix is under 18 characters. For example, "report.pdf" has the dot at 6 and
        // length 10, so ".pdf" is kept.
        String extension = dot > 0 && name.length() - dot < 18 ? name.substring(dot) : "";
        String stem = name.substring(0, name.length() - extension.length());
        // Removes whole code points from the end of the stem until the UTF-8 name fits in 172
        // bytes, so multi-byte characters are never split; the extension is never trimmed.
        while ((stem + extension).getBytes("UTF-8").length > 172 && !stem.isEmpty())
            stem = stem.substring(0, stem.offsetByCodePoints(stem.length(), -1));
        String safe = stem + extension;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long knownSize = size;
        // A size of zero or less, or an unknown size, leaves the bar indeterminate.
        runOnUiThread(() -> {
            status.setText("Preparing " + position + " of " + total);
            detail.setText(safe);
            progress.setIndeterminate(knownSize <= 0);
            progress.setProgress(0);
        });
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "staging_" + id + "_" + safe);
        String type = resolver.getType(source);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
            type == null ? "application/octet-stream" : type);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, DIR);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri staging = resolver.insert(
            MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (staging == null) throw new IOException();
        // Set only after the final rename succeeds; until then the `finally` block deletes the
        // staged row.
        boolean done = false;
        try {
            long copied = 0;
            try (InputStream input = resolver.openInputStream(source);
                    OutputStream output = resolver.openOutputStream(staging, "w")) {
                if (input == null || output == null) throw new IOException();
                byte[] buffer = new byte[262_144];
                long lastProgress = 0;
                for (int count; (count = input.read(buffer)) != -1;) {
                    // Leaving the activity aborts the copy, and the partial row is deleted.
                    if (isFinishing() || isDestroyed()) throw new IOException();
                    output.write(buffer, 0, count);
                    md.update(buffer, 0, count);
                    copied += count;
                    // Progress is posted at most about every 100 ms. For example, 5 MiB copied of
                    // 20 MiB gives 25 %.
                    if (size > 0 && SystemClock.elapsedRealtime() - lastProgress > 100) {
                        int percent = (int) (copied * 100.0 / size);
                        lastProgress = SystemClock.elapsedRealtime();
                        runOnUiThread(() -> progress.setProgress(percent));
                    }
                }
            }
            // Unknown sizes are stored; a size mismatch never commits.
            if (size < 0 || size == copied) {
                // The digest covers exactly the bytes written to the staged file, since both come
                // from the same buffer.
                StringBuilder digest = new StringBuilder();
                byte[] hash = md.digest();
                for (int i = 0; i < 12; i++) digest.append(
                    String.format(Locale.ROOT, "%02x", hash[i] & 0xFF));
                values.clear();
                String finalName = "DS1_" + id + "_" + digest + "_" + safe;
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, finalName);
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                done = resolver.update(staging, values, null, null) > 0;
                if (done) return new CleanupJob.Copy(staging, finalName, copied, hash);
            }
            // Reached when the size did not match or the rename updated no row.
            throw new IOException();
        } finally {
            if (!done) resolver.delete(staging, null, null);
        }
    }

}
