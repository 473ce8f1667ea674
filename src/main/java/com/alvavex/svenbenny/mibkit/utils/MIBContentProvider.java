/*
 * Lets other apps read issue files through content uris whose path is the file's absolute path on
 * this device. getContentUri builds such a uri from a file uri, openFile opens that path
 * read-only, and getType guesses the MIME type from the extension. Queries, inserts, updates and
 * deletes change nothing.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves issue files read-only at content://<package>.mibprovider/<absolute file path> for
 * outside players.
 */
public class MIBContentProvider extends ContentProvider {

    private static final String AUTHORITY_SUFFIX = ".mibprovider";

    /**
     * The content uri that serves the file of a file uri (or of a bare path).
     */
    public static Uri getContentUri(Context context, Uri fileUri) {
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .path(fileUri.getPath())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read-only: " + uri + " cannot be opened with mode " + mode);
        }
        // The uri's path is used directly as the absolute file path.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Unknown extensions give null from MimeTypeMap.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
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
