/*
 * Shows a settings screen with three tappable rows: the current printer, print options and the app
 * version. The printer row's text comes from the shared static
 * ConnectPrinterActivity.printerConnector. That text is refreshed on every onResume and whenever
 * the connector reports a connection status change. The change listener is registered when the
 * view is created and unregistered when it is destroyed, so callbacks only arrive while the text
 * views exist. Tapping the printer or options row opens the matching activity, while the version
 * row has a listener but no action.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.sample.R;

public class SettingsFragment extends Fragment implements View.OnClickListener
{
    private LinearLayout linearLayoutPrinter;
    private TextView textViewPrinter;
    private LinearLayout linearLayoutPrintOptions;
    private LinearLayout linearLayoutVersion;
    private TextView textViewVersion;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        this.linearLayoutPrinter = view.findViewById(R.id.linearLayoutPrinter);
        this.textViewPrinter = view.findViewById(R.id.textViewPrinter);
        this.linearLayoutPrintOptions = view.findViewById(R.id.linearLayoutPrintOptions);
        this.linearLayoutVersion = view.findViewById(R.id.linearLayoutVersion);
        this.textViewVersion = view.findViewById(R.id.textViewVersion);

        this.linearLayoutPrinter.setOnClickListener(this);
        this.linearLayoutPrintOptions.setOnClickListener(this);
        this.linearLayoutVersion.setOnClickListener(this);
        // If the version lookup fails, the failure is only logged and the version text keeps
        // whatever the layout set.
        try
        {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = packageInfo.versionName;
            this.textViewVersion.setText(versionName);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }

        // Registration comes after the views are found, because the callback writes to
        // textViewPrinter.
        addCallbacks();

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Unregistering before the views are torn down stops the shared connector from calling
        // into this fragment once its views are gone.
        removeCallbacks();
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshing here picks up connections made while another screen, such as
        // ConnectPrinterActivity, was in front.
        refreshPrinterInfo();
    }

    @Override
    public void onClick(View v)
    {
        // The version row falls through to default, so tapping it does nothing.
        switch(v.getId())
        {
            case R.id.linearLayoutPrinter:
            {
                Intent intent = new Intent(getActivity(), ConnectPrinterActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.linearLayoutPrintOptions:
            {
                Intent intent = new Intent(getActivity(), PrintOptionsActivity.class);
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }

    private void addCallbacks()
    {
        ConnectPrinterActivity.printerConnector.registerConnectionStatusChangedEvent(onConnectionStatusChanged);
    }

    private void removeCallbacks()
    {
        ConnectPrinterActivity.printerConnector.unregisterConnectionStatusChangedEvent(onConnectionStatusChanged);
    }

    /**
     * The listener is held in a field so that the same instance is passed to both register and
     * unregister.
     */
    private CAPrinterConnector.ConnectionStatusChangedInterface onConnectionStatusChanged = new CAPrinterConnector.ConnectionStatusChangedInterface()
    {
        @Override
        public void onConnectionStatusChanged()
        {
            try
            {
                // The refresh is posted to the UI thread because views may only be changed there.
                // If the fragment is detached, getActivity() returns null, and the resulting
                // exception is caught and logged.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshPrinterInfo();
                    }
                });
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    };

    private void refreshPrinterInfo()
    {
        try
        {
            CAPrinterConnector printerConnector = ConnectPrinterActivity.printerConnector;

            // When connected, printer_name P and port_address A are shown as "P (A)". Otherwise
            // the not-connected string resource is shown.
            if(printerConnector.isCurrentConnectedPrinter())
            {
                this.textViewPrinter.setText(printerConnector.getCurrentPrinterDevice().printer_name + " " + "(" + printerConnector.getCurrentPrinterDevice().port_address + ")");
            }
            else
            {
                this.textViewPrinter.setText(R.string.fragment_settings_NotConnected);
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }
}
