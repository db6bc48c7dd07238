/*
 * Renders the pages of a PDF file with PdfRenderer: page count and sizes, the bounds of the
 * content that is not white, a page at a width for the preview, and a page's content for printing.
 * Sizes are in page units (points); a file that can't be read gives 0 pages and empty sizes.
 */
package com.bratatix.autoreplyprint.sample.Utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.util.Size;

import java.io.File;
import java.io.IOException;

public class PdfRenderUtils {

    /** Handed to a render of several pages; its callers set nothing on it. */
    public static class PdfRenderControl {
    }

    private static PdfRenderer open(String fileName) throws IOException {
        return new PdfRenderer(ParcelFileDescriptor.open(new File(fileName), ParcelFileDescriptor.MODE_READ_ONLY));
    }

    private static Bitmap render(PdfRenderer.Page page, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        return bitmap;
    }

    public static int getPdfPageCount(String fileName) {
        try (PdfRenderer renderer = open(fileName)) {
            return renderer.getPageCount();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** The largest page width and the largest page height. */
    public static Size getPdfPagesMaxSize(String fileName) {
        int width = 0;
        int height = 0;
        try (PdfRenderer renderer = open(fileName)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    width = Math.max(width, page.getWidth());
                    height = Math.max(height, page.getHeight());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Size(width, height);
    }

    /** The union of the bounds of the content of the pages in the ranges. */
    public static Rect getPdfPagesMaxContentRect(String fileName, PageRange[] pageRanges, PdfRenderControl control) {
        Rect result = new Rect();
        try (PdfRenderer renderer = open(fileName)) {
            for (PageRange pageRange : pageRanges) {
                for (int i = pageRange.getStart(); i <= pageRange.getEnd() && i < renderer.getPageCount(); i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        Rect content = ImageUtils.getContentRect(render(page, page.getWidth(), page.getHeight()));
                        if (content != null) {
                            result.union(content);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** The page rendered at the given width, or null. */
    public static Bitmap getPdfPageBitmap(String fileName, int pageIndex, int width) {
        try (PdfRenderer renderer = open(fileName); PdfRenderer.Page page = renderer.openPage(pageIndex)) {
            int height = Math.max(1, Math.round((float) page.getHeight() * width / page.getWidth()));
            return render(page, width, height);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The page rendered at pageSize and cut to contentRect, or null. */
    public static Bitmap getPdfPageContentBitmap(String fileName, int pageIndex, Size pageSize, Rect contentRect) {
        try (PdfRenderer renderer = open(fileName); PdfRenderer.Page page = renderer.openPage(pageIndex)) {
            Bitmap bitmap = render(page, pageSize.getWidth(), pageSize.getHeight());
            Rect rect = new Rect(contentRect);
            if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
                return null;
            }
            return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
