/*
 * Stand-in for the Mac side over USB, working through the MediaStore stand-in: each receipt
 * DR4_<id>.txt under Download/Drop!sh/ that reads "WAIT <id>" and whose DS1_<id>_ copy is there
 * is rewritten to "DONE <id>".
 */
package studio.telrotro.dropish;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class Mac {
    /** Confirms the receipts whose id passes the filter, and returns how many it confirmed. */
    public static int confirm(ContentResolver resolver, java.util.function.Predicate<String> which) throws Exception {
        int confirmed = 0;
        try (Cursor c = resolver.query(MediaStoreStandIn.BASE, new String[] {"_id", "_display_name"},
                "relative_path=? AND _display_name LIKE 'DR4_%.txt'", new String[] {TransferCleanup.DIR}, null)) {
            while (c.moveToNext()) {
                String name = c.getString(1), id = name.substring(4, name.length() - 4);
                Uri receipt = ContentUris.withAppendedId(MediaStoreStandIn.BASE, c.getLong(0));
                if (!which.test(id) || !("WAIT " + id).equals(read(resolver, receipt))) continue;
                try (Cursor copy = resolver.query(MediaStoreStandIn.BASE, new String[] {"_id"},
                        "relative_path=? AND _display_name LIKE ?", new String[] {TransferCleanup.DIR, "DS1_" + id + "_%"}, null)) {
                    if (copy.getCount() == 0) continue;
                }
                try (OutputStream out = resolver.openOutputStream(receipt, "w")) {
                    out.write(("DONE " + id).getBytes(StandardCharsets.US_ASCII));
                }
                confirmed++;
            }
        }
        return confirmed;
    }

    static String read(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
