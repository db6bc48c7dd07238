/*
 * Finds the printers on the com ports and USB on a worker thread. Each search reports started,
 * then every printer found, then finished; stopDiscover ends it before the next report.
 */
package com.bratatix.autoreplyprint.caprint;

import com.bratatix.autoreplyprint.AutoReplyPrint;

import java.nio.charset.StandardCharsets;

public class CAPrinterDiscover {
    public interface OnPrinterDiscoveredListener {
        void onPrinterDiscovered(CAPrinterDevice printerDevice);
    }

    public interface OnPrinterDiscoverThreadListener {
        void onPrinterDiscoverThreadStarted();

        void onPrinterDiscoverThreadFinished();
    }

    /**
     * Plain fields read by the worker; values set before startDiscover are seen there because
     * Thread.start orders them, but later changes may not be.
     */
    private OnPrinterDiscoveredListener onPrinterDiscoveredListener;
    private OnPrinterDiscoverThreadListener onPrinterDiscoverThreadListener;
    /**
     * Volatile, so stopDiscover and isDiscovering on other threads see the worker's latest thread
     * and stop flag.
     */
    private volatile Thread discoverThread;
    private volatile boolean stopRequested;

    public void setOnPrinterDiscoveredListener(OnPrinterDiscoveredListener listener) {
        onPrinterDiscoveredListener = listener;
    }

    public void setOnPrinterDiscoverThreadListener(OnPrinterDiscoverThreadListener listener) {
        onPrinterDiscoverThreadListener = listener;
    }

    public synchronized void startDiscover() {
        // Checked under the lock, so two quick calls start only one worker.
        if (isDiscovering()) {
            return;
        }
        // Cleared for the new search, so a stop left from the previous one does not end it at
        // once.
        stopRequested = false;
        discoverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once, so started and finished go to the same listener even if it is
                // replaced mid-search.
                OnPrinterDiscoverThreadListener threadListener = onPrinterDiscoverThreadListener;
                if (threadListener != null) {
                    threadListener.onPrinterDiscoverThreadStarted();
                }
                // Com ports are reported before USB; after a stop, the remaining addresses are
                // skipped, but finished is still reported.
                report("com", "COM Printer", enumPorts(true));
                report("usb", "USB Printer", enumPorts(false));
                if (threadListener != null) {
                    threadListener.onPrinterDiscoverThreadFinished();
                }
            }
        });
        discoverThread.start();
    }

    public void stopDiscover() {
        // Only sets the flag; the worker sees it before its next printer report, and isDiscovering
        // stays true until the thread exits.
        stopRequested = true;
    }

    public boolean isDiscovering() {
        Thread thread = discoverThread;
        return thread != null && thread.isAlive();
    }

    private void report(String port_type, String printer_name, String[] addresses) {
        for (String address : addresses) {
            OnPrinterDiscoveredListener listener = onPrinterDiscoveredListener;
            if (stopRequested) {
                return;
            }
            // Splitting gives empty strings for an empty list or for NULs in a row, as in "A\0\0B"
            // giving A, empty and B; these are skipped.
            if (listener != null && !address.isEmpty()) {
                listener.onPrinterDiscovered(new CAPrinterDevice(printer_name, port_type, address));
            }
        }
    }

    private static String[] enumPorts(boolean com) {
        // The first call passes no buffer and only asks for the size needed.
        int length = com ? AutoReplyPrint.INSTANCE.CP_Port_EnumCom(null, 0) : AutoReplyPrint.INSTANCE.CP_Port_EnumUsb(null, 0);
        if (length <= 0) {
            return new String[0];
        }
        byte[] buffer = new byte[length];
        // Taking the smaller size keeps the decode within the buffer if the second call reports a
        // different size.
        length = Math.min(length, com ? AutoReplyPrint.INSTANCE.CP_Port_EnumCom(buffer, length) : AutoReplyPrint.INSTANCE.CP_Port_EnumUsb(buffer, length));
        // For example "A\0B\0" splits to A and B, because split drops trailing empty strings.
        return new String(buffer, 0, length, StandardCharsets.UTF_8).split("\0");
    }
}
