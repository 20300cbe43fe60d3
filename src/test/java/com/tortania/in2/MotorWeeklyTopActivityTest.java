/*
 * Covers the weekly top screen: opening it from the staff screen, loading the server's page into a
 * WebView, keeping a copy in the files folder and timestamping it in the activity's
 * SharedPreferences. The helpers read and write that timestamp directly, so a test can age the
 * copy or date it in the future without waiting. Tests that stop the stub server restart it in
 * finally so later tests find it running.
 */
package com.tortania.in2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** S8: the weekly top, opened from the staff screen, and its two-hour copy. */
@RunWith(RobolectricTestRunner.class)
public class MotorWeeklyTopActivityTest {
    @Before
    public void start() {
        Jobs.startServers();
    }

    @Test
    public void theStaffScreenOpensTheTopWhichShowsTheServersPageAndKeepsACopy() {
        // The staff screen starts the top with an intent that is captured here and then used to
        // build the activity, so its extras reach the top screen as in the app.
        StaffDraftActivity staff = Robolectric.setupActivity(StaffDraftActivity.class);
        staff.findViewById(R.id.motor_weekly_top_button).performClick();
        Intent opened = shadowOf(staff).getNextStartedActivity();
        assertEquals(MotorWeeklyTopActivity.class.getName(), opened.getComponent().getClassName());
        MotorWeeklyTopActivity top = Robolectric.buildActivity(MotorWeeklyTopActivity.class, opened).setup().get();
        WebView web = top.findViewById(R.id.motor_top_web);
        // The WebView is shown only once the page is ready, and the download posts back to the
        // main looper, so the test waits instead of checking right away.
        Jobs.await(() -> web.getVisibility() == View.VISIBLE);
        assertTrue(page(web).contains("Ana Mora: "));
        // The page is loaded as data with a base URL, so relative links in it resolve against the
        // server's page path.
        assertEquals("https://top.example/motoin2/topsemanal/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        // A successful download leaves the copy in the files folder under this name, which the
        // later test also checks.
        assertTrue(new File(top.getFilesDir(), "in2-motor-top-semanal.html").isFile());
        top.findViewById(R.id.motor_top_back).performClick();
        // The back button finishes the screen.
        assertTrue(top.isFinishing());
    }

    @Test
    public void theCopyIsUsedWithinTwoHoursAndOfflineAfterwards() {
        // The first screen downloads while the server is up. Both the file and a nonzero timestamp
        // are awaited, since cachedAt reads 0 when the time was never written.
        Robolectric.setupActivity(MotorWeeklyTopActivity.class);
        Jobs.await(() -> new File(RuntimeEnvironment.getApplication().getFilesDir(), "in2-motor-top-semanal.html").isFile()
                && cachedAt() > 0);
        // With the server down, every later screen in this test can show only the copy.
        StubServer.stop();
        try {
            // Fresh: shown without a download, so no fallback message.
            MotorWeeklyTopActivity top = Robolectric.setupActivity(MotorWeeklyTopActivity.class);
            // A fresh copy is shown at once, and the status line stays hidden because nothing
            // failed.
            assertEquals(View.VISIBLE, top.findViewById(R.id.motor_top_web).getVisibility());
            assertEquals(View.GONE, top.findViewById(R.id.motor_top_status).getVisibility());
            // Older than two hours, or dated in the future: a download is tried and the copy is the fallback.
            for (long age : new long[]{MotorWeeklyTopActivity.CACHE_MAX_AGE_MS + 1000, -60_000}) {
                // An age of CACHE_MAX_AGE_MS plus one second puts the copy just past the limit,
                // and an age of minus sixty seconds dates it one minute ahead. Both count as
                // stale, so a download is tried and fails.
                setCachedAt(System.currentTimeMillis() - age);
                MotorWeeklyTopActivity stale = Robolectric.setupActivity(MotorWeeklyTopActivity.class);
                // The fallback message appears only after the failed download posts back, so it is
                // awaited.
                Jobs.await(() -> "Mostrando la última lista disponible.".equals(Jobs.text(stale.findViewById(R.id.motor_top_status))));
                // The page shown is still the copy even though the download failed.
                assertTrue(page(stale.findViewById(R.id.motor_top_web)).contains("Top semanal"));
            }
        } finally {
            Jobs.startServers();
        }
    }

    @Test
    public void withNoCopyAndNoServerItSaysSo() {
        // With no copy from earlier tests and no server, nothing can be shown.
        StubServer.stop();
        try {
            MotorWeeklyTopActivity top = Robolectric.setupActivity(MotorWeeklyTopActivity.class);
            Jobs.await(() -> "No fue posible cargar el Top semanal.".equals(Jobs.text(top.findViewById(R.id.motor_top_status))));
            // The WebView stays hidden and only the status line explains the failure.
            assertEquals(View.GONE, top.findViewById(R.id.motor_top_web).getVisibility());
        } finally {
            Jobs.startServers();
        }
    }

    /**
     * The shadow keeps the data of the last loadDataWithBaseURL call, which is the HTML handed to
     * the WebView.
     */
    private static String page(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE. The file name must match the one the activity uses, or the
        // timestamp the test sets would not be read.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MotorWeeklyTopActivity", 0);
    }

    private static long cachedAt() {
        // Gives 0 when no copy has been timestamped yet.
        return preferences().getLong("motor.top.cache.time", 0L);
    }

    private static void setCachedAt(long time) {
        // commit writes synchronously, so the activity set up next reads the new time. apply could
        // still be writing.
        preferences().edit().putLong("motor.top.cache.time", time).commit();
    }
}
