/*
 * Holds the connection to one printer at a time. Connecting marks the device as the current one
 * and connecting, opens its port by type, and ends connected, or not connected when the open
 * fails. Every change of state is reported to each registered ConnectionStatusChangedInterface, on
 * the thread that made the change.
 */
package com.bratatix.autoreplyprint.caprint;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.sun.jna.Pointer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CAPrinterConnector {
    public interface ConnectionStatusChangedInterface {
        void onConnectionStatusChanged();
    }

    /**
     * Copy-on-write, so a listener may register or unregister listeners during a notify loop
     * without disturbing the iteration, which runs over a snapshot.
     */
    private final List<ConnectionStatusChangedInterface> connectionStatusChangedEvents = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this: the device, connecting flag and handle are read and written only inside
     * synchronized blocks or methods.
     */
    private CAPrinterDevice currentPrinterDevice;
    private boolean connecting;
    private Pointer printerHandle;

    public void registerConnectionStatusChangedEvent(ConnectionStatusChangedInterface event) {
        connectionStatusChangedEvents.add(event);
    }

    public void unregisterConnectionStatusChangedEvent(ConnectionStatusChangedInterface event) {
        connectionStatusChangedEvents.remove(event);
    }

    /**
     * Every caller runs this outside the lock, so listeners that call back into the synchronized
     * getters do not run while this object is held.
     */
    private void notifyConnectionStatusChanged() {
        for (ConnectionStatusChangedInterface event : connectionStatusChangedEvents) {
            event.onConnectionStatusChanged();
        }
    }

    public boolean connectPrinterSync(CAPrinterDevice printerDevice) {
        synchronized (this) {
            // Closes the previous port before the new device is recorded.
            closePort();
            currentPrinterDevice = printerDevice;
            // While connecting is true, isCurrentConnectedPrinter reports false, so commands get a
            // null handle during the open.
            connecting = true;
        }
        notifyConnectionStatusChanged();
        Pointer handle = null;
        // An unknown port_type leaves the handle null, so the connect ends as not connected.
        if ("com".equals(printerDevice.port_type)) {
            // Opened outside the lock, so the getters stay responsive while the open runs; both
            // port types use autoreply mode 1.
            handle = AutoReplyPrint.INSTANCE.CP_Port_OpenCom(printerDevice.port_address, printerDevice.comBaudrate, printerDevice.comFlowControl, 1);
        } else if ("usb".equals(printerDevice.port_type)) {
            handle = AutoReplyPrint.INSTANCE.CP_Port_OpenUsb(printerDevice.port_address, 1);
        }
        synchronized (this) {
            printerHandle = handle;
            connecting = false;
        }
        notifyConnectionStatusChanged();
        // True only when the open gave a handle that the library reports as opened.
        return isCurrentConnectedPrinter();
    }

    public void connectPrinterAsync(final CAPrinterDevice printerDevice) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result is dropped; listeners learn the outcome through the notification.
                connectPrinterSync(printerDevice);
            }
        }).start();
    }

    public void disconnectPrinter() {
        synchronized (this) {
            closePort();
        }
        notifyConnectionStatusChanged();
    }

    private void closePort() {
        if (printerHandle != null) {
            AutoReplyPrint.INSTANCE.CP_Port_Close(printerHandle);
            printerHandle = null;
        }
    }

    public synchronized boolean isCurrentConnectingPrinter() {
        return connecting;
    }

    public synchronized boolean isCurrentConnectedPrinter() {
        return !connecting && printerHandle != null && AutoReplyPrint.INSTANCE.CP_Port_IsOpened(printerHandle);
    }

    public synchronized CAPrinterDevice getCurrentPrinterDevice() {
        return currentPrinterDevice;
    }

    /** The open port of the connected printer, or null. */
    synchronized Pointer getPrinterHandle() {
        // Goes through the connected check, so a closed or still-opening port yields null rather
        // than a stale handle.
        return isCurrentConnectedPrinter() ? printerHandle : null;
    }
}
