/*
 * Runs IPInterPrinter with only the USB printer attached, and checks the parsed output for order
 * and content. Each test clears that port's output first and restores the full printer list
 * afterwards. The tests cover the example print (text styles, alignment, each barcode type, dotted
 * lines, bitmaps and column rows), the empty or false results when no printer is attached, and how
 * barcode types and line feeds turn into commands.
 */
package com.bratatix.autoreplyprint.ipprint;

import static com.bratatix.autoreplyprint.StubPrinter.USB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratatix.autoreplyprint.StubPrinter;
import com.bratatix.autoreplyprint.StubPrinter.Raster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPInterPrinterTest {

    @Before
    public void attach() {
        // With only the USB printer in the list, that is where IPInterPrinter finds its printer.
        StubPrinter.attach("usb:" + USB);
        StubPrinter.clear(USB);
    }

    @After
    public void restore() {
        // Later tests expect the full printer list that the rest of the suite uses.
        StubPrinter.attach(StubPrinter.ATTACHED);
    }

    @Test
    public void printExamplePrintsEveryFeatureOnTheBuiltInPrinter() throws Exception {
        assertTrue(IPInterPrinter.printExample());
        List<Object> out = StubPrinter.read(USB);
        // The firmware version and the print width come from the printer and are printed as text.
        assertTrue(out.contains("TEXT 固件版本: STUB-1.0.0\n"));
        assertTrue(out.contains("TEXT 打印宽度: 72mm\n"));
        int plain = out.indexOf("TEXT printText 正常\n");
        // Plain text follows bold off and underline off.
        assertEquals(List.of("ESC E 0", "ESC - 0"), out.subList(plain - 2, plain));
        int bold = out.indexOf("TEXT printText 加粗\n");
        assertEquals(List.of("ESC E 1", "ESC - 0"), out.subList(bold - 2, bold));
        int underline = out.indexOf("TEXT printText 下划线\n");
        // The underlined sample follows FS &, FS C 1, bold off and underline on.
        assertEquals(List.of("FS &", "FS C 1", "ESC E 0", "ESC - 1"), out.subList(underline - 4, underline));
        // Each alignment command is sent five entries before the text it aligns.
        assertEquals("ESC a 2", out.get(out.indexOf("TEXT setAlignment 右对齐\n") - 5));
        assertEquals("ESC a 1", out.get(out.indexOf("TEXT setAlignment 中对齐\n") - 5));
        assertEquals("ESC a 0", out.get(out.indexOf("TEXT setAlignment 左对齐\n") - 5));

        List<String> barcodes = new ArrayList<>();
        for (Object command : out) {
            if (command.toString().startsWith("GS k")) {
                barcodes.add(command.toString());
            }
        }
        // One barcode per type, 65 to 73, each with sample data.
        assertEquals(List.of("GS k 65 12345678901", "GS k 66 123456", "GS k 67 123456789012", "GS k 68 1234567",
                "GS k 69 39", "GS k 70 25", "GS k 71 A123456A", "GS k 72 93", "GS k 73 No.123456"), barcodes);
        int upcA = out.indexOf("GS k 65 12345678901");
        // The three GS settings sent just before the first barcode.
        assertEquals(List.of("GS h 50", "GS w 2", "GS H 2"), out.subList(upcA - 3, upcA));

        List<Raster> rasters = StubPrinter.rasters(out);
        // 3 x 2 dotted lines at 576, three 100-dot bitmaps, then the ten column rows
        assertEquals(3 + 3 + 10, rasters.size());
        assertEquals(576, rasters.get(0).width);
        // Dot 0 is black and dot 5 is white, matching four dots on and four off.
        assertTrue(rasters.get(0).black(0, 0) && !rasters.get(0).black(5, 0));
        // A 100-dot-wide bitmap is sent as 13 bytes per row, which reads back as 104 dots.
        assertEquals(104, rasters.get(3).width);
        assertEquals(2, rasters.get(5).height);
        for (Raster row : rasters.subList(6, 16)) {
            assertEquals(576, row.width);
            // the first column, 288 dots wide, holds the Chinese item name at its left
            assertTrue(row.blackCount(0, 0, 96, row.height) > 50);
        }
        // the title row: 单价 centred in 288..432, 数量 right-aligned in 432..576
        Raster title = rasters.get(6);
        // The band 288..320 stays empty because the centred text starts further in.
        assertEquals(0, title.blackCount(288, 0, 320, title.height));
        assertTrue(title.blackCount(340, 0, 380, title.height) > 20);
        assertTrue(title.blackCount(530, 0, 576, title.height) > 20);

        // The second drawer kick comes directly after the first.
        assertEquals(2, out.indexOf("ESC p 1 50 50") - out.indexOf("ESC p 0 50 50") + 1);
        assertEquals("GS V 1", out.get(out.size() - 1));
        assertEquals("72mm", IPInterPrinter.getPrinterPaper());
    }

    @Test
    public void withNoPrinterAttachedEveryCallFails() throws Exception {
        // An empty list leaves no printer for any call to reach.
        StubPrinter.attach("");
        assertFalse(IPInterPrinter.printExample());
        assertFalse(IPInterPrinter.printText("x", 24, false, false));
        assertFalse(IPInterPrinter.cutPaper());
        assertEquals("", IPInterPrinter.getPrinterPaper());
        assertEquals("", IPInterPrinter.getPrinterVersion());
        // the column rows fall back to a 384-dot line when the printer can't be asked
        assertEquals(384, (int) ReflectionHelpers.callStaticMethod(IPInterPrinter.class, "getPrintableWidth"));
        // Nothing reached the port, so no output file was written.
        assertTrue(StubPrinter.read(USB).isEmpty());
    }

    @Test
    public void barcodeTypeIsOffsetAndLinesFeedInDots() throws Exception {
        // The barcode type 4 is sent as 65 + 4 = 69, with height 80 and width 3.
        assertTrue(IPInterPrinter.printBarCode("12", 4, 80, 3, 0));
        assertTrue(IPInterPrinter.lineWrap(2));
        assertTrue(IPInterPrinter.feedPaper());
        // The two calls show up as ESC J 64 and ESC J 96, each preceded by ESC J 0.
        assertEquals(List.of("GS h 80", "GS w 3", "GS H 0", "GS k 69 12", "ESC J 0", "ESC J 64", "ESC J 0", "ESC J 96"),
                StubPrinter.read(USB));
    }
}
