/*
 * Stand-in for the system media provider (part of the device): Intent hands a file:// camera output
 * to MediaStore.scanFile, which asks this provider's "scan_file" call (arg: the file's path) for the
 * file's content Uri.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

public class MediaScanner extends ContentProvider {

    private final Map<String, Integer> ids = new HashMap<>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Integer id = ids.computeIfAbsent(arg, path -> ids.size() + 1);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Queries give null in this stub; the device's media provider returns a cursor of rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
