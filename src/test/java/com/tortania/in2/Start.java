/*
 * Starts the replacement servers and looks among the launcher activities for the one whose simple
 * name is in the "start" system property, with MainActivity as the default. It builds that
 * activity under Robolectric with native graphics, prints its visible texts, and saves a PNG of
 * its window. If no launcher activity matches, it throws.
 */
package com.tortania.in2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/**
 * The start (README): plays Android's part for a launcher activity under Robolectric, with the
 * replacement servers running. mvn -B test -Dtest=Start [-Dstart=StaffDraftActivity] prints the
 * texts on screen and writes target/&lt;activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StubServer.start();
        String wanted = System.getProperty("start", "MainActivity");
        Context context = RuntimeEnvironment.getApplication();
        // Asks the package manager for MAIN and LAUNCHER activities in this package, as a home
        // screen would.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matching on "." plus the name keeps, for example, "Activity" from matching
            // "MainActivity".
            if (!entry.activityInfo.name.endsWith("." + wanted)) continue;
            // The launch intent copies the launcher intent with the class set, so the activity
            // sees what a real launch would send.
            Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class),
                    new Intent(launcher).setClassName(context, entry.activityInfo.name)).setup().get();
            View window = activity.getWindow().getDecorView();
            print(window);
            // The bitmap takes the window's size after setup has laid it out.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The "target/" path is relative to the working directory, so that folder must already
            // exist.
            try (FileOutputStream output = new FileOutputStream("target/" + wanted + ".png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Window picture: target/" + wanted + ".png");
            // Stops at the first match, so the exception below runs only when no match exists.
            return;
        }
        throw new IllegalArgumentException("No launcher activity named " + wanted);
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) return;
        // EditText is a TextView, so it is checked first. An empty field prints its hint in
        // brackets, and a filled one falls through and prints its text.
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            System.out.println("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Children are visited depth first in layout order, so the printout follows the screen's
        // structure.
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) print(((ViewGroup) view).getChildAt(index));
        }
    }
}
