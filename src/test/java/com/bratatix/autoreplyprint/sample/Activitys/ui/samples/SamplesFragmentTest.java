/*
 * Drives the samples screen of the print activity against a stub USB printer and checks the images
 * that reach the printer. Setup attaches the stub devices, connects the shared connector
 * synchronously, opens the activity and switches to the samples view. Each test clicks a sample
 * button through printSample, which clears the stub's USB buffer, waits for the print dialog to
 * close and decodes the single raster the stub received. Teardown disconnects the shared connector
 * so the next test class starts unconnected.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.samples;

import static com.bratatix.autoreplyprint.StubPrinter.USB;
import static com.bratatix.autoreplyprint.StubPrinter.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratatix.autoreplyprint.StubPrinter;
import com.bratatix.autoreplyprint.StubPrinter.Raster;
import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.sample.Activitys.PrintActivity;
import com.bratatix.autoreplyprint.sample.Activitys.ui.settings.ConnectPrinterActivity;
import com.bratatix.autoreplyprint.sample.R;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SamplesFragmentTest {
    /**
     * The connector is a static field of ConnectPrinterActivity, so connecting it here is what the
     * print activity sees and prints through.
     */
    private final CAPrinterConnector connector = ConnectPrinterActivity.printerConnector;
    private PrintActivity activity;

    @Before
    public void setUp() {
        StubPrinter.attach(StubPrinter.ATTACHED);
        // The connection is made before the activity is built, so the activity starts already
        // connected.
        assertTrue(connector.connectPrinterSync(new CAPrinterDevice("USB Printer", "usb", USB)));
        activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        activity.findViewById(R.id.buttonSamples).performClick();
        // Idling the main looper runs the work posted by the click, so the samples view and its
        // buttons exist before a test clicks them.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        connector.disconnectPrinter();
    }

    private Raster printSample(int button) throws Exception {
        // Clearing first makes the later read return only the bytes sent for this sample, not
        // those of an earlier one.
        StubPrinter.clear(USB);
        activity.findViewById(button).performClick();
        // The end of the print job is taken to be the moment the latest alert dialog stops
        // showing; await polls that condition.
        await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        List<Raster> rasters = StubPrinter.rasters(StubPrinter.read(USB));
        // Each sample must arrive as exactly one raster image, not split across several.
        assertEquals(1, rasters.size());
        return rasters.get(0);
    }

    /** Text at the top, then the barcode, then the QR code as tall as the ticket is wide. */
    private static void assertTicket(Raster ticket, int width) {
        assertEquals(width, ticket.width);
        // The QR code is square and as wide as the ticket, so it fills the bottom width rows; a
        // 384-wide ticket 1000 rows tall has its QR code start at row 616.
        int qrTop = ticket.height - width;
        // More than 100 black pixels in the top 50 rows stands for the heading text.
        assertTrue(ticket.blackCount(0, 0, width, 50) > 100);
        // The 60 rows just above the QR code must hold more than ten full rows' worth of black,
        // which a barcode provides; for width 384 that is over 3840 pixels.
        assertTrue(ticket.blackCount(0, qrTop - 60, width, qrTop) > width * 10);
        // At least a fifth of the square QR area must be black; for width 576 that is over 66355
        // pixels.
        assertTrue(ticket.blackCount(0, qrTop, width, ticket.height) > width * width / 5);
    }

    @Test
    public void ticketsPrintAsBitmaps384And576Wide() throws Exception {
        assertTicket(printSample(R.id.buttonPrintSample1), 384);
        assertTicket(printSample(R.id.buttonPrintSample2), 576);
    }

    @Test
    public void ticketPdfIsWrittenToTheCacheAndPrinted() throws Exception {
        Raster printed = printSample(R.id.buttonPrintSample3);
        // The PDF sample leaves its file in the activity's cache directory, so the test can open
        // it after printing.
        try (PDDocument pdf = Loader.loadPDF(new File(activity.getCacheDir(), "sample.pdf"))) {
            assertEquals(1, pdf.getNumberOfPages());
            // The PDF page is 384 points wide, yet the raster printed from it is 576 dots wide.
            assertEquals(384, pdf.getPage(0).getMediaBox().getWidth(), 0);
        }
        assertEquals(576, printed.width);
        assertTrue(printed.blackCount(0, 0, 576, 50) > 100);
    }
}
