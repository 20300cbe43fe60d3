/*
 * Runs the public self-enrollment screen. The user first checks a phone number through
 * StoreAdditionClient.lookupPhone, which either opens an existing draft, sends the user back to
 * the claim screen, or unlocks the store details form. That form gets a name, a category and store
 * type from BusinessTypeSelectorDialogFragment, and a weekly schedule from
 * ScheduleEditorDialogFragment, both returned through fragment result listeners. createDraft
 * checks every field and calls createSelfDraft, whose reply again leads to the completion or claim
 * screen. Verification, selections and the request id are kept in saved instance state, so
 * recreating the activity does not lose them.
 */
package com.tortania.in2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.UUID;

public final class PublicSelfEnrollmentActivity extends AppCompatActivity {
    /**
     * Both terms extras are copied unchanged from the intent that started this screen to whichever
     * screen comes next; their values are never read here.
     */
    static final String EXTRA_TERMS_VERSION = "in2.terms.version";
    static final String EXTRA_TERMS_SHA256 = "in2.terms.sha256";
    /**
     * Fragment tags used to find an open dialog, so the same dialog is not shown twice.
     */
    private static final String TYPE_TAG = "public.self.type";
    private static final String SCHEDULE_TAG = "public.self.schedule";

    private EditText phone;
    private EditText storeName;
    private TextView status;
    private TextView typeSummary;
    private TextView scheduleSummary;
    private MaterialButton verifyPhone;
    private MaterialButton continueButton;
    private CheckBox wantsProducts;
    private View details;
    /**
     * Both stay 0 until a selection arrives; createDraft rejects any pair that
     * BusinessCatalog.isValidPair does not accept.
     */
    private int categoryId;
    private int storeTypeId;
    /**
     * Starts from defaults so the editor has something to show, but scheduleConfigured stays false
     * until the editor returns a result, so the defaults alone never pass createDraft.
     */
    private WeeklySchedule schedule = WeeklySchedule.defaults();
    private boolean scheduleConfigured;
    /**
     * Set only after a lookup reports the phone as free; verifiedPhone holds the normalized number
     * that was checked.
     */
    private boolean phoneVerified;
    private String verifiedPhone = "";
    /**
     * Generated once per activity instance and carried through saved state, so every
     * createSelfDraft call from this screen sends the same id, including retries and calls after
     * rotation.
     */
    private String clientRequestId = UUID.randomUUID().toString();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_public_self_enrollment);
        SafeInsets.applyTopAndBottom(findViewById(R.id.self_root));
        phone = findViewById(R.id.self_phone);
        storeName = findViewById(R.id.self_store_name);
        status = findViewById(R.id.self_status);
        typeSummary = findViewById(R.id.self_type_summary);
        scheduleSummary = findViewById(R.id.self_schedule_summary);
        verifyPhone = findViewById(R.id.self_verify_phone);
        continueButton = findViewById(R.id.self_continue);
        wantsProducts = findViewById(R.id.self_wants_products);
        details = findViewById(R.id.self_details);
        verifyPhone.setOnClickListener(view -> verifyPhone());
        findViewById(R.id.self_type_button).setOnClickListener(view -> openTypes());
        findViewById(R.id.self_schedule_button).setOnClickListener(view -> openSchedule());
        continueButton.setOnClickListener(view -> createDraft());
        // Registered on every onCreate, so a result from a dialog shown before recreation still
        // reaches the new instance; delivery waits until this activity is at least started.
        getSupportFragmentManager().setFragmentResultListener(BusinessTypeSelectorDialogFragment.REQUEST_KEY, this, (key, result) -> {
            categoryId = result.getInt(BusinessTypeSelectorDialogFragment.RESULT_CATEGORY_ID);
            storeTypeId = result.getInt(BusinessTypeSelectorDialogFragment.RESULT_STORE_TYPE_ID);
            BusinessCatalog.Category category = BusinessCatalog.category(categoryId);
            BusinessCatalog.StoreType type = BusinessCatalog.storeType(categoryId, storeTypeId);
            typeSummary.setText(category.name + "\n" + type.name);
        });
        getSupportFragmentManager().setFragmentResultListener(ScheduleEditorDialogFragment.REQUEST_KEY, this, (key, result) -> {
            // Apart from restoring saved state, this is the only place scheduleConfigured becomes
            // true.
            schedule = WeeklySchedule.fromState(result.getIntArray(ScheduleEditorDialogFragment.RESULT_STATE));
            scheduleConfigured = true;
            scheduleSummary.setText(schedule.summary());
        });
        // Restores the values written by onSaveInstanceState, and the keys must match those used
        // there.
        if (state != null) {
            clientRequestId = state.getString("clientRequestId", clientRequestId);
            categoryId = state.getInt("categoryId");
            storeTypeId = state.getInt("storeTypeId");
            schedule = WeeklySchedule.fromState(state.getIntArray("schedule"));
            scheduleConfigured = state.getBoolean("scheduleConfigured");
            phoneVerified = state.getBoolean("phoneVerified");
            verifiedPhone = state.getString("verifiedPhone", "");
            // The form is unlocked again only if the saved number has the normalized shape of +506
            // followed by exactly 8 digits.
            if (phoneVerified && verifiedPhone.matches("\\+506[0-9]{8}")) {
                phone.setText(CostaRicaPhone.forDisplay(verifiedPhone));
                phone.setEnabled(false);
                verifyPhone.setVisibility(View.GONE);
                details.setVisibility(View.VISIBLE);
            }
            BusinessCatalog.Category category = BusinessCatalog.category(categoryId);
            BusinessCatalog.StoreType type = BusinessCatalog.storeType(categoryId, storeTypeId);
            // The null check leaves the summary as laid out when either catalog lookup finds
            // nothing.
            if (category != null && type != null) {
                typeSummary.setText(category.name + "\n" + type.name);
            }
            if (scheduleConfigured) {
                scheduleSummary.setText(schedule.summary());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putString("clientRequestId", clientRequestId);
        state.putInt("categoryId", categoryId);
        state.putInt("storeTypeId", storeTypeId);
        state.putIntArray("schedule", schedule.toState());
        state.putBoolean("scheduleConfigured", scheduleConfigured);
        state.putBoolean("phoneVerified", phoneVerified);
        state.putString("verifiedPhone", verifiedPhone);
        super.onSaveInstanceState(state);
    }

    /**
     * Returns the typed text in normalized form; verifyPhone treats an empty result as invalid
     * input.
     */
    private String fullPhone() {
        return CostaRicaPhone.normalize(phone.getText().toString());
    }

    private void verifyPhone() {
        String value = fullPhone();
        if (value.isEmpty()) {
            phone.setError("Escribe exactamente los 8 dígitos del teléfono, sin espacios.");
            return;
        }
        // Disables both buttons while the lookup runs, so it cannot be started twice or overlap
        // with createDraft.
        setBusy(true, "Verificando el teléfono…");
        StoreAdditionClient.lookupPhone(value, new StoreAdditionClient.PhoneLookupCallback() {
            @Override
            public void onSuccess(boolean exists, boolean requiresCode, StoreAdditionClient.Draft draft) {
                // Each reply is moved to the UI thread because every branch touches views or
                // starts activities.
                runOnUiThread(() -> {
                    setBusy(false, "");
                    // An existing draft takes priority over the exists flag; the phone is treated
                    // as available only when there is neither.
                    if (draft != null) {
                        openCompletion(draft);
                    } else if (exists) {
                        returnToClaim(value, requiresCode);
                    } else {
                        // Locks the field to the verified number and reveals the details form, the
                        // same UI state that onCreate rebuilds from saved state.
                        phoneVerified = true;
                        verifiedPhone = value;
                        phone.setText(CostaRicaPhone.forDisplay(value));
                        phone.setEnabled(false);
                        verifyPhone.setVisibility(View.GONE);
                        details.setVisibility(View.VISIBLE);
                        status.setText("Teléfono disponible. Completa la información del comercio.");
                    }
                });
            }

            @Override
            public void onError(String message) {
                // The message starts with "No ", so setBusy shows it in red; the message passed to
                // the callback is not shown.
                runOnUiThread(() -> setBusy(false, "No se pudo verificar el teléfono. Revisa tu conexión e inténtalo nuevamente."));
            }
        });
    }

    private void createDraft() {
        // The comparison uses normalized numbers, so it passes only when normalizing the text now
        // in the field gives back the number that was verified.
        if (!phoneVerified || !verifiedPhone.equals(fullPhone())) {
            setStatus("Verifica primero el teléfono del comercio.", true);
            return;
        }
        // Collapses runs of whitespace and trims, so "  Soda   Central " becomes "Soda Central"; a
        // name made only of spaces becomes empty and is rejected.
        String name = storeName.getText().toString().replaceAll("\\s+", " ").trim();
        if (name.isEmpty()) {
            storeName.setError("Escribe el nombre del comercio.");
            return;
        }
        if (!BusinessCatalog.isValidPair(categoryId, storeTypeId)) {
            setStatus("Selecciona la categoría y el tipo de negocio.", true);
            return;
        }
        if (!scheduleConfigured) {
            setStatus("Define y confirma el horario del comercio.", true);
            return;
        }
        // A non-null result is the message to show, not a flag.
        String scheduleError = schedule.validationError();
        if (scheduleError != null) {
            setStatus(scheduleError, true);
            return;
        }
        StoreAdditionClient.SelfDraftInput input = new StoreAdditionClient.SelfDraftInput();
        input.clientRequestId = clientRequestId;
        input.phone = verifiedPhone;
        input.storeName = name;
        input.categoryId = categoryId;
        input.storeTypeId = storeTypeId;
        input.scheduleJson = schedule.toProcessorJson();
        input.wantsProducts = wantsProducts.isChecked();
        setBusy(true, "Preparando la inscripción…");
        StoreAdditionClient.createSelfDraft(input, new StoreAdditionClient.SelfDraftCallback() {
            @Override
            public void onSuccess(StoreAdditionClient.Draft draft) {
                runOnUiThread(() -> {
                    setBusy(false, "");
                    openCompletion(draft);
                });
            }

            @Override
            public void onExistingDraft(boolean requiresCode) {
                runOnUiThread(() -> {
                    setBusy(false, "");
                    returnToClaim(verifiedPhone, requiresCode);
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> setBusy(false, "No se pudo iniciar la inscripción. Inténtalo nuevamente."));
            }
        });
    }

    private void openCompletion(StoreAdditionClient.Draft draft) {
        // This screen is not finished, so Back returns here; the values passed on come from the
        // draft, not from the form.
        Intent intent = new Intent(this, PublicCompletionActivity.class);
        intent.putExtra(PublicCompletionActivity.EXTRA_DRAFT_ID, draft.id);
        intent.putExtra(PublicCompletionActivity.EXTRA_CLAIM_SECRET, draft.claimSecret);
        intent.putExtra(PublicCompletionActivity.EXTRA_STORE_NAME, draft.storeName);
        intent.putExtra(PublicCompletionActivity.EXTRA_CATEGORY_ID, draft.categoryId);
        intent.putExtra(PublicCompletionActivity.EXTRA_STORE_TYPE_ID, draft.storeTypeId);
        intent.putExtra(PublicCompletionActivity.EXTRA_SCHEDULE_JSON, draft.scheduleJson);
        intent.putExtra(PublicCompletionActivity.EXTRA_REFRESH_MODE, draft.refresh);
        intent.putExtra(EXTRA_TERMS_VERSION, getIntent().getStringExtra(EXTRA_TERMS_VERSION));
        intent.putExtra(EXTRA_TERMS_SHA256, getIntent().getStringExtra(EXTRA_TERMS_SHA256));
        startActivity(intent);
    }

    private void returnToClaim(String verifiedPhone, boolean requiresCode) {
        Intent intent = new Intent(this, PublicClaimActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a PublicClaimActivity already in the back stack and
        // removes the screens above it, and finish drops this screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_TERMS_VERSION, getIntent().getStringExtra(EXTRA_TERMS_VERSION));
        intent.putExtra(EXTRA_TERMS_SHA256, getIntent().getStringExtra(EXTRA_TERMS_SHA256));
        intent.putExtra(PublicClaimActivity.EXTRA_PREFILL_PHONE, verifiedPhone);
        intent.putExtra(PublicClaimActivity.EXTRA_EXISTING_REQUIRES_CODE, requiresCode);
        startActivity(intent);
        finish();
    }

    private void openTypes() {
        // The tag check stops a second dialog from stacking on a quick double tap, or when one
        // survived recreation.
        if (getSupportFragmentManager().findFragmentByTag(TYPE_TAG) == null) {
            BusinessTypeSelectorDialogFragment.newInstance(categoryId, storeTypeId).show(getSupportFragmentManager(), TYPE_TAG);
        }
    }

    private void openSchedule() {
        if (getSupportFragmentManager().findFragmentByTag(SCHEDULE_TAG) == null) {
            // The editor opens on the current schedule state, so reopening it edits what was last
            // returned.
            ScheduleEditorDialogFragment.newInstance(schedule.toState()).show(getSupportFragmentManager(), SCHEDULE_TAG);
        }
    }

    private void setBusy(boolean busy, String text) {
        verifyPhone.setEnabled(!busy);
        continueButton.setEnabled(!busy);
        // Any status starting with "No " counts as an error: "No se pudo…" shows in red, while
        // "Verificando el teléfono…" and "" show in green.
        setStatus(text, text != null && text.startsWith("No "));
    }

    private void setStatus(String text, boolean error) {
        // A null text is shown as empty.
        status.setText(text == null ? "" : text);
        status.setTextColor(getColor(error ? android.R.color.holo_red_dark : R.color.in2_green));
    }
}
