/*
 * Builds an AndroidHost and MainActivity, then loops until the deadline. Each round steps services
 * and looper for 500 ms and walks the view tree for visible texts. A snapshot of those texts and
 * the running services' names is printed only when it differs from the last one.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and does the host's part only: shows MainActivity as a Fire TV
 * (with ADB enabled) or, with -Dlaunch.phone=true, as a phone; prints the screen's visible texts
 * whenever they change; keeps the started services running until stopped or -Dlaunch.seconds pass.
 * Not a test: run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        // When launch.phone is unset, the host has the fire_tv feature.
        AndroidHost host = new AndroidHost(!Boolean.getBoolean("launch.phone"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without launch.seconds the limit is Long.MAX_VALUE / 2000 seconds, which stays below
        // Long.MAX_VALUE when multiplied by 1000, so the loop runs until stopped.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", Long.MAX_VALUE / 2000);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            host.runFor(500);
            StringBuilder screen = new StringBuilder();
            visibleTexts(activity.getWindow().getDecorView(), screen);
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                System.out.println("---- screen ----\n" + shown + "services: " + host.services.keySet());
            }
        }
        host.shutdown();
    }

    private static void visibleTexts(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, so its children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Compound buttons such as switches get an [on] or [off] mark before their text; empty
            // texts are skipped.
            out.append(view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[on]  " : "[off] ") : "")
                    .append(((TextView) view).getText()).append('\n');
        }
        // Children are visited in index order, so the lines follow the order of the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
