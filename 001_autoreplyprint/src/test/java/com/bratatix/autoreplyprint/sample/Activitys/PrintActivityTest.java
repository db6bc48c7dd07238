package com.bratatix.autoreplyprint.sample.Activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.bratatix.autoreplyprint.sample.Activitys.ui.files.FilesFragment;
import com.bratatix.autoreplyprint.sample.Activitys.ui.samples.SamplesFragment;
import com.bratatix.autoreplyprint.sample.Activitys.ui.settings.SettingsFragment;
import com.bratatix.autoreplyprint.sample.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {

    private static Fragment shown(PrintActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void launcherStartsWithFilesAndTabsSwitchFragments() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bratatix.autoreplyprint.sample");
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, launch).setup().get();
        assertTrue(shown(activity) instanceof FilesFragment);
        activity.findViewById(R.id.buttonSamples).performClick();
        assertTrue(shown(activity) instanceof SamplesFragment);
        activity.findViewById(R.id.buttonSettings).performClick();
        assertTrue(shown(activity) instanceof SettingsFragment);
        activity.findViewById(R.id.buttonFiles).performClick();
        assertTrue(shown(activity) instanceof FilesFragment);
        assertEquals(activity.getCacheDir().getAbsolutePath(), com.bratatix.autoreplyprint.sample.Settings.AppSettings.getCacheDirPathName());
    }
}
