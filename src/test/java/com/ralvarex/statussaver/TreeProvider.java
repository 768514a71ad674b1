/*
 * Lets Robolectric tests read a folder on external storage through the documents contract.
 * register installs the provider under AUTHORITY and returns a tree Uri whose document id is the
 * folder's path. Uris built from that tree carry ids that file turns back into files under
 * external storage. query describes either one document or a folder's children by id, name and
 * MIME type, and openFile opens the same file for reading.
 */
package com.ralvarex.statussaver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The host's part of a picked folder: a provider that answers the documents contract's queries
 * with document ids that are paths under external storage, as the system's provider gives them.
 * (Robolectric hands queries to a provider in the pre-O form, which DocumentsProvider refuses.)
 */
public class TreeProvider extends ContentProvider {

    static final String AUTHORITY = "com.ralvarex.statussaver.test.documents";

    /** Registers the provider and gives the tree Uri of folder, a path under external storage. */
    static Uri register(String folder) {
        Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder);
    }

    /**
     * Takes the document id as a path under external storage, so the id "Media/Statuses" names
     * that folder there.
     */
    private static File file(Uri uri) {
        return new File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String documentId = DocumentsContract.getDocumentId(uri);
        // Child queries come from buildChildDocumentsUri or its tree form, whose last segment is
        // "children"; any other Uri asks about its own document.
        boolean children = "children".equals(uri.getLastPathSegment());
        // A lone null name makes the single pass describe the document itself rather than any
        // child.
        for (String name : children ? file(uri).list() : new String[]{null}) {
            // A child's id joins the parent's id and the child's name, so "A/B" and "c.jpg" give
            // "A/B/c.jpg".
            String id = name == null ? documentId : documentId + "/" + name;
            File file = new File(Environment.getExternalStorageDirectory(), id);
            // Folders get the contract's directory type; a file's type comes from its extension,
            // and an extension MimeTypeMap doesn't know falls back to a generic binary type.
            String type = file.isDirectory() ? Document.MIME_TYPE_DIR : MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, id);
            row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
            row.add(Document.COLUMN_MIME_TYPE, type == null ? "application/octet-stream" : type);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored, and the file is always opened read-only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
