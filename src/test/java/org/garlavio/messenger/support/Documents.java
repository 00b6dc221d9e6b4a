package org.garlavio.messenger.support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's documents, as a picker hands them to the app: content uris with a display name and
 * a size, opened for reading or writing.
 */
public class Documents extends ContentProvider {
    public static final String AUTHORITY = "org.garlavio.test.documents";
    static File dir;
    /**
     * This holds the application the provider was registered for. When it differs from the current
     * one, a new directory is made and the provider is set up again.
     */
    static Object installedFor;

    /** Installs the provider, as the phone has it, and returns the uri of a new document. */
    public static Uri create(String name, byte[] content) throws IOException {
        if (installedFor != RuntimeEnvironment.getApplication()) {
            // The temp file is created only to get a unique name. Deleting it and making
            // directories turns that name into a directory.
            dir = File.createTempFile("documents", "");
            dir.delete();
            dir.mkdirs();
            Robolectric.setupContentProvider(Documents.class, AUTHORITY);
            installedFor = RuntimeEnvironment.getApplication();
        }
        // A second create() with the same name overwrites that document.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content);
        }
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    public static File file(Uri uri) {
        return new File(dir, uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Projection, selection and sort are ignored. The cursor always has one row holding the
        // name and the current file length.
        cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the caller's mode string, such as "r" or "w", into the open flags.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every document is reported with the same generic binary type.
        return "application/octet-stream";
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
