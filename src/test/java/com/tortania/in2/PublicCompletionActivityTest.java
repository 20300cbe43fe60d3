/*
 * Drives the completion screen from drafts made live on the stub server: selfDraft creates one
 * through StoreAdditionClient and refreshDraft looks up an existing phone, each waiting on the
 * main looper for its callback. start turns a draft into the same extras the claim screen sends,
 * added on top of the terms extras. Photos come from Jobs answering the camera intent with a
 * generated 2400 by 1800 JPEG. Sending always passes through the confirmation dialog, and success
 * is seen as the received dialog.
 */
package com.tortania.in2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** P4: completing and sending a draft. */
@RunWith(RobolectricTestRunner.class)
public class PublicCompletionActivityTest {
    @Before
    public void start() throws Exception {
        // The FileProvider reset must run in every setup: its cached roots point at the previous
        // test's folders, so the camera output URI would otherwise resolve to the wrong place.
        Jobs.startServers();
        Jobs.resetFileProvider();
    }

    @Test
    public void photoLocationAndReviewSendTheRequestAndMarkTheRegistration() throws Exception {
        PublicCompletionActivity activity = open(selfDraft("86667777", "Panadería San José"));
        // An address with no dot in its domain is rejected on the field itself before anything is
        // sent.
        type(activity, R.id.completion_email, "dueña@correo");
        activity.findViewById(R.id.completion_submit).performClick();
        assertEquals("Escribe un correo válido.", ((EditText) activity.findViewById(R.id.completion_email)).getError().toString());
        type(activity, R.id.completion_email, "Duena.SanJose@Correo.example");
        // Latitude 12.5 lies outside the country's box, so the location is rejected on the status
        // line.
        type(activity, R.id.completion_latitude, "12.5");
        type(activity, R.id.completion_longitude, "-84.1");
        activity.findViewById(R.id.completion_submit).performClick();
        assertEquals("La ubicación debe encontrarse dentro de Costa Rica.", status(activity));
        // Longitude 84.0907 at latitude 9.9281 is only a missing minus, so the screen flips it and
        // rewrites it with seven decimals as -84.0907000.
        type(activity, R.id.completion_latitude, "9.9281");
        type(activity, R.id.completion_longitude, "84.0907");
        activity.findViewById(R.id.completion_submit).performClick();
        assertEquals("-84.0907000", ((EditText) activity.findViewById(R.id.completion_longitude)).getText().toString());
        // With email and location now valid, the next missing item is the photo, so the checks run
        // email, then location, then photo.
        assertEquals("Toma y revisa la fotografía del frente.", status(activity));

        // The 2400 by 1800 photo is saved as a main image whose longer side is cut to 1600, which
        // keeps 4:3 as 1600 by 1200, and as a 320 by 180 card.
        takePhoto(activity);
        File directory = new File(activity.getCacheDir(), "store-request-image");
        BitmapFactory.Options main = bounds(new File(directory, "carousel-1.webp"));
        BitmapFactory.Options card = bounds(new File(directory, "carousel-1-card.webp"));
        assertEquals(1600, Math.max(main.outWidth, main.outHeight));
        assertEquals(320, card.outWidth);
        assertEquals(180, card.outHeight);
        // The card and the full preview are shown once the photo has been processed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.completion_card_container).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.completion_full_preview)).getDrawable());

        // The preview opens as a dialog fragment under this tag. It shows the draft's name, the
        // label for category 1 and type 8, and the card image.
        activity.findViewById(R.id.completion_uin2_preview_button).performClick();
        Jobs.idle();
        View preview = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("public.completion.uin2.preview")).getDialog().getWindow().getDecorView();
        assertEquals("Panadería San José", Jobs.text(preview.findViewById(R.id.staff_mock_store_name)));
        assertEquals("Panadería/Pastelería", Jobs.text(preview.findViewById(R.id.staff_mock_store_type)));
        assertNotNull(((ImageView) preview.findViewById(R.id.staff_mock_card_image)).getDrawable());
        preview.findViewById(R.id.staff_mock_close_button).performClick();
        Jobs.idle();

        // Sending needs the confirmation dialog first. The received dialog shows the email in
        // lower case, and the store name is then recorded as registered.
        send(activity);
        AlertDialog success = Jobs.awaitDialog("Información recibida");
        assertTrue(Jobs.text(success.findViewById(R.id.submission_success_email)).startsWith("Ahora recibirá en duena.sanjose@correo.example"));
        assertEquals("Panadería San José", RegistrationState.registeredStoreName(activity));
    }

    @Test
    public void aSimilarStoreNearbyIsListedAndSentAgainWhenConfirmed() throws Exception {
        // These coordinates and name are close to a store the stub server already has, so sending
        // is answered with a list of possible duplicates instead of success.
        PublicCompletionActivity activity = open(selfDraft("86668888", "Soda la Esquina"));
        type(activity, R.id.completion_email, "esquina@correo.example");
        type(activity, R.id.completion_latitude, "9.93475");
        type(activity, R.id.completion_longitude, "-84.08755");
        takePhoto(activity);
        send(activity);
        AlertDialog duplicate = Jobs.awaitDialog("Posible comercio duplicado");
        // Each listed store shows its name as the server has it and its store number.
        assertTrue(Jobs.message(duplicate).contains("• Soda La Esquina (Store #101, "));
        // Confirming sends the request again and this time it is accepted.
        Jobs.press(duplicate, AlertDialog.BUTTON_POSITIVE);
        Jobs.awaitDialog("Información recibida");
    }

    @Test
    public void turningThePhoneWhileSendingKeepsTheScreenThatShowsTheAnswer() throws Exception {
        // The controller is kept so the screen can be recreated while the request is still
        // running.
        ActivityController<PublicCompletionActivity> controller = start(selfDraft("86661111", "Bazar La Rotonda"));
        PublicCompletionActivity activity = controller.get();
        type(activity, R.id.completion_email, "rotonda@correo.example");
        type(activity, R.id.completion_latitude, "9.9700");
        type(activity, R.id.completion_longitude, "-84.1300");
        takePhoto(activity);
        send(activity);
        // Switching to landscape recreates the activity. The answer must reach the new instance,
        // which shows both the dialog and the status.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Jobs.awaitDialog("Información recibida");
        assertEquals("Información recibida.", status(controller.get()));
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsKept() throws Exception {
        ActivityController<PublicCompletionActivity> controller = start(selfDraft("86662222", "Ferretería El Clavo"));
        // The camera is started, then the activity is recreated before the result arrives. The
        // result is delivered to the new instance by request code, and the photo must still be
        // processed there.
        controller.get().findViewById(R.id.completion_photo_button).performClick();
        PublicCompletionActivity recreated = Jobs.answerCameraAfterRecreation(controller);
        Jobs.await(() -> "Fotografía lista. Revisa ambas vistas.".equals(status(recreated)));
    }

    @Test
    public void refreshModeEditsAndSendsTheScheduleInsteadOfTheLocation() throws Exception {
        // In refresh mode the coordinate row is hidden and the schedule section shown, since the
        // store's location is already known.
        PublicCompletionActivity activity = open(refreshDraft());
        assertEquals(View.GONE, activity.findViewById(R.id.completion_coordinates_row).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.completion_refresh_schedule_section).getVisibility());
        activity.findViewById(R.id.completion_schedule_button).performClick();
        Jobs.idle();
        AlertDialog editor = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("public.refresh.schedule")).getDialog();
        // withText finds the first view, in layout order, whose text starts with this, which is
        // Monday's closed toggle, so Monday becomes closed.
        Jobs.withText(editor.getWindow().getDecorView(), "Cerrado").performClick();
        Jobs.press(editor, AlertDialog.BUTTON_POSITIVE);
        // The summary shows Monday closed while Tuesday keeps its hours.
        assertTrue(Jobs.text(activity.findViewById(R.id.completion_schedule_summary)).startsWith("Lunes: Cerrado\nMartes: 08:00–17:00"));
        type(activity, R.id.completion_email, "roble.nuevo@correo.example");
        takePhoto(activity);
        send(activity);
        Jobs.awaitDialog("Información recibida");
        // Looking the same phone up again shows that the server stored the edited schedule.
        assertTrue(WeeklySchedule.fromProcessorJson(refreshDraft().scheduleJson).summary().startsWith("Lunes: Cerrado\nMartes: 08:00–17:00"));
        // A refresh does not record a registered store name, which reads as empty.
        assertEquals("", RegistrationState.registeredStoreName(activity));
    }

    @Test
    public void withoutPlayServicesTheLocationButtonReportsItsFailure() throws Exception {
        // Granting the permission lets the button go past the permission request straight to the
        // location request, which fails without Play Services.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A request still running when its screen closes no longer answers to that screen.
        ActivityController<PublicCompletionActivity> closed = start(selfDraft("86663333", "Licorera La Cima"));
        // The first screen is destroyed while its request is still running.
        closed.get().findViewById(R.id.completion_location_button).performClick();
        closed.pause().stop().destroy();
        PublicCompletionActivity activity = open(selfDraft("86669999", "Licorera El Progreso"));
        activity.findViewById(R.id.completion_location_button).performClick();
        Jobs.await(() -> "No se pudo obtener la ubicación.".equals(status(activity)));
        // The closed screen keeps its in-progress text, which shows the late failure was not
        // delivered to it.
        assertEquals("Obteniendo ubicación…", status(closed.get()));
    }

    private static PublicCompletionActivity open(StoreAdditionClient.Draft draft) {
        // Gives the activity only, for tests that never recreate it.
        return start(draft).get();
    }

    private static ActivityController<PublicCompletionActivity> start(StoreAdditionClient.Draft draft) {
        // The keys must match the ones the claim screen sends, as PublicClaimActivityTest checks.
        Intent intent = PublicClaimActivityTest.termsIntent(PublicCompletionActivity.class)
                .putExtra("in2.draft.id", draft.id)
                .putExtra("in2.draft.secret", draft.claimSecret)
                .putExtra("in2.draft.store.name", draft.storeName)
                .putExtra("in2.draft.category", draft.categoryId)
                .putExtra("in2.draft.store.type", draft.storeTypeId)
                .putExtra("in2.draft.schedule", draft.scheduleJson)
                .putExtra("in2.store.refresh", draft.refresh);
        return Robolectric.buildActivity(PublicCompletionActivity.class, intent).setup();
    }

    private static StoreAdditionClient.Draft selfDraft(String phone, String name) {
        // Uses category 1 and type 8 with the default schedule, and a new request id on each call
        // so every draft is a separate request.
        StoreAdditionClient.SelfDraftInput input = new StoreAdditionClient.SelfDraftInput();
        input.phone = CostaRicaPhone.normalize(phone);
        input.storeName = name;
        input.clientRequestId = UUID.randomUUID().toString();
        input.categoryId = 1;
        input.storeTypeId = 8;
        input.scheduleJson = WeeklySchedule.defaults().toProcessorJson();
        AtomicReference<StoreAdditionClient.Draft> made = new AtomicReference<>();
        // Only onSuccess stores a draft. An existing draft or an error leaves it empty, and the
        // test then fails through the await timeout.
        StoreAdditionClient.createSelfDraft(input, new StoreAdditionClient.SelfDraftCallback() {
            @Override public void onSuccess(StoreAdditionClient.Draft draft) { made.set(draft); }
            @Override public void onExistingDraft(boolean requiresCode) { }
            @Override public void onError(String message) { }
        });
        Jobs.await(() -> made.get() != null);
        return made.get();
    }

    private static StoreAdditionClient.Draft refreshDraft() {
        AtomicReference<StoreAdditionClient.Draft> found = new AtomicReference<>();
        // This phone is one the stub server already knows as a registered store, so the draft it
        // returns opens the screen in refresh mode.
        StoreAdditionClient.lookupPhone("+50622225555", new StoreAdditionClient.PhoneLookupCallback() {
            @Override public void onSuccess(boolean exists, boolean requiresCode, StoreAdditionClient.Draft draft) { found.set(draft); }
            @Override public void onError(String message) { }
        });
        Jobs.await(() -> found.get() != null);
        return found.get();
    }

    /**
     * Presses the photo button, answers the camera with a generated JPEG and waits until
     * processing reports the photo ready.
     */
    private static void takePhoto(PublicCompletionActivity activity) throws Exception {
        activity.findViewById(R.id.completion_photo_button).performClick();
        Jobs.answerCamera(activity);
        Jobs.await(() -> "Fotografía lista. Revisa ambas vistas.".equals(status(activity)));
    }

    private static void send(PublicCompletionActivity activity) {
        activity.findViewById(R.id.completion_submit).performClick();
        // Confirming in this dialog is what starts the request. Callers then await the result
        // dialog.
        Jobs.press(Jobs.awaitDialog("Confirma la información"), AlertDialog.BUTTON_POSITIVE);
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only width and height are decoded, with no pixels, so the saved file's size can be
        // checked cheaply.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    private static void type(PublicCompletionActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String status(PublicCompletionActivity activity) {
        return Jobs.text(activity.findViewById(R.id.completion_status));
    }
}
