/*
 * Checks UriUtils under Robolectric, which supplies real Intent and Uri objects and the
 * application context. The intent test shows that the data URI is chosen over EXTRA_STREAM, that
 * the stream is used when there is no data, and that null comes back when neither is set. The
 * file-name test covers four URIs: a content URI served by TestFileProvider for a temporary file,
 * a content URI for a file that was never served, a file URI and an http URI.
 */
package com.bratatix.autoreplyprint.sample.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bratatix.autoreplyprint.sample.TestFileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UriUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void uriComesFromTheDataElseTheStream() {
        Uri data = Uri.parse("content://test.files/a.pdf");
        Uri stream = Uri.parse("content://test.files/b.pdf");
        assertEquals(data, UriUtils.GetUriDataFromIntent(new Intent().setData(data).putExtra(Intent.EXTRA_STREAM, stream)));
        assertEquals(stream, UriUtils.GetUriDataFromIntent(new Intent().putExtra(Intent.EXTRA_STREAM, stream)));
        assertNull(UriUtils.GetUriDataFromIntent(new Intent()));
    }

    @Test
    public void fileNameIsTheDisplayNameOfContentAndTheLastSegmentOfAFile() throws Exception {
        Uri content = TestFileProvider.serve(folder.newFile("ticket.png"));
        assertEquals("ticket.png", UriUtils.GetFileNameFromUri(context, content));
        // A content URI that no served file backs yields null rather than its last segment,
        // noname.png.
        assertNull(UriUtils.GetFileNameFromUri(context, Uri.parse("content://test.files/noname.png")));
        assertEquals("scan.pdf", UriUtils.GetFileNameFromUri(context, Uri.parse("file:///sdcard/Download/scan.pdf")));
        assertNull(UriUtils.GetFileNameFromUri(context, Uri.parse("http://example.com/a.png")));
    }
}
