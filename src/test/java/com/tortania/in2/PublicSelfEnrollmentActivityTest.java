/*
 * Robolectric tests for the public self-enrollment screen, run against the stub servers that Jobs
 * starts before each test. Each case first verifies a phone through the screen. It then drives the
 * business type and weekly schedule dialog fragments, found by their tags, and checks the intent
 * the screen starts next. A free phone or a store allowed to refresh leads to the completion
 * screen; a phone that already has a draft or a store leads to the claim screen. Staff drafts are
 * made through the real staff screen with StaffDraftActivityTest helpers, so both screens see the
 * same server state.
 */
package com.tortania.in2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** P3: self-enrollment, with the type and schedule dialogs (also S3's). */
@RunWith(RobolectricTestRunner.class)
public class PublicSelfEnrollmentActivityTest {
    /**
     * Kept so the recreation test can rebuild the activity and pick up the new instance.
     */
    private ActivityController<PublicSelfEnrollmentActivity> controller;
    private PublicSelfEnrollmentActivity activity;

    @Before
    public void start() {
        // Started before the activity is built, so every request the test triggers reaches them.
        Jobs.startServers();
        // The launch intent comes from the claim test's helper; a terms hash equal to
        // TermsContract.sha256() is expected to travel from it to the completion screen.
        controller = Robolectric.buildActivity(PublicSelfEnrollmentActivity.class,
                PublicClaimActivityTest.termsIntent(PublicSelfEnrollmentActivity.class)).setup();
        activity = controller.get();
    }

    @Test
    public void aFreePhoneGoesThroughTheDetailsToTheCompletionScreen() {
        // verify returns once the phone is either accepted or refused, so the visibility check
        // right after tells which of the two happened.
        verify("84445555");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.self_details).getVisibility());
        ((EditText) activity.findViewById(R.id.self_store_name)).setText("  Cafetería   El  Sol ");
        activity.findViewById(R.id.self_type_button).performClick();
        // The dialog fragment is looked up by tag only after the idle step, once it is on screen.
        Jobs.idle();
        View types = dialogView("public.self.type");
        // The category is picked first, then the type within it; this pair is expected to send
        // store type 11.
        Jobs.withText(types, "Comida bebida y antojos").performClick();
        Jobs.withText(types, "Cafetería").performClick();
        Jobs.press(dialog("public.self.type"), AlertDialog.BUTTON_POSITIVE);
        activity.findViewById(R.id.self_schedule_button).performClick();
        Jobs.idle();
        // Accepting the editor unchanged sends the default week.
        Jobs.press(dialog("public.self.schedule"), AlertDialog.BUTTON_POSITIVE);
        ((CheckBox) activity.findViewById(R.id.self_wants_products)).setChecked(true);
        activity.findViewById(R.id.self_continue).performClick();
        Intent next = Jobs.awaitStarted(activity);
        assertEquals(PublicCompletionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Cafetería El Sol", next.getStringExtra("in2.draft.store.name"));
        // 11 is the Cafetería type chosen above; the default 0 would show the extra as missing.
        assertEquals(11, next.getIntExtra("in2.draft.store.type", 0));
        // The default is true, so a missing extra fails: a new enrollment must say it is not a
        // refresh.
        assertFalse(next.getBooleanExtra("in2.store.refresh", true));
        assertEquals(TermsContract.sha256(), next.getStringExtra("in2.terms.sha256"));
        // Back from the completion screen, this one can be used again.
        assertTrue(activity.findViewById(R.id.self_continue).isEnabled());
        assertEquals("", Jobs.text(activity.findViewById(R.id.self_status)));
    }

    @Test
    public void theTypeDialogStaysOpenUntilBothCategoryAndTypeAreChosen() {
        verify("84446666");
        activity.findViewById(R.id.self_type_button).performClick();
        Jobs.idle();
        // Pressed with nothing chosen: the toast shows and the dialog stays open.
        Jobs.press(dialog("public.self.type"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Selecciona una categoría y un tipo de negocio.", ShadowToast.getTextOfLatestToast());
        Jobs.withText(dialogView("public.self.type"), "Mascotas").performClick();
        Jobs.press(dialog("public.self.type"), AlertDialog.BUTTON_POSITIVE);
        // A category alone is not enough, so the dialog must still be showing.
        assertTrue(dialog("public.self.type").isShowing());
        Jobs.withText(dialogView("public.self.type"), "Clínica veterinaria").performClick();
        Jobs.press(dialog("public.self.type"), AlertDialog.BUTTON_POSITIVE);
        // The summary puts category and type on two lines.
        assertEquals("Mascotas\nClínica veterinaria", Jobs.text(activity.findViewById(R.id.self_type_summary)));
    }

    @Test
    public void theScheduleEditorSetsTimesShiftsAndCopiesAndRefusesAnInvalidDay() {
        verify("84447777");
        activity.findViewById(R.id.self_schedule_button).performClick();
        Jobs.idle();
        View editor = dialogView("public.self.schedule");
        // Monday opens at 18:00 on the clock, which equals its closing time: refused.
        Jobs.withText(editor, "Abre\n09:00").performClick();
        Jobs.idle();
        AlertDialog picker = Jobs.latestDialog();
        // The picker dialog is expected to hold one TimePicker, taken as the first found.
        TimePicker clock = Jobs.all(picker.getWindow().getDecorView(), TimePicker.class).get(0);
        clock.setHour(18);
        clock.setMinute(0);
        Jobs.press(picker, AlertDialog.BUTTON_POSITIVE);
        // Validation happens when the editor is accepted, not when the time is set.
        Jobs.press(dialog("public.self.schedule"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Lunes: la hora de apertura y cierre no puede ser igual.", ShadowToast.getTextOfLatestToast());
        // 07:30 through the digital selector instead.
        Jobs.withText(editor, "Abre\n18:00").performClick();
        Jobs.idle();
        picker = Jobs.latestDialog();
        // Switches the picker to spinners; the first holds hours, the second minutes.
        Jobs.withText(picker.getWindow().getDecorView(), "Selector digital").performClick();
        List<Spinner> spinners = Jobs.all(picker.getWindow().getDecorView(), Spinner.class);
        // The listeners are called directly with positions: hour position 7 and minute position 2
        // show up as 07:30 in the summary below.
        spinners.get(0).getOnItemSelectedListener().onItemSelected(spinners.get(0), null, 7, 7);
        spinners.get(1).getOnItemSelectedListener().onItemSelected(spinners.get(1), null, 2, 2);
        Jobs.press(picker, AlertDialog.BUTTON_POSITIVE);
        // Monday gets a second shift and is copied to every other day but Sunday.
        ((CheckBox) Jobs.withText(editor, "Agregar segundo turno")).setChecked(true);
        // The neutral press selects every day in the copy list, after which the label reads
        // "NINGUNO".
        Jobs.withText(editor, "COPIAR A OTROS DÍAS").performClick();
        Jobs.idle();
        AlertDialog copy = Jobs.latestDialog();
        Jobs.press(copy, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("NINGUNO", copy.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Position 5 is cleared again, and the expected summary leaves Sunday closed, so that
        // position is Sunday.
        copy.getListView().performItemClick(null, 5, 5);
        Jobs.press(copy, AlertDialog.BUTTON_POSITIVE);
        // Looked up again after the copy, so the checkbox search below sees the editor's current
        // views.
        editor = dialogView("public.self.schedule");
        // Saturday, now open, becomes a 24-hour day.
        List<CheckBox> open24 = new ArrayList<>();
        for (CheckBox box : Jobs.all(editor, CheckBox.class)) if (box.getText().toString().equals("Abierto 24 horas")) open24.add(box);
        // The boxes come in day order from Monday, so index 5 is Saturday.
        open24.get(5).setChecked(true);
        Jobs.press(dialog("public.self.schedule"), AlertDialog.BUTTON_POSITIVE);
        // Monday to Friday share both shifts, the added second shift being 18:00–22:00; Saturday's
        // 24-hour flag replaces its shifts; Sunday was never copied.
        assertEquals("Lunes: 07:30–18:00 y 18:00–22:00\nMartes: 07:30–18:00 y 18:00–22:00\n"
                + "Miércoles: 07:30–18:00 y 18:00–22:00\nJueves: 07:30–18:00 y 18:00–22:00\n"
                + "Viernes: 07:30–18:00 y 18:00–22:00\nSábado: Abierto 24 horas\nDomingo: Cerrado",
                Jobs.text(activity.findViewById(R.id.self_schedule_summary)));
    }

    @Test
    public void aPhoneWithAStaffDraftReturnsToTheClaimScreenAskingForTheCode() {
        // The draft exists before verifying, so verification itself sends the user back.
        staffDraft("85556666");
        verifyAndExpectClaim("85556666", "Ya existe un borrador para este teléfono. Ingresa el código recibido durante la llamada.");
    }

    @Test
    public void aStorePhoneReturnsToTheClaimScreenAsRegistered() {
        // This number is expected to belong to a store registered on the stub server.
        verifyAndExpectClaim("22224444", "Este teléfono ya está registrado. Si necesitas ayuda o dar seguimiento, comunícate con el personal de TIENDAEJEMPLO.");
    }

    @Test
    public void aDraftMadeForThePhoneAfterVerifyingSendsTheUserToTheClaimScreen() {
        verify("85557777");
        ((EditText) activity.findViewById(R.id.self_store_name)).setText("Bazar Don Beto");
        // Category 5 and type 12 match what staffDraft uses.
        chooseTypeAndSchedule(5, 12);
        // The draft appears only after verification, so it is caught on continuing instead.
        staffDraft("85557777");
        activity.findViewById(R.id.self_continue).performClick();
        Intent claim = Jobs.awaitStarted(activity);
        assertEquals(PublicClaimActivity.class.getName(), claim.getComponent().getClassName());
        // The claim screen is told it must ask for the code.
        assertTrue(claim.getBooleanExtra("in2.claim.existing.requires.code", false));
        // The self-enrollment screen finishes rather than staying underneath.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theStoreAuthorizedForARefreshOpensTheCompletionInRefreshMode() {
        verify("22225555");
        // There is no continue click: verifying this number starts the completion screen by
        // itself.
        Intent next = Jobs.awaitStarted(activity);
        assertEquals(PublicCompletionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("in2.store.refresh", false));
        assertEquals("Ferretería El Roble", next.getStringExtra("in2.draft.store.name"));
    }

    @Test
    public void theVerifiedPhoneTypeAndScheduleSurviveRecreation() {
        verify("84448888");
        chooseTypeAndSchedule(6, 34);
        // recreate() yields a new activity, so the field is replaced; later finds would otherwise
        // hit the old instance.
        activity = controller.recreate().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.self_details).getVisibility());
        // After recreation the phone stays locked and still shows the verified number.
        assertFalse(activity.findViewById(R.id.self_phone).isEnabled());
        assertEquals("84448888", ((EditText) activity.findViewById(R.id.self_phone)).getText().toString());
        assertEquals("Mascotas\nSalud y belleza veterinaria", Jobs.text(activity.findViewById(R.id.self_type_summary)));
        // The default week handed in by chooseTypeAndSchedule.
        assertEquals(WeeklySchedule.defaults().summary(), Jobs.text(activity.findViewById(R.id.self_schedule_summary)));
    }

    /**
     * For numbers refused at verification: it builds the claim screen from the returned intent to
     * check that the phone and the message reach it.
     */
    private void verifyAndExpectClaim(String phone, String message) {
        ((EditText) activity.findViewById(R.id.self_phone)).setText(phone);
        activity.findViewById(R.id.self_verify_phone).performClick();
        Intent back = Jobs.awaitStarted(activity);
        assertTrue(activity.isFinishing());
        // Building the claim activity from the intent checks what it shows, not only the extras.
        PublicClaimActivity claim = Robolectric.buildActivity(PublicClaimActivity.class, back).setup().get();
        assertEquals(phone, ((EditText) claim.findViewById(R.id.claim_phone)).getText().toString());
        assertEquals(message, Jobs.text(claim.findViewById(R.id.claim_status)));
    }

    /** Hands the two dialogs' results to the screen as they send them. */
    private void chooseTypeAndSchedule(int categoryId, int storeTypeId) {
        // The literal keys must equal the fragments' result constants, which
        // StaffDraftActivityTest uses by name; the recreation test shows the screen reads them.
        Bundle type = new Bundle();
        type.putInt("category_id", categoryId);
        type.putInt("store_type_id", storeTypeId);
        // Posting on the same request key skips the dialog's own UI.
        activity.getSupportFragmentManager().setFragmentResult(BusinessTypeSelectorDialogFragment.REQUEST_KEY, type);
        Bundle schedule = new Bundle();
        schedule.putIntArray("schedule_state", WeeklySchedule.defaults().toState());
        activity.getSupportFragmentManager().setFragmentResult(ScheduleEditorDialogFragment.REQUEST_KEY, schedule);
    }

    private static void staffDraft(String phone) {
        // A fresh staff activity logs in and creates a draft with category 5 and type 12 for the
        // given phone.
        StaffDraftActivity staff = Robolectric.setupActivity(StaffDraftActivity.class);
        StaffDraftActivityTest.login(staff);
        ((EditText) staff.findViewById(R.id.staff_store_name)).setText("Bazar Don Beto");
        ((EditText) staff.findViewById(R.id.staff_phone)).setText(phone);
        StaffDraftActivityTest.chooseType(staff, 5, 12);
        StaffDraftActivityTest.createDraft(staff);
    }

    private void verify(String phone) {
        ((EditText) activity.findViewById(R.id.self_phone)).setText(phone);
        activity.findViewById(R.id.self_verify_phone).performClick();
        // Waits until the verify button is enabled or the details show, which covers both refusal
        // and acceptance.
        Jobs.await(() -> activity.findViewById(R.id.self_verify_phone).isEnabled()
                || activity.findViewById(R.id.self_details).getVisibility() == View.VISIBLE);
    }


    private AlertDialog dialog(String tag) {
        // Returns null when no fragment has the tag, which then fails with NullPointerException.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private View dialogView(String tag) {
        // The decor view makes text searches cover the whole dialog window, buttons included.
        return dialog(tag).getWindow().getDecorView();
    }
}
