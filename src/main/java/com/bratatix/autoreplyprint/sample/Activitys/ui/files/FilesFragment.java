/*
 * Lets the user pick an image or PDF, keeps a copy of it in the app cache and shows a preview that
 * can be sent to the printer. The picker result arrives in onActivityResult, is copied into the
 * cache directory under its display name, and that name is stored through AppSettings.
 * loadSelectedFile and printSelectedFile both rebuild the full path from the cache directory and
 * the stored name, so preview and printing always use the cached copy rather than the picked Uri.
 * On view creation a pending shared file is printed at once and the hosting activity closes after
 * a successful print.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bratatix.autoreplyprint.sample.R;
import com.bratatix.autoreplyprint.sample.Settings.AppSettings;
import com.bratatix.autoreplyprint.sample.Utils.UriUtils;

import java.io.File;

public class FilesFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "FilesFragment";
    private TextView textViewTitle;
    private Button buttonSelectFile;
    private ImageButton buttonPrint;
    private ImageView imageViewPreview;

    /**
     * Request code that onActivityResult matches to tell picker results apart from other activity
     * results.
     */
    private static final int RequestCode_SelectFile = 1;

    private void startSelectFileActivity() {
        String[] mimetypes = {
                "image/*",
                "application/pdf",
        };
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // On KitKat and later the wildcard type is set and the wanted types go in
        // EXTRA_MIME_TYPES, so the picker filters to images and PDFs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        } else {
            String allMimetypes = "";
            for (String mimetype : mimetypes) {
                allMimetypes += mimetype + "|";
            }
            allMimetypes = allMimetypes.substring(0, allMimetypes.length() - 1);
            intent.setType(allMimetypes);
        }

        startActivityForResult(intent, RequestCode_SelectFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored, leaving the current selection in
        // place.
        if (requestCode == RequestCode_SelectFile && resultCode == Activity.RESULT_OK) {
            handleSelectFileResultIntent(data);
        }
    }

    private void handleSelectFileResultIntent(Intent data) {
        if (data != null) {
            String action = data.getAction();
            String type = data.getType();
            Uri uri = UriUtils.GetUriDataFromIntent(data);
            Log.i(TAG, "action: " + action + " type: " + type + " uri:" + uri);
            if (uri != null) {
                Context context = getContext();
                String fileName = UriUtils.GetFileNameFromUri(context, uri);
                // A file whose name cannot be read, or whose copy fails, is dropped without
                // changing the stored selection or the preview.
                if (fileName != null && !fileName.isEmpty()) {
                    if (AppSettings.saveFileToCacheDir(context, uri, fileName)) {
                        AppSettings.setPrintActivitySelectedFile(context, fileName);
                        Log.i(TAG, "Save " + fileName + " Success");
                        loadSelectedFile();
                    }
                }
            }
        }
    }

    private void loadSelectedFile() {
        String filePath = AppSettings.getCacheDirPathName() + "/" + AppSettings.getPrintActivitySelectedFile(getContext());
        Log.d(TAG, "loadSelectedFile: " + filePath);
        File file = new File(filePath);
        // When the cached file is missing, for example before any file has been chosen, the title
        // falls back to the select-file prompt and the preview is cleared.
        if (file.exists() && file.isFile()) {
            textViewTitle.setText(file.getName());
            Bitmap bitmap = PrintFileUtils.getFilePreviewBitmap(filePath);
            imageViewPreview.setImageBitmap(bitmap);
        } else {
            textViewTitle.setText(R.string.fragment_files_SelectFilePrint);
            imageViewPreview.setImageBitmap(null);
        }
    }

    private void printSelectedFile(PrintFileUtils.OnPrintFinishedListener listener) {
        String filePath = AppSettings.getCacheDirPathName() + "/" + AppSettings.getPrintActivitySelectedFile(getContext());
        Log.d(TAG, "printSelectedFile: " + filePath);
        PrintFileUtils.printFile(filePath, getActivity(), listener);
    }

    @Override
    public void onClick(View view) {
        if (view == buttonSelectFile) {
            startSelectFileActivity();
        } else if (view == buttonPrint) {
            // A null listener means a print started from the button leaves the screen open
            // whatever the outcome.
            printSelectedFile(null);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_files, container, false);
        textViewTitle = root.findViewById(R.id.textViewTitle);
        imageViewPreview = root.findViewById(R.id.imageViewPreview);
        buttonSelectFile = root.findViewById(R.id.buttonSelectFile);
        buttonPrint = root.findViewById(R.id.buttonPrint);

        buttonSelectFile.setOnClickListener(this);
        buttonPrint.setOnClickListener(this);

        loadSelectedFile();

        // A file shared into the app is printed right away and the activity closes afterwards
        if (AppSettings.getPrintActivityExistUnhandledSharedIntent(getContext())) {
            // The flag is cleared before printing so that recreating this view, for example after
            // rotation, does not print the shared file a second time.
            AppSettings.setPrintActivityExistUnhandledSharedIntent(getContext(), false);
            // Held here because getActivity() is null once the fragment is detached, which can
            // happen before the print ends.
            final Activity activity = getActivity();
            printSelectedFile(new PrintFileUtils.OnPrintFinishedListener() {
                @Override
                public void onPrintSuccess() {
                    // finish is posted through runOnUiThread so it runs on the UI thread whichever
                    // thread delivers the callback; only onPrintSuccess is overridden, so only a
                    // successful print closes the activity.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    });
                }
            });
        }
        return root;
    }
}
