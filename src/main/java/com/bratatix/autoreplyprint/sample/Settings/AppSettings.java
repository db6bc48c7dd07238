/*
 * The app's stored settings, kept in one SharedPreferences file: the printer chosen in
 * ConnectPrinterActivity, the print activity's selected file and shared-file flag, and the print
 * options. The cache folder is set by the print activity at start, and files picked or shared
 * into the app are copied there.
 */
package com.bratatix.autoreplyprint.sample.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AppSettings {
    /**
     * All settings share this one private preferences file.
     */
    private static final String PREFERENCES_NAME = "AppSettings";
    /**
     * Keys into that file; renaming one leaves the value stored under the old name unread.
     */
    private static final String ConnectActivitySelectedPrinter = "ConnectActivitySelectedPrinter";
    private static final String PrintActivitySelectedFile = "PrintActivitySelectedFile";
    private static final String PrintActivityExistUnhandledSharedIntent = "PrintActivityExistUnhandledSharedIntent";
    private static final String PrintOptionPaperType = "PrintOptionPaperType";
    private static final String PrintOptionKickDrawerBeforePrint = "PrintOptionKickDrawerBeforePrint";
    private static final String PrintOptionFeedPaperAfterPrint = "PrintOptionFeedPaperAfterPrint";
    private static final String PrintOptionCutPaperAfterPrint = "PrintOptionCutPaperAfterPrint";
    private static final String PrintOptionWaitPrintFinished = "PrintOptionWaitPrintFinished";
    private static final String PrintOptionImageCompressionMethod = "PrintOptionImageCompressionMethod";

    /**
     * Static and unset until PrintActivity sets it at start; saveFileToCacheDir builds its target
     * path from it, so it must be set before any copy.
     */
    private static String cacheDirPathName;

    /**
     * Looked up on each call; Android returns the same SharedPreferences instance for the same
     * name within a process.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getCacheDirPathName() {
        return cacheDirPathName;
    }

    public static void setCacheDirPathName(String pathName) {
        cacheDirPathName = pathName;
    }

    /** Copies the content of the Uri to the cache folder under the given name. */
    public static boolean saveFileToCacheDir(Context context, Uri uri, String fileName) {
        // Both streams close on every path through try-with-resources; fileName is used as the
        // child name under the cache folder, and an existing file of that name is truncated by
        // FileOutputStream.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(new File(cacheDirPathName, fileName))) {
            byte[] buffer = new byte[8192];
            int length;
            // Copies up to 8192 bytes per read until read returns -1; a 20,000-byte file takes at
            // least three reads, such as 8192, 8192 and 3616.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The saved printer, or null until one is chosen. */
    public static CAPrinterDevice getConnectActivitySelectedPrinter(Context context) {
        // Stored as one JSON string; null means nothing was ever saved.
        String value = preferences(context).getString(ConnectActivitySelectedPrinter, null);
        if (value == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value);
            // Every key must be present with the right type; otherwise a JSONException makes the
            // whole printer read as null.
            CAPrinterDevice printerDevice = new CAPrinterDevice(json.getString("printer_name"), json.getString("port_type"), json.getString("port_address"));
            // The com settings are restored for every device, including USB ones, as the setter
            // always writes them.
            printerDevice.comBaudrate = json.getInt("comBaudrate");
            printerDevice.comFlowControl = json.getInt("comFlowControl");
            return printerDevice;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setConnectActivitySelectedPrinter(Context context, CAPrinterDevice printerDevice) {
        try {
            // All five fields are written, so reading the JSON back rebuilds the same device,
            // including its com baud rate and flow control.
            JSONObject json = new JSONObject()
                    .put("printer_name", printerDevice.printer_name)
                    .put("port_type", printerDevice.port_type)
                    .put("port_address", printerDevice.port_address)
                    .put("comBaudrate", printerDevice.comBaudrate)
                    .put("comFlowControl", printerDevice.comFlowControl);
            // apply writes to disk asynchronously, but a get right after it sees the new value
            // because the in-memory copy updates at once.
            preferences(context).edit().putString(ConnectActivitySelectedPrinter, json.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getPrintActivitySelectedFile(Context context) {
        // An empty string, not null, means no file has been selected.
        return preferences(context).getString(PrintActivitySelectedFile, "");
    }

    public static void setPrintActivitySelectedFile(Context context, String fileName) {
        preferences(context).edit().putString(PrintActivitySelectedFile, fileName).apply();
    }

    public static boolean getPrintActivityExistUnhandledSharedIntent(Context context) {
        // Defaults to false; PrintActivity sets it to true after copying a shared file into the
        // cache.
        return preferences(context).getBoolean(PrintActivityExistUnhandledSharedIntent, false);
    }

    public static void setPrintActivityExistUnhandledSharedIntent(Context context, boolean value) {
        preferences(context).edit().putBoolean(PrintActivityExistUnhandledSharedIntent, value).apply();
    }

    /** 1 continuous paper, 2 gap label paper, 3 black mark paper. */
    public static int getPrintOptionPaperType(Context context) {
        // With nothing stored this gives 1, continuous paper.
        return preferences(context).getInt(PrintOptionPaperType, 1);
    }

    public static void setPrintOptionPaperType(Context context, int value) {
        preferences(context).edit().putInt(PrintOptionPaperType, value).apply();
    }

    public static boolean getPrintOptionKickDrawerBeforePrint(Context context) {
        return preferences(context).getBoolean(PrintOptionKickDrawerBeforePrint, false);
    }

    public static void setPrintOptionKickDrawerBeforePrint(Context context, boolean value) {
        preferences(context).edit().putBoolean(PrintOptionKickDrawerBeforePrint, value).apply();
    }

    /** In millimetres. */
    public static int getPrintOptionFeedPaperAfterPrint(Context context) {
        // Defaults to 10 mm; printBitmap takes the feed as a double and rounds it to dots, so 10
        // mm at 8 dots per mm feeds 80 dots.
        return preferences(context).getInt(PrintOptionFeedPaperAfterPrint, 10);
    }

    public static void setPrintOptionFeedPaperAfterPrint(Context context, int value) {
        preferences(context).edit().putInt(PrintOptionFeedPaperAfterPrint, value).apply();
    }

    public static boolean getPrintOptionCutPaperAfterPrint(Context context) {
        // Defaults to true, so a printer asks for a half cut unless this is turned off.
        return preferences(context).getBoolean(PrintOptionCutPaperAfterPrint, true);
    }

    public static void setPrintOptionCutPaperAfterPrint(Context context, boolean value) {
        preferences(context).edit().putBoolean(PrintOptionCutPaperAfterPrint, value).apply();
    }

    public static boolean getPrintOptionWaitPrintFinished(Context context) {
        // Defaults to true, so prints wait for the printer's result unless this is turned off.
        return preferences(context).getBoolean(PrintOptionWaitPrintFinished, true);
    }

    public static void setPrintOptionWaitPrintFinished(Context context, boolean value) {
        preferences(context).edit().putBoolean(PrintOptionWaitPrintFinished, value).apply();
    }

    /** The position in the compression methods' spinner. */
    public static int getPrintOptionImageCompressionMethod(Context context) {
        // Defaults to 0, the first entry of the spinner.
        return preferences(context).getInt(PrintOptionImageCompressionMethod, 0);
    }

    public static void setPrintOptionImageCompressionMethod(Context context, int value) {
        preferences(context).edit().putInt(PrintOptionImageCompressionMethod, value).apply();
    }
}
