package com.tormelor.edulecture;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's document provider that the system pickers answer with (ACTION_OPEN_DOCUMENT_TREE,
 * ACTION_OPEN_DOCUMENT): the documents are the files under one folder, "root" is the folder and
 * "root/a/b" the file a/b in it. It speaks the DocumentsContract URIs and calls that DocumentFile
 * uses (Robolectric hands queries to a provider in the form a DocumentsProvider refuses).
 */
public class FolderProvider extends ContentProvider {
    static final String AUTHORITY = "com.tormelor.edulecture.test.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED};
    private static File root;

    /** Serves folder and returns the tree the folder picker gives for it. */
    static Uri serve(File folder) {
        root = folder;
        Robolectric.buildContentProvider(FolderProvider.class).create(AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    /** The document the file picker gives for a file in the folder. */
    static Uri document(String name) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "root/" + name);
    }

    /** The document id of document/ID, tree/ID, tree/T/document/ID and tree/T/document/ID/children. */
    private static String id(Uri uri) {
        List<String> path = uri.getPathSegments();
        int document = path.lastIndexOf("document");
        return path.get(document >= 0 ? document + 1 : 1);
    }

    private static File file(String id) {
        return id.equals("root") ? root : new File(root, id.substring(5));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String id = id(uri);
        if (uri.getLastPathSegment().equals("children")) {
            String[] names = file(id).list();
            for (String name : names != null ? names : new String[0]) {
                addRow(cursor, id + "/" + name);
            }
        } else if (file(id).exists()) {
            addRow(cursor, id);
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String id) {
        File file = file(id);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    /** DocumentsContract.createDocument and deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri", Uri.class);
        File file = file(id(uri));
        Bundle out = new Bundle();
        if (method.equals("android:createDocument")) {
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            File created = new File(file, name);
            try {
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? created.mkdir() : created.createNewFile();
                if (!made) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            String id = id(uri) + "/" + name;
            out.putParcelable("uri", DocumentsContract.isTreeUri(uri) ? DocumentsContract.buildDocumentUriUsingTree(uri, id)
                    : DocumentsContract.buildDocumentUri(AUTHORITY, id));
        } else if (method.equals("android:deleteDocument")) {
            delete(file);
        }
        return out;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children != null ? children : new File[0]) {
            delete(child);
        }
        file.delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return file(id(uri)).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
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
