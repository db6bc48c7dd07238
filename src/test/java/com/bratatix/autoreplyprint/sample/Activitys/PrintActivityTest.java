/*
 * Starts PrintActivity under Robolectric in two ways. From the launcher, it checks that the tab
 * buttons switch the fragment. From a shared PNG, it checks that the image is copied, printed to
 * the saved USB printer and that the activity then finishes. It also checks that the activity
 * still finishes when it is destroyed before the print ends. The static
 * ConnectPrinterActivity.printerConnector is disconnected before and after each shared print.
 */
package com.bratatix.autoreplyprint.sample.Activitys;

import static com.bratatix.autoreplyprint.StubPrinter.USB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.bratatix.autoreplyprint.StubPrinter;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.sample.Activitys.ui.files.FilesFragment;
import com.bratatix.autoreplyprint.sample.Activitys.ui.samples.SamplesFragment;
import com.bratatix.autoreplyprint.sample.Activitys.ui.settings.ConnectPrinterActivity;
import com.bratatix.autoreplyprint.sample.Activitys.ui.settings.SettingsFragment;
import com.bratatix.autoreplyprint.sample.R;
import com.bratatix.autoreplyprint.sample.Settings.AppSettings;
import com.bratatix.autoreplyprint.sample.TestFileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fragment transactions are posted to the main looper, so it is run first, before the
     * container is read.
     */
    private static Fragment shown(PrintActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void launcherStartsWithFilesAndTabsSwitchFragments() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bratatix.autoreplyprint.sample");
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, launch).setup().get();
        assertTrue(shown(activity) instanceof FilesFragment);
        activity.findViewById(R.id.buttonSamples).performClick();
        assertTrue(shown(activity) instanceof SamplesFragment);
        activity.findViewById(R.id.buttonSettings).performClick();
        assertTrue(shown(activity) instanceof SettingsFragment);
        activity.findViewById(R.id.buttonFiles).performClick();
        assertTrue(shown(activity) instanceof FilesFragment);
        // Starting the activity records its cache directory in AppSettings.
        assertEquals(activity.getCacheDir().getAbsolutePath(), AppSettings.getCacheDirPathName());
    }

    private Intent share() throws Exception {
        // Resets the attached list, the USB output and the shared connector, since they outlive
        // earlier tests.
        StubPrinter.attach(StubPrinter.ATTACHED);
        StubPrinter.clear(USB);
        ConnectPrinterActivity.printerConnector.disconnectPrinter();
        // Saves the USB printer as the selected one, so the print connects to it without help from
        // the user.
        AppSettings.setConnectActivitySelectedPrinter(RuntimeEnvironment.getApplication(), new CAPrinterDevice("USB Printer", "usb", USB));
        // The image goes in EXTRA_STREAM with no data Uri, so it is read from the second place
        // UriUtils looks.
        return new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, TestFileProvider.serve(TestFileProvider.png(folder.getRoot(), "shared.png", 200, 100)));
    }

    @Test
    public void sharedImageIsPrintedAtOnceAndTheActivityCloses() throws Exception {
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, share()).setup().get();
        // await runs the main looper until the activity finishes, or fails after 20 s.
        StubPrinter.await(activity::isFinishing);
        // The shared file is copied into the cache directory under its display name.
        assertTrue(new File(activity.getCacheDir(), "shared.png").exists());
        assertEquals("shared.png", AppSettings.getPrintActivitySelectedFile(activity));
        assertFalse(AppSettings.getPrintActivityExistUnhandledSharedIntent(activity));
        // A 200-dot image is printed at its own width of 200 dots.
        assertEquals(200, StubPrinter.rasters(StubPrinter.read(USB)).get(0).width);
        ConnectPrinterActivity.printerConnector.disconnectPrinter();
    }

    @Test
    public void aSharedPrintEndingAfterTheActivityIsGoneClosesItWithoutACrash() throws Exception {
        ActivityController<PrintActivity> controller = Robolectric.buildActivity(PrintActivity.class, share());
        // Any code that synchronizes on the shared connector waits until the activity has been
        // destroyed.
        synchronized (ConnectPrinterActivity.printerConnector) {
            controller.setup().pause().stop().destroy();
        }
        // Passes only if the activity reaches finishing without an exception.
        StubPrinter.await(controller.get()::isFinishing);
        // The connector is static, so it is left disconnected for later tests.
        ConnectPrinterActivity.printerConnector.disconnectPrinter();
    }
}
