/*
 * The launcher activity: three buttons switch its fragment container between Files, Samples and
 * Settings, Files first. At start it gives AppSettings the cache folder. A file shared into the app
 * (ACTION_SEND or ACTION_VIEW of an image or PDF) is copied into the cache under its display name,
 * made the selected file and flagged as an unhandled shared intent, which FilesFragment prints.
 */
package com.bratatix.autoreplyprint.sample.Activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bratatix.autoreplyprint.sample.Activitys.ui.files.FilesFragment;
import com.bratatix.autoreplyprint.sample.Activitys.ui.samples.SamplesFragment;
import com.bratatix.autoreplyprint.sample.Activitys.ui.settings.SettingsFragment;
import com.bratatix.autoreplyprint.sample.R;
import com.bratatix.autoreplyprint.sample.Settings.AppSettings;
import com.bratatix.autoreplyprint.sample.Utils.UriUtils;

public class PrintActivity extends AppCompatActivity implements View.OnClickListener {
    private Button buttonFiles;
    private Button buttonSamples;
    private Button buttonSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        AppSettings.setCacheDirPathName(getCacheDir().getAbsolutePath());

        buttonFiles = findViewById(R.id.buttonFiles);
        buttonSamples = findViewById(R.id.buttonSamples);
        buttonSettings = findViewById(R.id.buttonSettings);
        buttonFiles.setOnClickListener(this);
        buttonSamples.setOnClickListener(this);
        buttonSettings.setOnClickListener(this);

        if (savedInstanceState == null) {
            handleSharedIntent(getIntent());
            showFragment(new FilesFragment());
        }
    }

    private void handleSharedIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.resolveType(this);
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action))
                && type != null && (type.startsWith("image/") || type.equals("application/pdf"))) {
            Uri uri = UriUtils.GetUriDataFromIntent(intent);
            String fileName = uri == null ? null : UriUtils.GetFileNameFromUri(this, uri);
            if (fileName != null && !fileName.isEmpty() && AppSettings.saveFileToCacheDir(this, uri, fileName)) {
                AppSettings.setPrintActivitySelectedFile(this, fileName);
                AppSettings.setPrintActivityExistUnhandledSharedIntent(this, true);
            }
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    @Override
    public void onClick(View view) {
        if (view == buttonFiles) {
            showFragment(new FilesFragment());
        } else if (view == buttonSamples) {
            showFragment(new SamplesFragment());
        } else if (view == buttonSettings) {
            showFragment(new SettingsFragment());
        }
    }
}
