/*
 * Exposes one cached update package, update.apk in the app cache directory, as read-only content
 * under a single fixed authority and path. apk is the shared gate: openFile and query both resolve
 * the URI through it, so any other URI fails. query reports only a display name and size for an
 * opener; insert, delete and update all throw.
 */
package app.weltevio.installer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    private File apk(Uri uri) throws FileNotFoundException {
        String authority = "app.weltevio.installer.update";
        // Any other authority or path throws, which makes openFile fail and query return null.
        if (!authority.equals(uri.getAuthority()) || !"/update.apk".equals(uri.getPath())) {
            throw new FileNotFoundException();
        }
        return new File(getContext().getCacheDir(), "update.apk");
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; the file is looked up on each call.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is served; "w" or "rw" throws, so callers cannot modify the file.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = apk(uri);
            // A null projection defaults to the display name and size columns.
            if (projection == null) {
                projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) {
                // Unrecognized columns get null; size uses File.length, which is 0 if the file
                // does not exist.
                row[index] = OpenableColumns.DISPLAY_NAME.equals(projection[index])
                    ? "WelteVio-Installer.apk"
                    : OpenableColumns.SIZE.equals(projection[index]) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // An unknown URI yields no cursor rather than an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
        Uri uri,
        ContentValues values,
        String selection,
        String[] selectionArgs
    ) {
        throw new UnsupportedOperationException();
    }
}
