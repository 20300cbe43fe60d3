/*
 * Keeps one in-progress staff visit form alive across app restarts. Scalar fields go into a
 * private SharedPreferences file under fixed keys, with the schedule array stored as JSON text.
 * The two captured images are copied into a fixed subdirectory of internal storage. Draft values
 * pass through load and save, while images go through saveImages and loadImages, which always
 * rehash the local copies into an Evidence record. clear wipes both the preferences and the image
 * files.
 */
package com.tortania.in2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Instances share one preferences file and one image directory, so every instance reads and writes
 * the same single draft.
 */
final class StaffVisitDraftStore {
    private static final String PREFS = "in2.staff.visit.draft";
    private static final String DIRECTORY = "staff-visit-draft";

    /**
     * Mutable holder: a fresh instance has a new random submissionId, empty strings, zero ids, all
     * flags false and an empty schedule, never null.
     */
    static final class Draft {
        String submissionId = UUID.randomUUID().toString();
        String storeName = "", phone = "", email = "";
        int categoryId, storeTypeId;
        boolean typeConfirmed, typeInferred, scheduleConfigured;
        int[] scheduleState = new int[0];
        String latitude = "", longitude = "";
        boolean locationCapturedByApp, locationAccepted, locationMapOpened;
        String acceptedLatitude = "", acceptedLongitude = "";
    }

    private final SharedPreferences preferences;
    private final Context context;

    StaffVisitDraftStore(Context context) {
        // Holding the application context keeps the store from being tied to the lifetime of the
        // caller's context.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    Draft load() {
        Draft draft = new Draft();
        // The freshly generated UUID is the default, so with nothing stored each load returns a
        // different id until save persists one.
        draft.submissionId = preferences.getString("submission_id", draft.submissionId);
        draft.storeName = preferences.getString("store_name", "");
        draft.phone = preferences.getString("phone", "");
        draft.email = preferences.getString("email", "");
        draft.categoryId = preferences.getInt("category_id", 0);
        draft.storeTypeId = preferences.getInt("store_type_id", 0);
        // With no stored "type_confirmed" entry, confirmation is derived from the ids: categoryId
        // 3 and storeTypeId 7 give true, while either being 0 gives false. After any save the
        // stored flag always wins.
        draft.typeConfirmed = preferences.contains("type_confirmed") ? preferences.getBoolean("type_confirmed", false) : draft.categoryId > 0 && draft.storeTypeId > 0;
        draft.typeInferred = preferences.getBoolean("type_inferred", false);
        draft.scheduleConfigured = preferences.getBoolean("schedule_configured", false);
        draft.latitude = preferences.getString("latitude", "");
        draft.longitude = preferences.getString("longitude", "");
        draft.locationCapturedByApp = preferences.getBoolean("location_captured_by_app", false);
        draft.locationAccepted = preferences.getBoolean("location_accepted", false);
        draft.locationMapOpened = preferences.getBoolean("location_map_opened", false);
        draft.acceptedLatitude = preferences.getString("accepted_latitude", "");
        draft.acceptedLongitude = preferences.getString("accepted_longitude", "");
        String stored = preferences.getString("schedule_state", "");
        // Any parse failure or non-integer element resets to an empty schedule and clears
        // scheduleConfigured, so a partly read schedule is never reported as configured.
        if (!stored.isEmpty()) try {
            JSONArray array = new JSONArray(stored);
            draft.scheduleState = new int[array.length()];
            for (int index = 0; index < draft.scheduleState.length; index++) draft.scheduleState[index] = array.getInt(index);
        } catch (Exception ignored) { draft.scheduleState = new int[0]; draft.scheduleConfigured = false; }
        return draft;
    }

    /**
     * Returns true only if commit succeeds and the stored id then equals the draft's id. All keys
     * go through one editor, so they are committed together.
     */
    boolean save(Draft draft) {
        // The schedule becomes JSON text, e.g. {1,0,2} becomes "[1,0,2]", which load parses back
        // into an int array.
        JSONArray schedule = new JSONArray();
        for (int value : draft.scheduleState) schedule.put(value);
        boolean saved = preferences.edit()
                .putString("submission_id", draft.submissionId)
                .putString("store_name", draft.storeName)
                .putString("phone", draft.phone)
                .putString("email", draft.email)
                .putInt("category_id", draft.categoryId)
                .putInt("store_type_id", draft.storeTypeId)
                .putBoolean("type_confirmed", draft.typeConfirmed)
                .putBoolean("type_inferred", draft.typeInferred)
                .putBoolean("schedule_configured", draft.scheduleConfigured)
                .putString("schedule_state", schedule.toString())
                .putString("latitude", draft.latitude)
                .putString("longitude", draft.longitude)
                .putBoolean("location_captured_by_app", draft.locationCapturedByApp)
                .putBoolean("location_accepted", draft.locationAccepted)
                .putBoolean("location_map_opened", draft.locationMapOpened)
                .putString("accepted_latitude", draft.acceptedLatitude)
                .putString("accepted_longitude", draft.acceptedLongitude)
                .commit();
        // Reads the id back to confirm the draft really reached storage.
        return saved && draft.submissionId.equals(preferences.getString("submission_id", ""));
    }

    /**
     * Overwrites any earlier pair under fixed names, main first, then card. The returned Evidence
     * points at the local copies, with hashes computed from those copies rather than taken from
     * the input.
     */
    StoreCaptureImageArtifact.Evidence saveImages(StoreCaptureImageArtifact.Evidence generated) throws Exception {
        File directory = new File(context.getFilesDir(), DIRECTORY);
        // mkdirs is only attempted, and its failure only matters, when the directory does not
        // already exist.
        if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("No se pudo guardar la fotografía localmente");
        File storefront = new File(directory, "storefront.webp");
        File card = new File(directory, "store-card.webp");
        copy(generated.mainFile, storefront);
        copy(generated.cardFile, card);
        return evidence(storefront, card);
    }

    StoreCaptureImageArtifact.Evidence loadImages() throws Exception {
        File directory = new File(context.getFilesDir(), DIRECTORY);
        File storefront = new File(directory, "storefront.webp");
        File card = new File(directory, "store-card.webp");
        // Returns null if either file is missing or empty, so callers must treat null as "no saved
        // photos".
        if (!storefront.isFile() || !card.isFile() || storefront.length() < 1 || card.length() < 1) return null;
        // Files larger than the limits declared on StoreCaptureImageArtifact are treated as absent
        // rather than returned.
        if (storefront.length() > StoreCaptureImageArtifact.MAIN_MAX_BYTES || card.length() > StoreCaptureImageArtifact.CARD_MAX_BYTES) return null;
        return evidence(storefront, card);
    }

    /**
     * Delete results are ignored. The directory itself is removed only if nothing else remains
     * inside it.
     */
    void clear() {
        preferences.edit().clear().commit();
        File directory = new File(context.getFilesDir(), DIRECTORY);
        new File(directory, "storefront.webp").delete();
        new File(directory, "store-card.webp").delete();
        directory.delete();
    }

    private static StoreCaptureImageArtifact.Evidence evidence(File storefront, File card) throws Exception {
        // Both files are read in full to hash them, so the cost grows with image size.
        return new StoreCaptureImageArtifact.Evidence(storefront, card, sha256(storefront), sha256(card));
    }

    // Writes to a synced temporary file first, then swaps it in place of the destination.
    private static void copy(File source, File destination) throws Exception {
        // The temporary file sits beside the destination, so the later rename stays within one
        // directory.
        File temporary = new File(destination.getParentFile(), destination.getName() + ".tmp");
        // Opening with append false truncates any temporary file left from an earlier attempt.
        try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(temporary, false)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            // Syncing flushes the bytes to storage before the rename makes them visible under the
            // final name.
            output.getFD().sync();
        }
        // If the old copy cannot be deleted, the new data stays in the .tmp file and the caller
        // gets an exception.
        if (destination.exists() && !destination.delete()) throw new IllegalStateException("No se pudo reemplazar la fotografía anterior");
        if (!temporary.renameTo(destination)) throw new IllegalStateException("No se pudo guardar la fotografía");
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder output = new StringBuilder(64);
        // Each byte is masked to 0..255 and printed as two lowercase hex digits under Locale.US,
        // e.g. byte -1 becomes 255, which becomes "ff", for 64 characters in all.
        for (byte b : digest.digest()) output.append(String.format(Locale.US, "%02x", b & 0xff));
        return output.toString();
    }
}
