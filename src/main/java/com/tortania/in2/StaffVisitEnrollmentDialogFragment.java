/*
 * Runs a full-screen dialog where staff enroll a visited store, collecting name, phone, email,
 * business type, weekly schedule, coordinates and a storefront photo. Each step copies the form
 * into one StaffVisitDraftStore draft, so the draft is restored when the dialog is created and
 * saved again on close and on stop. The type and schedule pickers are child dialogs that report
 * back through fragment result listeners. Location comes from the fused location client after a
 * permission check, and the photo comes from the camera contract and is processed on a single
 * background thread. Submitting saves, validates, asks for confirmation and calls StaffApiClient,
 * with a second confirmed call when the server reports a possible duplicate.
 */
package com.tortania.in2;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are read and written on the main thread; the image executor reaches views only through
 * status.post. savePartial mirrors most of these fields into the shared draft object.
 */
public final class StaffVisitEnrollmentDialogFragment extends DialogFragment {
    /**
     * Bundle keys under which newInstance stores the registration week and the weekly count.
     */
    private static final String ARG_MOTOR_WEEK = "staff.visit.motor.week";
    private static final String ARG_MOTOR_COUNT = "staff.visit.motor.count";
    /**
     * Package-visible keys, so other classes in the package can refer to the same request and
     * result names.
     */
    static final String MOTOR_TRACKING_REQUEST_KEY = "staff.visit.motor.tracking";
    static final String RESULT_WEEKLY_COUNT = "weekly.count";
    static final String RESULT_REGISTRATION_WEEK = "registration.week";
    /**
     * Tags for child dialogs; openType, openSchedule and openMock look them up so a double tap
     * cannot stack a second copy.
     */
    private static final String SCHEDULE_TAG = "staff.visit.schedule";
    private static final String TYPE_TAG = "staff.visit.type";
    private static final String MOCK_TAG = "staff.visit.mock";
    /**
     * Hint shown while the phone field is unfocused; onPhoneFocusChanged blanks it on focus and
     * restores it on blur.
     */
    private static final String MOTOR_PHONE_HINT = "Teléfono - si puedes verlo";
    private static final long MOTOR_TYPING_SETTLE_MS = 700L;
    /**
     * One worker thread, so photo jobs run one at a time in submission order; onDestroy calls
     * shutdownNow, which interrupts a running job and drops queued ones.
     */
    private final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
    private EditText storeName;
    private EditText phone;
    private EditText email;
    private EditText latitude;
    private EditText longitude;
    private TextView typeSummary;
    private TextView scheduleSummary;
    private TextView status;
    private MaterialButton saveButton;
    private MaterialButton previewButton;
    private MaterialButton submitButton;
    private MaterialButton typeConfirmButton;
    private MaterialButton typeButton;
    private MaterialButton photoButton;
    /**
     * The error dialog currently on screen, kept so that showErrorDialog can skip a repeat of the
     * same message and replace a different one.
     */
    private AlertDialog errorDialog;
    /**
     * At most one loading dialog exists because showLocationLoading dismisses the previous one
     * first.
     */
    private AlertDialog locationLoadingDialog;
    private FusedLocationProviderClient locationClient;
    /**
     * True only once location updates are registered; onDestroy unregisters motorLocationCallback
     * only when this is set.
     */
    private boolean motorLocationUpdatesStarted;
    /**
     * Newest known fix, written by the update callback and by fixMotorLocation and read by
     * fixMotorLocationForPhoto through isRecent.
     */
    private Location latestMotorLocation;
    private View contentView;
    /**
     * The store and the single draft object it loaded; every save writes the current form into
     * this same object before persisting it.
     */
    private StaffVisitDraftStore draftStore;
    private StaffVisitDraftStore.Draft draft;
    /**
     * Starts from defaults; scheduleConfigured, not this value, decides whether the schedule
     * counts as entered.
     */
    private WeeklySchedule schedule = WeeklySchedule.defaults();
    /**
     * Content URI of the file the camera writes into; it is kept in the instance state so a result
     * that arrives after recreation can still be processed.
     */
    private Uri cameraUri;
    /**
     * The stored copy of the processed photo; null means there is no usable photo and
     * validationError blocks submission.
     */
    private StoreCaptureImageArtifact.Evidence imageEvidence;
    private boolean scheduleConfigured;
    /**
     * Location evidence flags: captured by the app, accepted by the user, verification map opened.
     * The accepted strings below snapshot the field text at the moment of acceptance.
     */
    private boolean locationCapturedByApp;
    private boolean locationAccepted;
    private boolean locationMapOpened;
    private String acceptedLatitude = "";
    private String acceptedLongitude = "";
    /**
     * Current business type selection; zero ids make BusinessCatalog lookups fail, so the summary
     * reads as pending.
     */
    private int categoryId;
    private int storeTypeId;
    /**
     * Ids of a type inferred from the name; zero means nothing is inferred. isCurrentTypeInferred
     * compares them with the current selection.
     */
    private int inferredCategoryId;
    private int inferredStoreTypeId;
    private String restoredStoreName = "";
    private boolean typeConfirmed;
    private boolean applyingInferredType;
    /**
     * True only while restoreDraft sets the name text, marking that write as a restore rather than
     * user typing.
     */
    private boolean restoringDraft;
    /**
     * Set only after a submission whose email verification was queued; it stops onStop from
     * writing back the draft that was just cleared.
     */
    private boolean completed;
    /**
     * Main-looper handler for guidance runnables; onDestroy removes everything still pending on
     * it.
     */
    private final Handler guidanceHandler = new Handler(Looper.getMainLooper());
    private final Runnable motorTypeGuidance = () -> {};
    private boolean manualTypeSelectedThisSession;
    /**
     * Keeps only non-null fixes, so an update batch without a last location leaves the previous
     * fix in place.
     */
    private final LocationCallback motorLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            Location lastLocation = result.getLastLocation();
            if (lastLocation != null) latestMotorLocation = lastLocation;
        }
    };
    /**
     * Registered during construction, as registerForActivityResult must be called before the
     * fragment is created.
     */
    private final ActivityResultLauncher<Uri> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            taken -> {
                // Only a successful capture with a known URI is processed; a cancelled camera or a
                // lost URI reports that no photo was taken.
                if (taken && cameraUri != null) {
                    processPicture(cameraUri);
                    return;
                }
                setStatus("No se tomó ninguna fotografía.", true);
            });
    private final ActivityResultLauncher<String[]> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // Either the fine or the coarse grant is enough to continue; only when both are
                // refused does the flow stop with an error.
                if (!Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))
                        && !Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    setStatus("La ubicación no fue autorizada.", true);
                    return;
                }
                loadCurrentLocation();
            });

    /**
     * The values go into arguments rather than constructor parameters so they survive the
     * framework recreating the fragment with its no-argument constructor.
     */
    static StaffVisitEnrollmentDialogFragment newInstance(int registrationWeek, int weeklyCount) {
        StaffVisitEnrollmentDialogFragment fragment = new StaffVisitEnrollmentDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_MOTOR_WEEK, registrationWeek);
        arguments.putInt(ARG_MOTOR_COUNT, weeklyCount);
        fragment.setArguments(arguments);
        return fragment;
    }

    void updateMotorTitle(int weeklyCount, int registrationWeek) {}

    private void processCameraPicture() {
        processPicture(cameraUri);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated without a parent because the view is handed to the AlertDialog below.
        contentView = getLayoutInflater().inflate(R.layout.dialog_staff_visit_enrollment, null, false);
        SafeInsets.applyTopAndBottom(contentView);
        // Order matters: views must be bound before restoreDraft writes into them, and the draft
        // must be loaded before it is restored.
        bind(contentView);
        draftStore = new StaffVisitDraftStore(requireContext());
        draft = draftStore.load();
        restoreDraft();
        // The camera file is kept across recreation, so a photo taken meanwhile is still found.
        if (savedInstanceState != null) cameraUri = savedInstanceState.getParcelable("staff.visit.camera.uri");
        locationClient = LocationServices.getFusedLocationProviderClient(requireContext());

        // A manual pick zeroes the inferred ids, so isCurrentTypeInferred turns false and the
        // saved draft records the type as chosen rather than inferred. It also marks the type
        // confirmed and snapshots the current name.
        getChildFragmentManager().setFragmentResultListener(
                BusinessTypeSelectorDialogFragment.REQUEST_KEY,
                this,
                (requestKey, result) -> {
                    categoryId = result.getInt(BusinessTypeSelectorDialogFragment.RESULT_CATEGORY_ID);
                    storeTypeId = result.getInt(BusinessTypeSelectorDialogFragment.RESULT_STORE_TYPE_ID);
                    inferredCategoryId = 0;
                    inferredStoreTypeId = 0;
                    manualTypeSelectedThisSession = true;
                    restoredStoreName = value(storeName);
                    typeConfirmed = true;
                    refreshTypeSummary();
                    refreshTypeConfirmationControl();
                    animateTypeSummary();
                    savePartial(false);
                    guideToPhotoButton();
                });
        // The schedule counts as configured only when the editor returns a non-null array of
        // exactly STATE_SIZE entries. Otherwise the summary shows pending and savePartial stores
        // an empty state.
        getChildFragmentManager().setFragmentResultListener(
                ScheduleEditorDialogFragment.REQUEST_KEY,
                this,
                (requestKey, result) -> {
                    int[] state = result.getIntArray(ScheduleEditorDialogFragment.RESULT_STATE);
                    schedule = WeeklySchedule.fromState(state);
                    scheduleConfigured = state != null
                            && state.length == WeeklySchedule.STATE_SIZE;
                    refreshScheduleSummary();
                    savePartial(false);
                });
        typeButton.setOnClickListener(view -> openType());
        typeConfirmButton.setOnClickListener(view -> confirmSelectedType());
        contentView.findViewById(R.id.staff_visit_schedule_button).setOnClickListener(view -> openSchedule());
        contentView.findViewById(R.id.staff_visit_location_button).setOnClickListener(view -> requestLocation());
        photoButton.setOnClickListener(view -> takePicture());
        saveButton.setOnClickListener(view -> savePartial(true));
        previewButton.setOnClickListener(view -> openMock());
        // The submit button goes through reviewAfterRequiredMotorLocation, which hands over to
        // reviewAndSubmit.
        submitButton.setOnClickListener(view -> reviewAfterRequiredMotorLocation());
        // These buttons cast the host to StaffDraftActivity, so the fragment must be shown from
        // that activity; a null activity (detached) does nothing.
        contentView.findViewById(R.id.staff_visit_motor_weekly_top_button).setOnClickListener(view -> {
            StaffDraftActivity activity = (StaffDraftActivity) getActivity();
            if (activity != null) activity.openMotorWeeklyTop();
        });
        contentView.findViewById(R.id.staff_visit_motor_private_portal_button).setOnClickListener(view -> {
            StaffDraftActivity activity = (StaffDraftActivity) getActivity();
            if (activity != null) activity.openMotorPrivatePortal(view);
        });
        contentView.findViewById(R.id.staff_visit_motor_password_change_button).setOnClickListener(view -> {
            StaffDraftActivity activity = (StaffDraftActivity) getActivity();
            if (activity != null) activity.openMotorPasswordChange();
        });
        contentView.findViewById(R.id.staff_visit_motor_referral_button).setOnClickListener(view -> {
            StaffDraftActivity activity = (StaffDraftActivity) getActivity();
            if (activity != null) activity.openMotorReferral();
        });

        // The dialog is created before the close listener so that the listener can refer to it.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(contentView)
                .create();
        // Close saves silently before dismissing; onStop saves again unless the submission
        // completed.
        contentView.findViewById(R.id.staff_visit_close_button).setOnClickListener(view -> {
            savePartial(false);
            dialog.dismiss();
        });
        return dialog;
    }

    /**
     * Views are resolved once here; the rest of the class assumes these fields are non-null after
     * onCreateDialog.
     */
    private void bind(View root) {
        storeName = root.findViewById(R.id.staff_visit_name);
        phone = root.findViewById(R.id.staff_visit_phone);
        email = root.findViewById(R.id.staff_visit_email);
        latitude = root.findViewById(R.id.staff_visit_latitude);
        longitude = root.findViewById(R.id.staff_visit_longitude);
        typeSummary = root.findViewById(R.id.staff_visit_type_summary);
        scheduleSummary = root.findViewById(R.id.staff_visit_schedule_summary);
        status = root.findViewById(R.id.staff_visit_status);
        saveButton = root.findViewById(R.id.staff_visit_save_button);
        previewButton = root.findViewById(R.id.staff_visit_mock_button);
        submitButton = root.findViewById(R.id.staff_visit_submit_button);
        typeConfirmButton = root.findViewById(R.id.staff_visit_type_confirm_button);
        typeButton = root.findViewById(R.id.staff_visit_type_button);
        photoButton = root.findViewById(R.id.staff_visit_photo_button);
    }

    /**
     * Leaving the field with at least two trimmed characters reposts the guidance runnable.
     * Removing it first leaves at most one pending run; for example "Ab" posts it, while " A "
     * (length 1 after trimming) does not.
     */
    private void onStoreNameFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus && value(storeName).length() >= 2) {
            guidanceHandler.removeCallbacks(motorTypeGuidance);
            guidanceHandler.post(motorTypeGuidance);
        }
    }

    private void onPhoneFocusChanged(View view, boolean hasFocus) {
        // Same rule as the name field, plus the hint swap so the hint never overlaps typed digits.
        phone.setHint(hasFocus ? "" : MOTOR_PHONE_HINT);
        if (!hasFocus && value(storeName).length() >= 2) {
            guidanceHandler.removeCallbacks(motorTypeGuidance);
            guidanceHandler.post(motorTypeGuidance);
        }
    }

    private void clearRestoredTypeForNewName(String currentName) {}

    private void scheduleMotorTypeGuidance(String currentName) {}

    /**
     * Copies every draft field into the views and state. A null store name becomes empty, the type
     * is treated as confirmed whatever the draft says, and inferred ids are cleared.
     */
    private void restoreDraft() {
        restoredStoreName = draft.storeName == null ? "" : draft.storeName;
        restoringDraft = true;
        storeName.setText(restoredStoreName);
        restoringDraft = false;
        phone.setText(CostaRicaPhone.forDisplay(draft.phone));
        email.setText(draft.email);
        latitude.setText(draft.latitude);
        longitude.setText(draft.longitude);
        locationCapturedByApp = draft.locationCapturedByApp;
        locationAccepted = draft.locationAccepted;
        locationMapOpened = draft.locationMapOpened;
        acceptedLatitude = draft.acceptedLatitude;
        acceptedLongitude = draft.acceptedLongitude;
        categoryId = draft.categoryId;
        storeTypeId = draft.storeTypeId;
        typeConfirmed = true;
        inferredCategoryId = 0;
        inferredStoreTypeId = 0;
        // A draft flagged as configured still falls back to defaults unless its state has exactly
        // STATE_SIZE entries; a three-entry state, for example, restores as "Horario pendiente".
        scheduleConfigured = draft.scheduleConfigured
                && draft.scheduleState.length == WeeklySchedule.STATE_SIZE;
        schedule = scheduleConfigured
                ? WeeklySchedule.fromState(draft.scheduleState)
                : WeeklySchedule.defaults();
        refreshTypeSummary();
        refreshTypeConfirmationControl();
        refreshScheduleSummary();
        // A photo that fails to load is dropped and reported, so validation later asks for a new
        // one instead of submitting a broken file.
        try {
            imageEvidence = draftStore.loadImages();
            if (imageEvidence != null) showImage();
        } catch (Exception exception) {
            imageEvidence = null;
            setStatus("La fotografía local no pudo recuperarse. Tómala nuevamente.", true);
        }
    }

    /**
     * Opens the selector with the current ids preselected, but only if none is already showing
     * under TYPE_TAG.
     */
    private void openType() {
        if (getChildFragmentManager().findFragmentByTag(TYPE_TAG) == null) {
            BusinessTypeSelectorDialogFragment.newInstance(categoryId, storeTypeId)
                    .show(getChildFragmentManager(), TYPE_TAG);
        }
    }

    private void openSchedule() {
        if (getChildFragmentManager().findFragmentByTag(SCHEDULE_TAG) == null) {
            // The editor receives the current state, which is defaults when nothing has been
            // configured.
            ScheduleEditorDialogFragment.newInstance(schedule.toState())
                    .show(getChildFragmentManager(), SCHEDULE_TAG);
        }
    }

    /**
     * Both the category and the type must resolve; otherwise the summary reads "Tipo pendiente".
     * When both resolve it shows two lines, category name then type name.
     */
    private void refreshTypeSummary() {
        BusinessCatalog.Category category = BusinessCatalog.category(categoryId);
        BusinessCatalog.StoreType type = BusinessCatalog.storeType(categoryId, storeTypeId);
        typeSummary.setText(category == null || type == null
                ? "Tipo pendiente"
                : category.name + "\n" + type.name);
    }

    private void refreshScheduleSummary() {
        scheduleSummary.setText(scheduleConfigured ? schedule.summary() : "Horario pendiente");
    }

    /**
     * An invalid category and type pair reports an error and opens the selector instead of
     * confirming.
     */
    private void confirmSelectedType() {
        if (!BusinessCatalog.isValidPair(categoryId, storeTypeId)) {
            setStatus("Selecciona primero la categoría y el tipo de negocio.", true);
            openType();
            return;
        }
        typeConfirmed = true;
        refreshTypeConfirmationControl();
        animateTypeSummary();
        setStatus("Tipo de negocio confirmado.", false);
        guideToPhotoButton();
    }

    private void guideToPhotoButton() {}

    private void guideAfterPhoto() {}

    private void flashPhotoButton() {
        flashButton(photoButton, null);
    }

    private void flashSubmitButton() {
        flashButton(submitButton, null);
    }

    /**
     * Runs onDone at once when the button is null or not visible, so chained callers still
     * continue. Any running animation is cancelled and alpha and scale are reset first, so
     * overlapping flashes start from rest.
     */
    private void flashButton(View button, Runnable onDone) {
        if (button == null || button.getVisibility() != View.VISIBLE) {
            if (onDone != null) onDone.run();
            return;
        }
        button.animate().cancel();
        button.setAlpha(1f);
        button.setScaleX(1f);
        button.setScaleY(1f);

        // Material buttons get guidance colors and a 2dp outline (for example 6 px at density 3)
        // for the pulse; the original tints and width are captured first and restored when the
        // pulses end.
        if (button instanceof MaterialButton) {
            MaterialButton materialButton = (MaterialButton) button;
            ColorStateList originalBackground = materialButton.getBackgroundTintList();
            ColorStateList originalText = materialButton.getTextColors();
            ColorStateList originalStroke = materialButton.getStrokeColor();
            int originalStrokeWidth = materialButton.getStrokeWidth();

            materialButton.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), R.color.in2_guidance)));
            materialButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.in2_navy));
            materialButton.setStrokeColor(ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), R.color.in2_navy)));
            materialButton.setStrokeWidth(Math.round(2f
                    * getResources().getDisplayMetrics().density));
            pulseButton(button, 2, () -> {
                materialButton.setBackgroundTintList(originalBackground);
                materialButton.setTextColor(originalText);
                materialButton.setStrokeColor(originalStroke);
                materialButton.setStrokeWidth(originalStrokeWidth);
                if (onDone != null) onDone.run();
            });
            return;
        }

        pulseButton(button, 2, onDone);
    }

    /**
     * Recurses once per pass: 140 ms down to alpha 0.72 and scale 0.955, then 180 ms back up. Two
     * passes therefore take about 640 ms before the view is reset and onDone runs.
     */
    private void pulseButton(View target, int remainingPasses, Runnable onDone) {
        if (remainingPasses <= 0) {
            target.setAlpha(1f);
            target.setScaleX(1f);
            target.setScaleY(1f);
            if (onDone != null) onDone.run();
            return;
        }
        target.animate()
                .alpha(0.72f)
                .scaleX(0.955f)
                .scaleY(0.955f)
                .setDuration(140L)
                .withEndAction(() -> target.animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(180L)
                        .withEndAction(() -> pulseButton(target, remainingPasses - 1, onDone))
                        .start())
                .start();
    }

    /**
     * True only when both inferred ids are positive and match the selection. Inferred (3, 12) with
     * current (3, 12) is true, and any manual pick zeroes the inferred ids, making it false.
     */
    private boolean isCurrentTypeInferred() {
        return inferredCategoryId > 0
                && inferredStoreTypeId > 0
                && categoryId == inferredCategoryId
                && storeTypeId == inferredStoreTypeId;
    }

    /**
     * Hides the confirm button; the null check covers calls made before bind.
     */
    private void refreshTypeConfirmationControl() {
        if (typeConfirmButton == null) return;
        typeConfirmButton.setVisibility(View.GONE);
    }

    /**
     * Starts the summary dim and slightly shrunk, then animates it back over 180 ms so a type
     * change is noticeable.
     */
    private void animateTypeSummary() {
        typeSummary.animate().cancel();
        typeSummary.setAlpha(0.45f);
        typeSummary.setScaleX(0.97f);
        typeSummary.setScaleY(0.97f);
        typeSummary.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(180L)
                .start();
    }

    private void inferMotorBusinessType(String currentName) {}

    private void startMotorLocationCapture() {}

    /**
     * Permission is requested only when neither fine nor coarse is granted; the launcher callback
     * calls loadCurrentLocation after a grant.
     */
    private void requestLocation() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            locationPermissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
            return;
        }
        loadCurrentLocation();
    }

    /**
     * Ignores null so that a missing fix never erases the last good one.
     */
    private void keepMotorLocation(Location location) {
        if (location != null) latestMotorLocation = location;
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Age is measured on the elapsed-realtime clock, so changes to the wall clock do not affect
     * it. Ages from 0 to 120 s pass: a 90 s old fix gives 90e9 ns, which is within 120e9. A
     * negative age (fix stamped ahead of the clock) is rejected.
     */
    private boolean isRecent(Location location) {
        if (location == null) return false;
        long ageNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return ageNanos >= 0L && ageNanos <= TimeUnit.SECONDS.toNanos(120);
    }

    /**
     * Writes seven decimals in Locale.US so the separator is a dot that Double.parseDouble accepts
     * later; for example 9.93 becomes "9.9300000". The fix counts as captured and accepted at
     * once, with the accepted strings equal to the field text, and the draft is saved.
     */
    private void fixMotorLocation(Location location) {
        latestMotorLocation = location;
        latitude.setText(String.format(Locale.US, "%.7f", location.getLatitude()));
        longitude.setText(String.format(Locale.US, "%.7f", location.getLongitude()));
        locationCapturedByApp = true;
        locationAccepted = true;
        locationMapOpened = false;
        acceptedLatitude = value(latitude);
        acceptedLongitude = value(longitude);
        savePartial(false);
    }

    /**
     * Reuses the last fix if it passes isRecent; otherwise it requests a fresh one and runs
     * onReady whether or not a fix arrives.
     */
    private void fixMotorLocationForPhoto(Runnable onReady) {
        if (isRecent(latestMotorLocation)) {
            fixMotorLocation(latestMotorLocation);
            onReady.run();
            return;
        }
        acquireCurrentMotorLocation(onReady, onReady);
    }

    private void reviewAfterRequiredMotorLocation() {
        reviewAndSubmit();
    }

    /**
     * Submission proceeds only with a fix; without one the error is shown and nothing is sent.
     */
    private void acquireMotorLocationForSubmission() {
        acquireCurrentMotorLocation(
                this::reviewAndSubmit,
                () -> setStatus("No se obtuvo la ubicación actual. No se enviará el comercio.", true));
    }

    /**
     * A null cancellation token means the request cannot be cancelled. A success carrying a null
     * location is handled like a failure, and a SecurityException from a missing permission also
     * ends in onNoLocation.
     */
    private void acquireCurrentMotorLocation(Runnable onReady, Runnable onNoLocation) {
        try {
            showLocationLoading();
            setStatus("Obteniendo la ubicación actual…", false);
            locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(location -> {
                        dismissLocationLoading();
                        if (location == null) onNoLocation.run();
                        else {
                            fixMotorLocation(location);
                            onReady.run();
                        }
                    })
                    .addOnFailureListener(exception -> {
                        dismissLocationLoading();
                        onNoLocation.run();
                    });
        } catch (SecurityException exception) {
            dismissLocationLoading();
            onNoLocation.run();
        }
    }

    /**
     * Unlike the automatic capture, this resets acceptance and asks the user to verify the point
     * on LocationVerificationDialog. Its callbacks record that the map was opened, retry through
     * requestLocation, or accept by snapshotting the current field text.
     */
    private void loadCurrentLocation() {
        try {
            showLocationLoading();
            setStatus("Obteniendo la ubicación actual…", false);
            locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(location -> {
                        // An answer that arrives after the dialog is gone is ignored.
                        if (!isAdded()) return;
                        dismissLocationLoading();
                        if (location == null) {
                            setStatus("No se obtuvo una ubicación. Intenta nuevamente.", true);
                            return;
                        }
                        // Coordinates use the same seven-decimal Locale.US format as
                        // fixMotorLocation, so parsing and comparison of accepted text behave
                        // alike.
                        latitude.setText(String.format(Locale.US, "%.7f", location.getLatitude()));
                        longitude.setText(String.format(Locale.US, "%.7f", location.getLongitude()));
                        locationCapturedByApp = true;
                        locationAccepted = false;
                        locationMapOpened = false;
                        acceptedLatitude = "";
                        acceptedLongitude = "";
                        setStatus("Ubicación obtenida. Verifícala antes de continuar.", false);
                        LocationVerificationDialog.show(
                                requireContext(),
                                location.getLatitude(),
                                location.getLongitude(),
                                () -> {
                                    locationMapOpened = true;
                                    savePartial(false);
                                },
                                this::requestLocation,
                                () -> {
                                    acceptedLatitude = value(latitude);
                                    acceptedLongitude = value(longitude);
                                    locationAccepted = true;
                                    savePartial(false);
                                    setStatus("Ubicación aceptada para el comercio.", false);
                                }
                        );
                    })
                    .addOnFailureListener(exception -> {
                        // Same guard as the success path: a failure reported after detach is
                        // ignored.
                        if (!isAdded()) return;
                        dismissLocationLoading();
                        setStatus("No se pudo obtener la ubicación actual.", true);
                    });
        } catch (SecurityException exception) {
            dismissLocationLoading();
            setStatus("La ubicación no está autorizada.", true);
        }
    }

    /**
     * Dismisses any earlier loading dialog first, so repeated requests never leave an orphaned one
     * on screen.
     */
    private void showLocationLoading() {
        dismissLocationLoading();
        locationLoadingDialog = LocationLoadingDialog.show(requireContext());
    }

    /**
     * Safe to call repeatedly; the reference is cleared so a second call does nothing.
     */
    private void dismissLocationLoading() {
        if (locationLoadingDialog == null) return;
        locationLoadingDialog.dismiss();
        locationLoadingDialog = null;
    }

    /**
     * The capture file has a fixed name in the cache, so each capture overwrites the previous raw
     * photo. The authority must match the app's declared FileProvider, or getUriForFile throws.
     */
    private void takePicture() {
        File directory = new File(requireContext().getCacheDir(), "camera");
        if (!directory.exists() && !directory.mkdirs()) {
            setStatus("No se pudo preparar la cámara.", true);
            return;
        }
        File photo = new File(directory, "store-front.jpg");
        cameraUri = FileProvider.getUriForFile(
                requireContext(),
                requireContext().getPackageName() + ".files",
                photo);
        cameraLauncher.launch(cameraUri);
    }

    /**
     * Processing runs on the single image thread. The transient result is first copied into the
     * draft store, and only that stored copy becomes imageEvidence. On any failure imageEvidence
     * is cleared, so validation asks for a new photo. The result reaches the views through the
     * status view, which drops it once the dialog is closed.
     */
    private void processPicture(Uri sourceUri) {
        setBusy(true, "Procesando y guardando la fotografía…");
        // The context is taken on the main thread so the worker never calls requireContext, which
        // throws once the fragment is detached.
        Context context = requireContext();
        imageExecutor.execute(() -> {
            try {
                StoreCaptureImageArtifact.Evidence transientEvidence =
                        StoreCaptureImageArtifact.save(context, sourceUri);
                StoreCaptureImageArtifact.Evidence localEvidence =
                        draftStore.saveImages(transientEvidence);
                status.post(() -> {
                    imageEvidence = localEvidence;
                    showImage();
                    setBusy(false, "Fotografía guardada localmente.");
                    guideAfterPhoto();
                });
            } catch (Exception exception) {
                status.post(() -> {
                    imageEvidence = null;
                    setBusy(false, "No se pudo procesar o guardar la fotografía.");
                });
            }
        });
    }

    /**
     * Decodes the main and card files on the calling thread and fills the card with the name or
     * "Tu comercio" and the type or "Tipo de comercio". It then makes the photo titles, preview
     * and card visible.
     */
    private void showImage() {
        ImageView fullPhoto = contentView.findViewById(R.id.staff_visit_full_preview);
        ImageView cardPhoto = contentView.findViewById(R.id.staff_visit_card_preview);
        fullPhoto.setImageBitmap(BitmapFactory.decodeFile(imageEvidence.mainFile.getAbsolutePath()));
        cardPhoto.setImageBitmap(BitmapFactory.decodeFile(imageEvidence.cardFile.getAbsolutePath()));
        ((TextView) contentView.findViewById(R.id.staff_visit_card_name))
                .setText(value(storeName).isEmpty() ? "Tu comercio" : value(storeName));
        BusinessCatalog.StoreType type = BusinessCatalog.storeType(categoryId, storeTypeId);
        ((TextView) contentView.findViewById(R.id.staff_visit_card_type))
                .setText(type == null ? "Tipo de comercio" : type.name);
        contentView.findViewById(R.id.staff_visit_full_title).setVisibility(View.VISIBLE);
        fullPhoto.setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.staff_visit_card_title).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.staff_visit_card_container).setVisibility(View.VISIBLE);
    }

    /**
     * Saves first, so the preview works from the same data as the draft, then opens at most one
     * preview. Without a photo it passes an empty card path.
     */
    private void openMock() {
        savePartial(false);
        if (getChildFragmentManager().findFragmentByTag(MOCK_TAG) != null) return;
        BusinessCatalog.StoreType type = BusinessCatalog.storeType(categoryId, storeTypeId);
        String cardPath = imageEvidence == null ? "" : imageEvidence.cardFile.getAbsolutePath();
        StaffStorefrontMockDialogFragment.newInstance(
                value(storeName).isEmpty() ? "Tu comercio" : value(storeName),
                type == null ? "Tipo de comercio" : type.name,
                cardPath
        ).show(getChildFragmentManager(), MOCK_TAG);
    }

    /**
     * Returns false without saving until onCreateDialog has set up the store and draft. Acceptance
     * is stored only when both accepted strings are non-empty; for example accepted with an empty
     * latitude stores false and blanks both strings. Only the save button passes showMessage as
     * true.
     */
    private boolean savePartial(boolean showMessage) {
        if (draftStore == null || draft == null) return false;
        draft.storeName = value(storeName);
        draft.phone = value(phone);
        draft.email = value(email);
        draft.categoryId = categoryId;
        draft.storeTypeId = storeTypeId;
        draft.typeConfirmed = typeConfirmed;
        draft.typeInferred = isCurrentTypeInferred();
        draft.scheduleConfigured = scheduleConfigured;
        draft.scheduleState = scheduleConfigured ? schedule.toState() : new int[0];
        draft.latitude = value(latitude);
        draft.longitude = value(longitude);
        draft.locationCapturedByApp = locationCapturedByApp;
        draft.locationAccepted = locationAccepted
                && !acceptedLatitude.isEmpty()
                && !acceptedLongitude.isEmpty();
        draft.locationMapOpened = locationMapOpened;
        draft.acceptedLatitude = draft.locationAccepted ? acceptedLatitude : "";
        draft.acceptedLongitude = draft.locationAccepted ? acceptedLongitude : "";
        boolean saved = draftStore.save(draft);
        if (showMessage) {
            setStatus(saved
                            ? "Información guardada localmente en este teléfono."
                            : "NO SE GUARDÓ LA INFORMACIÓN. Intenta nuevamente.",
                    !saved);
        }
        return saved;
    }

    /**
     * The draft must be saved before anything is sent; a failed save stops here. Validation comes
     * next, and the store is created only after INCLUIR is pressed in the confirmation dialog.
     */
    private void reviewAndSubmit() {
        if (!savePartial(false)) {
            setStatus("NO SE GUARDÓ LA INFORMACIÓN. No se enviará el comercio.", true);
            return;
        }
        String error = validationError();
        if (error != null) {
            setStatus(error, true);
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("Crear comercio directamente")
                .setMessage("Se creará " + value(storeName)
                        + " inmediatamente con su ubicación, horario, teléfono y fotografía. El correo recibirá una verificación. Este proceso no crea un borrador.")
                .setNegativeButton("REVISAR", null)
                .setPositiveButton("INCLUIR", (dialog, which) -> submit())
                .show();
    }

    private void openTypeFromReview(DialogInterface dialog, int which) {
        openType();
    }

    private void confirmTypeAndReview(DialogInterface dialog, int which) {
        typeConfirmed = true;
        refreshTypeConfirmationControl();
        animateTypeSummary();
        reviewAndSubmit();
    }

    /**
     * Checks run in a fixed order and the first failing rule's message is returned: name of at
     * least two characters, phone, email, type pair, schedule, coordinates, then photo.
     */
    private String validationError() {
        if (value(storeName).length() < 2) return "Escribe el nombre del comercio.";
        if (!CostaRicaPhone.isValid(value(phone))) {
            return "El teléfono debe contener exactamente ocho dígitos.";
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(value(email)).matches()) {
            return "Escribe un correo de contacto válido.";
        }
        if (!BusinessCatalog.isValidPair(categoryId, storeTypeId)) return "Selecciona la categoría y el tipo de negocio.";
        // An unconfigured schedule gets the generic message; a configured but invalid one reports
        // the schedule's own error.
        if (!scheduleConfigured || schedule.validationError() != null) {
            return schedule.validationError() == null
                    ? "Agrega un horario semanal válido."
                    : schedule.validationError();
        }
        // Empty or non-numeric coordinate text throws NumberFormatException and returns the
        // location message. The longitude is normalized against the latitude before the bounds
        // check.
        try {
            double latitudeValue = Double.parseDouble(value(latitude));
            double rawLongitudeValue = Double.parseDouble(value(longitude));
            double longitudeValue = CostaRicaCoordinates.normalizeLongitude(
                    latitudeValue,
                    rawLongitudeValue);
            // Validation rewrites the field when normalization changed the longitude, so submit
            // later parses the corrected value.
            if (Double.compare(longitudeValue, rawLongitudeValue) != 0) {
                longitude.setText(String.format(Locale.US, "%.7f", longitudeValue));
            }
            if (!CostaRicaCoordinates.contains(latitudeValue, longitudeValue)) {
                return "La ubicación debe encontrarse dentro de Costa Rica.";
            }
        } catch (NumberFormatException exception) {
            return "Obtén o escribe una ubicación válida.";
        }
        if (imageEvidence == null) return "Toma la fotografía del comercio.";
        return null;
    }

    /**
     * A prohibited name sets an error on the field and an inline status, without a dialog.
     * Otherwise only the field error and status that equal this exact rejection message are
     * cleared, so unrelated messages stay.
     */
    private void showMotorChainWarning(String value) {
        if (MotorChainNamePolicy.isProhibited(value)) {
            storeName.setError(MotorChainNamePolicy.REJECTION_MESSAGE);
            setInlineStatus(MotorChainNamePolicy.REJECTION_MESSAGE, true);
            return;
        }
        CharSequence currentStoreError = storeName.getError();
        if (currentStoreError != null
                && MotorChainNamePolicy.REJECTION_MESSAGE
                .contentEquals(currentStoreError)) {
            storeName.setError(null);
        }
        if (MotorChainNamePolicy.REJECTION_MESSAGE
                .contentEquals(status.getText())) {
            setInlineStatus("", false);
        }
    }

    private void submit() {
        submit(false);
    }

    /**
     * The draft's submissionId goes with every attempt, including the duplicate confirmation and
     * the email retry. The phone is normalized, the email is lowercased with Locale.ROOT so the
     * result does not depend on the device locale, and the coordinates are parsed from the fields
     * validationError already checked.
     */
    private void submit(boolean duplicateConfirmed) {
        setBusy(true, "Incluyendo el comercio y publicando su fotografía…");
        StaffApiClient.createVisitedStore(
                draft.submissionId,
                value(storeName),
                CostaRicaPhone.normalize(value(phone)),
                value(email).toLowerCase(Locale.ROOT),
                categoryId,
                storeTypeId,
                schedule,
                Double.parseDouble(value(latitude)),
                Double.parseDouble(value(longitude)),
                locationMapOpened,
                locationAccepted,
                acceptedLatitude,
                acceptedLongitude,
                locationCapturedByApp,
                duplicateConfirmed,
                imageEvidence,
                new StaffApiClient.ResultCallback() {
                    // Callbacks may arrive off the main thread, so each one hops to the UI thread
                    // through the status view before touching views. Once the dialog is closed
                    // the view is detached and the answer is dropped; the draft stays.
                    @Override
                    public void onSuccess(JSONObject response) {
                        status.post(() -> finishSubmission(response));
                    }

                    @Override
                    public void onError(String message) {
                        status.post(() -> setBusy(
                                false,
                                "NO SE INCLUYÓ EL COMERCIO: " + message));
                    }

                    @Override
                    public void onPossibleDuplicate(JSONArray candidates) {
                        status.post(() -> {
                            setBusy(false, "Confirma si realmente es otro comercio.");
                            showPossibleDuplicate(candidates, () -> submit(true));
                        });
                    }
                });
    }

    /**
     * Builds one bullet per candidate and skips entries that are not objects. For example name
     * "Soda X", storeId 42 and distanceMeters 12.345 give "• Soda X (Store #42, 12.3 m)". A
     * missing name shows "Comercio" and a missing storeId shows 0. Confirming runs onConfirm,
     * which resubmits with duplicateConfirmed set.
     */
    private void showPossibleDuplicate(JSONArray candidates, Runnable onConfirm) {
        StringBuilder message = new StringBuilder(
                "Existe un comercio con nombre semejante a menos de 30 metros:\n\n");
        for (int index = 0; index < candidates.length(); index++) {
            JSONObject candidate = candidates.optJSONObject(index);
            if (candidate == null) continue;
            message.append("• ")
                    .append(candidate.optString("name", "Comercio"))
                    .append(" (Store #")
                    .append(candidate.optInt("storeId"))
                    .append(", ")
                    .append(String.format(Locale.US,
                            "%.1f", candidate.optDouble("distanceMeters")))
                    .append(" m)\n");
        }
        message.append("\n¿Confirmas que deseas incluir un comercio diferente?");
        new AlertDialog.Builder(requireContext())
                .setTitle("Posible comercio duplicado")
                .setMessage(message.toString())
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("SÍ, INCLUIR", (dialog, which) -> onConfirm.run())
                .show();
    }

    /**
     * The name comes from the response, falling back to the form when it is missing or blank.
     */
    private void finishSubmission(JSONObject response) {
        String completedName = response.optString("storeName", value(storeName)).trim();
        if (completedName.isEmpty()) completedName = value(storeName);
        // Only the exact value "PENDING" counts as queued; any other value keeps the draft and
        // offers a retry.
        boolean emailQueued = "PENDING".equals(
                response.optString("emailVerification"));
        String message = "El comercio " + completedName
                + " fue incluido y su fotografía quedó publicada.";
        // On retry the store already exists; the same submissionId is sent again and completed
        // stays false, so onStop keeps saving. When the email is queued, the draft and image
        // artifacts are cleared and completed blocks any later save.
        boolean canRetry = !emailQueued;
        if (canRetry) {
            message += " La verificación de correo no pudo enviarse. Los datos "
                    + "permanecen guardados y puedes reintentarla sin crear otro comercio.";
            setBusy(false, "El comercio fue incluido, pero el correo no se envió.");
        } else {
            completed = true;
            draftStore.clear();
            StoreCaptureImageArtifact.clear(requireContext());
            message += " Se envió la verificación al correo de contacto.";
            setBusy(false, "Comercio incluido correctamente.");
        }
        // Not cancelable, so the user must pick an action; the positive button either retries
        // through submit() or dismisses the enrollment dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle(canRetry
                        ? "Correo pendiente" : "Comercio incluido correctamente")
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(canRetry ? "CERRAR" : null, (dialog, which) -> dismiss())
                .setPositiveButton(canRetry ? "REINTENTAR"
                        : "FINALIZAR", (dialog, which) -> {
                    if (canRetry) submit();
                    else dismiss();
                })
                .show();
    }

    /**
     * Disables save, preview and submit while busy. Whether the message is an error is decided by
     * its prefix: "No " or "NO " counts as an error and also opens the error dialog through
     * setStatus, while "Fotografía guardada localmente." does not.
     */
    private void setBusy(boolean busy, String message) {
        saveButton.setEnabled(!busy);
        previewButton.setEnabled(!busy);
        submitButton.setEnabled(!busy);
        setStatus(
                message,
                message != null && (message.startsWith("No ")
                        || message.startsWith("NO ")));
    }

    /**
     * Verified requires the map to have been opened and the evidence check to pass for the
     * accepted strings against the current field text.
     */
    private boolean isLocationVerified() {
        return locationMapOpened && LocationVerificationEvidence.remainsVerified(
                locationAccepted,
                acceptedLatitude,
                acceptedLongitude,
                value(latitude),
                value(longitude));
    }

    /**
     * Non-blank errors also open a dialog; posting it to the status view defers it until current
     * UI work finishes and drops it once the view is detached.
     */
    private void setStatus(String message, boolean isError) {
        setInlineStatus(message, isError);
        if (isError && message != null && !message.trim().isEmpty()) {
            status.post(() -> showErrorDialog(message));
        }
    }

    private void setInlineStatus(String message, boolean isError) {
        status.setText(message == null ? "" : message);
        status.setTextColor(ContextCompat.getColor(
                requireContext(),
                isError ? android.R.color.holo_red_dark : R.color.in2_green));
    }

    /**
     * Does nothing once the fragment is detached or the activity is finishing. If the same message
     * is already on screen it is not shown twice; a different one replaces the old dialog.
     */
    private void showErrorDialog(String message) {
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            TextView visibleMessage = errorDialog.findViewById(android.R.id.message);
            if (visibleMessage != null && message.contentEquals(visibleMessage.getText())) {
                return;
            }
            errorDialog.dismiss();
        }
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Revisa la información")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create();
        errorDialog = dialog;
        // The reference is cleared only if it still points to this dialog, so dismissing a
        // replaced dialog cannot null out its successor.
        dialog.setOnDismissListener(finishedDialog -> {
            if (errorDialog == dialog) errorDialog = null;
        });
        dialog.show();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreateDialog reads back after recreation.
        outState.putParcelable("staff.visit.camera.uri", cameraUri);
    }

    @Override
    public void onStop() {
        // Saves whenever the dialog stops, for example when the camera or the settings cover it,
        // except after a completed submission whose draft was cleared.
        if (!completed) savePartial(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases everything tied to this instance: pending guidance runnables, open dialogs,
        // location updates if started, and the image thread (interrupting any running job).
        guidanceHandler.removeCallbacksAndMessages(null);
        dismissLocationLoading();
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (locationClient != null && motorLocationUpdatesStarted) {
            locationClient.removeLocationUpdates(motorLocationCallback);
            motorLocationUpdatesStarted = false;
        }
        imageExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists once the dialog has started; widening it to match the parent here
        // makes the dialog full screen.
        Window window = requireDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Returns trimmed text and treats null as empty, so "  Ab " becomes "Ab" and length checks
     * ignore surrounding spaces.
     */
    private static String value(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /**
     * Makes a coordinate field display-only: no key input, focus, selection or cursor. Autofill is
     * opted out on API 26 and later, where that method exists, and the description is kept for
     * accessibility.
     */
    private static void configureMotorCoordinateField(EditText field, String description) {
        field.setKeyListener(null);
        field.setFocusable(false);
        field.setClickable(false);
        field.setLongClickable(false);
        field.setCursorVisible(false);
        field.setTextIsSelectable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        field.setContentDescription(description);
    }
}
