/*
 * The start of the app under Robolectric, its host here (see README): launches the activity that
 * the app's launcher intent names, then presses each of its tab buttons and prints the fragment
 * and the texts it shows.
 */
package com.bratatix.autoreplyprint.stubs;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bratatix.autoreplyprint.sample.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends AppCompatActivity> activityClass =
                (Class<? extends AppCompatActivity>) Class.forName(launch.getComponent().getClassName());
        AppCompatActivity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        System.out.println("Started " + activityClass.getSimpleName());
        for (int id : new int[]{0, R.id.buttonSamples, R.id.buttonSettings, R.id.buttonFiles}) {
            if (id != 0) {
                TextView button = activity.findViewById(id);
                System.out.println("Pressed " + button.getText());
                button.performClick();
            }
            ShadowLooper.idleMainLooper();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            List<String> texts = new ArrayList<>();
            texts(fragment.getView(), texts);
            System.out.println("  shows " + fragment.getClass().getSimpleName() + ": " + texts);
        }
    }
}
