/*
 * Checks that the print options screen shows each option stored in AppSettings and writes the
 * edited controls back when the activity pauses. Setup stores a known set of values before the
 * activity is built, so the tests can tell values that were loaded from defaults. Both tests
 * change controls, call pause and read the settings back; the first also uses the return button
 * and checks that the activity is finishing.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.bratatix.autoreplyprint.sample.R;
import com.bratatix.autoreplyprint.sample.Settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrintOptionsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<PrintOptionsActivity> controller;
    private PrintOptionsActivity activity;

    @Before
    public void setUp() {
        // Paper type 2 shows as the gap paper radio button; the tests below show black marker
        // paper is saved as 3 and serial paper as 1.
        AppSettings.setPrintOptionPaperType(context, 2);
        AppSettings.setPrintOptionKickDrawerBeforePrint(context, true);
        AppSettings.setPrintOptionFeedPaperAfterPrint(context, 7);
        AppSettings.setPrintOptionCutPaperAfterPrint(context, false);
        AppSettings.setPrintOptionWaitPrintFinished(context, false);
        // Compression method 1 is the spinner position that is shown and saved.
        AppSettings.setPrintOptionImageCompressionMethod(context, 1);
        // setup runs the lifecycle through resume, so the stored values are already loaded into
        // the controls.
        controller = Robolectric.buildActivity(PrintOptionsActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The type parameter lets each call name the view class it expects without a cast.
     */
    private <T extends android.view.View> T view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void showsTheStoredOptionsAndSavesChangesOnLeaving() {
        assertTrue(this.<RadioButton>view(R.id.radioButtonGapPaper).isChecked());
        assertTrue(this.<CheckBox>view(R.id.checkBoxKickDrawerBeforePrint).isChecked());
        assertEquals("7", this.<EditText>view(R.id.editTextFeedPaperAfterPrint).getText().toString());
        assertFalse(this.<CheckBox>view(R.id.checkBoxCutPaperAfterPrint).isChecked());
        assertFalse(this.<CheckBox>view(R.id.checkBoxWaitPrintFinished).isChecked());
        assertEquals(1, this.<Spinner>view(R.id.spinnerImageCompressionMethod).getSelectedItemPosition());

        // Every control is set to something other than its stored value, so each saved result
        // proves that control was written back.
        this.<RadioButton>view(R.id.radioButtonBlackMarkerPaper).performClick();
        this.<CheckBox>view(R.id.checkBoxKickDrawerBeforePrint).performClick();
        this.<EditText>view(R.id.editTextFeedPaperAfterPrint).setText("12");
        this.<CheckBox>view(R.id.checkBoxCutPaperAfterPrint).performClick();
        this.<CheckBox>view(R.id.checkBoxWaitPrintFinished).performClick();
        this.<Spinner>view(R.id.spinnerImageCompressionMethod).setSelection(0);
        // The return button finishes the activity, which is asserted at the end.
        this.<android.view.View>view(R.id.buttonReturn).performClick();
        // Pausing is what saves the options; the assertions after it read what was stored.
        controller.pause();
        assertEquals(3, AppSettings.getPrintOptionPaperType(context));
        assertFalse(AppSettings.getPrintOptionKickDrawerBeforePrint(context));
        assertEquals(12, AppSettings.getPrintOptionFeedPaperAfterPrint(context));
        assertTrue(AppSettings.getPrintOptionCutPaperAfterPrint(context));
        assertTrue(AppSettings.getPrintOptionWaitPrintFinished(context));
        assertEquals(0, AppSettings.getPrintOptionImageCompressionMethod(context));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFeedThatIsNotANumberKeepsTheStoredFeedAndSavesTheRest() {
        this.<CheckBox>view(R.id.checkBoxKickDrawerBeforePrint).performClick();
        // An empty feed is not a number, so the stored feed of 7 must stay.
        this.<EditText>view(R.id.editTextFeedPaperAfterPrint).setText("");
        this.<CheckBox>view(R.id.checkBoxCutPaperAfterPrint).performClick();
        this.<RadioButton>view(R.id.radioButtonSerialPaper).performClick();
        controller.pause();
        assertFalse(AppSettings.getPrintOptionKickDrawerBeforePrint(context));
        // Only the feed keeps its old value; the other changed controls are still saved below.
        assertEquals(7, AppSettings.getPrintOptionFeedPaperAfterPrint(context));
        assertTrue(AppSettings.getPrintOptionCutPaperAfterPrint(context));
        // Choosing serial paper saves paper type 1.
        assertEquals(1, AppSettings.getPrintOptionPaperType(context));
    }
}
