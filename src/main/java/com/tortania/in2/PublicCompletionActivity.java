/*
 * Collects a contact email, a storefront photo and either map coordinates or, in refresh mode, a
 * weekly schedule for a draft store named in the intent extras, and submits them. onCreate reads
 * the extras, closes the screen unless the draft id, claim secret and store name are present and
 * the terms hash matches, and then wires the buttons. The photo is taken into a cache file and
 * turned into evidence on a one-thread executor, and location comes from the fused provider after
 * a permission request. review validates through buildSubmission and asks for confirmation, and
 * send posts the result. A possible-duplicate answer resends the same submission once the user
 * confirms. The client request id and camera Uri are kept across recreation through the saved
 * state.
 */
package com.tortania.in2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The extra keys below are package-private so other classes in this package can fill the intent
 * that onCreate reads.
 */
public final class PublicCompletionActivity extends AppCompatActivity {

    static final String EXTRA_DRAFT_ID = "in2.draft.id";
    static final String EXTRA_CLAIM_SECRET = "in2.draft.secret";
    static final String EXTRA_STORE_NAME = "in2.draft.store.name";
    static final String EXTRA_CATEGORY_ID = "in2.draft.category";
    static final String EXTRA_STORE_TYPE_ID = "in2.draft.store.type";
    static final String EXTRA_SCHEDULE_JSON = "in2.draft.schedule";
    static final String EXTRA_REFRESH_MODE = "in2.store.refresh";
    static final String EXTRA_TERMS_VERSION = "in2.terms.version";
    static final String EXTRA_TERMS_SHA256 = "in2.terms.sha256";

    /**
     * With one worker thread, two pictures taken in a row are processed in the order they arrived;
     * onDestroy shuts this executor down.
     */
    private final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
    /**
     * Both launchers are registered in field initializers, which run during construction, because
     * registerForActivityResult must be called before the activity is started.
     */
    private final ActivityResultLauncher<Uri> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            taken -> {
                // cameraUri is set by takePicture and kept in the saved state, so a photo taken
                // while the screen was recreated is still found. When it is null, the result is
                // reported as no photo.
                if (taken && this.cameraUri != null) {
                    processPicture(this.cameraUri);
                } else {
                    setStatus("No se tomó ninguna fotografía.", true);
                }
            });
    private final ActivityResultLauncher<String[]> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            permissions -> {
                // Either permission is enough, the same rule requestLocation uses, so a user who
                // grants only approximate location still gets a lookup.
                boolean granted = Boolean.TRUE.equals(permissions.get(Manifest.permission.ACCESS_FINE_LOCATION))
                        || Boolean.TRUE.equals(permissions.get(Manifest.permission.ACCESS_COARSE_LOCATION));
                if (granted) {
                    loadCurrentLocation();
                } else {
                    setStatus("La ubicación no fue autorizada. Puedes escribir las coordenadas.", true);
                }
            });

    private FusedLocationProviderClient locationClient;

    private EditText email;
    private EditText latitude;
    private EditText longitude;
    private TextView status;
    private MaterialButton submit;
    private MaterialButton uin2Preview;
    private StoreCaptureImageArtifact.Evidence imageEvidence;
    private Uri cameraUri;
    private String draftId;
    private String claimSecret;
    private String storeName;
    private String storeTypeName;
    private String termsVersion;
    private String termsSha256;
    /**
     * Created once per screen and restored after recreation, so every submission built here,
     * including a resend after an error or a duplicate confirmation, carries the same id.
     */
    private String clientRequestId;
    private boolean refreshMode;
    private WeeklySchedule refreshSchedule;
    private AlertDialog locationLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        draftId = getIntent().getStringExtra(EXTRA_DRAFT_ID);
        claimSecret = getIntent().getStringExtra(EXTRA_CLAIM_SECRET);
        storeName = getIntent().getStringExtra(EXTRA_STORE_NAME);
        termsVersion = getIntent().getStringExtra(EXTRA_TERMS_VERSION);
        termsSha256 = getIntent().getStringExtra(EXTRA_TERMS_SHA256);
        refreshMode = getIntent().getBooleanExtra(EXTRA_REFRESH_MODE, false);
        refreshSchedule = WeeklySchedule.fromProcessorJson(getIntent()
                .getStringExtra(EXTRA_SCHEDULE_JSON));
        // On restore, the saved id is reused; a fresh UUID is used only when there is no saved
        // state or the key is missing.
        clientRequestId = savedInstanceState == null
                ? UUID.randomUUID().toString()
                : savedInstanceState.getString("in2.client.request.id", UUID.randomUUID().toString());
        if (savedInstanceState != null) cameraUri = savedInstanceState.getParcelable("in2.camera.uri");
        // A missing terms hash also closes the screen: equalsIgnoreCase(null) returns false. The
        // return skips all view setup, so nothing below runs for a rejected intent.
        if (draftId == null || claimSecret == null || storeName == null
                || !TermsContract.sha256().equalsIgnoreCase(termsSha256)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_public_completion);
        SafeInsets.applyTopAndBottom(findViewById(R.id.completion_root));
        email = findViewById(R.id.completion_email);
        latitude = findViewById(R.id.completion_latitude);
        longitude = findViewById(R.id.completion_longitude);
        status = findViewById(R.id.completion_status);
        submit = findViewById(R.id.completion_submit);
        uin2Preview = findViewById(R.id.completion_uin2_preview_button);
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Missing ids default to 0; when the catalog returns no store type, the generic name
        // "Comercio local" is shown and later passed to the preview dialog.
        int categoryId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, 0);
        int storeTypeId = getIntent().getIntExtra(EXTRA_STORE_TYPE_ID, 0);
        BusinessCatalog.StoreType storeType = BusinessCatalog.storeType(categoryId, storeTypeId);
        storeTypeName = storeType == null ? "Comercio local" : storeType.name;
        TextView summary = findViewById(R.id.completion_store_summary);
        summary.setText(storeName + "\n" + storeTypeName);
        ((TextView) findViewById(R.id.completion_card_name)).setText(storeName);
        ((TextView) findViewById(R.id.completion_card_type)).setText(storeTypeName);
        // In refresh mode the coordinate inputs are hidden and the schedule editor is shown, so
        // buildSubmission sends 0.0 coordinates and the schedule JSON instead.
        if (refreshMode) {
            summary.setText("Actualización autorizada\n" + storeName + "\n" + storeTypeName);
            findViewById(R.id.completion_refresh_schedule_section).setVisibility(View.VISIBLE);
            findViewById(R.id.completion_location_title).setVisibility(View.GONE);
            findViewById(R.id.completion_coordinates_row).setVisibility(View.GONE);
            findViewById(R.id.completion_location_button).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.completion_schedule_summary))
                    .setText(refreshSchedule.summary());
            findViewById(R.id.completion_schedule_button).setOnClickListener(v -> {
                // The tag lookup stops a quick double tap from stacking a second schedule editor.
                if (getSupportFragmentManager().findFragmentByTag("public.refresh.schedule")
                        != null) return;
                ScheduleEditorDialogFragment
                        .newInstance(refreshSchedule.toState())
                        .show(getSupportFragmentManager(), "public.refresh.schedule");
            });
            // Registered in every onCreate with this activity as lifecycle owner, so an editor
            // result that arrives after recreation still reaches the new instance. Each result
            // replaces the whole schedule and refreshes its summary.
            getSupportFragmentManager().setFragmentResultListener(ScheduleEditorDialogFragment.REQUEST_KEY, this,
                    (key, bundle) -> {
                        refreshSchedule = WeeklySchedule.fromState(
                                bundle.getIntArray(ScheduleEditorDialogFragment.RESULT_STATE));
                        ((TextView) findViewById(R.id.completion_schedule_summary))
                                .setText(refreshSchedule.summary());
                    });
        }

        findViewById(R.id.completion_photo_button).setOnClickListener(v -> takePicture());
        uin2Preview.setOnClickListener(v -> openUin2Preview());
        findViewById(R.id.completion_location_button).setOnClickListener(v -> requestLocation());
        submit.setOnClickListener(v -> review());
        // A stored photo that belongs to another draft is discarded.
        String previousDraftId = getPreferences(MODE_PRIVATE)
                .getString("image.draft.id", null);
        // draftId is non-null here because of the check above. On first use previousDraftId is
        // null, so sameDraft is false and any leftover artifact is cleared.
        boolean sameDraft = draftId.equals(previousDraftId);
        if (!sameDraft) StoreCaptureImageArtifact.clear(this);
        // The current draft id is stored so the next visit can tell whether the saved photo
        // belongs to it.
        getPreferences(MODE_PRIVATE).edit()
                .putString("image.draft.id", draftId)
                .apply();
        // Any failure while loading the saved photo clears it, and the screen then starts with no
        // photo and no previews.
        try {
            imageEvidence = StoreCaptureImageArtifact.load(this);
            if (imageEvidence != null) showPreviews();
        } catch (Exception ignored) {
            StoreCaptureImageArtifact.clear(this);
        }
    }

    @Override protected void onDestroy() {
        dismissLocationLoading();
        imageExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("in2.client.request.id", clientRequestId);
        outState.putParcelable("in2.camera.uri", cameraUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every shot writes to the same store-front.jpg, so a new capture overwrites the previous raw
     * file. The authority (package name plus ".files") must match a FileProvider declaration, or
     * getUriForFile throws.
     */
    private void takePicture() {
        File directory = new File(getCacheDir(), "camera");
        if (!directory.exists() && !directory.mkdirs()) {
            setStatus("No se pudo preparar la cámara.", true);
            return;
        }
        File file = new File(directory, "store-front.jpg");
        cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
        cameraLauncher.launch(cameraUri);
    }

    /**
     * setBusy disables the buttons while the file is processed, and both outcomes enable them
     * again. The failure text starts with "No ", so setBusy shows it in red; the success text is
     * shown in green.
     */
    private void processPicture(Uri uri) {
        setBusy(true, "Procesando la fotografía…");
        imageExecutor.execute(() -> {
            try {
                StoreCaptureImageArtifact.Evidence evidence = StoreCaptureImageArtifact.save(this, uri);
                runOnUiThread(() -> {
                    imageEvidence = evidence;
                    showPreviews();
                    setBusy(false, "Fotografía lista. Revisa ambas vistas.");
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    imageEvidence = null;
                    setBusy(false, "No se pudo procesar la fotografía.");
                });
            }
        });
    }

    /**
     * Both bitmaps are decoded on the UI thread from the files named in imageEvidence, which must
     * not be null when this is called.
     */
    private void showPreviews() {
        ImageView full = findViewById(R.id.completion_full_preview);
        ImageView card = findViewById(R.id.completion_card_preview);
        full.setImageBitmap(BitmapFactory.decodeFile(imageEvidence.mainFile.getAbsolutePath()));
        card.setImageBitmap(BitmapFactory.decodeFile(imageEvidence.cardFile.getAbsolutePath()));
        findViewById(R.id.completion_full_title).setVisibility(View.VISIBLE);
        full.setVisibility(View.VISIBLE);
        findViewById(R.id.completion_card_title).setVisibility(View.VISIBLE);
        findViewById(R.id.completion_card_container).setVisibility(View.VISIBLE);
        uin2Preview.setVisibility(View.VISIBLE);
    }

    private void openUin2Preview() {
        // The card file is checked again because the evidence can outlive its file on disk.
        if (imageEvidence == null || !imageEvidence.cardFile.isFile()) {
            setStatus("Toma y revisa la fotografía del frente.", true);
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag("public.completion.uin2.preview") != null) return;
        StaffStorefrontMockDialogFragment
                .newInstance(storeName, storeTypeName, imageEvidence.cardFile.getAbsolutePath())
                .show(getSupportFragmentManager(), "public.completion.uin2.preview");
    }

    private void requestLocation() {
        boolean fine = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // If neither permission is held, both are requested together, and the launcher callback
        // decides whether to load the location.
        if (fine || coarse) loadCurrentLocation();
        else locationPermissionLauncher.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        });
    }

    private void loadCurrentLocation() {
        try {
            showLocationLoading();
            setStatus("Obteniendo ubicación…", false);
            // The cancellation token is null, so the request cannot be cancelled from here; an
            // answer that arrives after the screen is destroyed is ignored. If permission was
            // revoked after the check, SecurityException is caught below.
            locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(location -> {
                        // The same guard is used on failure: a late answer must not touch the
                        // dialog or the views of a destroyed screen.
                        if (isDestroyed()) return;
                        dismissLocationLoading();
                        if (location == null) {
                            setStatus("No se obtuvo una ubicación.", true);
                            return;
                        }
                        // Locale.US keeps a dot as the decimal separator, so buildSubmission's
                        // parseDouble can read the text back; for example, 9.9347 is written as
                        // "9.9347000".
                        latitude.setText(String.format(Locale.US, "%.7f", location.getLatitude()));
                        longitude.setText(String.format(Locale.US, "%.7f", location.getLongitude()));
                        setStatus("Ubicación obtenida. Verifícala antes de continuar.", false);
                        // The first callback does nothing, the second runs requestLocation again,
                        // and the third only updates the status; the coordinates are already in
                        // the fields.
                        LocationVerificationDialog.show(this, location.getLatitude(), location.getLongitude(),
                                () -> { },
                                this::requestLocation,
                                () -> setStatus("Ubicación aceptada para el comercio.", false));
                    })
                    .addOnFailureListener(error -> {
                        if (isDestroyed()) return;
                        dismissLocationLoading();
                        setStatus("No se pudo obtener la ubicación.", true);
                    });
        } catch (SecurityException error) {
            // The loading dialog was already shown before the throwing call, so it has to be
            // dismissed here too.
            dismissLocationLoading();
            setStatus("La ubicación no está autorizada.", true);
        }
    }

    private void showLocationLoading() {
        // Dismissing first means a repeated request never leaves an earlier dialog on screen with
        // its reference lost.
        dismissLocationLoading();
        locationLoadingDialog = LocationLoadingDialog.show(this);
    }

    private void dismissLocationLoading() {
        if (locationLoadingDialog != null) {
            locationLoadingDialog.dismiss();
            locationLoadingDialog = null;
        }
    }

    /**
     * buildSubmission shows its own error and returns null when validation fails. The submission
     * is built once and captured by the ENVIAR button, so edits made while the dialog is open are
     * not sent.
     */
    private void review() {
        StoreAdditionClient.Submission submission = buildSubmission();
        if (submission == null) return;
        new AlertDialog.Builder(this)
                .setTitle("Confirma la información")
                .setMessage(refreshMode
                        ? "Se enviarán las nuevas fotografías, el horario y el correo de "
                        + storeName + ". Enviaremos una verificación a "
                        + submission.contactEmail + "."
                        : "Se enviarán la ubicación y las fotografías de " + storeName
                        + ". También enviaremos una verificación a "
                        + submission.contactEmail + ".")
                .setNegativeButton("REVISAR", null)
                .setPositiveButton("ENVIAR", (dialog, which) -> send(submission))
                .show();
    }

    private StoreAdditionClient.Submission buildSubmission() {
        // The email is trimmed and lowercased with Locale.ROOT, so letter case never changes what
        // is sent and no locale-specific case rules apply.
        String contactEmail = email.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (!Patterns.EMAIL_ADDRESS.matcher(contactEmail).matches()) {
            email.setError("Escribe un correo válido.");
            return null;
        }
        // These zeros are the values sent in refresh mode, where coordinates are not read.
        double parsedLatitude = 0.0;
        double parsedLongitude = 0.0;
        String refreshScheduleJson = null;
        if (refreshMode) {
            // The schedule must have no validation error and at least one open day; a week with
            // every day closed is rejected.
            if (refreshSchedule.validationError() != null
                    || !refreshSchedule.hasOpenDay()) {
                setStatus("Define un horario semanal válido.", true);
                return null;
            }
            refreshScheduleJson = refreshSchedule.toProcessorJson();
        } else {
            try {
                // parseDouble rejects empty text and a comma decimal such as "9,93", and both end
                // in the coordinates error.
                parsedLatitude = Double.parseDouble(latitude.getText().toString().trim());
                parsedLongitude = Double.parseDouble(longitude.getText().toString().trim());
            } catch (NumberFormatException error) {
                setStatus("Escribe coordenadas válidas.", true);
                return null;
            }
            // If the helper returns a different longitude, the field is rewritten so the user sees
            // the value that will be checked and sent.
            double normalizedLongitude = CostaRicaCoordinates.normalizeLongitude(
                    parsedLatitude, parsedLongitude);
            if (Double.compare(normalizedLongitude, parsedLongitude) != 0) {
                parsedLongitude = normalizedLongitude;
                longitude.setText(String.format(Locale.US, "%.7f", parsedLongitude));
            }
            // The bounds check runs on the normalized longitude, not on the raw input.
            if (!CostaRicaCoordinates.contains(parsedLatitude, parsedLongitude)) {
                setStatus("La ubicación debe encontrarse dentro de Costa Rica.", true);
                return null;
            }
        }
        // The photo is checked last, so field errors are reported before a missing photo.
        if (imageEvidence == null) {
            setStatus("Toma y revisa la fotografía del frente.", true);
            return null;
        }
        StoreAdditionClient.Submission submission = new StoreAdditionClient.Submission();
        submission.clientRequestId = clientRequestId;
        submission.draftId = draftId;
        submission.claimSecret = claimSecret;
        submission.contactEmail = contactEmail;
        submission.latitude = parsedLatitude;
        submission.longitude = parsedLongitude;
        submission.termsVersion = termsVersion;
        submission.termsSha256 = termsSha256;
        submission.image = imageEvidence;
        submission.refresh = refreshMode;
        submission.scheduleJson = refreshScheduleJson;
        return submission;
    }

    /**
     * Used for the first send and for each resend after a duplicate confirmation. Every callback
     * moves to the UI thread with runOnUiThread before it touches views or fields.
     */
    private void send(StoreAdditionClient.Submission submission) {
        setBusy(true, "Enviando la información y las fotografías…");
        StoreAdditionClient.submit(submission, new StoreAdditionClient.SubmitCallback() {
            @Override public void onSuccess() {
                runOnUiThread(() -> {
                    // The saved photo is cleared only after success, so a failed send keeps the
                    // evidence for another try. Initial registration is recorded only outside
                    // refresh mode.
                    StoreCaptureImageArtifact.clear(PublicCompletionActivity.this);
                    if (!refreshMode) {
                        RegistrationState.markInitialSubmissionSuccessful(
                                PublicCompletionActivity.this, storeName);
                    }
                    setBusy(false, "Información recibida.");
                    showSubmissionSuccess(submission.contactEmail);
                });
            }

            @Override public void onError(String message) {
                // The server message goes through setBusy, which shows it in red only when it
                // starts with "No ".
                runOnUiThread(() -> setBusy(false, message));
            }

            @Override public void onPossibleDuplicate(JSONArray duplicates) {
                runOnUiThread(() -> {
                    setBusy(false, "Confirma si realmente es otro comercio.");
                    showPossibleDuplicate(submission, duplicates);
                });
            }
        });
    }

    private void showPossibleDuplicate(StoreAdditionClient.Submission submission,
                                       JSONArray duplicates) {
        // A screen closed while sending has no window left for a dialog.
        if (isDestroyed()) return;
        StringBuilder message = new StringBuilder(
                "Existe un comercio con nombre semejante a menos de 30 metros:\n\n");
        // Entries that are not JSON objects are skipped. Missing values fall back to "Comercio"
        // and id 0, and a missing distance is formatted as "NaN". A distance of 12.345 shows as
        // "12.3 m".
        for (int index = 0; index < duplicates.length(); index++) {
            JSONObject duplicate = duplicates.optJSONObject(index);
            if (duplicate == null) continue;
            message.append("• ").append(duplicate.optString("name", "Comercio"))
                    .append(" (Store #").append(duplicate.optInt("storeId")).append(", ")
                    .append(String.format(Locale.US, "%.1f",
                            duplicate.optDouble("distanceMeters")))
                    .append(" m)\n");
        }
        message.append("\n¿Confirmas que deseas enviar un comercio diferente?");
        new AlertDialog.Builder(this)
                .setTitle("Posible comercio duplicado")
                .setMessage(message.toString())
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("SÍ, ENVIAR", (dialog, which) -> {
                    // The flag is set on the same submission object, so the resend keeps the
                    // client request id and every other field.
                    submission.confirmPossibleDuplicate = true;
                    send(submission);
                })
                .show();
    }

    private void showSubmissionSuccess(String contactEmail) {
        // A screen closed while sending has no window left for a dialog; the stored photo and
        // registration state were already updated.
        if (isDestroyed()) return;
        View content = getLayoutInflater().inflate(
                R.layout.dialog_public_submission_success, null, false);
        ((TextView) content.findViewById(R.id.submission_success_email)).setText(
                "Ahora recibirá en " + contactEmail
                        + " un correo enviado por tiendas@comercios.example. "
                        + (refreshMode
                        ? "Al confirmarlo se reemplazarán las fotos, el horario y el correo autorizados."
                        : ""));
        // The dialog cannot be cancelled, so the only way out is FINALIZAR. finishAffinity
        // finishes this activity and the ones below it in the task that share its affinity.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Información recibida")
                .setView(content)
                .setCancelable(false)
                .setPositiveButton("FINALIZAR", (dialogInterface, which) -> finishAffinity())
                .create();
        dialog.setOnShowListener(shown -> keepDialogInsideSystemBars(dialog));
        dialog.show();
    }

    /**
     * Makes the dialog window fit inside the system bars, resize for the soft keyboard and, on API
     * 28 and above, stay out of the display cutout.
     */
    private static void keepDialogInsideSystemBars(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        WindowCompat.setDecorFitsSystemWindows(window, true);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            window.setAttributes(attributes);
        }
    }

    /**
     * The red or green colour comes from the text: only messages starting with "No " count as
     * errors, and a null message counts as a non-error.
     */
    private void setBusy(boolean busy, String message) {
        submit.setEnabled(!busy);
        findViewById(R.id.completion_photo_button).setEnabled(!busy);
        findViewById(R.id.completion_location_button).setEnabled(!busy);
        uin2Preview.setEnabled(!busy);
        setStatus(message, message != null && message.startsWith("No "));
    }

    private void setStatus(String message, boolean error) {
        // A null message clears the status text instead of showing "null".
        status.setText(message == null ? "" : message);
        status.setTextColor(ContextCompat.getColor(this,
                error ? android.R.color.holo_red_dark : R.color.in2_green));
    }
}
