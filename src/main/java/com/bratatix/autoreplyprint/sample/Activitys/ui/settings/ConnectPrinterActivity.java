/*
 * Lets the user find printers, connect to one and send commands to it. One static
 * CAPrinterConnector holds the connection for the whole process. refreshUI shows exactly one of
 * three panels (connecting, connected or search), chosen from the connector's state. The
 * connector's status-changed callback is registered in onCreate and removed in onDestroy, and it
 * reruns refreshUI on the UI thread. A CAPrinterDiscover fills printerDeviceList, which the list
 * adapter reads directly, so each change to that list is made on the UI thread and followed by
 * notifyDataSetChanged. Tapping a device stops the search, stores the device through AppSettings
 * and calls connectPrinterAsync; the battery and serial-number queries run on worker threads.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bratatix.autoreplyprint.caprint.CAPrintCommon;
import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.caprint.CAPrinterDiscover;
import com.bratatix.autoreplyprint.sample.R;
import com.bratatix.autoreplyprint.sample.Settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class ConnectPrinterActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ConnectPrinterActivity";
    /**
     * Static, so the connection and its state outlive any one instance of this activity and can be
     * reached from anywhere in the process; onResume reads this state to decide whether to search
     * at all.
     */
    public static CAPrinterConnector printerConnector = new CAPrinterConnector();

    private ImageButton buttonReturn;
    private LinearLayout layoutSearchPrinter;
    private Button btnSearchPrinter;
    private Button btnStopSearch;
    private ProgressBar progressBarSearchStatus;
    private ListView listViewPrinterDevice;
    private PrinterDeviceListAdapter printerDeviceListAdapter;

    private LinearLayout layoutConnectingPrinter;
    private TextView tvConnectingPrinterDeviceName;
    private TextView tvConnectingPrinterDeviceAddress;
    private LinearLayout layoutConnectedPrinter;
    private TextView tvConnectedPrinterDeviceName;
    private TextView tvConnectedPrinterDeviceAddress;
    private Button btnDisconnect;
    private Button btnPrintSelfTestPage;
    private Button btnCalibrateLabelPaper;
    private Button btnGetPrinterStatus;
    private Button btnGetPrinterResolution;
    private Button btnQueryPrinterBatteryLevel;
    private Button btnQueryPrinterSerialNumber;
    private Button btnSetPrinterSerialNumber;

    /**
     * Connecting is checked before connected, so if both report true the connecting panel wins.
     * Both text branches rely on getCurrentPrinterDevice being non-null whenever either state is
     * true. The search panel is shown only when neither state holds.
     */
    private void refreshUI()
    {
        if (printerConnector.isCurrentConnectingPrinter()) {
            layoutConnectingPrinter.setVisibility(View.VISIBLE);
            layoutSearchPrinter.setVisibility(View.GONE);
            layoutConnectedPrinter.setVisibility(View.GONE);
            tvConnectingPrinterDeviceName.setText(printerConnector.getCurrentPrinterDevice().printer_name);
            tvConnectingPrinterDeviceAddress.setText(printerConnector.getCurrentPrinterDevice().port_address);
        }
        else if (printerConnector.isCurrentConnectedPrinter()) {
            layoutConnectedPrinter.setVisibility(View.VISIBLE);
            layoutConnectingPrinter.setVisibility(View.GONE);
            layoutSearchPrinter.setVisibility(View.GONE);
            tvConnectedPrinterDeviceName.setText(printerConnector.getCurrentPrinterDevice().printer_name);
            tvConnectedPrinterDeviceAddress.setText(printerConnector.getCurrentPrinterDevice().port_address);
        }
        else
        {
            layoutSearchPrinter.setVisibility(View.VISIBLE);
            layoutConnectingPrinter.setVisibility(View.GONE);
            layoutConnectedPrinter.setVisibility(View.GONE);
        }
    }

    /**
     * The connector may call this off the main thread, so the redraw is posted with runOnUiThread,
     * because views may only be touched on the UI thread.
     */
    private CAPrinterConnector.ConnectionStatusChangedInterface m_connectionStatusChangedEvent = new CAPrinterConnector.ConnectionStatusChangedInterface() {
        @Override
        public void onConnectionStatusChanged(){
            ConnectPrinterActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    ConnectPrinterActivity.this.refreshUI();
                }
            });
        }
    };

    private CAPrinterDiscover printerDiscover;
    /**
     * Shared by reference with printerDeviceListAdapter. Change it only on the UI thread and call
     * notifyDataSetChanged afterwards, so the ListView never reads a count that no longer matches
     * its adapter.
     */
    private List<CAPrinterDevice> printerDeviceList = new ArrayList<CAPrinterDevice>();

    /**
     * Returns early while a discovery is running, so a second tap cannot restart the scan or clear
     * its results halfway through. The listeners are set again on every start, and the list is
     * cleared just before startDiscover, so each new scan begins empty.
     */
    private void startSearchPrinter(){
        if(printerDiscover.isDiscovering()){
            return;
        }

        printerDiscover.setOnPrinterDiscoveredListener(new CAPrinterDiscover.OnPrinterDiscoveredListener() {
            @Override
            public void onPrinterDiscovered(CAPrinterDevice printerDevice) {
                ConnectPrinterActivity.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Devices are keyed by port type plus address. If a device reports again
                        // on the same port, say at index 2, it overwrites entry 2 in place; a new
                        // port returns -1 and is appended. The list therefore never holds two rows
                        // for one port.
                        int index = CAPrinterDevice.indexOfPrinterByPort(printerDeviceList,printerDevice.port_type,printerDevice.port_address);
                        if(index == -1){
                            printerDeviceList.add(printerDevice);
                        }else{
                            printerDeviceList.set(index, printerDevice);
                        }
                        printerDeviceListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // The Search and Stop buttons and the progress bar follow the discover thread's start and
        // finish callbacks, not the click that began the scan, so they stay correct when a scan
        // ends by itself.
        printerDiscover.setOnPrinterDiscoverThreadListener(new CAPrinterDiscover.OnPrinterDiscoverThreadListener() {
            @Override
            public void onPrinterDiscoverThreadStarted() {
                ConnectPrinterActivity.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        btnSearchPrinter.setVisibility(View.GONE);
                        btnStopSearch.setVisibility(View.VISIBLE);
                        progressBarSearchStatus.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onPrinterDiscoverThreadFinished() {
                ConnectPrinterActivity.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        btnSearchPrinter.setVisibility(View.VISIBLE);
                        btnStopSearch.setVisibility(View.GONE);
                        progressBarSearchStatus.setVisibility(View.GONE);
                    }
                });
            }
        });
        printerDeviceList.clear();
        printerDeviceListAdapter.notifyDataSetChanged();
        printerDiscover.startDiscover();
    }

    /**
     * Called from the Stop button, from onPause and before each connect attempt, so discovery does
     * not keep running while the screen is hidden or a device has been chosen.
     */
    private void stopSearchPrinter(){
        printerDiscover.stopDiscover();
    }

    /**
     * Dispatches by comparing the clicked view with the stored widget fields, so every button
     * wired up in onCreate needs a branch here; a view that matches none is ignored.
     */
    public void onClick(final View v) {
        if (v == buttonReturn) {
            this.finish();
        } else if (v == btnSearchPrinter) {
            startSearchPrinter();
        } else if (v == btnStopSearch) {
            stopSearchPrinter();
        } else if (v == btnDisconnect) {
            ConnectPrinterActivity.printerConnector.disconnectPrinter();
        } else if (v == btnPrintSelfTestPage) {
            // Sends a fixed two-byte sequence over the shared connection through CAPrintCommon;
            // the calibration branch below uses the same path with different bytes.
            CAPrintCommon.writeBuffer(ConnectPrinterActivity.printerConnector,new byte[]{0x12, 0x54});
        } else if (v == btnCalibrateLabelPaper) {
            CAPrintCommon.writeBuffer(ConnectPrinterActivity.printerConnector,new byte[]{0x1F, 0x63});
        } else if (v == btnGetPrinterStatus) {
            // Status and resolution are fetched on the UI thread and shown in a long toast, with a
            // line break placed before the text.
            Toast.makeText(this, "\r\n" + CAPrintCommon.getPrinterStatus(ConnectPrinterActivity.printerConnector), Toast.LENGTH_LONG).show();
        } else if (v == btnGetPrinterResolution) {
            Toast.makeText(this, "\r\n" + CAPrintCommon.getPrinterResolution(ConnectPrinterActivity.printerConnector), Toast.LENGTH_LONG).show();
        } else if (v == btnQueryPrinterBatteryLevel) {
            // The button stays disabled until the worker thread posts its result back, so repeated
            // taps cannot start overlapping queries. It is enabled again inside the posted
            // Runnable, on the UI thread.
            v.setEnabled(false);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    final int printerBatteryLevel = CAPrintCommon.queryPrinterBatteryLevel(ConnectPrinterActivity.printerConnector);
                    ConnectPrinterActivity.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // Adding the int to an empty string turns it into text; passing a bare
                            // int to makeText would pick the overload that treats it as a string
                            // resource id.
                            Toast.makeText(v.getContext(), "" + printerBatteryLevel, Toast.LENGTH_SHORT).show();
                            v.setEnabled(true);
                        }
                    });
                }
            })).start();
        } else if (v == btnQueryPrinterSerialNumber) {
            v.setEnabled(false);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    final String printerSerialNumber = CAPrintCommon.queryPrinterSerialNumber(ConnectPrinterActivity.printerConnector);
                    ConnectPrinterActivity.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // The empty-string prefix also turns a null serial number into the
                            // text "null" instead of passing null to the toast.
                            Toast.makeText(v.getContext(), "" + printerSerialNumber, Toast.LENGTH_SHORT).show();
                            v.setEnabled(true);
                        }
                    });
                }
            })).start();
        } else if (v == btnSetPrinterSerialNumber) {
            LayoutInflater inflater = getLayoutInflater();
            // Inflated with a null parent because the dialog provides the container through
            // setView.
            View setPrinterSerialNumberView = inflater.inflate(R.layout.dialog_set_printer_serial_number, null);
            final EditText editTextPrinterName = setPrinterSerialNumberView.findViewById(R.id.editTextPrinterName);
            final EditText editTextPrinterSerialNumber = setPrinterSerialNumberView.findViewById(R.id.editTextPrinterSerialNumber);
            editTextPrinterName.setText("Printer");
            editTextPrinterSerialNumber.setText("No.001");
            new AlertDialog.Builder(this)
                    .setView(setPrinterSerialNumberView)
                    .setTitle(R.string.activity_connect_printer_SetPrinterSerialNumber)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String name = editTextPrinterName.getText().toString();
                            final String serialNumber = editTextPrinterSerialNumber.getText().toString();
                            // The printer exchanges run on a worker thread, like the queries above.
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The && short-circuits: the Bluetooth name and password are written
                                    // only if setting the system name and serial number succeeded, and
                                    // result is true only when both calls report success.
                                    final boolean result = CAPrintCommon.CA_Proto_SetSystemNameAndSerialNumber(ConnectPrinterActivity.printerConnector, name, serialNumber) &&
                                                        CAPrintCommon.CA_Proto_SetBluetoothNameAndPassword(ConnectPrinterActivity.printerConnector, name, "0000");
                                    ConnectPrinterActivity.this.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            if (result) {
                                                Toast.makeText(v.getContext(), R.string.dialog_set_printer_serial_number_SetSuccess, Toast.LENGTH_LONG).show();
                                            }
                                            else
                                            {
                                                Toast.makeText(v.getContext(), R.string.dialog_set_printer_serial_number_SetFailed, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            })).start();
                        }
                    }).show();
        }
    }

    /**
     * Every view field is looked up before the status callback is registered on the last line,
     * because that callback runs refreshUI, which reads these fields.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_printer);

        buttonReturn = findViewById(R.id.buttonReturn);
        buttonReturn.setOnClickListener(this);
        layoutSearchPrinter = findViewById(R.id.layoutSearchPrinter);
        btnSearchPrinter = findViewById(R.id.btnSearchPrinter);
        btnStopSearch = findViewById(R.id.btnStopSearch);
        progressBarSearchStatus = findViewById(R.id.progressBarSearchStatus);
        listViewPrinterDevice = findViewById(R.id.listViewPrinterDevice);
        // The adapter keeps this same list object rather than a copy, so later changes to
        // printerDeviceList show up after notifyDataSetChanged.
        printerDeviceListAdapter = new PrinterDeviceListAdapter(this, printerDeviceList);
        listViewPrinterDevice.setAdapter(printerDeviceListAdapter);
        btnSearchPrinter.setOnClickListener(this);
        btnStopSearch.setOnClickListener(this);
        listViewPrinterDevice.setOnItemClickListener(this);
        printerDiscover = new CAPrinterDiscover();

        layoutConnectingPrinter = findViewById(R.id.layoutConnectingPrinter);
        tvConnectingPrinterDeviceName = findViewById(R.id.tvConnectingPrinterDeviceName);
        tvConnectingPrinterDeviceAddress = findViewById(R.id.tvConnectingPrinterDeviceAddress);
        layoutConnectedPrinter = findViewById(R.id.layoutConnectedPrinter);
        tvConnectedPrinterDeviceName = findViewById(R.id.tvConnectedPrinterDeviceName);
        tvConnectedPrinterDeviceAddress = findViewById(R.id.tvConnectedPrinterDeviceAddress);
        btnDisconnect = findViewById(R.id.btnDisconnect);
        btnPrintSelfTestPage = findViewById(R.id.btnPrintSelfTestPage);
        btnCalibrateLabelPaper = findViewById(R.id.btnCalibrateLabelPaper);
        btnGetPrinterStatus = findViewById(R.id.btnGetPrinterStatus);
        btnGetPrinterResolution = findViewById(R.id.btnGetPrinterResolution);
        btnQueryPrinterBatteryLevel = findViewById(R.id.btnQueryPrinterBatteryLevel);
        btnQueryPrinterSerialNumber = findViewById(R.id.btnQueryPrinterSerialNumber);
        btnSetPrinterSerialNumber = findViewById(R.id.btnSetPrinterSerialNumber);

        btnDisconnect.setOnClickListener(this);
        btnPrintSelfTestPage.setOnClickListener(this);
        btnCalibrateLabelPaper.setOnClickListener(this);
        btnGetPrinterStatus.setOnClickListener(this);
        btnGetPrinterResolution.setOnClickListener(this);
        btnQueryPrinterBatteryLevel.setOnClickListener(this);
        btnQueryPrinterSerialNumber.setOnClickListener(this);
        btnSetPrinterSerialNumber.setOnClickListener(this);

        ConnectPrinterActivity.printerConnector.registerConnectionStatusChangedEvent(m_connectionStatusChangedEvent);
    }

    @Override
    public void onDestroy()
    {
        // The static connector outlives this activity. Unregistering here stops it from holding a
        // reference to the finished activity and from posting refreshUI to views that no longer
        // exist.
        ConnectPrinterActivity.printerConnector.unregisterConnectionStatusChangedEvent(m_connectionStatusChangedEvent);
        super.onDestroy();
    }

    /**
     * Devices on a "com" port first need port parameters, chosen in a dialog; cancelling that
     * dialog connects nothing. Any other port type is saved and connected at once. This method
     * never calls refreshUI, so the panels change only when the status callback fires.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        stopSearchPrinter();
        final CAPrinterDevice printerDevice = printerDeviceList.get(position);
        if(printerDevice.port_type.compareTo("com") == 0) {
            LayoutInflater inflater = getLayoutInflater();
            View selectComBaudrateView = inflater.inflate(R.layout.dialog_select_com_baudrate, null);
            final Spinner spinnerComBaudrate = selectComBaudrateView.findViewById(R.id.spinnerComBaudrate);
            final Spinner spinnerComFlowControl = selectComBaudrateView.findViewById(R.id.spinnerComFlowControl);
            // Preselects fixed positions in the dialog's two spinners; if the spinners' entries
            // change, these positions select different values.
            spinnerComBaudrate.setSelection(7);
            spinnerComFlowControl.setSelection(1);
            new AlertDialog.Builder(this)
                    .setView(selectComBaudrateView)
                    .setTitle("Com Port Parameters")
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The baud rate is parsed from the selected entry's text, so every
                            // entry must be a plain integer or parseInt throws. For flow control,
                            // position 0 stores 0 and any other position stores 2.
                            printerDevice.comBaudrate = Integer.parseInt(spinnerComBaudrate.getSelectedItem().toString());
                            if(spinnerComFlowControl.getSelectedItemPosition() == 0){
                                printerDevice.comFlowControl = 0;
                            }else{
                                printerDevice.comFlowControl = 2;
                            }
                            // The device is saved with the port parameters just chosen, before the
                            // connect attempt starts.
                            AppSettings.setConnectActivitySelectedPrinter(ConnectPrinterActivity.this,printerDevice);
                            printerConnector.connectPrinterAsync(printerDevice);
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
        }else{
            AppSettings.setConnectActivitySelectedPrinter(this,printerDevice);
            printerConnector.connectPrinterAsync(printerDevice);
        }
    }

    public void onPause() {
        super.onPause();
        stopSearchPrinter();
    }

    /**
     * Redraws the panels first, because the connection state may have changed while the activity
     * was paused. It starts a search on its own only when the connector is idle, no scan is
     * running and the list is empty, so coming back to the screen keeps earlier results instead of
     * scanning again.
     */
    public void onResume() {
        super.onResume();
        refreshUI();
        if(!printerConnector.isCurrentConnectingPrinter() && !printerConnector.isCurrentConnectedPrinter()) {
            if (!printerDiscover.isDiscovering() && printerDeviceList.isEmpty()) {
                startSearchPrinter();
            }
        }
    }
}
