/*
 * Declares the native printer calls the app makes through the single INSTANCE. They cover listing
 * and opening com and USB ports, writing raw bytes, reading printer details and status, and
 * sending formatting, barcode, image, feed, cut and drawer commands. A caller opens a port first
 * and passes the returned Pointer handle to every later call on that printer. The two nested
 * helpers wrap calls that need a Java buffer or pixel array built before the native call.
 */
package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

/**
 * JNA binding for the main functions of the autoreplyprint native library. Booleans cross as C
 * ints, strings as NUL-terminated UTF-8.
 */
public interface AutoReplyPrint extends Library {

    /**
     * Loaded once, when the interface is first initialised, from the path the helper returns;
     * every class here shares this one proxy.
     */
    AutoReplyPrint INSTANCE = Native.loadLibrary(NZPrivate.GetLibraryPath_Helper.GetLibraryPath(), AutoReplyPrint.class);

    /** Fills buffer with the names of the com ports, each ending in a NUL; returns the bytes needed. */
    int CP_Port_EnumCom(byte[] buffer, int length);

    /** Fills buffer with the addresses of the USB printers, each ending in a NUL; returns the bytes needed. */
    int CP_Port_EnumUsb(byte[] buffer, int length);

    /**
     * CAPrinterConnector stores the returned handle as is and treats null as a failed open, so
     * every call that takes a handle expects one from here or from CP_Port_OpenUsb.
     */
    Pointer CP_Port_OpenCom(String name, int baudrate, int flowcontrol, int autoreplymode);

    Pointer CP_Port_OpenUsb(String name, int autoreplymode);

    /**
     * Returns how many bytes went out; CAPrintCommon.writeBuffer counts a write as done only when
     * this equals count.
     */
    int CP_Port_Write(Pointer handle, byte[] buffer, int count, int timeout);

    boolean CP_Port_Close(Pointer handle);

    /**
     * CAPrinterConnector checks this on each connected-state query, so a port the library reports
     * as not opened makes the handle look absent.
     */
    boolean CP_Port_IsOpened(Pointer handle);

    boolean CP_Port_IsConnectionValid(Pointer handle);

    /**
     * The three out-values are read back only after a true return; printBitmap multiplies its feed
     * length by dots_per_mm.
     */
    boolean CP_Printer_GetPrinterResolutionInfo(Pointer handle, IntByReference width_mm, IntByReference height_mm, IntByReference dots_per_mm);

    boolean CP_Printer_GetPrinterFirmwareVersion(Pointer handle, byte[] buffer, int length);

    boolean CP_Printer_GetPrinterStatusInfo(Pointer handle, LongByReference error_status, LongByReference info_status);

    boolean CP_Printer_GetPrinterBatteryLevel(Pointer handle, IntByReference level);

    boolean CP_Printer_GetPrinterSerialNumber(Pointer handle, byte[] buffer, int length);

    boolean CP_Proto_SetSystemNameAndSerialNumber(Pointer handle, String name, String serialNumber);

    boolean CP_Proto_SetBluetoothNameAndPassword(Pointer handle, String name, String password);

    boolean CP_Pos_SetMultiByteMode(Pointer handle);

    boolean CP_Pos_SetMultiByteEncoding(Pointer handle, int encoding);

    boolean CP_Pos_SetTextBold(Pointer handle, int bold);

    boolean CP_Pos_SetTextUnderline(Pointer handle, int underline);

    boolean CP_Pos_PrintText(Pointer handle, String text);

    boolean CP_Pos_SetAlignment(Pointer handle, int alignment);

    boolean CP_Pos_SetBarcodeHeight(Pointer handle, int height);

    boolean CP_Pos_SetBarcodeUnitWidth(Pointer handle, int width);

    boolean CP_Pos_SetBarcodeReadableTextPosition(Pointer handle, int position);

    boolean CP_Pos_PrintBarcode(Pointer handle, int type, String value);

    /** Prints ARGB pixels, width by height, scaled to dstw by dsth dots, as a 1-bit raster image. */
    boolean CP_Pos_PrintRasterImageFromData(Pointer handle, int dstw, int dsth, int[] argb, int width, int height, int binaryzation_method, int compression_method);

    boolean CP_Pos_SetPrintSpeed(Pointer handle, int speed);

    boolean CP_Pos_SetPrintDensity(Pointer handle, int density);

    boolean CP_Pos_SetPaperType(Pointer handle, int paper_type);

    boolean CP_Pos_FeedDot(Pointer handle, int dots);

    boolean CP_Pos_HalfCutPaper(Pointer handle);

    boolean CP_Pos_KickOutDrawer(Pointer handle, int drawer, int on_ms, int off_ms);

    /**
     * printBitmap makes this call's result the return value of the whole print when it waits.
     */
    boolean CP_Pos_QueryPrintResult(Pointer handle, int timeout_ms);

    class CP_Printer_GetPrinterFirmwareVersion_Helper {
        public static String GetPrinterFirmwareVersion(Pointer handle) {
            // Native.toString reads up to the first NUL byte, so the returned text ends where the
            // library's reply ends within these 256 bytes.
            byte[] buffer = new byte[256];
            if (!INSTANCE.CP_Printer_GetPrinterFirmwareVersion(handle, buffer, buffer.length)) {
                // A failed query yields an empty string, not null.
                return "";
            }
            return Native.toString(buffer, "UTF-8");
        }
    }

    class CP_Pos_PrintRasterImageFromData_Helper {
        public static boolean PrintRasterImageFromBitmap(Pointer handle, int dstw, int dsth, Bitmap bitmap, int binaryzation_method, int compression_method) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One int per pixel, row by row; a 384 by 200 bitmap needs 76,800 ints.
            int[] argb = new int[width * height];
            // Stride equals width, so pixel (x, y) lands at index y * width + x, the packed layout
            // passed on with the same width and height.
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            return INSTANCE.CP_Pos_PrintRasterImageFromData(handle, dstw, dsth, argb, width, height, binaryzation_method, compression_method);
        }
    }
}
