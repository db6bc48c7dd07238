/*
 * Shows each CAPrinterDevice in a list row as its name and address. It reads the caller's list
 * directly, so whoever owns that list must call notifyDataSetChanged after changing it.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.sample.R;

import java.util.List;

public class PrinterDeviceListAdapter extends BaseAdapter {
    private Context context;
    private List<CAPrinterDevice> printerDeviceList;

    public PrinterDeviceListAdapter(Context context,
                                      List<CAPrinterDevice> printerDeviceList) {
        this.context = context;
        this.printerDeviceList = printerDeviceList;
    }

    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return (printerDeviceList == null) ? 0 : printerDeviceList.size();
    }

    public Object getItem(int position) {
        return printerDeviceList.get(position);
    }

    public long getItemId(int position) {
        // The position is used as the id, so a row's id changes when entries are replaced, added
        // or cleared.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row that ListView passes in and inflates a new one only when none is
        // given.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.printer_device_list_item, null);
        }
        if (convertView != null) {
            final TextView tvPrinterDeviceName = convertView.findViewById(R.id.tvPrinterDeviceName);
            final TextView tvPrinterDeviceAddress = convertView.findViewById(R.id.tvPrinterDeviceAddress);
            final String printer_name = printerDeviceList.get(position).printer_name;
            final String port_address = printerDeviceList.get(position).port_address;
            // A null name or address clears the text, so a reused row shows nothing of the device
            // it showed before.
            if(printer_name != null){
                tvPrinterDeviceName.setText(printer_name);
            } else {
                tvPrinterDeviceName.setText("");
            }
            if(port_address != null){
                tvPrinterDeviceAddress.setText(port_address);
            } else {
                tvPrinterDeviceAddress.setText("");
            }
        }
        return convertView;
    }
}
