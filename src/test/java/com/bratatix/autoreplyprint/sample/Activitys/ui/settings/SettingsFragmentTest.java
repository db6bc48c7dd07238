/*
 * Checks the settings view of the print activity: its printer line follows the shared connector,
 * it shows the version, and its printer and print-options rows start ConnectPrinterActivity and
 * PrintOptionsActivity. Teardown disconnects the static connector so its state does not reach
 * other test classes.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.settings;

import static com.bratatix.autoreplyprint.StubPrinter.USB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.bratatix.autoreplyprint.StubPrinter;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.sample.Activitys.PrintActivity;
import com.bratatix.autoreplyprint.sample.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @After
    public void tearDown() {
        ConnectPrinterActivity.printerConnector.disconnectPrinter();
    }

    @Test
    public void showsPrinterAndVersionAndOpensConnectPrinterAndPrintOptions() {
        StubPrinter.attach(StubPrinter.ATTACHED);
        // The connector is static, so it is disconnected first to get the "not connected" text.
        ConnectPrinterActivity.printerConnector.disconnectPrinter();
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        activity.findViewById(R.id.buttonSettings).performClick();
        ShadowLooper.idleMainLooper();
        TextView printer = activity.findViewById(R.id.textViewPrinter);
        assertEquals("not connected", printer.getText().toString());
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());

        // The connection is made after the view is shown, so the test covers the text being
        // refreshed while the view is open.
        assertTrue(ConnectPrinterActivity.printerConnector.connectPrinterSync(new CAPrinterDevice("USB Printer", "usb", USB)));
        ShadowLooper.idleMainLooper();
        // A connected printer shows as its name followed by its address in parentheses.
        assertEquals("USB Printer (" + USB + ")", printer.getText().toString());

        activity.findViewById(R.id.linearLayoutPrinter).performClick();
        // getNextStartedActivity takes the most recent start intent off Robolectric's queue, so
        // the second check sees only the options row's intent.
        assertEquals(ConnectPrinterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.linearLayoutPrintOptions).performClick();
        assertEquals(PrintOptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
