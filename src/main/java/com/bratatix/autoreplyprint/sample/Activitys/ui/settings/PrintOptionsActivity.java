/*
 * Edits the stored print options. loadSettings copies the values from AppSettings into the widgets
 * once, in onCreate, and saveSettings writes them back every time the activity pauses, so leaving
 * the screen saves whatever is shown. Paper type is stored as 1, 2 or 3, one value per radio
 * button; any other stored value leaves every button unchecked. Both methods catch Throwable and
 * only print the stack trace, so one bad value silently stops the rest of that load. A feed that
 * is not a number keeps the stored feed and the rest is still saved.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.autoreplyprint.sample.R;
import com.bratatix.autoreplyprint.sample.Settings.AppSettings;

public class PrintOptionsActivity extends AppCompatActivity {
    private ImageButton buttonReturn;
    private RadioButton radioButtonSerialPaper;
    private RadioButton radioButtonGapPaper;
    private RadioButton radioButtonBlackMarkerPaper;
    private CheckBox checkBoxKickDrawerBeforePrint;
    private EditText editTextFeedPaperAfterPrint;
    private CheckBox checkBoxCutPaperAfterPrint;
    private CheckBox checkBoxWaitPrintFinished;
    private Spinner spinnerImageCompressionMethod;

    private void loadSettings(){
        try {
            int printOptionPaperType = AppSettings.getPrintOptionPaperType(this);
            switch (printOptionPaperType) {
                case 1:
                    radioButtonSerialPaper.setChecked (true);
                    break;
                case 2:
                    radioButtonGapPaper.setChecked (true);
                    break;
                case 3:
                    radioButtonBlackMarkerPaper.setChecked (true);
                    break;
                default:
                    break;
            }
            checkBoxKickDrawerBeforePrint.setChecked(AppSettings.getPrintOptionKickDrawerBeforePrint(this));
            // Shown as editable text; saveSettings turns it back into a number with
            // Integer.parseInt.
            editTextFeedPaperAfterPrint.setText("" + AppSettings.getPrintOptionFeedPaperAfterPrint(this));
            checkBoxCutPaperAfterPrint.setChecked(AppSettings.getPrintOptionCutPaperAfterPrint(this));
            checkBoxWaitPrintFinished.setChecked(AppSettings.getPrintOptionWaitPrintFinished(this));
            // The stored number is used directly as a spinner position, so it must point to an
            // existing entry.
            spinnerImageCompressionMethod.setSelection(AppSettings.getPrintOptionImageCompressionMethod(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void saveSettings() {
        try {
            AppSettings.setPrintOptionKickDrawerBeforePrint(this,checkBoxKickDrawerBeforePrint.isChecked());
            // Empty or non-numeric text makes parseInt throw here; the stored feed is then kept
            // and the later writes, paper type included, still run.
            try {
                AppSettings.setPrintOptionFeedPaperAfterPrint(this,Integer.parseInt(editTextFeedPaperAfterPrint.getText().toString()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            AppSettings.setPrintOptionCutPaperAfterPrint(this,checkBoxCutPaperAfterPrint.isChecked());
            AppSettings.setPrintOptionWaitPrintFinished(this,checkBoxWaitPrintFinished.isChecked());
            AppSettings.setPrintOptionImageCompressionMethod(this,spinnerImageCompressionMethod.getSelectedItemPosition());
            // If no radio button is checked, the stored paper type is left as it was.
            if(radioButtonSerialPaper.isChecked()){
                AppSettings.setPrintOptionPaperType(this,1);
            } else if(radioButtonGapPaper.isChecked()){
                AppSettings.setPrintOptionPaperType(this,2);
            } else if(radioButtonBlackMarkerPaper.isChecked()){
                AppSettings.setPrintOptionPaperType(this,3);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_options);

        buttonReturn = findViewById(R.id.buttonReturn);
        radioButtonSerialPaper = findViewById(R.id.radioButtonSerialPaper);
        radioButtonGapPaper = findViewById(R.id.radioButtonGapPaper);
        radioButtonBlackMarkerPaper = findViewById(R.id.radioButtonBlackMarkerPaper);
        checkBoxKickDrawerBeforePrint = findViewById(R.id.checkBoxKickDrawerBeforePrint);
        editTextFeedPaperAfterPrint = findViewById(R.id.editTextFeedPaperAfterPrint);
        checkBoxCutPaperAfterPrint = findViewById(R.id.checkBoxCutPaperAfterPrint);
        checkBoxWaitPrintFinished = findViewById(R.id.checkBoxWaitPrintFinished);
        spinnerImageCompressionMethod = findViewById(R.id.spinnerImageCompressionMethod);

        buttonReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadSettings();
    }

    @Override
    public void onPause() {
        // Saving in onPause covers the return button, back navigation and the app going to the
        // background alike.
        super.onPause();
        saveSettings();
    }
}
