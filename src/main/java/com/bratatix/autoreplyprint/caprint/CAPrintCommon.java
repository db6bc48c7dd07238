/*
 * The printer commands of the app, each sent to the printer of a CAPrinterConnector. Each returns
 * false, null or -1 when no printer is connected or a step fails.
 */
package com.bratatix.autoreplyprint.caprint;

import android.graphics.Bitmap;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

public class CAPrintCommon {
    /**
     * The shared native binding; every command in this class goes through it.
     */
    private static final AutoReplyPrint printer = AutoReplyPrint.INSTANCE;

    public static boolean writeBuffer(CAPrinterConnector connector, byte[] buffer) {
        // getPrinterHandle gives null unless the connector is connected with an open port, so each
        // command here returns its failure value without calling the library when disconnected.
        Pointer handle = connector.getPrinterHandle();
        // A write counts as done only when every byte went out within the timeout of 1000 passed
        // to the library; a partial write, say 40 of 64 bytes, returns false.
        return handle != null && printer.CP_Port_Write(handle, buffer, buffer.length, 1000) == buffer.length;
    }

    public static CAPrinterStatus getPrinterStatus(CAPrinterConnector connector) {
        Pointer handle = connector.getPrinterHandle();
        LongByReference error_status = new LongByReference();
        LongByReference info_status = new LongByReference();
        // A null handle short-circuits before the native call; the out-values are read only after
        // a true return.
        if (handle == null || !printer.CP_Printer_GetPrinterStatusInfo(handle, error_status, info_status)) {
            return null;
        }
        return new CAPrinterStatus(error_status.getValue(), info_status.getValue());
    }

    public static CAPrinterResolution getPrinterResolution(CAPrinterConnector connector) {
        Pointer handle = connector.getPrinterHandle();
        IntByReference width_mm = new IntByReference();
        IntByReference height_mm = new IntByReference();
        IntByReference dots_per_mm = new IntByReference();
        if (handle == null || !printer.CP_Printer_GetPrinterResolutionInfo(handle, width_mm, height_mm, dots_per_mm)) {
            return null;
        }
        return new CAPrinterResolution(width_mm.getValue(), height_mm.getValue(), dots_per_mm.getValue());
    }

    public static int queryPrinterBatteryLevel(CAPrinterConnector connector) {
        Pointer handle = connector.getPrinterHandle();
        IntByReference level = new IntByReference();
        if (handle == null || !printer.CP_Printer_GetPrinterBatteryLevel(handle, level)) {
            // -1 marks no printer or a failed query, since no level is read from the library then.
            return -1;
        }
        return level.getValue();
    }

    public static String queryPrinterSerialNumber(CAPrinterConnector connector) {
        Pointer handle = connector.getPrinterHandle();
        // 256 bytes bound the serial; the UTF-8 text ends at the first NUL.
        byte[] buffer = new byte[256];
        if (handle == null || !printer.CP_Printer_GetPrinterSerialNumber(handle, buffer, buffer.length)) {
            // Unlike the firmware helper, which gives an empty string, a failure here gives null.
            return null;
        }
        return Native.toString(buffer, "UTF-8");
    }

    public static boolean CA_Proto_SetSystemNameAndSerialNumber(CAPrinterConnector connector, String name, String serialNumber) {
        Pointer handle = connector.getPrinterHandle();
        return handle != null && printer.CP_Proto_SetSystemNameAndSerialNumber(handle, name, serialNumber);
    }

    public static boolean CA_Proto_SetBluetoothNameAndPassword(CAPrinterConnector connector, String name, String password) {
        Pointer handle = connector.getPrinterHandle();
        return handle != null && printer.CP_Proto_SetBluetoothNameAndPassword(handle, name, password);
    }

    /**
     * Prints the bitmap as a raster image with the given options, in this order: drawer kick,
     * alignment, speed, density, paper type (1 continuous, 2 gap label, 3 black mark), the image,
     * the feed in millimetres, the cut. When wait_print_finished_ms is above 0 it then waits that
     * long for the print result, which decides the return value.
     */
    public static boolean printBitmap(CAPrinterConnector connector, Bitmap bitmap, int binaryzation_method, int compression_method,
                                      int paper_type, int print_alignment, int print_speed, int print_density, boolean kick_drawer,
                                      double feed_paper_mm, int cut_paper, int wait_print_finished_ms) {
        Pointer handle = connector.getPrinterHandle();
        // The resolution is fetched first because the feed step needs dots per millimetre; if that
        // query fails, nothing is sent to the printer.
        CAPrinterResolution resolution = getPrinterResolution(connector);
        if (handle == null || resolution == null || bitmap == null) {
            return false;
        }
        // The drawer pulse (drawer 0, 100 ms on, 100 ms off) is sent only when asked; a false from
        // any step stops every later one, since each step is joined with &&.
        boolean result = !kick_drawer || printer.CP_Pos_KickOutDrawer(handle, 0, 100, 100);
        result = result && printer.CP_Pos_SetAlignment(handle, print_alignment)
                && printer.CP_Pos_SetPrintSpeed(handle, print_speed)
                && printer.CP_Pos_SetPrintDensity(handle, print_density)
                && printer.CP_Pos_SetPaperType(handle, paper_type)
                && AutoReplyPrint.CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(handle, bitmap.getWidth(), bitmap.getHeight(), bitmap, binaryzation_method, compression_method)
                && printer.CP_Pos_FeedDot(handle, (int) Math.round(feed_paper_mm * resolution.getDotsPerMM()));
        // Any nonzero cut_paper asks for a half cut; 0 skips it.
        result = result && (cut_paper == 0 || printer.CP_Pos_HalfCutPaper(handle));
        // Waiting happens only after every step succeeded, and its result replaces the running
        // one, so the return value then depends only on the library's print result.
        if (result && wait_print_finished_ms > 0) {
            result = printer.CP_Pos_QueryPrintResult(handle, wait_print_finished_ms);
        }
        return result;
    }
}
