/*
 * Renders a sales ticket, described by the nested SalesTicket and SalesItem value classes, into
 * one tall image: getSampleBitmap draws it onto an ARGB bitmap, and generateSamplePdf draws the
 * same content onto one PDF page and writes that page to a cache file. Both methods run the same
 * pipeline. They build a StaticLayout for each text block and each item column, then add those
 * heights to the barcode and QR code bitmap heights to size the target. They then draw top to
 * bottom, moving the canvas origin down after each block. The ticket width drives every layout, so
 * it must be set before either call.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.samples;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.bratatix.autoreplyprint.sample.Settings.AppSettings;
import com.bratatix.autoreplyprint.sample.Utils.ZXingUtils;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrintContents {
    /**
     * Input for both rendering methods; width is both the wrap width of every layout and the
     * output width, so the default 0 leaves nothing usable, and invoice is the text encoded into
     * both the barcode and the QR code.
     */
    public static class SalesTicket {
        public int width = 0; // in pixel
        public String title = "";
        public String head = "";
        /**
         * Each element becomes one row, in list order; an empty list gives a ticket with no rows
         * and a total of 0.
         */
        public List<SalesItem> items = new ArrayList<>();
        public String tail = "";
        public String invoice = "";
    }

    /**
     * One row of the ticket; only amount feeds the total, while num and price are printed as they
     * are and never multiplied.
     */
    public static class SalesItem {
        public String name = "";
        public int num = 0;
        public int price = 0;
        public int amount = 0;
        public SalesItem() {

        }
        public SalesItem(final String name, final int num, final int price, final int amount) {
            this.name = name;
            this.num = num;
            this.price = price;
            this.amount = amount;
        }
    }

    /**
     * Returns a bitmap exactly width pixels wide whose height is the sum of every block drawn, so
     * nothing is clipped and no blank strip is left at the bottom.
     */
    public static Bitmap getSampleBitmap(final SalesTicket salesTicket) {
        // layout title
        String title = salesTicket.title;
        TextPaint titlePaint = new TextPaint();
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextSize(36);
        // Centred over the full width; a title longer than the width wraps onto more lines, which
        // raises the layout height counted later.
        StaticLayout titleLayout = new StaticLayout(
                title, titlePaint, salesTicket.width,
                Layout.Alignment.ALIGN_CENTER, 1, 0, false);

        // layout head
        String head = salesTicket.head;
        TextPaint headPaint = new TextPaint();
        headPaint.setColor(Color.BLACK);
        headPaint.setTextSize(24);
        StaticLayout headLayout = new StaticLayout(
                head, headPaint, salesTicket.width,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        // layout tail
        String tail = salesTicket.tail;
        TextPaint tailPaint = new TextPaint();
        tailPaint.setColor(Color.BLACK);
        tailPaint.setTextSize(24);
        StaticLayout tailLayout = new StaticLayout(
                tail, tailPaint, salesTicket.width,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        // layout items
        TextPaint itemPaint = new TextPaint();
        itemPaint.setColor(Color.BLACK);
        itemPaint.setTextSize(24);
        ArrayList<StaticLayout> nameLayouts = new ArrayList<>();
        ArrayList<StaticLayout> numLayouts = new ArrayList<>();
        ArrayList<StaticLayout> priceLayouts = new ArrayList<>();
        ArrayList<StaticLayout> amountLayouts = new ArrayList<>();
        // Column widths are truncated fractions of the width, and the name column takes the
        // remainder, so the four always add up to exactly width; for 384 this gives num 38, price
        // 76, amount 76 and name 194.
        final int numW = (int)(salesTicket.width * 0.1);
        final int priceW = (int)(salesTicket.width * 0.2);
        final int amountW = (int)(salesTicket.width * 0.2);
        final int nameW = salesTicket.width - numW - priceW - amountW;
        // The four lists are filled in step, so index i in each refers to the same item; the
        // drawing loop depends on that alignment.
        for (SalesItem item: salesTicket.items) {
            StaticLayout nameLayout = new StaticLayout(
                    item.name, itemPaint, nameW,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            StaticLayout numLayout = new StaticLayout(
                    "" + item.num, itemPaint, numW,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            // Price and amount are right-aligned inside their columns so their digits line up at
            // the column's right edge.
            StaticLayout priceLayout = new StaticLayout(
                    "" + item.price, itemPaint, priceW,
                    Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
            StaticLayout amountLayout = new StaticLayout(
                    "" + item.amount, itemPaint, amountW,
                    Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
            nameLayouts.add(nameLayout);
            numLayouts.add(numLayout);
            priceLayouts.add(priceLayout);
            amountLayouts.add(amountLayout);
        }

        // layout total
        TextPaint totalPaint = new TextPaint();
        totalPaint.setColor(Color.BLACK);
        totalPaint.setTextSize(30);
        // The total is the plain int sum of amount, so it wraps on overflow; for the sample items
        // 78+58+88+68+98+188+32+128 gives 738.
        int total = 0;
        for (SalesItem item: salesTicket.items) {
            total += item.amount;
        }
        String totalString = "Total    ￥" + total + "\r\n";
        StaticLayout totalLayout = new StaticLayout(
                totalString, totalPaint, salesTicket.width,
                Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);

        // layout barcode
        Bitmap barcode = null;
        // A WriterException is only logged and leaves the bitmap null, and every later step checks
        // for null, so the ticket is still produced without that code.
        try {
            barcode = ZXingUtils.CreateCode128(salesTicket.invoice, salesTicket.width, 60);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // layout qrcode
        Bitmap qrcode = null;
        try {
            qrcode = ZXingUtils.CreateQRCode(salesTicket.invoice, salesTicket.width);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // calculate height
        final int totalWidth = salesTicket.width;
        // The height must cover exactly the blocks drawn below. Each row contributes only the
        // height of its name layout, matching the vertical step the drawing loop takes per row.
        int totalHeight = 0;
        totalHeight += titleLayout.getHeight();
        totalHeight += headLayout.getHeight();
        totalHeight += tailLayout.getHeight();
        totalHeight += totalLayout.getHeight();
        for (int i = 0 ; i < salesTicket.items.size(); ++i) {
            final StaticLayout nameLayout = nameLayouts.get(i);
            totalHeight += nameLayout.getHeight();
        }
        if (barcode != null) {
            totalHeight += barcode.getHeight();
        }
        if (qrcode != null) {
            totalHeight += qrcode.getHeight();
        }

        // render
        Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts fully transparent; filling it white gives the black text a
        // printable background.
        canvas.drawColor(Color.WHITE);
        titleLayout.draw(canvas);
        // Every block draws at the current origin, so the canvas moves down by each block's height
        // before the next one; leaving out a translate would draw the next block over the previous
        // one.
        canvas.translate(0, titleLayout.getHeight());
        headLayout.draw(canvas);
        canvas.translate(0, headLayout.getHeight());
        for (int i = 0 ; i < salesTicket.items.size(); ++i) {
            final StaticLayout nameLayout = nameLayouts.get(i);
            final StaticLayout numLayout = numLayouts.get(i);
            final StaticLayout priceLayout = priceLayouts.get(i);
            final StaticLayout amountLayout = amountLayouts.get(i);
            nameLayout.draw(canvas);
            // Each column is drawn after shifting right by the previous column's width; for width
            // 384 the columns start at x 0, 194, 232 and 308.
            canvas.translate(nameLayout.getWidth(), 0);
            numLayout.draw(canvas);
            canvas.translate(numLayout.getWidth(), 0);
            priceLayout.draw(canvas);
            canvas.translate(priceLayout.getWidth(), 0);
            amountLayout.draw(canvas);
            // Undoes the three horizontal shifts, since the amount column never moved the origin,
            // and steps down one row by the name height, leaving x back at 0.
            canvas.translate(-(nameLayout.getWidth() + numLayout.getWidth() + priceLayout.getWidth()), nameLayout.getHeight());
        }
        totalLayout.draw(canvas);
        canvas.translate(0, totalLayout.getHeight());
        tailLayout.draw(canvas);
        canvas.translate(0, tailLayout.getHeight());
        // The codes are drawn at the left edge of the current origin, below the tail.
        if (barcode != null) {
            canvas.drawBitmap(barcode, 0, 0, null);
            canvas.translate(0, barcode.getHeight());
        }
        if (qrcode != null) {
            canvas.drawBitmap(qrcode, 0, 0, null);
            canvas.translate(0, qrcode.getHeight());
        }

        return bitmap;
    }

    /**
     * Builds the same ticket as getSampleBitmap on a single PDF page sized width by total height
     * and writes it to sample.pdf in the app cache directory. Returns that path, or null when the
     * platform lacks PdfDocument or the write fails.
     */
    public static String generateSamplePdf(final SalesTicket salesTicket) {
        // layout title
        String title = salesTicket.title;
        TextPaint titlePaint = new TextPaint();
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextSize(36);
        StaticLayout titleLayout = new StaticLayout(
                title, titlePaint, salesTicket.width,
                Layout.Alignment.ALIGN_CENTER, 1, 0, false);

        // layout head
        String head = salesTicket.head;
        TextPaint headPaint = new TextPaint();
        headPaint.setColor(Color.BLACK);
        headPaint.setTextSize(24);
        StaticLayout headLayout = new StaticLayout(
                head, headPaint, salesTicket.width,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        // layout tail
        String tail = salesTicket.tail;
        TextPaint tailPaint = new TextPaint();
        tailPaint.setColor(Color.BLACK);
        tailPaint.setTextSize(24);
        StaticLayout tailLayout = new StaticLayout(
                tail, tailPaint, salesTicket.width,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        // layout items
        TextPaint itemPaint = new TextPaint();
        itemPaint.setColor(Color.BLACK);
        itemPaint.setTextSize(24);
        ArrayList<StaticLayout> nameLayouts = new ArrayList<>();
        ArrayList<StaticLayout> numLayouts = new ArrayList<>();
        ArrayList<StaticLayout> priceLayouts = new ArrayList<>();
        ArrayList<StaticLayout> amountLayouts = new ArrayList<>();
        final int numW = (int) (salesTicket.width * 0.1);
        final int priceW = (int) (salesTicket.width * 0.2);
        final int amountW = (int) (salesTicket.width * 0.2);
        final int nameW = salesTicket.width - numW - priceW - amountW;
        for (SalesItem item : salesTicket.items) {
            StaticLayout nameLayout = new StaticLayout(
                    item.name, itemPaint, nameW,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            StaticLayout numLayout = new StaticLayout(
                    "" + item.num, itemPaint, numW,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            StaticLayout priceLayout = new StaticLayout(
                    "" + item.price, itemPaint, priceW,
                    Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
            StaticLayout amountLayout = new StaticLayout(
                    "" + item.amount, itemPaint, amountW,
                    Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
            nameLayouts.add(nameLayout);
            numLayouts.add(numLayout);
            priceLayouts.add(priceLayout);
            amountLayouts.add(amountLayout);
        }

        // layout total
        TextPaint totalPaint = new TextPaint();
        totalPaint.setColor(Color.BLACK);
        totalPaint.setTextSize(30);
        int total = 0;
        for (SalesItem item : salesTicket.items) {
            total += item.amount;
        }
        String totalString = "Total    ￥" + total + "\r\n";
        StaticLayout totalLayout = new StaticLayout(
                totalString, totalPaint, salesTicket.width,
                Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);

        // layout barcode
        Bitmap barcode = null;
        try {
            barcode = ZXingUtils.CreateCode128(salesTicket.invoice, salesTicket.width, 60);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // layout qrcode
        Bitmap qrcode = null;
        try {
            qrcode = ZXingUtils.CreateQRCode(salesTicket.invoice, salesTicket.width);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // calculate height
        final int totalWidth = salesTicket.width;
        int totalHeight = 0;
        totalHeight += titleLayout.getHeight();
        totalHeight += headLayout.getHeight();
        totalHeight += tailLayout.getHeight();
        totalHeight += totalLayout.getHeight();
        for (int i = 0 ; i < salesTicket.items.size(); ++i) {
            final StaticLayout nameLayout = nameLayouts.get(i);
            totalHeight += nameLayout.getHeight();
        }
        if (barcode != null) {
            totalHeight += barcode.getHeight();
        }
        if (qrcode != null) {
            totalHeight += qrcode.getHeight();
        }

        // render
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PdfDocument document = new PdfDocument();
            // The page is sized in PDF points from the pixel sums, so one layout pixel maps to one
            // point on the page.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(totalWidth, totalHeight, 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            titleLayout.draw(canvas);
            canvas.translate(0, titleLayout.getHeight());
            headLayout.draw(canvas);
            canvas.translate(0, headLayout.getHeight());
            for (int i = 0; i < salesTicket.items.size(); ++i) {
                final StaticLayout nameLayout = nameLayouts.get(i);
                final StaticLayout numLayout = numLayouts.get(i);
                final StaticLayout priceLayout = priceLayouts.get(i);
                final StaticLayout amountLayout = amountLayouts.get(i);
                nameLayout.draw(canvas);
                canvas.translate(nameLayout.getWidth(), 0);
                numLayout.draw(canvas);
                canvas.translate(numLayout.getWidth(), 0);
                priceLayout.draw(canvas);
                canvas.translate(priceLayout.getWidth(), 0);
                amountLayout.draw(canvas);
                canvas.translate(-(nameLayout.getWidth() + numLayout.getWidth() + priceLayout.getWidth()), nameLayout.getHeight());
            }
            totalLayout.draw(canvas);
            canvas.translate(0, totalLayout.getHeight());
            tailLayout.draw(canvas);
            canvas.translate(0, tailLayout.getHeight());
            // Stays null unless writeTo completes, which is how a write failure reaches the
            // caller.
            String result = null;
            if (barcode != null) {
                canvas.drawBitmap(barcode, 0, 0, null);
                canvas.translate(0, barcode.getHeight());
            }
            if (qrcode != null) {
                canvas.drawBitmap(qrcode, 0, 0, null);
                canvas.translate(0, qrcode.getHeight());
            }
            // The page has to be finished before writeTo, which must not run while a page is still
            // open.
            document.finishPage(page);

            String pdfFilePath = AppSettings.getCacheDirPathName() + "/sample.pdf";
            File pdfFile = new File(pdfFilePath);
            if (!pdfFile.exists()) {
                pdfFile.mkdirs();
            }
            // Any existing entry at the path is removed so the stream creates a fresh file.
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
            // An IOException is only logged, leaving result null.
            try (FileOutputStream fileOutputStream = new FileOutputStream(pdfFile)) {
                document.writeTo(fileOutputStream);
                result = pdfFilePath;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Closing releases the document's resources whether or not the write succeeded.
            document.close();
            return result;
        }
        return null;
    }

}
