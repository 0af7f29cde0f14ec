package app.storage;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.android.internal.content.FileSystemProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The documents app that the pickers (ACTION_OPEN_DOCUMENT_TREE, ACTION_OPEN_DOCUMENT) answer from: the framework's
 * file-system documents provider over one folder, so DocumentFile trees and their new files land
 * in that folder. Robolectric's content resolver queries with the pre-O call that a
 * DocumentsProvider refuses, so a plain provider hands each call on to it.
 */
public class FolderDocuments extends ContentProvider {
    public static final String AUTHORITY = "folder.documents";
    private static File root;
    private final Files files = new Files();

    /** Registers the provider over the folder and returns the tree Uri the picker hands back. */
    public static Uri install(File folder) {
        root = folder;
        Robolectric.setupContentProvider(FolderDocuments.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    /** The document a file picker (ACTION_OPEN_DOCUMENT) hands back for a file in the folder. */
    public static Uri document(String name) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "root/" + name);
    }

    @Override
    public boolean onCreate() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        files.attachInfo(getContext(), info);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return files.query(uri, projection, (Bundle) null, null);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return files.call(method, arg, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return files.openFile(uri, mode);
    }

    @Override
    public String getType(Uri uri) {
        return files.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /** Document ids are "root" for the folder and "root/<relative path>" below it. */
    private static class Files extends FileSystemProvider {
        @Override
        public boolean onCreate() {
            super.onCreate(new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE});
            return true;
        }

        @Override
        protected File getFileForDocId(String docId, boolean visible) {
            return docId.equals("root") ? root : new File(root, docId.substring(5));
        }

        @Override
        protected String getDocIdForFile(File file) {
            return file.equals(root) ? "root" : "root/" + root.toURI().relativize(file.toURI()).getPath();
        }

        @Override
        protected Uri buildNotificationUri(String docId) {
            return DocumentsContract.buildChildDocumentsUri(AUTHORITY, docId);
        }

        // As the framework's, less the media scans that no media store here answers.
        @Override
        public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
            File file = new File(getFileForDocId(parentId, true), displayName);
            try {
                if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile())
                    throw new FileNotFoundException(file.getPath());
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return getDocIdForFile(file);
        }

        @Override
        public ParcelFileDescriptor openDocument(String docId, String mode, CancellationSignal signal) throws FileNotFoundException {
            return ParcelFileDescriptor.open(getFileForDocId(docId, true), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return null;
        }
    }
}
