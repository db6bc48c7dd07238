/*
 * A printer found by CAPrinterDiscover or saved in the settings: its readable name, the type of
 * port it is on ("com" or "usb"), the port's address and, for a com port, the baud rate and flow
 * control (0 none, 2 hardware) to open it with.
 */
package com.bratatix.autoreplyprint.caprint;

import java.util.List;

public class CAPrinterDevice {
    public String printer_name;
    public String port_type;
    public String port_address;
    public int comBaudrate = 115200;
    public int comFlowControl = 0;

    public CAPrinterDevice(String printer_name, String port_type, String port_address) {
        this.printer_name = printer_name;
        this.port_type = port_type;
        this.port_address = port_address;
    }

    /**
     * Returns the index of the device on the given port, or -1 when no device in the list is on it.
     */
    public static int indexOfPrinterByPort(List<CAPrinterDevice> printerDeviceList, String port_type, String port_address) {
        for (int i = 0; i < printerDeviceList.size(); i++) {
            CAPrinterDevice printerDevice = printerDeviceList.get(i);
            if (printerDevice.port_type.equals(port_type) && printerDevice.port_address.equals(port_address)) {
                return i;
            }
        }
        return -1;
    }
}
