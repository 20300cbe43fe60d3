/*
 * Robolectric tests that drive the visit enrollment dialog of StaffDraftActivity against the
 * replacement servers started by Jobs. They cover filling the form, saving locally, submitting,
 * validation order, a mail retry, confirming a duplicate, surviving closes and activity
 * recreation, and the dialog's motor buttons. Setup logs in, and open finds the dialog by its tag
 * "staff.visit". The helpers press the same buttons and child dialogs a user would. Every submit
 * passes through a "Crear comercio directamente" confirmation before the outcome dialog.
 * storesThisWeek reads the server's weekly top page, so the tests can count the stores actually
 * created.
 */
package com.tortania.in2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** S6: the visit enrollment dialog, from the staff screen. */
@RunWith(RobolectricTestRunner.class)
public class StaffVisitEnrollmentTest {
    /**
     * The controller is kept so tests can recreate the activity. After a recreation the activity
     * field must be reassigned, because the controller then holds a new instance.
     */
    private ActivityController<StaffDraftActivity> controller;
    private StaffDraftActivity activity;

    @Before
    public void start() throws Exception {
        // Servers and file provider are set up before the activity is built, so its first requests
        // and photo files already have them.
        Jobs.startServers();
        Jobs.resetFileProvider();
        controller = Robolectric.buildActivity(StaffDraftActivity.class).setup();
        activity = controller.get();
        // Logs in through the helper of StaffDraftActivityTest before any staff button is used.
        StaffDraftActivityTest.login(activity);
    }

    @Test
    public void aCompleteVisitIsIncludedAndItsLocalDraftCleared() throws Exception {
        View visit = open(R.id.staff_visit_button);
        fill(visit, "Heladería Los Pinos", "71112222", "pinos@correo.example", "9.9990", "-84.1170");
        visit.findViewById(R.id.staff_visit_save_button).performClick();
        // The local save reports success in the status line without sending anything.
        assertEquals("Información guardada localmente en este teléfono.", Jobs.text(visit.findViewById(R.id.staff_visit_status)));
        submit(visit);
        AlertDialog done = Jobs.awaitDialog("Comercio incluido correctamente");
        assertTrue(Jobs.message(done).startsWith("El comercio Heladería Los Pinos fue incluido"));
        // After a successful inclusion, the stored draft's storeName is empty, which shows the
        // local draft was cleared.
        assertEquals("", new StaffVisitDraftStore(activity).load().storeName);
    }

    @Test
    public void fieldsAndPhotoComeBackWhenTheDialogIsOpenedAgain() throws Exception {
        // The dialog is opened from the motor button and reopened from the staff button. Both use
        // the same dialog tag and draft store.
        View visit = open(R.id.motor_visit_button);
        fill(visit, "Zapatería El Sol", "72223333", "sol@correo.example", "9.86", "-83.92");
        // Closing, not submitting, leaves the draft in storage for the next opening.
        visit.findViewById(R.id.staff_visit_close_button).performClick();
        Jobs.idle();
        View again = open(R.id.staff_visit_button);
        assertEquals("Zapatería El Sol", value(again, R.id.staff_visit_name));
        assertEquals("72223333", value(again, R.id.staff_visit_phone));
        assertEquals("-83.92", value(again, R.id.staff_visit_longitude));
        // The summary shows the category and the type chosen by chooseType on two lines.
        assertEquals("Comida bebida y antojos\nHeladería", Jobs.text(again.findViewById(R.id.staff_visit_type_summary)));
        assertEquals(WeeklySchedule.defaults().summary(), Jobs.text(again.findViewById(R.id.staff_visit_schedule_summary)));
        // A visible card container shows the stored photo was restored as well.
        assertEquals(View.VISIBLE, again.findViewById(R.id.staff_visit_card_container).getVisibility());
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsKept() throws Exception {
        open(R.id.staff_visit_button).findViewById(R.id.staff_visit_photo_button).performClick();
        // The camera answers only after the activity is recreated, and the returned instance
        // replaces the old one.
        activity = Jobs.answerCameraAfterRecreation(controller);
        // The dialog is looked up again on the new activity, because the earlier view belongs to
        // the destroyed one.
        View visit = fragment().getDialog().getWindow().getDecorView();
        Jobs.await(() -> "Fotografía guardada localmente.".equals(Jobs.text(visit.findViewById(R.id.staff_visit_status))));
    }

    @Test
    public void submitRefusesInValidationOrderInlineAndInADialog() throws Exception {
        View visit = open(R.id.staff_visit_button);
        // Each row holds the expected error, the fix to apply, and the value it uses. The order is
        // name, phone, email, type, schedule, location, then Costa Rica bounds and photo. For
        // example, latitude 9.93 with longitude -90.5 clears the valid-location check but fails
        // the country check, and 84.05 then passes.
        String[][] steps = {
                {"Escribe el nombre del comercio.", "name", "Bazar La Central"},
                {"El teléfono debe contener exactamente ocho dígitos.", "phone", "73334444"},
                {"Escribe un correo de contacto válido.", "email", "central@correo.example"},
                {"Selecciona la categoría y el tipo de negocio.", "type", ""},
                {"Agrega un horario semanal válido.", "schedule", ""},
                {"Obtén o escribe una ubicación válida.", "location", "-90.5"},
                {"La ubicación debe encontrarse dentro de Costa Rica.", "longitude", "84.05"},
                {"Toma la fotografía del comercio.", "photo", ""}};
        for (String[] step : steps) {
            visit.findViewById(R.id.staff_visit_submit_button).performClick();
            Jobs.idle();
            // Each refusal shows the same text both inline in the status and in a "Revisa la
            // información" dialog.
            assertEquals(step[0], Jobs.text(visit.findViewById(R.id.staff_visit_status)));
            AlertDialog error = Jobs.awaitDialog("Revisa la información");
            assertEquals(step[0], Jobs.message(error));
            // Dismissing the error first lets the next click wait for a fresh error dialog.
            Jobs.press(error, AlertDialog.BUTTON_POSITIVE);
            switch (step[1]) {
                case "name": type(visit, R.id.staff_visit_name, step[2]); break;
                case "phone": type(visit, R.id.staff_visit_phone, step[2]); break;
                case "email": type(visit, R.id.staff_visit_email, step[2]); break;
                case "type": chooseType(visit); break;
                case "schedule": saveSchedule(visit); break;
                case "location":
                    type(visit, R.id.staff_visit_latitude, "9.93");
                    type(visit, R.id.staff_visit_longitude, step[2]);
                    break;
                case "longitude": type(visit, R.id.staff_visit_longitude, step[2]); break;
                default: takePhoto(visit);
            }
        }
        // The longitude typed as 84.05 reads back as -84.0500000, so the dialog rewrote the field
        // with a negative sign and seven decimals before accepting it.
        assertEquals("-84.0500000", value(visit, R.id.staff_visit_longitude));
        submit(visit);
        Jobs.awaitDialog("Comercio incluido correctamente");
    }

    @Test
    public void anAddressThatCannotBeMailedIsRetriedWithoutASecondStore() throws Exception {
        // The count is read from the server before submitting, so the test can compare increments.
        int before = storesThisWeek();
        View visit = open(R.id.staff_visit_button);
        fill(visit, "Verdulería El Progreso", "74445555", "progreso@sin-correo.example", "10.0200", "-84.2100");
        submit(visit);
        AlertDialog pending = Jobs.awaitDialog("Correo pendiente");
        // The store was created, even though its mail is pending.
        assertEquals(before + 1, storesThisWeek());
        // Pressing the positive button retries. The test waits for a different "Correo pendiente"
        // dialog instance, then checks that no second store was added.
        Jobs.press(pending, AlertDialog.BUTTON_POSITIVE);
        Jobs.await(() -> Jobs.latestDialog() != pending && "Correo pendiente".equals(Jobs.text(
                Jobs.latestDialog().findViewById(androidx.appcompat.R.id.alertTitle))));
        assertEquals(before + 1, storesThisWeek());
        // The draft stays stored while the mail is still pending.
        assertEquals("Verdulería El Progreso", new StaffVisitDraftStore(activity).load().storeName);
    }

    @Test
    public void aSimilarStoreNearbyIsIncludedOnlyWhenConfirmed() throws Exception {
        View visit = open(R.id.staff_visit_button);
        // These coordinates and name make the server report a possibly duplicate store, and the
        // message names the existing one.
        fill(visit, "Soda La Esquina", "75556666", "otra.esquina@correo.example", "9.93472", "-84.08752");
        submit(visit);
        AlertDialog duplicate = Jobs.awaitDialog("Posible comercio duplicado");
        assertTrue(Jobs.message(duplicate).contains("Soda La Esquina (Store #101, "));
        // Confirming the warning completes the inclusion.
        Jobs.press(duplicate, AlertDialog.BUTTON_POSITIVE);
        Jobs.awaitDialog("Comercio incluido correctamente");
    }

    @Test
    public void closingTheDialogWhileItSendsOrSavesAPhotoLeavesTheAppRunning() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Every uncaught exception, on any thread, is recorded instead of ending the run. The
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            View visit = open(R.id.staff_visit_button);
            fill(visit, "Librería El Faro", "76667777", "faro@correo.example", "9.9400", "-84.0800");
            visit.findViewById(R.id.staff_visit_submit_button).performClick();
            // The send is confirmed, and the dialog is closed at once while the request is still
            // running.
            Jobs.awaitDialog("Crear comercio directamente").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            visit.findViewById(R.id.staff_visit_close_button).performClick();
            Jobs.idle();
            // Reads StaffApiClient's static NETWORK executor through reflection (the owner is null
            // because the field is static), then waits up to 20 seconds for an empty task on it
            // before checking that the draft survived.
            appThread(StaffApiClient.class, null, "NETWORK").submit(() -> { }).get(20, TimeUnit.SECONDS);
            assertEquals("Librería El Faro", new StaffVisitDraftStore(activity).load().storeName);

            View again = open(R.id.staff_visit_button);
            // The fragment is kept before closing, so its imageExecutor can still be reached
            // afterwards.
            DialogFragment closing = fragment();
            again.findViewById(R.id.staff_visit_photo_button).performClick();
            Jobs.answerCamera(activity);
            again.findViewById(R.id.staff_visit_close_button).performClick();
            Jobs.idle();
            // The closed fragment's imageExecutor must terminate within 20 seconds after the
            // dialog closes during a photo save.
            assertTrue(appThread(StaffVisitEnrollmentDialogFragment.class, closing, "imageExecutor").awaitTermination(20, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Comparing with an empty list shows any recorded crashes in the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void theLocationButtonReportsThatPlayServicesGaveNoLocation() {
        // Granting fine location lets the location button go on to request a fix instead of asking
        // for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A request still running when the screen is recreated (say, night mode switched) no
        // longer answers to the dialog that asked.
        open(R.id.staff_visit_button).findViewById(R.id.staff_visit_location_button).performClick();
        // Recreates the activity while the first request is still running.
        controller.recreate();
        activity = controller.get();
        Jobs.idle();
        View visit = fragment().getDialog().getWindow().getDecorView();
        // The second request comes from the new dialog, and its failure must reach the new status
        // view.
        visit.findViewById(R.id.staff_visit_location_button).performClick();
        Jobs.await(() -> "No se pudo obtener la ubicación actual.".equals(Jobs.text(visit.findViewById(R.id.staff_visit_status))));
    }

    @Test
    public void theDialogsMotorButtonsOpenTheStaffScreensActions() {
        View visit = open(R.id.staff_visit_button);
        // Weekly top starts MotorWeeklyTopActivity. Referral and password change open dialogs,
        // which are dismissed with the negative button. The private portal fires an ACTION_VIEW
        // intent.
        visit.findViewById(R.id.staff_visit_motor_weekly_top_button).performClick();
        assertEquals(MotorWeeklyTopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        visit.findViewById(R.id.staff_visit_motor_referral_button).performClick();
        Jobs.press(Jobs.awaitDialog("Referir un cliente Motor"), AlertDialog.BUTTON_NEGATIVE);
        visit.findViewById(R.id.staff_visit_motor_password_change_button).performClick();
        Jobs.press(Jobs.awaitDialog("Cambiar contraseña"), AlertDialog.BUTTON_NEGATIVE);
        visit.findViewById(R.id.staff_visit_motor_private_portal_button).performClick();
        Intent opened = Jobs.awaitStarted(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
    }

    private View open(int button) {
        // Idling after the click lets the fragment transaction show the dialog before its view is
        // looked up.
        activity.findViewById(button).performClick();
        Jobs.idle();
        return fragment().getDialog().getWindow().getDecorView();
    }

    private DialogFragment fragment() {
        // Every dialog in this class is found by the tag "staff.visit" on the current activity.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("staff.visit");
    }

    /**
     * Fields are filled in the same order as validation, so a complete fill passes every check.
     */
    private void fill(View visit, String name, String phone, String email, String latitude, String longitude) throws Exception {
        type(visit, R.id.staff_visit_name, name);
        type(visit, R.id.staff_visit_phone, phone);
        type(visit, R.id.staff_visit_email, email);
        chooseType(visit);
        saveSchedule(visit);
        type(visit, R.id.staff_visit_latitude, latitude);
        type(visit, R.id.staff_visit_longitude, longitude);
        takePhoto(visit);
    }

    private void chooseType(View visit) {
        visit.findViewById(R.id.staff_visit_type_button).performClick();
        Jobs.idle();
        // The type picker is a child fragment with tag "staff.visit.type". The category is picked
        // first, then the type, by their visible text.
        AlertDialog types = child("staff.visit.type");
        Jobs.withText(types.getWindow().getDecorView(), "Comida bebida y antojos").performClick();
        Jobs.withText(types.getWindow().getDecorView(), "Heladería").performClick();
        Jobs.press(types, AlertDialog.BUTTON_POSITIVE);
    }

    private void saveSchedule(View visit) {
        visit.findViewById(R.id.staff_visit_schedule_button).performClick();
        Jobs.idle();
        // Saving the schedule dialog unchanged stores the default week, as the reopen test checks
        // through the summary.
        Jobs.press(child("staff.visit.schedule"), AlertDialog.BUTTON_POSITIVE);
    }

    private void takePhoto(View visit) throws Exception {
        visit.findViewById(R.id.staff_visit_photo_button).performClick();
        Jobs.answerCamera(activity);
        // Waits until the status line confirms the photo was stored locally.
        Jobs.await(() -> "Fotografía guardada localmente.".equals(Jobs.text(visit.findViewById(R.id.staff_visit_status))));
    }

    private void submit(View visit) {
        visit.findViewById(R.id.staff_visit_submit_button).performClick();
        // Every submission must be confirmed in "Crear comercio directamente" before anything is
        // sent.
        Jobs.press(Jobs.awaitDialog("Crear comercio directamente"), AlertDialog.BUTTON_POSITIVE);
    }

    private AlertDialog child(String tag) {
        DialogFragment child = (DialogFragment) fragment().getChildFragmentManager().findFragmentByTag(tag);
        // Using the tag as the assertion message names the missing child dialog.
        assertNotNull(tag, child);
        return (AlertDialog) child.getDialog();
    }

    private static ExecutorService appThread(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, so the class passed
        // must be the one that declares the executor.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (ExecutorService) field.get(owner);
    }

    /** Ana's count on the replacement server's weekly top page. */
    private static int storesThisWeek() throws Exception {
        Request request = new Request.Builder().url(MotorWeeklyTopActivity.PAGE_URL).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Looks for the line "Ana Mora: N comercios" on the page. The test fails if it is
            // missing.
            Matcher count = Pattern.compile("Ana Mora: (\\d+) comercios").matcher(response.body().string());
            assertTrue(count.find());
            return Integer.parseInt(count.group(1));
        }
    }

    private static void type(View visit, int id, String text) {
        ((EditText) visit.findViewById(id)).setText(text);
    }

    private static String value(View visit, int id) {
        return ((EditText) visit.findViewById(id)).getText().toString();
    }
}
