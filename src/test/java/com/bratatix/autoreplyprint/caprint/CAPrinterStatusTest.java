/*
 * Checks how CAPrinterStatus turns its error and info words into flags and a text line, and how
 * CMPrinterRTStatus reads a 32-bit real-time status byte by byte.
 */
package com.bratatix.autoreplyprint.caprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratatix.autoreplyprint.cmprint.CMPrinterRTStatus;

import org.junit.Test;

public class CAPrinterStatusTest {

    @Test
    public void statusWordsDecodeToFlagsAndTags() {
        // The error word 0x10025 has bits 0, 2, 5 and 16 set. The info word 0x26 has bits 1, 2 and
        // 5 set.
        CAPrinterStatus status = new CAPrinterStatus(0x10025, 0x26);
        assertTrue(status.ERROR_CUTTER() && status.ERROR_NOPAPER() && status.ERROR_ENGINE());
        assertFalse(status.ERROR_FLASH() || status.ERROR_MOTOR());
        assertTrue(status.INFO_LABELMODE() && status.INFO_LABELPAPER() && status.INFO_PAPERNOFETCH());
        assertFalse(status.INFO_HAVEDATA());
        // Only the low 16 bits of the error word are printed (0x0025 from 0x10025), with one tag
        // for each known bit that is set.
        assertEquals("Printer Error Status: 0x0025 [ERROR_CUTTER][ERROR_NOPAPER][ERROR_MOVEMENT]\r\n"
                + "Printer Info Status: 0x0026 [Label Mode][Label Paper][Paper Not Fetch]\r\n", status.toString());
        // a bit above the known ones still counts as an error
        assertTrue(new CAPrinterStatus(0x10000, 0).ERROR_OCCURED());
        // When no bits are set, each line keeps its trailing space and CRLF but has no tags.
        assertEquals("Printer Error Status: 0x0000 \r\nPrinter Info Status: 0x0000 \r\n", new CAPrinterStatus(0, 0).toString());
    }

    @Test
    public void realTimeStatusDecodesEachByte() {
        CMPrinterRTStatus status = new CMPrinterRTStatus(0x60280404L);
        assertTrue(status.NOPAPER() && status.CUTTER_ERROR() && status.COVERUP());
        assertFalse(status.DRAWER_OPENED() || status.ERROR_OCCURED() || status.PAPER_NEAREND());
        // The status bytes print from the lowest first, so 0x60280404 shows as 04 04 28 60.
        assertEquals("RTStatus: 04 04 28 60 [CUTTER_ERROR][COVERUP][NOPAPER]", status.toString());
        // A top byte of 0x20 alone does not give NOPAPER, while 0x60 above does.
        assertFalse(new CMPrinterRTStatus(0x20000000L).NOPAPER());
        // DRAWER_OPENED is true on a zero status, so it follows a bit that is clear.
        assertTrue(new CMPrinterRTStatus(0).DRAWER_OPENED());
    }
}
