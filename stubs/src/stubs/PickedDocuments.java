// Stand-in for the device's documents provider, which serves what a picker hands the app (not part
// of the app): documents and folder trees over the files under `dir`. Document ids are named as the
// external storage provider names them, "<volume>:<path>" ("primary:Download/a.sav"); the path is
// taken under `dir`, and a Uri that is no document Uri names its file by its last segment. It
// answers the columns asked (id, display name, size, type, date) or no cursor for a missing
// document, lists a folder's children, opens files, and creates, deletes, moves and renames
// documents. The tests and the start host register it.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ParcelableException;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class PickedDocuments extends ContentProvider {
    /** The folder the documents are in. */
    public static File dir;

    private static File file(String id) {
        return new File(dir, id.substring(id.indexOf(':') + 1));
    }

    private static String id(Uri uri) {
        return uri.getPathSegments().contains("document") ? DocumentsContract.getDocumentId(uri) : uri.getLastPathSegment();
    }

    @Override
    public boolean onCreate() {
        return true;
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
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String id = id(uri);
        // As the device's provider does, a missing document answers no cursor.
        if (!file(id).exists()) return null;
        String[] columns = projection != null ? projection : new String[] {Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (!"children".equals(uri.getLastPathSegment())) {
            cursor.addRow(row(columns, id));
        } else {
            String[] names = file(id).list();
            Arrays.sort(names);
            for (String name : names) cursor.addRow(row(columns, id + "/" + name));
        }
        return cursor;
    }

    private static Object[] row(String[] columns, String id) {
        File file = file(id);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            switch (columns[i]) {
                case Document.COLUMN_DOCUMENT_ID: row[i] = id; break;
                case Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
                case Document.COLUMN_SIZE: row[i] = file.length(); break;
                case Document.COLUMN_MIME_TYPE: row[i] = file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                case Document.COLUMN_LAST_MODIFIED: row[i] = file.lastModified(); break;
                default: break;
            }
        }
        return row;
    }

    /** DocumentsContract.createDocument: a new file or folder in the parent document; the other calls are changes. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) return change(method, extras);
        Uri parent = extras.getParcelable("uri");
        String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
        File created = file(id);
        try {
            if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !created.mkdir() : !created.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        Bundle result = new Bundle();
        result.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id));
        return result;
    }

    /**
     * DocumentsContract.deleteDocument, moveDocument and renameDocument, as the device's provider does
     * them: a delete takes a folder with its contents, a move keeps the name and refuses a taken one, a
     * rename takes a free name ("b (1).sav" when "b.sav" is taken). A missing document fails with
     * FileNotFoundException, a refused change with IllegalStateException, as there.
     */
    private static Bundle change(String method, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        String id = DocumentsContract.getDocumentId(uri);
        File before = file(id), after;
        if (!before.exists()) throw new ParcelableException(new FileNotFoundException("Missing file for " + id + " at " + before));
        if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            if (!delete(before)) throw new IllegalStateException("Failed to delete " + before);
            return new Bundle();
        } else if (DocumentsContract.METHOD_MOVE_DOCUMENT.equals(method)) {
            after = new File(file(DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_TARGET_URI))), before.getName());
            if (after.exists()) throw new IllegalStateException("Already exists " + after);
        } else if (DocumentsContract.METHOD_RENAME_DOCUMENT.equals(method)) {
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            int dot = before.isDirectory() || name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
            after = new File(before.getParentFile(), name);
            for (int n = 1; after.exists(); n++) after = new File(before.getParentFile(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        } else {
            throw new UnsupportedOperationException("Method not supported " + method);
        }
        if (!before.renameTo(after)) throw new IllegalStateException("Failed to move to " + after);
        Bundle result = new Bundle();
        String moved = id.substring(0, id.indexOf(':') + 1) + dir.toPath().relativize(after.toPath());
        result.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, moved));
        return result;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        return file.delete();
    }
}
