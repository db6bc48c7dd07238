/*
 * Tests the connect-printer screen against the stub printer: the automatic search, tapping a
 * listed device, the extra dialog for a COM port, the command buttons and a connection to a device
 * that has gone away. Each test starts with the default devices attached, the shared static
 * connector disconnected and the USB buffer cleared; teardown disconnects again and reattaches the
 * defaults so a narrowed device set does not reach the next test. openAndTap builds the activity,
 * waits for its search to list both devices and taps one; position 0 is the COM device and 1 the
 * USB device.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.settings;

import static com.bratatix.autoreplyprint.StubPrinter.COM;
import static com.bratatix.autoreplyprint.StubPrinter.USB;
import static com.bratatix.autoreplyprint.StubPrinter.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratatix.autoreplyprint.StubPrinter;
import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.sample.R;
import com.bratatix.autoreplyprint.sample.Settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectPrinterActivityTest {
    private final CAPrinterConnector connector = ConnectPrinterActivity.printerConnector;
    private ConnectPrinterActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        StubPrinter.attach(StubPrinter.ATTACHED);
        // The connector is static, so a connection left by another test would make the activity
        // open on its connected layout instead of the search layout.
        connector.disconnectPrinter();
        StubPrinter.clear(USB);
    }

    @After
    public void tearDown() {
        connector.disconnectPrinter();
        // A test may detach devices through attach, so the default set is restored here.
        StubPrinter.attach(StubPrinter.ATTACHED);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the activity, which searches by itself, and taps the printer at the position. */
    private CAPrinterDevice openAndTap(int position) throws Exception {
        // Building the activity starts its search by itself; no search button is clicked.
        activity = Robolectric.buildActivity(ConnectPrinterActivity.class).setup().get();
        list = activity.findViewById(R.id.listViewPrinterDevice);
        // The search counts as finished when the list holds two devices, the search button is back
        // and the stop button is hidden; tapping earlier could race the search.
        await(() -> list.getAdapter().getCount() == 2 && shown(R.id.btnSearchPrinter) && !shown(R.id.btnStopSearch));
        View row = list.getAdapter().getView(position, null, list);
        CAPrinterDevice device = (CAPrinterDevice) list.getAdapter().getItem(position);
        // Checks the row view shows the address of the device at the same position, so the adapter
        // binds view and item to the same entry.
        assertEquals(device.port_address, ((TextView) row.findViewById(R.id.tvPrinterDeviceAddress)).getText().toString());
        // performItemClick invokes the list's item listener as a real tap would.
        list.performItemClick(row, position, position);
        return device;
    }

    @Test
    public void connectsTheTappedUsbPrinterAndRunsItsCommands() throws Exception {
        CAPrinterDevice usb = openAndTap(1);
        assertEquals("usb", usb.port_type);
        await(() -> shown(R.id.layoutConnectedPrinter));
        assertFalse(shown(R.id.layoutSearchPrinter));
        assertEquals("USB Printer", text(R.id.tvConnectedPrinterDeviceName));
        assertEquals(USB, text(R.id.tvConnectedPrinterDeviceAddress));
        // Connecting also stores the device in AppSettings as the selected printer.
        assertEquals(USB, AppSettings.getConnectActivitySelectedPrinter(activity).port_address);

        click(R.id.btnPrintSelfTestPage);
        click(R.id.btnCalibrateLabelPaper);
        // Both commands are written at once on click, so the buffer holds them in click order,
        // shown by their control-code names.
        assertEquals(List.of("DC2 T", "US c"), StubPrinter.read(USB));
        click(R.id.btnGetPrinterStatus);
        // The status toast text is compared exactly, including its line breaks and spacing.
        assertEquals("\r\nPrinter Error Status: 0x0000 \r\nPrinter Info Status: 0x00C0 \r\n", ShadowToast.getTextOfLatestToast());
        click(R.id.btnGetPrinterResolution);
        assertEquals("\r\nPrinter Resolution: 72mm x 0mm, 8 dots per mm, 576 dots wide", ShadowToast.getTextOfLatestToast());
        click(R.id.btnQueryPrinterBatteryLevel);
        // The battery query answers later, so the test waits for the toast instead of reading it
        // right away.
        await(() -> "90".equals(ShadowToast.getTextOfLatestToast()));

        click(R.id.btnSetPrinterSerialNumber);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextPrinterSerialNumber)).setText("SN-42");
        // The positive button sends the serial number typed into the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getString(R.string.dialog_set_printer_serial_number_SetSuccess).equals(ShadowToast.getTextOfLatestToast()));
        click(R.id.btnQueryPrinterSerialNumber);
        // Querying returns the number just set, so the stub keeps the serial number between
        // commands.
        await(() -> "SN-42".equals(ShadowToast.getTextOfLatestToast()));

        click(R.id.btnDisconnect);
        // Disconnecting swaps the layouts back: search shown, connected hidden.
        await(() -> shown(R.id.layoutSearchPrinter) && !shown(R.id.layoutConnectedPrinter));
    }

    @Test
    public void comPrinterAsksBaudRateAndFlowControlFirst() throws Exception {
        openAndTap(0);
        // Tapping a COM device opens a dialog for baud rate and flow control instead of connecting
        // at once.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner baudrate = dialog.findViewById(R.id.spinnerComBaudrate);
        // The dialog preselects 115200.
        assertEquals("115200", baudrate.getSelectedItem());
        // Position 3 of the baud spinner is 9600, as the assertions below show; flow control is
        // left as the dialog offers it, which is saved as 2.
        baudrate.setSelection(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shown(R.id.layoutConnectedPrinter));
        CAPrinterDevice saved = AppSettings.getConnectActivitySelectedPrinter(activity);
        assertEquals(COM, saved.port_address);
        assertEquals(9600, saved.comBaudrate);
        assertEquals(2, saved.comFlowControl);
        // The chosen baud rate reaches the connector's current device as well as the saved
        // settings.
        assertEquals(9600, connector.getCurrentPrinterDevice().comBaudrate);
    }

    @Test
    public void aPrinterNoLongerAttachedFailsToConnect() throws Exception {
        activity = Robolectric.buildActivity(ConnectPrinterActivity.class).setup().get();
        // Waits until the search has listed both devices before the USB device is taken away.
        await(() -> ((ListView) activity.findViewById(R.id.listViewPrinterDevice)).getAdapter().getCount() == 2);
        // Attaching only the COM device leaves the USB entry in the list stale, so connecting to
        // it must fail.
        StubPrinter.attach("com:" + COM);
        list = activity.findViewById(R.id.listViewPrinterDevice);
        CAPrinterDevice usb = (CAPrinterDevice) list.getAdapter().getItem(1);
        // A null view is enough because the item is taken from the position.
        list.performItemClick(null, 1, 1);
        // The attempt has ended when the connector holds the tapped device and is no longer
        // connecting.
        await(() -> connector.getCurrentPrinterDevice() == usb && !connector.isCurrentConnectingPrinter());
        // Runs the UI work posted after the failure before the layouts are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(connector.isCurrentConnectedPrinter());
        assertTrue(shown(R.id.layoutSearchPrinter));
    }
}
