/*
 * Checks PdfRenderUtils against the two-page PDF from TestFileProvider and against a file that is
 * not a PDF. For the real file it verifies the page count, the largest page size, the union of
 * content rectangles over the chosen page ranges, a cropped render of one page at double size and
 * a preview scaled to a width. For the broken file every query returns an empty result: zero
 * pages, a zero size, an empty rectangle or null.
 */
package com.bratatix.autoreplyprint.sample.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.print.PageRange;
import android.util.Size;

import com.bratatix.autoreplyprint.sample.TestFileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdfRenderUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void contentRectIsTheUnionOverTheRangesAndRendersScaled() throws Exception {
        String pdf = TestFileProvider.pdf(folder.getRoot(), "pages.pdf").getPath();
        assertEquals(2, PdfRenderUtils.getPdfPageCount(pdf));
        assertEquals(new Size(300, 400), PdfRenderUtils.getPdfPagesMaxSize(pdf));
        PdfRenderUtils.PdfRenderControl control = new PdfRenderUtils.PdfRenderControl();
        // The union of (50, 40)-(250, 100) on page one and (100, 300)-(200, 350) on page two is
        // (50, 40)-(250, 350).
        assertEquals(new Rect(50, 40, 250, 350), PdfRenderUtils.getPdfPagesMaxContentRect(pdf, new PageRange[]{PageRange.ALL_PAGES}, control));
        // PageRange(1, 1) covers only the second page, since page indices start at 0.
        assertEquals(new Rect(100, 300, 200, 350), PdfRenderUtils.getPdfPagesMaxContentRect(pdf, new PageRange[]{new PageRange(1, 1)}, control));

        // at twice the size, the second page's content fills the cut
        Bitmap content = PdfRenderUtils.getPdfPageContentBitmap(pdf, 1, new Size(600, 800), new Rect(200, 600, 400, 700));
        // At 600 x 800 the page coordinates double, so content (100, 300)-(200, 350) becomes (200,
        // 600)-(400, 700), a crop of 200 x 100.
        assertEquals(200, content.getWidth());
        assertEquals(100, content.getHeight());
        // Pixels just inside opposite corners of the crop are black, so the content fills it.
        assertEquals(Color.BLACK, content.getPixel(1, 1));
        assertEquals(Color.BLACK, content.getPixel(198, 98));
        // A preview 150 wide is half scale, so the 400-point page is 200 rows tall.
        Bitmap preview = PdfRenderUtils.getPdfPageBitmap(pdf, 0, 150);
        assertEquals(200, preview.getHeight());
        assertEquals(Color.WHITE, preview.getPixel(10, 10));
        // The first page's rectangle halves to (25, 20)-(125, 50), which holds (75, 35) but not
        // (10, 10).
        assertEquals(Color.BLACK, preview.getPixel(75, 35));
    }

    @Test
    public void aPdfThatCannotBeOpenedHasNoPages() throws Exception {
        File broken = folder.newFile("broken.pdf");
        Files.write(broken.toPath(), "not a pdf".getBytes());
        assertEquals(0, PdfRenderUtils.getPdfPageCount(broken.getPath()));
        assertEquals(new Size(0, 0), PdfRenderUtils.getPdfPagesMaxSize(broken.getPath()));
        // A null render control is accepted and still gives an empty rectangle.
        assertTrue(PdfRenderUtils.getPdfPagesMaxContentRect(broken.getPath(), new PageRange[]{PageRange.ALL_PAGES}, null).isEmpty());
        assertNull(PdfRenderUtils.getPdfPageBitmap(broken.getPath(), 0, 100));
    }
}
