/*
 * Serves files from one folder as content URIs and creates sample PNG and PDF files, for tests
 * that open documents through a ContentResolver. serve stores the file's parent folder in a static
 * field and registers the provider under the authority test.files. query then reports the URI's
 * last path segment as the display name, with no row for names starting with "noname", and
 * openFile opens that name inside the stored folder for reading. Because the folder is static, a
 * later call to serve points earlier URIs at the new folder. insert, update, delete and getType
 * change nothing.
 */
package com.bratatix.autoreplyprint.sample;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: serves the files of a folder as content://test.files/NAME, as a file picker or
 * another app does; a file whose name starts with "noname" has no display name.
 */
public class TestFileProvider extends ContentProvider {
    /**
     * Set by serve and read by openFile; it is null until serve has been called.
     */
    private static File folder;

    public static Uri serve(File file) {
        folder = file.getParentFile();
        // Registers a provider instance with Robolectric under test.files, so URIs with that
        // authority resolve to it.
        Robolectric.setupContentProvider(TestFileProvider.class, "test.files");
        return Uri.parse("content://test.files/" + file.getName());
    }

    /** A white PNG with a black rectangle in its middle half. */
    public static File png(File folder, String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Integer division picks the middle half; for width 8 and height 4, columns 2 to 5 of rows
        // 1 and 2 are black.
        for (int y = height / 4; y < height * 3 / 4; y++) {
            for (int x = width / 4; x < width * 3 / 4; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * A PDF of two 300 x 400 point pages, each with a black rectangle: (50, 40)-(250, 100) on the
     * first, (100, 300)-(200, 350) on the second, from the top left.
     */
    public static File pdf(File folder, String name) throws IOException {
        File file = new File(folder, name);
        try (PDDocument document = new PDDocument()) {
            // Each array holds x and y from the top left, then width and height, in points.
            for (float[] rect : new float[][]{{50, 40, 200, 60}, {100, 300, 100, 50}}) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // PDF coordinates start at the bottom left, so y becomes pageHeight - y -
                    // height: the first rectangle gets 400 - 40 - 60 = 300, its bottom edge, and
                    // reaches up to 360, which is 40 from the top.
                    content.addRect(rect[0], 400 - rect[1] - rect[3], rect[2], rect[3]);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor always has the display name column; a "noname" file gives zero rows, so a
        // caller finds no name to read.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        if (!uri.getLastPathSegment().startsWith("noname")) {
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; the file is always opened read-only, and a name missing
        // from the folder ends in FileNotFoundException.
        return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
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
