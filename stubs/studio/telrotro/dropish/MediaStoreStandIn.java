/*
 * Stand-in for the system MediaStore provider (authority "media"), for runs under Robolectric. It
 * serves the Downloads collection of the primary volume: a SQLite table of rows with the columns
 * the app reads and writes, each row backed by a real file whose length is kept as its _size. Its
 * query also answers OpenableColumns, so a file under Download/ can be shared by its URI.
 */
package studio.telrotro.dropish;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

public final class MediaStoreStandIn extends ContentProvider {
    static final Uri BASE = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    private SQLiteDatabase db;

    /** Registers the stand-in for the "media" authority in the running Robolectric app. */
    public static MediaStoreStandIn register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
    }

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, relative_path TEXT, "
                + "_display_name TEXT, mime_type TEXT, _size INTEGER, owner_package_name TEXT, "
                + "is_pending INTEGER DEFAULT 0)");
        return true;
    }

    private File file(long id) {
        File dir = new File(getContext().getFilesDir(), "media");
        dir.mkdirs();
        return new File(dir, Long.toString(id));
    }

    /** Narrows a selection to the row of a row URI; the collection URI selects every row. */
    private String where(Uri uri, String selection) {
        String row = uri.getPathSegments().size() > 2 ? "_id=" + ContentUris.parseId(uri) : null;
        if (selection == null) return row;
        return row == null ? selection : row + " AND (" + selection + ")";
    }

    /** Sets each row's _size to its file's length. */
    private void sync() {
        try (Cursor c = db.query("files", new String[] {"_id"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues size = new ContentValues();
                size.put("_size", file(c.getLong(0)).length());
                db.update("files", size, "_id=?", new String[] {Long.toString(c.getLong(0))});
            }
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String owner = getCallingPackage();
        row.put("owner_package_name", owner == null ? getContext().getPackageName() : owner);
        row.put("_size", 0);
        long id = db.insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(BASE, id);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        sync();
        return db.query("files", projection, where(uri, selection), args, null, null, order);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, where(uri, selection), args);
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        sync();
        int count = 0;
        try (Cursor c = db.query("files", new String[] {"_id"}, where(uri, selection), args, null, null, null)) {
            while (c.moveToNext()) {
                file(c.getLong(0)).delete();
                count += db.delete("files", "_id=?", new String[] {Long.toString(c.getLong(0))});
            }
        }
        return count;
    }

    @Override public String getType(Uri uri) {
        try (Cursor c = db.query("files", new String[] {"mime_type"}, where(uri, null), null, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query("files", new String[] {"_id"}, where(uri, null), null, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
        }
        File data = file(ContentUris.parseId(uri));
        if (mode.equals("r") && !data.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(data, ParcelFileDescriptor.parseMode(mode));
    }
}
