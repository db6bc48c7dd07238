/*
 * Loads a preview of an image or PDF file, and prints either a ready bitmap or a whole file
 * through the single CAPrinterConnector held by ConnectPrinterActivity. Both print entry points
 * start on the calling thread, where they only check that a printer is connected or saved and show
 * a progress dialog the user cannot cancel. The rest runs on a new worker thread. That thread
 * connects to the saved printer if needed, reads the print options from AppSettings, writes the
 * image it is about to send to the cache directory, and calls CAPrintCommon.printBitmap. Every
 * dialog and toast change is posted back with runOnUiThread, and the listener hears only about
 * success.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.print.PageRange;
import android.util.Log;
import android.util.Size;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bratatix.autoreplyprint.caprint.CAPrintCommon;
import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.caprint.CAPrinterResolution;
import com.bratatix.autoreplyprint.sample.Activitys.ui.settings.ConnectPrinterActivity;
import com.bratatix.autoreplyprint.sample.R;
import com.bratatix.autoreplyprint.sample.Settings.AppSettings;
import com.bratatix.autoreplyprint.sample.Utils.ImageUtils;
import com.bratatix.autoreplyprint.sample.Utils.PdfRenderUtils;

import java.io.File;
import java.util.Locale;

/**
 * Static helpers that keep no state of their own. The connection lives in the shared
 * printerConnector and the options live in AppSettings, so calls from different screens act on the
 * same connection.
 */
public class PrintFileUtils {
    private final static String TAG = "PrintFileUtils";

    /**
     * Returns null in several cases: the path is missing or is not a regular file, a PDF is opened
     * below API 21, decoding fails, or anything throws. Every Throwable is caught and only
     * printed, so callers must handle a null preview.
     */
    public static Bitmap getFilePreviewBitmap(String fileName) {
        Bitmap bitmap = null;
        try {
            File file = new File(fileName);
            if (file.exists() && file.isFile()) {
                // The extension test ignores case, so both report.pdf and REPORT.PDF take the PDF
                // branch. Every other name is handed to BitmapFactory.
                if (file.getName().toLowerCase(Locale.CHINA).endsWith(".pdf")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Only the first page, index 0, is rendered, with 1080 passed as the size
                        // argument to PdfRenderUtils.
                        bitmap = PdfRenderUtils.getPdfPageBitmap(fileName, 0, 1080);
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(fileName);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Called on the UI thread after a job reports success. Failures are shown as a toast instead
     * and never reach the listener.
     */
    public interface OnPrintFinishedListener {
        void onPrintSuccess();
    }

    /**
     * Sends an already prepared bitmap without scaling it, so its width must already suit the
     * printer. A null dstBitmap sends nothing and ends with the print-failed toast.
     */
    public static void printBitmap(Bitmap dstBitmap, Activity activity, OnPrintFinishedListener listener) {
        CAPrinterConnector printerConnector = ConnectPrinterActivity.printerConnector;
        // The selection dialog appears only when nothing is connected and no printer has been
        // saved. If a saved printer exists, the job goes on and the worker thread connects to it.
        // OK opens ConnectPrinterActivity and Cancel just closes the dialog; in both cases no
        // print is attempted.
        if (!printerConnector.isCurrentConnectedPrinter() && AppSettings.getConnectActivitySelectedPrinter(activity) == null) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.print_file_utils_NoPrinterIsCurrentlySelectedWhetherToSelectPrinter)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(activity, ConnectPrinterActivity.class));
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
            return;
        }

        ProgressBar progressBar = new ProgressBar(activity);
        // Made non-cancelable so it stays up while the worker runs. Every exit path of the worker
        // posts a dismiss for it.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.print_file_utils_PleaseWait)
                .setView(progressBar)
                .setCancelable(false)
                .create();
        alertDialog.show();
        // Connecting and printing block, so they run here rather than on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!printerConnector.isCurrentConnectedPrinter()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.setTitle(R.string.print_file_utils_Connecting);
                        }
                    });
                    // The saved printer is read again on the worker. If none is saved, no connect
                    // is tried and the check below reports a connection failure.
                    CAPrinterDevice connectPrinterDevice = AppSettings.getConnectActivitySelectedPrinter(activity);
                    if (connectPrinterDevice != null) {
                        printerConnector.connectPrinterSync(connectPrinterDevice);
                    }
                    if (!printerConnector.isCurrentConnectedPrinter()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertDialog.dismiss();
                                Toast.makeText(activity, R.string.print_file_utils_ConnectFailed, Toast.LENGTH_LONG).show();
                            }
                        });
                        // Returning here skips the print steps and the final result handler, so
                        // the runnable posted above is the only place the dialog is dismissed on
                        // this path.
                        return;
                    }
                }
                boolean result = false;
                if (printerConnector.isCurrentConnectedPrinter()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.setTitle(R.string.print_file_utils_Printing);
                        }
                    });
                    // When no resolution is reported, both factors stay 0 and so does the product.
                    CAPrinterResolution printerResolution = CAPrintCommon.getPrinterResolution(printerConnector);
                    int mmWidth = 0;
                    int dotsPerMm = 0;
                    if (printerResolution != null) {
                        mmWidth = printerResolution.getWidthMM();
                        dotsPerMm = printerResolution.getDotsPerMM();
                    }
                    int max_printable_width = mmWidth * dotsPerMm;
                    Log.d(TAG, "max_printable_width: " + max_printable_width);

                    int compressionMethod = AppSettings.getPrintOptionImageCompressionMethod(activity);
                    int paperType = AppSettings.getPrintOptionPaperType(activity);
                    boolean kickDrawerBeforePrint = AppSettings.getPrintOptionKickDrawerBeforePrint(activity);
                    double feedPaperAfterPrint = AppSettings.getPrintOptionFeedPaperAfterPrint(activity);
                    // The printer call takes the cut flag as an int, so true becomes 1 and false
                    // 0.
                    int cutPaperAfterPrint = AppSettings.getPrintOptionCutPaperAfterPrint(activity) ? 1 : 0;
                    // When waiting is enabled, 30 * 1000 = 30000 ms is passed; otherwise 0 is
                    // passed.
                    int waitPrintFinishedMs = AppSettings.getPrintOptionWaitPrintFinished(activity) ? 30 * 1000 : 0;
                    if (dstBitmap != null) {
                        String cacheDirPathName = AppSettings.getCacheDirPathName();
                        String cacheFilePathName = cacheDirPathName + "/PrintBitmap.png";
                        // A copy of exactly what is sent is written to PrintBitmap.png in the
                        // cache directory before printing. The image-file branch of printFile
                        // uses the same name, so each job overwrites it.
                        ImageUtils.saveBitmapToFile(dstBitmap, cacheFilePathName);
                        // The literals 2, 1, 150 and 7 are the same in every print call in
                        // this class. Only the drawer, feed, cut and wait arguments vary
                        // between calls.
                        result = CAPrintCommon.printBitmap(printerConnector, dstBitmap, 2, compressionMethod, paperType, 1, 150, 7, kickDrawerBeforePrint, feedPaperAfterPrint, cutPaperAfterPrint, waitPrintFinishedMs);
                    }
                }
                // Copied into a final local because result is reassigned above, and the anonymous
                // runnable can only capture effectively final values.
                final boolean final_result = result;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.dismiss();
                        if (final_result) {
                            if (listener != null) {
                                listener.onPrintSuccess();
                            }
                        } else {
                            Toast.makeText(activity, R.string.print_file_utils_PrintFailed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Prints an image file, scaled down to the printer width if it is wider, or prints each page
     * of a PDF scaled so its content fills that width. A null fileName prints nothing and ends
     * with the print-failed toast.
     */
    public static void printFile(String fileName, Activity activity, OnPrintFinishedListener listener) {
        CAPrinterConnector printerConnector = ConnectPrinterActivity.printerConnector;
        if (!printerConnector.isCurrentConnectedPrinter() && AppSettings.getConnectActivitySelectedPrinter(activity) == null) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.print_file_utils_NoPrinterIsCurrentlySelectedWhetherToSelectPrinter)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(activity, ConnectPrinterActivity.class));
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
            return;
        }
        ProgressBar progressBar = new ProgressBar(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.print_file_utils_PleaseWait)
                .setView(progressBar)
                .setCancelable(false)
                .create();
        alertDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!printerConnector.isCurrentConnectedPrinter()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.setTitle(R.string.print_file_utils_Connecting);
                        }
                    });
                    CAPrinterDevice connectPrinterDevice = AppSettings.getConnectActivitySelectedPrinter(activity);
                    if (connectPrinterDevice != null) {
                        printerConnector.connectPrinterSync(connectPrinterDevice);
                    }
                    if (!printerConnector.isCurrentConnectedPrinter()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertDialog.dismiss();
                                Toast.makeText(activity, R.string.print_file_utils_ConnectFailed, Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                }
                boolean result = false;
                if (printerConnector.isCurrentConnectedPrinter()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.setTitle(R.string.print_file_utils_Printing);
                        }
                    });
                    CAPrinterResolution printerResolution = CAPrintCommon.getPrinterResolution(printerConnector);
                    int mmWidth = 0;
                    int dotsPerMm = 0;
                    if (printerResolution != null) {
                        mmWidth = printerResolution.getWidthMM();
                        dotsPerMm = printerResolution.getDotsPerMM();
                    }
                    // Printable width in dots is the paper width in millimetres times the dots per
                    // millimetre. For example, 72 mm at 8 dots per mm gives 576.
                    int max_printable_width = mmWidth * dotsPerMm;
                    Log.d(TAG, "max_printable_width: " + max_printable_width);

                    int compressionMethod = AppSettings.getPrintOptionImageCompressionMethod(activity);
                    int paperType = AppSettings.getPrintOptionPaperType(activity);
                    boolean kickDrawerBeforePrint = AppSettings.getPrintOptionKickDrawerBeforePrint(activity);
                    double feedPaperAfterPrint = AppSettings.getPrintOptionFeedPaperAfterPrint(activity);
                    int cutPaperAfterPrint = AppSettings.getPrintOptionCutPaperAfterPrint(activity) ? 1 : 0;
                    int waitPrintFinishedMs = AppSettings.getPrintOptionWaitPrintFinished(activity) ? 30 * 1000 : 0;

                    if (fileName != null) {
                        // PDF pages are printed only on API 21 or later. Below that, result stays
                        // false and the user sees the print-failed toast.
                        if (fileName.toLowerCase(Locale.CHINA).endsWith(".pdf")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // One page size and one content rectangle, taken from the whole
                                // document (ALL_PAGES), are used for every page. All pages
                                // therefore share the same scale and crop.
                                Size orgPageSize = PdfRenderUtils.getPdfPagesMaxSize(fileName);
                                Rect orgContentRect = PdfRenderUtils.getPdfPagesMaxContentRect(fileName, new PageRange[]{PageRange.ALL_PAGES}, new PdfRenderUtils.PdfRenderControl());
                                Log.d(TAG, "orgPageSize:" + orgPageSize.toString() + " orgContentRect:" + orgContentRect.toString());
                                Size dstPageSize = orgPageSize;
                                Rect dstContentRect = orgContentRect;
                                // Scaling is skipped if any of these sizes is zero, which avoids
                                // dividing by a zero content width. The unscaled values are then
                                // used for rendering.
                                if (dstPageSize.getWidth() > 0 && dstPageSize.getHeight() > 0 && dstContentRect.width() > 0 && dstContentRect.height() > 0) {
                                    // Scale so that the content area fills the printable width
                                    double scale = (double) max_printable_width / dstContentRect.width();
                                    // Example: printable width 576 and content rect (50, 40, 338,
                                    // 500) of width 288 give scale 2.0. A 400 x 600 page becomes
                                    // 800 x 1200, and the rect becomes (100, 80, 676, 1000), which
                                    // is exactly 576 wide.
                                    dstPageSize = new Size(
                                            (int) Math.round(dstPageSize.getWidth() * scale),
                                            (int) Math.round(dstPageSize.getHeight() * scale)
                                    );
                                    dstContentRect = new Rect(
                                            (int) Math.round(dstContentRect.left * scale),
                                            (int) Math.round(dstContentRect.top * scale),
                                            (int) Math.round(dstContentRect.right * scale),
                                            (int) Math.round(dstContentRect.bottom * scale)
                                    );
                                    Log.d(TAG, "dstPageSize:" + dstPageSize.toString() + " dstContentRect:" + dstContentRect.toString());
                                }

                                int pageCount = PdfRenderUtils.getPdfPageCount(fileName);
                                // pdf_result starts true and is cleared by the first failed step.
                                // The check at the top of the loop then stops, so pages after a
                                // failure are never printed.
                                boolean pdf_result = true;
                                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                    if (!pdf_result) {
                                        break;
                                    }
                                    Bitmap pageBitmap = PdfRenderUtils.getPdfPageContentBitmap(fileName, pageIndex, dstPageSize, dstContentRect);
                                    if (pageBitmap != null) {
                                        // A null render or a null result from GetStripedBitmap
                                        // counts as a failed page.
                                        Bitmap finalPageBitmap = ImageUtils.GetStripedBitmap(pageBitmap, false, true, false, true);
                                        if (finalPageBitmap != null) {
                                            String cacheDirPathName = AppSettings.getCacheDirPathName();
                                            // Each page gets its own cache file named by its
                                            // index, such as PrintPdf.0.png and PrintPdf.1.png, so
                                            // a multi-page job leaves one image per page.
                                            String cacheFilePathName = cacheDirPathName + "/PrintPdf." + pageIndex + ".png";
                                            ImageUtils.saveBitmapToFile(finalPageBitmap, cacheFilePathName);

                                            boolean page_result = false;
                                            // The print options are split across pages. The drawer
                                            // kick goes only with the first page, and the
                                            // configured feed, cut and wait go only with the last.
                                            // Pages before the last feed a fixed 3.0 and pass 0
                                            // for cut and wait. Example with 3 pages: page 0 may
                                            // kick the drawer and feeds 3.0, page 1 feeds 3.0, and
                                            // page 2 applies the user's feed, cut and wait. A
                                            // single page gets all the options at once.
                                            if (pageIndex == 0 && pageCount == 1) {
                                                page_result = CAPrintCommon.printBitmap(printerConnector, finalPageBitmap, 2, compressionMethod, paperType, 1, 150, 7, kickDrawerBeforePrint, feedPaperAfterPrint, cutPaperAfterPrint, waitPrintFinishedMs);
                                            } else if (pageIndex == 0) {
                                                page_result = CAPrintCommon.printBitmap(printerConnector, finalPageBitmap, 2, compressionMethod, paperType, 1, 150, 7, kickDrawerBeforePrint, 3.0, 0, 0);
                                            } else if (pageIndex == pageCount - 1) {
                                                page_result = CAPrintCommon.printBitmap(printerConnector, finalPageBitmap, 2, compressionMethod, paperType, 1, 150, 7, false, feedPaperAfterPrint, cutPaperAfterPrint, waitPrintFinishedMs);
                                            } else {
                                                page_result = CAPrintCommon.printBitmap(printerConnector, finalPageBitmap, 2, compressionMethod, paperType, 1, 150, 7, false, 3.0, 0, 0);
                                            }
                                            if (!page_result) {
                                                pdf_result = false;
                                            }
                                        } else {
                                            pdf_result = false;
                                        }
                                    } else {
                                        pdf_result = false;
                                    }
                                }
                                // Success needs every page printed and at least one page. A PDF
                                // reporting 0 pages never enters the loop, yet still ends as a
                                // failure.
                                if (pageCount > 0 && pdf_result) {
                                    result = true;
                                }
                            }
                        } else {
                            // Image files are decoded whole. Only images wider than
                            // max_printable_width are scaled, for example 1000 px down to 576,
                            // while narrower ones print at their own width.
                            Bitmap bitmap = BitmapFactory.decodeFile(fileName);
                            if (bitmap != null) {
                                if (bitmap.getWidth() > max_printable_width) {
                                    bitmap = ImageUtils.scaleImageToWidth(bitmap, max_printable_width);
                                }
                            }
                            // A failed decode leaves bitmap null, so neither the cache copy nor
                            // the print happens and result stays false.
                            if (bitmap != null) {
                                String cacheDirPathName = AppSettings.getCacheDirPathName();
                                String cacheFilePathName = cacheDirPathName + "/PrintBitmap.png";
                                ImageUtils.saveBitmapToFile(bitmap, cacheFilePathName);
                                result = CAPrintCommon.printBitmap(printerConnector, bitmap, 2, compressionMethod, paperType, 1, 150, 7, kickDrawerBeforePrint, feedPaperAfterPrint, cutPaperAfterPrint, waitPrintFinishedMs);
                            }
                        }
                    }
                }
                // Outcome handling matches printBitmap: the dialog is dismissed, then the listener
                // is told of success or the failure toast is shown.
                final boolean final_result = result;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.dismiss();
                        if (final_result) {
                            if (listener != null) {
                                listener.onPrintSuccess();
                            }
                        } else {
                            Toast.makeText(activity, R.string.print_file_utils_PrintFailed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }
}
