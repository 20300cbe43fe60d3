package com.tortania.in2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.OutputStream;
import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** Test helpers: the replacement servers, waiting for network results, and dialogs. */
final class Jobs {
    private Jobs() {
    }

    static void startServers() {
        try {
            StubServer.start();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Answers the camera intent that TakePicture started with a JPEG written to its EXTRA_OUTPUT.
     * FileProvider keeps its roots across tests while each test gets a new data folder, so its
     * cache is emptied first.
     */
    static void answerCamera(Activity activity) throws Exception {
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        writePhoto(activity, camera);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /** Answers the camera that the activity started once the activity was recreated meanwhile. */
    static <T extends Activity> T answerCameraAfterRecreation(ActivityController<T> controller) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        writePhoto(controller.get(), camera.intent);
        controller.recreate();
        idle();
        shadowOf(controller.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
        return controller.get();
    }

    /** Writes a JPEG where the camera intent asks for it. */
    private static void writePhoto(Activity activity, Intent camera) throws Exception {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.rgb(30, 110, 60));
        try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
    }

    static void resetFileProvider() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds: the app's network threads post back to it. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("The app did not get there in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Waits for the next activity that the given one starts. */
    static Intent awaitStarted(Activity activity) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return (AlertDialog) dialog;
    }

    /** Waits for a dialog with this title to be the latest one shown. */
    static AlertDialog awaitDialog(String title) {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestDialog().isShowing()
                && title.equals(text(latestDialog().findViewById(androidx.appcompat.R.id.alertTitle))));
        return latestDialog();
    }

    static String message(AlertDialog dialog) {
        return text(dialog.findViewById(android.R.id.message));
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static String text(View view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The views of a type under root, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                found.addAll(all(((ViewGroup) root).getChildAt(index), type));
            }
        }
        return found;
    }

    /** The first view under root whose text starts with the given text. */
    static View withText(View root, String start) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) return root;
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                View found = withText(((ViewGroup) root).getChildAt(index), start);
                if (found != null) return found;
            }
        }
        return null;
    }
}
