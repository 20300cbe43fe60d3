/*
 * Robolectric tests for the staff draft screen, run against stub servers that are restarted before
 * each test. Most cases log in through the panel first, since the form stays hidden until then.
 * They then drive the pending businesses dialog, the type and schedule fragment results, local
 * saving, draft creation and the account dialogs, and check status texts, field errors and started
 * intents. PendingBusinessCache is read and seeded directly, so assertions see what the screen
 * stored on the device, and StaffApiClient's static session token is set by reflection for the
 * unauthorized case. The static helpers for login, type, drafts and sample businesses are also
 * used by the public self-enrollment tests.
 */
package com.tortania.in2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** S1 to S5, S7, S9 and S10: the staff screen against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class StaffDraftActivityTest {
    /**
     * Kept so the rotation test can read the instance the configuration change creates.
     */
    private ActivityController<StaffDraftActivity> controller;
    private StaffDraftActivity activity;

    @Before
    public void start() {
        // Restarted in each test because the offline case stops the stub server.
        Jobs.startServers();
        controller = Robolectric.buildActivity(StaffDraftActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordsThenShowsTheForm() {
        // With both fields empty the login is refused on the spot, so the status is checked
        // without waiting.
        activity.findViewById(R.id.staff_login_button).performClick();
        assertEquals("Escribe correo y contraseña.", status());
        type(R.id.staff_login, "ana.mora@tortania.example");
        type(R.id.staff_password, "otra-clave");
        activity.findViewById(R.id.staff_login_button).performClick();
        // The server's refusal code is appended to the message.
        Jobs.await(() -> status().equals("No fue posible iniciar sesión: invalid_credentials"));
        // A failed login keeps the form hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.staff_form_panel).getVisibility());
        login();
        assertEquals(View.GONE, activity.findViewById(R.id.staff_login_panel).getVisibility());
    }

    @Test
    public void pendingBusinessesAreRecoveredFilteredSortedAndUsedInTheForm() {
        login();
        activity.findViewById(R.id.staff_pending_button).performClick();
        Jobs.idle();
        View dialog = pendingDialog();
        // Opening the dialog loads the zones first and preselects Centro.
        Jobs.await(() -> "Elige una zona.".equals(Jobs.text(dialog.findViewById(R.id.pending_status))));
        assertEquals("ZONA: CENTRO", Jobs.text(dialog.findViewById(R.id.pending_zone_button)));
        dialog.findViewById(R.id.pending_recover_button).performClick();
        // Recovering stores the zone's 50 businesses in the cache and lists them; cache lookups
        // here use "centro" and later "Centro", and both find them.
        Jobs.await(() -> "50 negocios guardados en este teléfono.".equals(Jobs.text(dialog.findViewById(R.id.pending_status))));
        ListView list = dialog.findViewById(R.id.pending_list);
        assertEquals(50, new PendingBusinessCache(activity).forZone("centro").size());
        assertEquals(50, list.getAdapter().getCount());

        // A call state changed from the list sticks, and the group filter follows it.
        String first = (String) list.getAdapter().getItem(0);
        // Tapping a row opens an action list; position 1 there and then position 1 in the next
        // list change this business's call state, as the later "Llamado / completado" check shows.
        list.performItemClick(null, 0, 0);
        Jobs.idle();
        Jobs.latestDialog().getListView().performItemClick(null, 1, 1);
        Jobs.idle();
        Jobs.latestDialog().getListView().performItemClick(null, 1, 1);
        Jobs.idle();
        // The changed business leaves the current group filter, so 50 rows become 49.
        assertEquals(49, list.getAdapter().getCount());
        dialog.findViewById(R.id.pending_group_button).performClick();
        Jobs.idle();
        // Group position 2 holds only that business.
        Jobs.latestDialog().getListView().performItemClick(null, 2, 2);
        Jobs.idle();
        assertEquals(1, list.getAdapter().getCount());
        // Only the first line is compared, since the state line has changed.
        assertTrue(((String) list.getAdapter().getItem(0)).startsWith(first.substring(0, first.indexOf('\n'))));
        assertTrue(((String) list.getAdapter().getItem(0)).contains("Llamado / completado"));

        // Sorting by phone reorders the whole group.
        dialog.findViewById(R.id.pending_group_button).performClick();
        Jobs.idle();
        // Group position 5 is expected to show the whole zone, since the expected first row comes
        // from the full cached Centro list.
        Jobs.latestDialog().getListView().performItemClick(null, 5, 5);
        Jobs.idle();
        dialog.findViewById(R.id.pending_sort_button).performClick();
        Jobs.idle();
        // Sort position 1 is phone, as the label check below shows.
        Jobs.latestDialog().getListView().performItemClick(null, 1, 1);
        Jobs.idle();
        assertEquals("ORDEN: TELÉFONO", Jobs.text(dialog.findViewById(R.id.pending_sort_button)));
        // The expected order is computed from the cache with the "phone" comparator, apart from
        // the screen.
        List<PendingBusiness> byPhone = new PendingBusinessCache(activity).forZone("Centro");
        byPhone.sort(PendingBusiness.comparator("phone"));
        assertEquals(byPhone.get(0).displayText(), list.getAdapter().getItem(0));
        // Ensures the phone sort actually put a different business on top.
        assertFalse(byPhone.get(0).displayText().equals(first));

        // "Usar datos en el formulario" fills the form.
        list.performItemClick(null, 0, 0);
        Jobs.idle();
        // Position 0 in the action list copies the business into the form.
        Jobs.latestDialog().getListView().performItemClick(null, 0, 0);
        Jobs.idle();
        PendingBusiness chosen = byPhone.get(0);
        assertEquals(chosen.name, value(R.id.staff_store_name));
        // The form shows the phone in display format, not as stored.
        assertEquals(CostaRicaPhone.forDisplay(chosen.phone), value(R.id.staff_phone));
        assertEquals("Seleccionado: " + chosen.businessKind + " · Centro", Jobs.text(activity.findViewById(R.id.staff_pending_summary)));
    }

    @Test
    public void offlineThePendingDialogOffersTheCachedZones() {
        login();
        // Seeded before the server stops, so the dialog has a cached zone to fall back on.
        new PendingBusinessCache(activity).merge(Collections.singletonList(business(7, "Norte")));
        StubServer.stop();
        try {
            activity.findViewById(R.id.staff_pending_button).performClick();
            Jobs.idle();
            View dialog = pendingDialog();
            Jobs.await(() -> "Sin conexión. Se muestran los pendientes guardados.".equals(Jobs.text(dialog.findViewById(R.id.pending_status))));
            // With no connection, the zone offered is Norte, the one just seeded.
            assertEquals("ZONA: NORTE", Jobs.text(dialog.findViewById(R.id.pending_zone_button)));
            assertEquals(1, ((ListView) dialog.findViewById(R.id.pending_list)).getAdapter().getCount());
        } finally {
            // In finally, so the server is back even when an assertion fails.
            Jobs.startServers();
        }
    }

    @Test
    public void typeAndScheduleDialogsFillTheSummaries() {
        login();
        activity.findViewById(R.id.staff_type_button).performClick();
        Jobs.idle();
        View types = dialogView("staff.type");
        Jobs.withText(types, "Vehículos y mecánica").performClick();
        Jobs.withText(types, "Gasolinera").performClick();
        Jobs.press((AlertDialog) fragment("staff.type").getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Vehículos y mecánica\nGasolinera", Jobs.text(activity.findViewById(R.id.staff_type_summary)));
        activity.findViewById(R.id.staff_schedule_button).performClick();
        Jobs.idle();
        Jobs.press((AlertDialog) fragment("staff.schedule").getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(WeeklySchedule.defaults().summary(), Jobs.text(activity.findViewById(R.id.staff_schedule_summary)));
    }

    @Test
    public void saveForFollowUpRefusesInOrderThenKeepsThePreparation() {
        login();
        // Refusals come in a fixed order (selection, then phone, then type), and each step below
        // fixes only the current one.
        activity.findViewById(R.id.staff_save_local_button).performClick();
        assertTrue(status().startsWith("NO SE GUARDÓ EL REGISTRO. Selecciona primero un negocio"));
        new PendingBusinessCache(activity).merge(Collections.singletonList(business(7, "Norte")));
        select(7);
        // A hyphenated number is refused; the plain eight digits below pass.
        type(R.id.staff_phone, "8888-1234");
        activity.findViewById(R.id.staff_save_local_button).performClick();
        assertEquals("NO SE GUARDÓ EL REGISTRO. Escribe un teléfono válido.", status());
        type(R.id.staff_phone, "88881234");
        activity.findViewById(R.id.staff_save_local_button).performClick();
        assertEquals("NO SE GUARDÓ EL REGISTRO. Selecciona el tipo de negocio.", status());
        chooseType(1, 11);
        activity.findViewById(R.id.staff_save_local_button).performClick();
        // The schedule is still missing, yet local saving goes through and only notes it.
        assertTrue(status().startsWith("Datos guardados localmente para la segunda llamada. El horario continúa pendiente"));
        PendingBusiness saved = new PendingBusinessCache(activity).all().get(0);
        // The saved business moves to WORKFLOW_EMAIL and keeps the prepared phone and type.
        assertEquals(PendingBusiness.WORKFLOW_EMAIL, saved.workflowState);
        assertEquals("88881234", saved.preparedPhone);
        assertEquals(11, saved.preparedStoreTypeId);
    }

    @Test
    public void createDraftRefusesInOrderThenShowsTheClaimCodeAndResets() {
        login();
        new PendingBusinessCache(activity).merge(Collections.singletonList(business(9, "Sur")));
        // With nothing filled in, the first refusal is a field error on the name.
        activity.findViewById(R.id.staff_create_button).performClick();
        assertEquals("Escribe el nombre.", ((EditText) activity.findViewById(R.id.staff_store_name)).getError().toString());
        // Selecting the seeded business fills the name; the phone is then overwritten with too few
        // digits.
        select(9);
        type(R.id.staff_phone, "7777");
        activity.findViewById(R.id.staff_create_button).performClick();
        assertEquals("Escribe el teléfono.", ((EditText) activity.findViewById(R.id.staff_phone)).getError().toString());
        // A country-code prefix followed by eight digits is accepted.
        type(R.id.staff_phone, "+50688776655");
        activity.findViewById(R.id.staff_create_button).performClick();
        assertEquals("Selecciona el tipo de negocio.", status());
        chooseType(1, 1);
        activity.findViewById(R.id.staff_create_button).performClick();
        // The type is set, but no schedule has been posted yet.
        assertEquals("Agrega un horario semanal válido.", status());
        // createDraft posts the default schedule, submits, and returns the code read from the
        // dialog.
        String code = createDraft(activity);
        assertTrue(code.matches("\\d{6}"));
        // Creating the draft marks the selected business WORKFLOW_CALLED in the cache.
        assertEquals(PendingBusiness.WORKFLOW_CALLED, new PendingBusinessCache(activity).all().get(0).workflowState);
        // Closing the code dialog clears the form and the selection.
        Jobs.press(Jobs.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("", value(R.id.staff_store_name));
        assertEquals("Listo para registrar otro comercio.", status());
        assertEquals("Ningún pendiente seleccionado", Jobs.text(activity.findViewById(R.id.staff_pending_summary)));
    }

    @Test
    public void turningThePhoneWhileADraftIsCreatedShowsItsCodeOnTheSameForm() {
        login();
        type(R.id.staff_store_name, "Pulpería La Curva");
        type(R.id.staff_phone, "88770009");
        chooseType(1, 6);
        // The draft is sent and the screen rotated before the reply arrives; the code dialog must
        // then show on the new instance.
        sendDraft(activity);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Jobs.awaitDialog("Código de incorporación");
        // controller.get() is the recreated activity, whose status carries the outcome.
        assertEquals("Borrador creado.", Jobs.text(controller.get().findViewById(R.id.staff_status)));
    }

    @Test
    public void referralsShowFieldErrorsTogetherAndTheServersRefusals() {
        login();
        activity.findViewById(R.id.motor_referral_button).performClick();
        AlertDialog dialog = Jobs.awaitDialog("Referir un cliente Motor");
        View content = dialog.getWindow().getDecorView();
        // Submitting empty marks all three fields at once rather than stopping at the first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Escribe el nombre.", error(content, "Nombre del referido"));
        assertEquals("Escribe un correo válido.", error(content, "Correo del referido"));
        assertEquals("Escribe exactamente 8 dígitos, sin espacios.", error(content, "Teléfono de contacto"));
        fill(content, "Nombre del referido", "Marta Vargas");
        // A mixed-case email is accepted; the later refusal uses the lowercase form, so duplicates
        // are matched regardless of case.
        fill(content, "Correo del referido", "Marta.Vargas@correo.example");
        fill(content, "Teléfono de contacto", "61234567");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.awaitDialog("Referencia recibida");

        // Each refusal comes back after the valid referral above is stored, and is read from the
        // phone field.
        assertEquals("Ese correo ya está registrado.", referralRefusal("Otra Persona", "marta.vargas@correo.example", "61110000"));
        assertEquals("Ese teléfono ya está registrado.", referralRefusal("Otra Persona", "otra@correo.example", "61234567"));
        // The logged-in user's own email is refused.
        assertEquals("No puedes referir tu propia cuenta.", referralRefusal("Ana", "ana.mora@tortania.example", "62220000"));
    }

    @Test
    public void thePrivatePortalOpensOnlyTheServersAccessLink() throws Exception {
        login();
        View button = activity.findViewById(R.id.motor_private_portal_button);
        button.performClick();
        // The button is disabled while the link is requested and enabled again once it opens.
        assertFalse(button.isEnabled());
        Intent opened = Jobs.awaitStarted(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Only a link under the access path is opened.
        assertTrue(opened.getDataString().startsWith("https://portal.example/assistance/in2-motor/access/"));
        assertTrue(button.isEnabled());

        button.setEnabled(false);
        // The callback is built directly with a link outside that path: the result is a toast, no
        // started activity and a re-enabled button.
        new StaffDraftActivity.PrivatePortalCallback(activity, button)
                .onSuccess(new JSONObject().put("url", "https://portal.example/otra/ruta"));
        Jobs.idle();
        assertEquals("No fue posible abrir tu espacio privado. Intenta nuevamente.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(button.isEnabled());
    }

    @Test
    public void passwordChangeChecksLengthAndMatchThenAsksToCheckTheMail() {
        login();
        activity.findViewById(R.id.motor_password_change_button).performClick();
        AlertDialog dialog = Jobs.awaitDialog("Cambiar contraseña");
        View content = dialog.getWindow().getDecorView();
        // 5 characters, under the 8-character minimum.
        fill(content, "Nueva contraseña", "corta");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Utiliza al menos 8 caracteres.", error(content, "Nueva contraseña"));
        fill(content, "Nueva contraseña", "Nueva-Clave-2027");
        // Long enough, but the repeat differs in its last digit.
        fill(content, "Repetir contraseña", "Nueva-Clave-2028");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Las contraseñas no coinciden.", error(content, "Repetir contraseña"));
        fill(content, "Repetir contraseña", "Nueva-Clave-2027");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.awaitDialog("Revisa tu correo");
    }

    @Test
    public void callsWithoutAValidSessionAreRefusedAsUnauthorized() throws Exception {
        // The static session token is replaced by reflection, so no login happens; both null and
        // an unknown token are tried.
        Field token = StaffApiClient.class.getDeclaredField("sessionToken");
        token.setAccessible(true);
        for (String session : new String[]{null, "a-well-formed-token-that-the-server-never-issued-0001"}) {
            token.set(null, session);
            activity.findViewById(R.id.staff_pending_button).performClick();
            Jobs.idle();
            View dialog = pendingDialog();
            // Each pass must show the server's unauthorized refusal in the dialog.
            Jobs.await(() -> "No fue posible consultar las zonas: unauthorized".equals(Jobs.text(dialog.findViewById(R.id.pending_status))));
            // Dismissed so the next pass finds a newly opened dialog under the same tag.
            fragment("staff.pending").dismiss();
            Jobs.idle();
        }
    }

    /** Logs in as a seeded staff user through the login panel. */
    static void login(StaffDraftActivity activity) {
        ((EditText) activity.findViewById(R.id.staff_login)).setText("ana.mora@tortania.example");
        ((EditText) activity.findViewById(R.id.staff_password)).setText("Clave-Ana-2026");
        activity.findViewById(R.id.staff_login_button).performClick();
        // Waits for the form panel, which shows only after a successful login.
        Jobs.await(() -> activity.findViewById(R.id.staff_form_panel).getVisibility() == View.VISIBLE);
    }

    /** Creates a draft for the form as it stands, with the default schedule, and returns its claim code. */
    static String createDraft(StaffDraftActivity activity) {
        sendDraft(activity);
        String message = Jobs.message(Jobs.awaitDialog("Código de incorporación"));
        // The code is the last line of the dialog message.
        return message.substring(message.lastIndexOf('\n') + 1);
    }

    /** Sends the form as it stands, with the default schedule, to create a draft. */
    static void sendDraft(StaffDraftActivity activity) {
        Bundle schedule = new Bundle();
        // Posting the schedule result first satisfies the schedule check before the create click.
        schedule.putIntArray(ScheduleEditorDialogFragment.RESULT_STATE, WeeklySchedule.defaults().toState());
        activity.getSupportFragmentManager().setFragmentResult(ScheduleEditorDialogFragment.REQUEST_KEY, schedule);
        activity.findViewById(R.id.staff_create_button).performClick();
    }

    static void chooseType(StaffDraftActivity activity, int categoryId, int storeTypeId) {
        // Posts the result the type dialog would send, using its key constants.
        Bundle type = new Bundle();
        type.putInt(BusinessTypeSelectorDialogFragment.RESULT_CATEGORY_ID, categoryId);
        type.putInt(BusinessTypeSelectorDialogFragment.RESULT_STORE_TYPE_ID, storeTypeId);
        activity.getSupportFragmentManager().setFragmentResult(BusinessTypeSelectorDialogFragment.REQUEST_KEY, type);
    }

    private void login() {
        login(activity);
    }

    private void chooseType(int categoryId, int storeTypeId) {
        chooseType(activity, categoryId, storeTypeId);
    }

    private String referralRefusal(String name, String email, String phone) {
        // Submits one referral and returns the phone field's error once the submit button is
        // enabled again; the dialog is closed so the next call opens a new one.
        activity.findViewById(R.id.motor_referral_button).performClick();
        AlertDialog dialog = Jobs.awaitDialog("Referir un cliente Motor");
        View content = dialog.getWindow().getDecorView();
        fill(content, "Nombre del referido", name);
        fill(content, "Correo del referido", email);
        fill(content, "Teléfono de contacto", phone);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.await(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        String refusal = error(content, "Teléfono de contacto");
        dialog.dismiss();
        return refusal;
    }

    private void select(long id) {
        // Builds the result the pending dialog would send for the business with this id; an id not
        // in the cache posts nothing.
        for (PendingBusiness business : new PendingBusinessCache(activity).all()) {
            if (business.id != id) continue;
            Bundle result = new Bundle();
            result.putString(PendingBusinessesDialogFragment.RESULT_NAME, business.name);
            result.putString(PendingBusinessesDialogFragment.RESULT_PHONE, business.contactPhone());
            result.putString(PendingBusinessesDialogFragment.RESULT_KIND, business.businessKind);
            result.putString(PendingBusinessesDialogFragment.RESULT_ZONE, business.zone);
            result.putLong(PendingBusinessesDialogFragment.RESULT_ID, business.id);
            activity.getSupportFragmentManager().setFragmentResult(PendingBusinessesDialogFragment.REQUEST_KEY, result);
        }
    }

    static PendingBusiness business(long id, String zone) {
        // Name and phone come from the id: id 7 gives "Soda Los Pinos 7" and "+50621001007".
        return new PendingBusiness(id, "Soda", "Soda Los Pinos " + id, "+5062100" + (1000 + id), zone, "pendiente",
                PendingBusiness.WORKFLOW_PENDING, 0L, 0, 0, null, null, null, null);
    }

    private DialogFragment fragment(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View dialogView(String tag) {
        return fragment(tag).getDialog().getWindow().getDecorView();
    }

    private View pendingDialog() {
        return dialogView("staff.pending");
    }

    private static TextInputLayout field(View root, String hint) {
        // Depth-first search for the first TextInputLayout whose hint equals the text; it returns
        // null when none matches, so fill and error then throw NullPointerException.
        if (root instanceof TextInputLayout && hint.contentEquals(((TextInputLayout) root).getHint())) return (TextInputLayout) root;
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                TextInputLayout found = field(((ViewGroup) root).getChildAt(index), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void fill(View root, String hint, String text) {
        field(root, hint).getEditText().setText(text);
    }

    private static String error(View root, String hint) {
        CharSequence error = field(root, hint).getError();
        // A field without an error gives null, not an empty string.
        return error == null ? null : error.toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String value(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private String status() {
        return Jobs.text(activity.findViewById(R.id.staff_status));
    }
}
