/*
 * Tests CAPrintCommon and CAPrinterConnector against the USB printer that StubPrinter exposes,
 * checking what they send by parsing that port's output. Each test starts with an empty output
 * file and ends with the connector disconnected. The tests cover the command order of printBitmap,
 * the failure value of each query when nothing is connected, the state changes reported while
 * connecting, and the lookup of a device by port type and address.
 */
package com.bratatix.autoreplyprint.caprint;

import static com.bratatix.autoreplyprint.StubPrinter.USB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bratatix.autoreplyprint.StubPrinter;
import com.bratatix.autoreplyprint.StubPrinter.Raster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CAPrintCommonTest {
    private final CAPrinterConnector connector = new CAPrinterConnector();
    private final CAPrinterDevice usb = new CAPrinterDevice("USB Printer", "usb", USB);

    @Before
    public void setUp() {
        // Removes output left by earlier tests, so that read() sees only this test's bytes.
        StubPrinter.clear(USB);
    }

    @After
    public void tearDown() {
        connector.disconnectPrinter();
    }

    @Test
    public void printBitmapSendsEveryOptionInOrder() throws Exception {
        // printBitmap needs an open connection, and connectPrinterSync returns only after the
        // connect has finished.
        assertTrue(connector.connectPrinterSync(usb));
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        // A 16 x 2 white bitmap with one black dot at (0, 0), so the printed raster must contain
        // exactly that one black dot.
        assertTrue(CAPrintCommon.printBitmap(connector, bitmap, 2, 1, 3, 1, 150, 7, true, 5.0, 1, 1000));
        List<Object> out = StubPrinter.read(USB);
        // With these options the image comes after a drawer kick, centre alignment, GS ( K 50 150
        // and 49 7 (from the 150 and 7 arguments), and ESC c 48 3 (from the third argument).
        assertEquals(List.of("ESC p 0 50 50", "ESC a 1", "GS ( K 50 150", "GS ( K 49 7", "ESC c 48 3"), out.subList(0, 5));
        Raster raster = (Raster) out.get(5);
        assertTrue(raster.compressed);
        assertEquals(1, raster.blackCount(0, 0, 16, 2));
        assertTrue(raster.black(0, 0));
        // A feed of 5.0 is sent as ESC J 40, followed by the cut.
        assertEquals(List.of("ESC J 40", "GS V 1"), out.subList(6, 8));

        StubPrinter.clear(USB);
        assertTrue(CAPrintCommon.printBitmap(connector, bitmap, 2, 0, 1, 0, 150, 7, false, 0, 0, 0));
        // The second option set drops the drawer kick and the cut, keeps the raster uncompressed,
        // and sends a feed of 0 as ESC J 0.
        assertEquals("[ESC a 0, GS ( K 50 150, GS ( K 49 7, ESC c 48 1, RASTER 16x2, ESC J 0]", StubPrinter.read(USB).toString());
        // a step the printer refuses fails the print
        assertFalse(CAPrintCommon.printBitmap(connector, bitmap, 2, 0, 4, 0, 150, 7, false, 0, 0, 0));
    }

    @Test
    public void withNoPrinterConnectedEveryCommandFails() {
        Bitmap bitmap = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        // No connectPrinterSync has run on this connector, so each call must report failure.
        assertFalse(CAPrintCommon.printBitmap(connector, bitmap, 2, 0, 1, 1, 150, 7, false, 3.0, 1, 0));
        assertFalse(CAPrintCommon.writeBuffer(connector, new byte[]{0x12, 0x54}));
        assertNull(CAPrintCommon.getPrinterStatus(connector));
        assertNull(CAPrintCommon.getPrinterResolution(connector));
        // Failures come back as false, null or -1, depending on the call's return type.
        assertEquals(-1, CAPrintCommon.queryPrinterBatteryLevel(connector));
        assertNull(CAPrintCommon.queryPrinterSerialNumber(connector));
        assertFalse(CAPrintCommon.CA_Proto_SetSystemNameAndSerialNumber(connector, "P", "1"));
        // Nothing was written, so the port's output file was never created.
        assertFalse(StubPrinter.file(USB).exists());
    }

    @Test
    public void connectReportsEachChangeAndFailsForAPrinterNotAttached() {
        List<String> states = new ArrayList<>();
        // Records the connector's state each time it reports a change.
        CAPrinterConnector.ConnectionStatusChangedInterface event = () ->
                states.add(connector.isCurrentConnectingPrinter() ? "connecting" : connector.isCurrentConnectedPrinter() ? "connected" : "none");
        connector.registerConnectionStatusChangedEvent(event);
        assertTrue(connector.connectPrinterSync(usb));
        // The address of the second device is not in the attached list, so its connect fails.
        assertFalse(connector.connectPrinterSync(new CAPrinterDevice("USB Printer", "usb", "VID:0x0000,PID:0x0000")));
        // The failed device still stays the current printer device.
        assertEquals("VID:0x0000,PID:0x0000", connector.getCurrentPrinterDevice().port_address);
        connector.unregisterConnectionStatusChangedEvent(event);
        connector.disconnectPrinter();
        // Connecting, then connected for the first device; connecting, then none when the second
        // connect fails. The disconnect after unregistering adds no entry.
        assertEquals(List.of("connecting", "connected", "connecting", "none"), states);
    }

    @Test
    public void indexOfPrinterByPortMatchesTypeAndAddress() {
        List<CAPrinterDevice> devices = List.of(new CAPrinterDevice("COM Printer", "com", "/dev/ttyS1"), usb);
        // A device matches only when both its type and its address match. A mismatch in either
        // gives -1.
        assertEquals(1, CAPrinterDevice.indexOfPrinterByPort(devices, "usb", USB));
        assertEquals(-1, CAPrinterDevice.indexOfPrinterByPort(devices, "com", USB));
        assertEquals(-1, CAPrinterDevice.indexOfPrinterByPort(devices, "usb", "/dev/ttyS1"));
    }
}
