/*
 * Tests the files tab of PrintActivity: picking a document through an ACTION_OPEN_DOCUMENT result,
 * its preview and cache copy, and printing it through the static
 * ConnectPrinterActivity.printerConnector to the USB printer. Each test starts with all printers
 * attached, the connector disconnected, an empty output file and a fresh activity, and ends
 * disconnected. The helpers feed a file back as a picker result, press print and wait for the
 * latest alert dialog to close, and save a printer as the selected one so that printing connects
 * to it on its own. Output is checked by parsing the bytes with StubPrinter.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.files;

import static com.bratatix.autoreplyprint.StubPrinter.USB;
import static com.bratatix.autoreplyprint.StubPrinter.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.autoreplyprint.StubPrinter;
import com.bratatix.autoreplyprint.StubPrinter.Raster;
import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.sample.Activitys.PrintActivity;
import com.bratatix.autoreplyprint.sample.Activitys.ui.settings.ConnectPrinterActivity;
import com.bratatix.autoreplyprint.sample.R;
import com.bratatix.autoreplyprint.sample.Settings.AppSettings;
import com.bratatix.autoreplyprint.sample.TestFileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The same static connector the app prints through, so the test can inspect and reset it.
     */
    private final CAPrinterConnector connector = ConnectPrinterActivity.printerConnector;
    private PrintActivity activity;

    @Before
    public void setUp() {
        StubPrinter.attach(StubPrinter.ATTACHED);
        connector.disconnectPrinter();
        StubPrinter.clear(USB);
        activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        // Lets the initial fragment transaction run before the test looks for its views.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        connector.disconnectPrinter();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString();
    }

    private void pick(File file) {
        activity.findViewById(R.id.buttonSelectFile).performClick();
        // Robolectric records the picker request instead of launching it, so the result is sent
        // back by hand.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The file comes back as the result's data Uri, which is the first place UriUtils looks.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TestFileProvider.serve(file)));
        ShadowLooper.idleMainLooper();
    }

    private void print() throws Exception {
        activity.findViewById(R.id.buttonPrint).performClick();
        // The print counts as done once the latest alert dialog is hidden. await fails after 20 s.
        await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private void saveUsbPrinter(String address) {
        AppSettings.setConnectActivitySelectedPrinter(activity, new CAPrinterDevice("USB Printer", "usb", address));
    }

    @Test
    public void pickedImageIsPreviewedAndPrintedAtPrinterWidthWithTheOptions() throws Exception {
        pick(TestFileProvider.png(folder.getRoot(), "photo.png", 800, 400));
        assertEquals("photo.png", title());
        // The preview shows the full 800-dot bitmap. Scaling to the paper happens only when
        // printing.
        assertEquals(800, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewPreview)).getDrawable()).getBitmap().getWidth());
        assertTrue(new File(activity.getCacheDir(), "photo.png").exists());

        saveUsbPrinter(USB);
        AppSettings.setPrintOptionKickDrawerBeforePrint(activity, true);
        AppSettings.setPrintOptionFeedPaperAfterPrint(activity, 5);
        AppSettings.setPrintOptionImageCompressionMethod(activity, 1);
        print();
        // the saved printer was connected on the fly
        assertTrue(connector.isCurrentConnectedPrinter());
        List<Object> out = StubPrinter.read(USB);
        assertEquals("ESC p 0 50 50", out.get(0));
        // Index 5 comes after the five commands sent before the image, as in the CAPrintCommon
        // test.
        Raster raster = (Raster) out.get(5);
        assertEquals(576, raster.width);
        // The 800 x 400 image scaled to 576 dots: 400 * 576 / 800 = 288.
        assertEquals(288, raster.height);
        assertTrue(raster.compressed);
        // The centre dot (288, 144) is black and (100, 144) is white after scaling.
        assertTrue(raster.black(288, 144) && !raster.black(100, 144));
        // The feed setting 5 becomes ESC J 40, followed by the cut.
        assertEquals(List.of("ESC J 40", "GS V 1"), out.subList(6, 8));
    }

    @Test
    public void twoPagePdfIsPreviewedAndPrintedPageByPage() throws Exception {
        pick(TestFileProvider.pdf(folder.getRoot(), "pages.pdf"));
        assertEquals("pages.pdf", title());
        assertEquals(1080, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewPreview)).getDrawable()).getBitmap().getWidth());

        // Connects directly, rather than through a saved printer, which leaves the connector
        // already connected when printing starts.
        assertTrue(connector.connectPrinterSync(new CAPrinterDevice("USB Printer", "usb", USB)));
        AppSettings.setPrintOptionKickDrawerBeforePrint(activity, true);
        AppSettings.setPrintOptionFeedPaperAfterPrint(activity, 5);
        print();
        List<Object> out = StubPrinter.read(USB);
        List<Raster> pages = StubPrinter.rasters(out);
        assertEquals(2, pages.size());
        // the content, 200 points wide on both pages, is scaled by 2.88 to 576 dots
        assertEquals(576, pages.get(0).width);
        // At the same 2.88 scale, 173 and 144 dots correspond to about 60 and 50 points of
        // content.
        assertEquals(173, pages.get(0).height, 2);
        assertEquals(144, pages.get(1).height, 2);
        // the first page's rectangle spans the whole width, the second's the middle half
        assertTrue(pages.get(0).black(2, 80) && pages.get(0).black(573, 80));
        assertTrue(pages.get(1).black(288, 70) && !pages.get(1).black(100, 70));
        int second = out.indexOf(pages.get(1));
        assertEquals("ESC p 0 50 50", out.get(0));
        // The drawer is kicked once for the whole document, not once per page.
        assertFalse(out.subList(1, out.size()).contains("ESC p 0 50 50"));
        // The first page is followed by ESC J 24. The feed setting and the cut come only after the
        // last page.
        assertEquals("ESC J 24", out.get(out.indexOf(pages.get(0)) + 1));
        assertEquals(List.of("ESC J 40", "GS V 1"), out.subList(second + 1, out.size()));
    }

    @Test
    public void printingWithNoPrinterAsksToOpenConnectPrinter() {
        activity.findViewById(R.id.buttonPrint).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.print_file_utils_NoPrinterIsCurrentlySelectedWhetherToSelectPrinter),
                shadowOf(dialog).getTitle().toString());
        // Confirming the dialog starts ConnectPrinterActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ConnectPrinterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedConnectAndFailedPrintShowTheirToasts() throws Exception {
        // No attached printer has this address, so connecting on the fly fails before anything is
        // printed.
        saveUsbPrinter("VID:0x0000,PID:0x0000");
        print();
        assertEquals(activity.getString(R.string.print_file_utils_ConnectFailed), ShadowToast.getTextOfLatestToast());

        File broken = folder.newFile("broken.png");
        // Three bytes that do not form an image, so the print itself fails while the connect
        // succeeds.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        pick(broken);
        saveUsbPrinter(USB);
        print();
        assertEquals(activity.getString(R.string.print_file_utils_PrintFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileWhoseNameCannotBeReadIsDropped() throws Exception {
        // A file whose name cannot be read is not kept: the title stays the pick prompt and no
        // selected file is saved.
        pick(TestFileProvider.png(folder.getRoot(), "noname.png", 8, 8));
        assertEquals(activity.getString(R.string.fragment_files_SelectFilePrint), title());
        assertEquals("", AppSettings.getPrintActivitySelectedFile(activity));
    }
}
