/*
 * Runs a staff screen for enrolling local businesses. The staff member signs in, then fills a
 * business form, which can be seeded from a pending-business pick. They choose a category and
 * store-type pair and a weekly schedule through dialog fragments, then either save a preparation
 * to the local pending cache or ask the server for a draft whose claim code is then shown. Dialog
 * results update shared fields (categoryId, storeTypeId, schedule, scheduleConfigured,
 * selectedPendingId), which the save and create paths validate. Server callbacks switch to the UI
 * thread before touching views, and separate Motor actions open a referral form, a password-change
 * request, a weekly ranking screen and a checked portal link.
 */
package com.tortania.in2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The non-view fields below are not read from savedInstanceState, so after recreation they start
 * over with a new request id, no pending selection and no chosen type.
 */
public final class StaffDraftActivity extends AppCompatActivity {
    /**
     * Fragment-manager tags for each dialog. The open methods look them up so a dialog that is
     * already showing is not stacked a second time, for example after a quick double tap.
     */
    private static final String TYPE_TAG = "staff.type";
    private static final String SCHEDULE_TAG = "staff.schedule";
    private static final String PENDING_TAG = "staff.pending";
    private static final String VISIT_TAG = "staff.visit";

    private EditText login;
    private EditText password;
    private EditText storeName;
    private EditText phone;
    private EditText followUpContact;
    private EditText additionalData;
    private TextView typeSummary;
    private TextView scheduleSummary;
    private TextView status;
    private MaterialButton saveLocalButton;
    private MaterialButton createButton;

    /**
     * Working schedule. scheduleConfigured records whether it came from the editor or from a valid
     * cached state, since defaults() on its own does not count as configured.
     */
    private WeeklySchedule schedule = WeeklySchedule.defaults();
    /**
     * Request id sent with createDraft. It is kept across failed attempts on the same form and
     * replaced only in resetForm, after a draft succeeds and LISTO is tapped.
     */
    private String draftRequestId = UUID.randomUUID().toString();
    /**
     * 0 means no type is chosen. Both saveForFollowUp and createDraft check the pair with
     * BusinessCatalog.isValidPair before using it.
     */
    private int categoryId;
    private int storeTypeId;
    private boolean scheduleConfigured;
    /**
     * Id of the pending business loaded from the list. 0 means none, which blocks saveForFollowUp
     * and skips the workflow update after a draft.
     */
    private long selectedPendingId;
    /**
     * -1 means unknown. updateMotorTitle shows negative counts as a dash, and openVisit passes
     * these values on to the visit dialog.
     */
    private int motorRegistrationWeek = -1;
    private int motorWeeklyCount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_draft);
        SafeInsets.applyTopAndBottom(findViewById(R.id.staff_root));
        login = findViewById(R.id.staff_login);
        password = findViewById(R.id.staff_password);
        storeName = findViewById(R.id.staff_store_name);
        phone = findViewById(R.id.staff_phone);
        followUpContact = findViewById(R.id.staff_follow_up_contact);
        additionalData = findViewById(R.id.staff_additional_data);
        typeSummary = findViewById(R.id.staff_type_summary);
        scheduleSummary = findViewById(R.id.staff_schedule_summary);
        status = findViewById(R.id.staff_status);
        saveLocalButton = findViewById(R.id.staff_save_local_button);
        createButton = findViewById(R.id.staff_create_button);
        // The Motor visit button below shares the visit dialog with this staff button's neighbour;
        // both call openVisit.
        findViewById(R.id.staff_login_button).setOnClickListener(this::onLoginClick);
        findViewById(R.id.staff_type_button).setOnClickListener(this::onTypesClick);
        findViewById(R.id.staff_pending_button).setOnClickListener(this::onPendingClick);
        findViewById(R.id.staff_visit_button).setOnClickListener(this::onVisitClick);
        findViewById(R.id.motor_visit_button).setOnClickListener(this::onMotorVisitClick);
        findViewById(R.id.motor_referral_button).setOnClickListener(this::onMotorReferralClick);
        findViewById(R.id.motor_weekly_top_button).setOnClickListener(this::onMotorWeeklyTopClick);
        findViewById(R.id.motor_private_portal_button).setOnClickListener(this::onMotorPrivatePortalClick);
        findViewById(R.id.motor_password_change_button).setOnClickListener(this::onMotorPasswordClick);
        findViewById(R.id.staff_schedule_button).setOnClickListener(this::onScheduleClick);
        saveLocalButton.setOnClickListener(this::onSaveForFollowUpClick);
        createButton.setOnClickListener(this::onCreateDraftClick);
        // Dialog results arrive on the support fragment manager, with this activity as owner so
        // they still arrive after recreation.
        getSupportFragmentManager().setFragmentResultListener(PendingBusinessesDialogFragment.REQUEST_KEY, this, this::onPendingSelected);
        getSupportFragmentManager().setFragmentResultListener(BusinessTypeSelectorDialogFragment.REQUEST_KEY, this, this::onTypeSelected);
        getSupportFragmentManager().setFragmentResultListener(ScheduleEditorDialogFragment.REQUEST_KEY, this, this::onScheduleSaved);
        getSupportFragmentManager().setFragmentResultListener(StaffVisitEnrollmentDialogFragment.MOTOR_TRACKING_REQUEST_KEY, this, this::onMotorStatsReceived);
    }

    private void onLoginClick(View view) { login(); }

    private void onTypesClick(View view) { openTypes(); }

    private void onPendingClick(View view) { openPending(); }

    private void onVisitClick(View view) { openVisit(); }

    private void onMotorVisitClick(View view) { openVisit(); }

    private void onMotorReferralClick(View view) { openMotorReferral(); }

    private void onMotorWeeklyTopClick(View view) { openMotorWeeklyTop(); }

    private void onMotorPrivatePortalClick(View view) { openMotorPrivatePortal(view); }

    private void onMotorPasswordClick(View view) { openMotorPasswordChange(); }

    private void onScheduleClick(View view) { openSchedule(); }

    private void onSaveForFollowUpClick(View view) { saveForFollowUp(); }

    private void onCreateDraftClick(View view) { createDraft(); }

    /**
     * Fills the form from a business picked in the pending list. Missing strings become empty, and
     * a missing id becomes 0, which leaves nothing selected for saving.
     */
    private void onPendingSelected(String requestKey, Bundle result) {
        storeName.setText(result.getString(PendingBusinessesDialogFragment.RESULT_NAME, ""));
        phone.setText(CostaRicaPhone.forDisplay(result.getString(PendingBusinessesDialogFragment.RESULT_PHONE, "")));
        followUpContact.setText(result.getString(PendingBusinessesDialogFragment.RESULT_CONTACT, ""));
        additionalData.setText(result.getString(PendingBusinessesDialogFragment.RESULT_ADDITIONAL_DATA, ""));
        selectedPendingId = result.getLong(PendingBusinessesDialogFragment.RESULT_ID, 0L);

        // A cached pair is kept only if the catalog accepts the two ids together. Otherwise both
        // reset to 0, so the type shows as pending and must be chosen again.
        int savedCategory = result.getInt(PendingBusinessesDialogFragment.RESULT_CATEGORY_ID, 0);
        int savedType = result.getInt(PendingBusinessesDialogFragment.RESULT_STORE_TYPE_ID, 0);
        if (BusinessCatalog.isValidPair(savedCategory, savedType)) {
            categoryId = savedCategory;
            storeTypeId = savedType;
        } else {
            categoryId = 0;
            storeTypeId = 0;
        }

        // A missing array or one of the wrong length falls back to defaults. A right-length array
        // is loaded but counts as configured only if it passes validation, so an invalid cached
        // schedule is shown as pending and blocks createDraft.
        int[] savedSchedule = result.getIntArray(PendingBusinessesDialogFragment.RESULT_SCHEDULE);
        if (savedSchedule != null && savedSchedule.length == WeeklySchedule.STATE_SIZE) {
            schedule = WeeklySchedule.fromState(savedSchedule);
            scheduleConfigured = schedule.validationError() == null;
        } else {
            schedule = WeeklySchedule.defaults();
            scheduleConfigured = false;
        }

        // Runs after the pair and schedule are settled, so the labels match what the save and
        // create checks will see.
        refreshPreparationSummaries();
        TextView pendingSummary = findViewById(R.id.staff_pending_summary);
        String businessKind = result.getString(PendingBusinessesDialogFragment.RESULT_KIND, "");
        String zone = result.getString(PendingBusinessesDialogFragment.RESULT_ZONE, "");
        pendingSummary.setText("Seleccionado: " + businessKind + " \u00b7 " + zone);
    }

    /**
     * Takes the pair straight from the selector result and shows the category and type names on
     * two lines.
     */
    private void onTypeSelected(String requestKey, Bundle result) {
        categoryId = result.getInt(BusinessTypeSelectorDialogFragment.RESULT_CATEGORY_ID);
        storeTypeId = result.getInt(BusinessTypeSelectorDialogFragment.RESULT_STORE_TYPE_ID);
        BusinessCatalog.Category category = BusinessCatalog.category(categoryId);
        BusinessCatalog.StoreType type = BusinessCatalog.storeType(categoryId, storeTypeId);
        typeSummary.setText(category.name + "\n" + type.name);
    }

    /**
     * Counts reported by the visit dialog update the title and are stored for the next time that
     * dialog opens.
     */
    private void onMotorStatsReceived(String key, Bundle result) {
        updateMotorTitle(result.getInt(StaffVisitEnrollmentDialogFragment.RESULT_REGISTRATION_WEEK),
                result.getInt(StaffVisitEnrollmentDialogFragment.RESULT_WEEKLY_COUNT));
    }

    /**
     * Any schedule returned by the editor is marked configured. createDraft still runs
     * validationError before sending it.
     */
    private void onScheduleSaved(String requestKey, Bundle result) {
        schedule = WeeklySchedule.fromState(result.getIntArray(ScheduleEditorDialogFragment.RESULT_STATE));
        scheduleConfigured = true;
        scheduleSummary.setText(schedule.summary());
    }

    private void openPending() {
        if (getSupportFragmentManager().findFragmentByTag(PENDING_TAG) == null) {
            new PendingBusinessesDialogFragment().show(getSupportFragmentManager(), PENDING_TAG);
        }
    }

    /**
     * Passes the last known Motor counts, which are -1 if they were never loaded, so the dialog
     * can start from them.
     */
    private void openVisit() {
        if (getSupportFragmentManager().findFragmentByTag(VISIT_TAG) == null) {
            StaffVisitEnrollmentDialogFragment.newInstance(motorRegistrationWeek, motorWeeklyCount)
                    .show(getSupportFragmentManager(), VISIT_TAG);
        }
    }

    /**
     * Signs in with the fixed role string STAFF. setBusy keeps the buttons disabled until a
     * callback returns, and success swaps the login panel for the form panel.
     */
    private void login() {
        String email = value(login);
        String passwordValue = value(password);
        if (email.isEmpty() || passwordValue.isEmpty()) {
            setStatus("Escribe correo y contraseña.", true);
            return;
        }
        setBusy(true, "Verificando credenciales…");
        StaffApiClient.login(email, "STAFF", passwordValue, new StaffApiClient.ResultCallback() {
            @Override public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    setBusy(false, "Sesión autorizada.");
                    findViewById(R.id.staff_login_panel).setVisibility(View.GONE);
                    findViewById(R.id.staff_form_panel).setVisibility(View.VISIBLE);
                });
            }
            @Override public void onError(String code) {
                // The message starts with "No ", so setBusy colours it as an error.
                runOnUiThread(() -> setBusy(false, "No fue posible iniciar sesión: " + code));
            }
        });
    }

    /**
     * Loads the Motor counts from the server. optInt gives 0 for a missing key, so a reply without
     * counts shows 0 rather than a dash; a failed call shows dashes for both counts.
     */
    private void refreshMotorStats() {
        StaffApiClient.motorStats(new StaffApiClient.ResultCallback() {
            @Override public void onSuccess(JSONObject response) {
                runOnUiThread(() -> updateMotorTitle(response.optInt("registrationWeek"), response.optInt("weeklyCount")));
            }

            @Override public void onError(String code) {
                runOnUiThread(() -> {
                    ((TextView) findViewById(R.id.staff_title)).setText("IN2 Motor (— -> —)");
                    setStatus("Sesión autorizada, pero no se pudo cargar el contador semanal: " + code, true);
                });
            }
        });
    }

    /**
     * Negative counts render as "—". For example, (3, -1) gives "IN2 Motor (3 -> —)". The counts
     * are kept for the visit dialog.
     */
    private void updateMotorTitle(int registrationWeek, int weeklyCount) {
        // The counts are stored before formatting, so openVisit later passes exactly what the
        // title shows.
        motorRegistrationWeek = registrationWeek;
        motorWeeklyCount = weeklyCount;
        ((TextView) findViewById(R.id.staff_title))
                .setText("IN2 Motor (" + (registrationWeek < 0 ? "—" : registrationWeek) + " -> "
                        + (weeklyCount < 0 ? "—" : weeklyCount) + ")");
    }

    /**
     * Builds the referral form in code: name, email and phone fields stacked under a description
     * inside an AlertDialog. The positive button is created with a null listener and rewired once
     * the dialog is shown, so a failed check keeps the dialog open instead of dismissing it.
     */
    void openMotorReferral() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int margin = dp(20);
        content.setPadding(margin, dp(4), margin, 0);

        TextView description = new TextView(this);
        description.setText("Los datos se guardarán en un estado inactivo. Brisanova dará seguimiento y entregará las credenciales por su canal habitual.");
        description.setTextColor(getColor(R.color.in2_text));
        content.addView(description);

        LinearLayout.LayoutParams descriptionParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.bottomMargin = dp(8);
        content.setLayoutParams(descriptionParams);

        TextInputLayout nameLayout = referralField(content, "Nombre del referido", 0);
        TextInputEditText nameInput = (TextInputEditText) nameLayout.getEditText();
        TextInputLayout emailLayout = referralField(content, "Correo del referido", dp(10));
        TextInputEditText emailInput = (TextInputEditText) emailLayout.getEditText();
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        TextInputLayout phoneLayout = referralField(content, "Teléfono de contacto", dp(10));
        TextInputEditText phoneInput = (TextInputEditText) phoneLayout.getEditText();
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Referir un cliente Motor")
                .setView(content)
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("GUARDAR", null)
                .create();
        // Dialog buttons exist only after show, so the validating listener is attached in the show
        // callback.
        dialog.setOnShowListener(di -> onReferralDialogShow(dialog, nameInput, emailInput, phoneInput,
                nameLayout, emailLayout, phoneLayout, di));
        dialog.show();
    }

    /**
     * Adds an outlined single-line field to parent and returns its layout, whose getEditText is
     * the new input. The top margin applies only when parent already has children, so a first
     * child never gets a gap.
     */
    private TextInputLayout referralField(LinearLayout parent, String label, int topMargin) {
        TextInputLayout layout = new TextInputLayout(this);
        layout.setHint(label);
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        // The input is built from the layout's context so it picks up the layout's theme.
        TextInputEditText input = new TextInputEditText(layout.getContext());
        input.setSingleLine(true);
        layout.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        if (parent.getChildCount() > 0) params.topMargin = topMargin;
        parent.addView(layout, params);
        return layout;
    }

    /**
     * Validates all three fields in one pass so every error shows at once, then sends the referral
     * with a fresh random request id for each tap that passes validation.
     */
    private void onReferralDialogShow(AlertDialog dialog, TextInputEditText nameInput,
                                      TextInputEditText emailInput, TextInputEditText phoneInput,
                                      TextInputLayout nameLayout, TextInputLayout emailLayout,
                                      TextInputLayout phoneLayout, DialogInterface ignored) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = value(nameInput);
            String email = value(emailInput).toLowerCase();
            // An empty result from CostaRicaPhone.normalize marks the phone as rejected, and that
            // is the only phone check here. The untrimmed text is handed to the normalizer as
            // typed.
            String normalizedPhone = CostaRicaPhone.normalize(rawValue(phoneInput));
            // Each setError is cleared with null when its field is valid, and the getError checks
            // below read these results back.
            nameLayout.setError(name.length() < 2 ? "Escribe el nombre." : null);
            emailLayout.setError(Patterns.EMAIL_ADDRESS.matcher(email).matches()
                    ? null : "Escribe un correo válido.");
            phoneLayout.setError(normalizedPhone.isEmpty()
                    ? "Escribe exactamente 8 dígitos, sin espacios." : null);
            if (nameLayout.getError() != null || emailLayout.getError() != null || phoneLayout.getError() != null) return;
            // Disabled while the request runs so it cannot be sent twice; onError enables it
            // again.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            StaffApiClient.createMotorReferral(UUID.randomUUID().toString(), name, email, normalizedPhone,
                    new StaffApiClient.ResultCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            runOnUiThread(() -> {
                                dialog.dismiss();
                                // A screen closed meanwhile has no window left for a dialog.
                                if (isDestroyed()) return;
                                new AlertDialog.Builder(StaffDraftActivity.this)
                                        .setTitle("Referencia recibida")
                                        .setMessage("La cuenta fue registrada como inactiva. El personal de Brisanova dará seguimiento y entregará las credenciales al referido.")
                                        .setPositiveButton("ENTENDIDO", null)
                                        .show();
                            });
                        }

                        @Override
                        public void onError(String code) {
                            runOnUiThread(() -> {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                String message;
                                // Known server codes get their own messages, and any other code is
                                // shown as is. Every message appears under the phone field,
                                // whichever input it concerns.
                                if ("duplicate_referral_email".equals(code)) {
                                    message = "Ese correo ya está registrado.";
                                } else if ("duplicate_referral_phone".equals(code)) {
                                    message = "Ese teléfono ya está registrado.";
                                } else if ("self_referral_not_allowed".equals(code)) {
                                    message = "No puedes referir tu propia cuenta.";
                                } else {
                                    message = "No se pudo guardar la referencia: " + code;
                                }
                                phoneLayout.setError(message);
                            });
                        }
                    });
        });
    }

    /**
     * The trigger stays disabled until PrivatePortalCallback re-enables it on either outcome, so
     * repeated taps do not start parallel session requests.
     */
    void openMotorPrivatePortal(View trigger) {
        trigger.setEnabled(false);
        StaffApiClient.requestMotorPortalSession(new PrivatePortalCallback(this, trigger));
    }

    void openMotorWeeklyTop() {
        startActivity(new Intent(this, MotorWeeklyTopActivity.class));
    }

    void openMotorPasswordChange() {
        openPasswordChange();
    }

    /**
     * Builds a two-field password dialog. As in the referral dialog, the positive button is wired
     * after show so that a failed check keeps the dialog open. The shown code changes nothing
     * locally; it only asks the server to send a confirmation link.
     */
    private void openPasswordChange() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int margin = dp(20);
        content.setPadding(margin, dp(4), margin, 0);

        TextView description = new TextView(this);
        description.setText("Enviaremos un enlace a tu correo registrado. El cambio se completará cuando confirmes el enlace.");
        description.setTextColor(getColor(R.color.in2_text));
        content.addView(description);

        LinearLayout.LayoutParams descriptionParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.bottomMargin = dp(10);
        content.setLayoutParams(descriptionParams);

        TextInputLayout passwordLayout = new TextInputLayout(this);
        passwordLayout.setHint("Nueva contraseña");
        passwordLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        TextInputEditText passwordInput = new TextInputEditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordLayout.addView(passwordInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(passwordLayout);

        TextInputLayout confirmLayout = new TextInputLayout(this);
        confirmLayout.setHint("Repetir contraseña");
        confirmLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        TextInputEditText confirmInput = new TextInputEditText(this);
        confirmInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmLayout.addView(confirmInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams confirmParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmParams.topMargin = dp(10);
        content.addView(confirmLayout, confirmParams);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Cambiar contraseña")
                .setView(content)
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("ENVIAR CONFIRMACIÓN", null)
                .create();
        dialog.setOnShowListener(ignored -> onPasswordDialogShow(dialog, passwordInput,
                passwordLayout, confirmInput, confirmLayout, ignored));
        dialog.show();
    }

    /**
     * Checks stop at the first failure, length before match. For example, a 6-character password
     * reports only the length error, and a mismatch error from an earlier attempt stays on the
     * confirm field until the length passes.
     */
    private void onPasswordDialogShow(AlertDialog dialog, TextInputEditText passwordInput,
                                      TextInputLayout passwordLayout,
                                      TextInputEditText confirmInput,
                                      TextInputLayout confirmLayout, DialogInterface ignored) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Raw text is used, so spaces count toward the 8-character minimum and must match
            // exactly in the confirm field.
            String nextPassword = rawValue(passwordInput);
            if (nextPassword.length() < 8) {
                passwordLayout.setError("Utiliza al menos 8 caracteres.");
                return;
            }
            passwordLayout.setError(null);
            if (!nextPassword.equals(rawValue(confirmInput))) {
                confirmLayout.setError("Las contraseñas no coinciden.");
                return;
            }
            confirmLayout.setError(null);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            StaffApiClient.requestMotorPasswordChange(nextPassword, new StaffApiClient.ResultCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    runOnUiThread(() -> {
                        dialog.dismiss();
                        if (isDestroyed()) return;
                        new AlertDialog.Builder(StaffDraftActivity.this)
                                .setTitle("Revisa tu correo")
                                .setMessage("Enviamos el enlace de confirmación a la dirección registrada. Tu contraseña todavía no ha cambiado.")
                                .setPositiveButton("ENTENDIDO", null)
                                .show();
                    });
                }

                @Override
                public void onError(String code) {
                    runOnUiThread(() -> {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        passwordLayout.setError("No se pudo enviar la confirmación. Inténtalo nuevamente.");
                        // The failure is shown both under the field and in the screen's status
                        // line.
                        setStatus("No se pudo enviar la confirmación: " + code, true);
                    });
                }
            });
        });
    }

    /**
     * Seeds the selector with the current pair, which is 0/0 when nothing is chosen yet.
     */
    private void openTypes() {
        if (getSupportFragmentManager().findFragmentByTag(TYPE_TAG) == null) {
            BusinessTypeSelectorDialogFragment.newInstance(categoryId, storeTypeId)
                    .show(getSupportFragmentManager(), TYPE_TAG);
        }
    }

    /**
     * The editor gets the current schedule as its int-array state and returns a new one through
     * onScheduleSaved.
     */
    private void openSchedule() {
        if (getSupportFragmentManager().findFragmentByTag(SCHEDULE_TAG) == null) {
            ScheduleEditorDialogFragment.newInstance(schedule.toState())
                    .show(getSupportFragmentManager(), SCHEDULE_TAG);
        }
    }

    /**
     * Stores the form in the local pending cache for a later call. This works only for a business
     * picked from the list. Checks run in order (pending selection, phone, type), and each failure
     * sets its own status and stops.
     */
    private void saveForFollowUp() {
        if (selectedPendingId <= 0L) {
            setStatus("NO SE GUARDÓ EL REGISTRO. Selecciona primero un negocio de la lista de pendientes.", true);
            return;
        }
        String normalizedPhone = CostaRicaPhone.normalize(value(phone));
        if (normalizedPhone.isEmpty()) {
            phone.setError("Escribe el teléfono.");
            setStatus("NO SE GUARDÓ EL REGISTRO. Escribe un teléfono válido.", true);
            return;
        }
        if (!BusinessCatalog.isValidPair(categoryId, storeTypeId)) {
            setStatus("NO SE GUARDÓ EL REGISTRO. Selecciona el tipo de negocio.", true);
            return;
        }
        // The schedule is optional here; an empty state keeps it pending.
        boolean scheduleReady = scheduleConfigured && schedule.validationError() == null;
        // The phone is stored in display form, and the record moves to the email workflow stage
        // with the current time. A false return reports failure and leaves the form as it is.
        if (!new PendingBusinessCache(this).savePreparation(selectedPendingId, categoryId, storeTypeId,
                scheduleReady ? schedule.toState() : new int[0], CostaRicaPhone.forDisplay(normalizedPhone),
                value(followUpContact), value(additionalData), PendingBusiness.WORKFLOW_EMAIL, System.currentTimeMillis())) {
            setStatus("NO SE GUARDÓ EL REGISTRO. Inténtalo nuevamente antes de continuar.", true);
            return;
        }
        ((TextView) findViewById(R.id.staff_pending_summary)).setText("Guardado localmente · pendiente de correo");
        // The message says whether the schedule was saved with the data. Neither path asks the
        // server for a claim code.
        setStatus(scheduleReady
                ? "Datos y horario guardados localmente para la segunda llamada. No se creó ningún código."
                : "Datos guardados localmente para la segunda llamada. El horario continúa pendiente y no se creó ningún código.",
                false);
    }

    /**
     * If either catalog lookup returns null, the type shows as pending; an unconfigured schedule
     * shows as pending whatever it holds.
     */
    private void refreshPreparationSummaries() {
        BusinessCatalog.Category category = BusinessCatalog.category(categoryId);
        BusinessCatalog.StoreType type = BusinessCatalog.storeType(categoryId, storeTypeId);
        typeSummary.setText(category == null || type == null ? "Tipo pendiente" : category.name + "\n" + type.name);
        scheduleSummary.setText(scheduleConfigured ? schedule.summary() : "Horario pendiente");
    }

    /**
     * Validates in order and stops at the first failure: a name of at least 2 trimmed characters,
     * a phone the normalizer accepts, a valid type pair, and a configured schedule that passes
     * validation. It then sends the draft under draftRequestId.
     */
    private void createDraft() {
        String name = value(storeName);
        String normalizedPhone = CostaRicaPhone.normalize(value(phone));
        if (name.length() < 2) {
            storeName.setError("Escribe el nombre.");
            return;
        }
        if (normalizedPhone.isEmpty()) {
            phone.setError("Escribe el teléfono.");
            return;
        }
        if (!BusinessCatalog.isValidPair(categoryId, storeTypeId)) {
            setStatus("Selecciona el tipo de negocio.", true);
            return;
        }
        if (!scheduleConfigured || schedule.validationError() != null) {
            setStatus("Agrega un horario semanal válido.", true);
            return;
        }

        // Buttons stay disabled until a callback runs. draftRequestId is unchanged on failure, so
        // a retry sends the same id.
        setBusy(true, "Creando borrador…");
        StaffApiClient.createDraft(draftRequestId, name, normalizedPhone, categoryId, storeTypeId, schedule,
                new StaffApiClient.ResultCallback() {
                    @Override public void onSuccess(JSONObject response) {
                        runOnUiThread(() -> {
                            setBusy(false, "Borrador creado.");
                            // Only a draft that started from a pending pick moves that cache entry
                            // to the called stage.
                            if (selectedPendingId > 0L) {
                                new PendingBusinessCache(StaffDraftActivity.this)
                                        .updateWorkflow(selectedPendingId, PendingBusiness.WORKFLOW_CALLED, System.currentTimeMillis());
                            }
                            // A reply without a draft object shows an empty code in the dialog
                            // rather than an error.
                            JSONObject draft = response.optJSONObject("draft");
                            String claimCode = draft == null ? "" : draft.optString("claimCode");
                            // The cache update above still runs if the screen is already gone;
                            // only the dialog is skipped.
                            if (isDestroyed()) return;
                            // Not cancelable, so the form is reset only through the LISTO button.
                            new AlertDialog.Builder(StaffDraftActivity.this)
                                    .setTitle("Código de incorporación")
                                    .setMessage("Comunica verbalmente este código al comercio:\n\n" + claimCode)
                                    .setCancelable(false)
                                    .setPositiveButton("LISTO", (dialog, which) -> resetForm())
                                    .show();
                        });
                    }

                    @Override public void onError(String code) {
                        runOnUiThread(() -> setBusy(false, "No se pudo crear el borrador: " + code));
                    }
                });
    }

    /**
     * Clears all form state and draws a new draftRequestId, so the next create is a separate
     * request. The Motor counts and the signed-in panel are left as they are.
     */
    private void resetForm() {
        draftRequestId = UUID.randomUUID().toString();
        selectedPendingId = 0L;
        storeName.setText("");
        phone.setText("");
        followUpContact.setText("");
        additionalData.setText("");
        categoryId = 0;
        storeTypeId = 0;
        schedule = WeeklySchedule.defaults();
        scheduleConfigured = false;
        typeSummary.setText("Tipo pendiente");
        scheduleSummary.setText("Horario pendiente");
        ((TextView) findViewById(R.id.staff_pending_summary)).setText("Ningún pendiente seleccionado");
        setStatus("Listo para registrar otro comercio.", false);
    }

    /**
     * Toggles the three main buttons and picks the status colour from the text: messages that
     * start with "No " or contain "válido" show red. For example, "Borrador creado." is green and
     * "No se pudo crear el borrador: x" is red.
     */
    private void setBusy(boolean busy, String message) {
        findViewById(R.id.staff_login_button).setEnabled(!busy);
        saveLocalButton.setEnabled(!busy);
        createButton.setEnabled(!busy);
        setStatus(message, message != null && (message.startsWith("No ") || message.contains("válido")));
    }

    private void setStatus(String message, boolean error) {
        // A null message clears the status line.
        status.setText(message == null ? "" : message);
        status.setTextColor(getColor(error ? android.R.color.holo_red_dark : R.color.in2_green));
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, 20 at density 2.75 gives 55.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Trimmed text, or empty when the field has none.
     */
    private static String value(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /**
     * Untrimmed text, used for passwords and for phone input handed to the normalizer as typed.
     */
    private static String rawValue(EditText field) {
        return field.getText() == null ? "" : field.getText().toString();
    }

    static class MotorStatsCallback implements StaffApiClient.ResultCallback {
        final StaffDraftActivity activity;

        MotorStatsCallback(final StaffDraftActivity activity) {
            this.activity = activity;
        }

        @Override public void onSuccess(JSONObject ignored) {}
        @Override public void onError(String ignored) {}
    }

    /**
     * Handles the portal session reply by checking the returned link before opening it. The
     * trigger button is re-enabled on both outcomes, and the activity and button are held until
     * the callback runs.
     */
    static class PrivatePortalCallback implements StaffApiClient.ResultCallback {
        final StaffDraftActivity activity;
        final View trigger;

        PrivatePortalCallback(final StaffDraftActivity activity, final View trigger) {
            this.activity = activity;
            this.trigger = trigger;
        }

        @Override
        public void onSuccess(JSONObject response) {
            activity.runOnUiThread(() -> {
                trigger.setEnabled(true);
                // A missing url parses to a Uri with no scheme or host, which fails the check
                // below.
                String link = response.optString("url", "");
                Uri uri = Uri.parse(link);
                // The link must use https, have the expected host and sit under the expected
                // access path. For example, an http link or another path on that host shows the
                // failure toast and opens nothing.
                boolean validHost = "https".equalsIgnoreCase(uri.getScheme())
                        && "portal.example".equalsIgnoreCase(uri.getHost())
                        && uri.getPath() != null
                        && uri.getPath().startsWith("/assistance/in2-motor/access");
                if (!validHost) {
                    Toast.makeText(activity,
                            "No fue posible abrir tu espacio privado. Intenta nuevamente.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // startActivity throws when no app handles ACTION_VIEW for the link, and any
                // exception here becomes the no-browser toast.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception error) {
                    Toast.makeText(activity, "No se encontró un navegador para abrir el sitio.",
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onError(String ignored) {
            activity.runOnUiThread(() -> {
                trigger.setEnabled(true);
                Toast.makeText(activity,
                        "No fue posible abrir tu espacio privado. Intenta nuevamente.",
                        Toast.LENGTH_LONG).show();
            });
        }
    }
}
