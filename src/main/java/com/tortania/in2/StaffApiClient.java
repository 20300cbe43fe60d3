/*
 * Sends staff-app requests to one fixed JSON API using OkHttp. Every network call is queued on a
 * single shared executor thread, so requests run one at a time in the order they were submitted,
 * and callbacks run on that background thread. login stores the session token in a static field,
 * and each authenticated request reads it through requiredToken; a call made before a successful
 * login therefore fails with "unauthorized". Responses pass through readJson, and failures are
 * turned into short error-code strings by errorCode. Store creation is the exception: it parses
 * its own response so a possible duplicate reaches a separate callback.
 */
package com.tortania.in2;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class StaffApiClient {
    private static final String BASE_URL = "https://staff-api.example/assistance/api";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client is shared by all calls.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * A single thread means a login that is queued ahead of later calls finishes before they build
     * their requests.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * Null until a login succeeds; nothing here clears it.
     */
    private static volatile String sessionToken;

    interface ResultCallback {
        void onSuccess(JSONObject body);
        void onError(String errorCode);
        /**
         * Callers that do not override this get the duplicate reported as an ordinary error code.
         */
        default void onPossibleDuplicate(JSONArray candidates) {
            onError("possible_duplicate_store");
        }
    }

    private StaffApiClient() {}

    static void login(String email, String password, ResultCallback callback) {
        // Uses "STAFF" as the app variant.
        login(email, "STAFF", password, callback);
    }

    static void login(String email, String appVariant, String password, ResultCallback callback) {
        NETWORK.execute(() -> {
            try {
                // Sent without authentication, so no token is needed yet.
                Request request = request("/in2-staff/auth/login", new JSONObject()
                        .put("email", email)
                        .put("appVariant", appVariant)
                        .put("password", password), false, null);
                try (Response response = HTTP.newCall(request).execute()) {
                    JSONObject body = readJson(response);
                    String token = body.optString("token");
                    // Only accept tokens of the expected shape before storing the session.
                    if (!token.matches("[A-Za-z0-9_-]{40,128}")) throw new IOException("invalid_session");
                    // A failed login leaves any earlier token in place, because the token is only
                    // assigned after the check.
                    sessionToken = token;
                    callback.onSuccess(body);
                }
            } catch (Exception exception) {
                callback.onError(errorCode(exception));
            }
        });
    }

    static void createDraft(String requestKey, String name, String phone, int categoryId, int storeTypeId, WeeklySchedule schedule, ResultCallback callback) {
        try {
            // The body is built on the caller's thread. A failure here is reported as
            // invalid_request on that thread instead of the network thread.
            JSONArray scheduleJson = new JSONArray(schedule.toProcessorJson());
            // The requestKey is sent as the idempotency key.
            execute("/in2-staff/drafts", new JSONObject()
                    .put("storeName", name)
                    .put("phone", phone)
                    .put("categoryId", categoryId)
                    .put("storeTypeId", storeTypeId)
                    .put("schedule", scheduleJson),
                    true, requestKey, callback);
        } catch (Exception ignored) {
            callback.onError("invalid_request");
        }
    }

    static void pendingZones(ResultCallback callback) {
        NETWORK.execute(() -> {
            try {
                // requiredToken runs inside the try, so a missing session reaches onError as
                // "unauthorized".
                Request request = authenticatedBuilder("/in2-staff/pending/zones").get().build();
                try (Response response = HTTP.newCall(request).execute()) {
                    callback.onSuccess(readJson(response));
                }
            } catch (Exception exception) {
                callback.onError(errorCode(exception));
            }
        });
    }

    static void motorStats(ResultCallback callback) {
        NETWORK.execute(() -> {
            try {
                Request request = authenticatedBuilder("/in2-staff/motor/stats").get().build();
                try (Response response = HTTP.newCall(request).execute()) {
                    callback.onSuccess(readJson(response));
                }
            } catch (Exception exception) {
                callback.onError(errorCode(exception));
            }
        });
    }

    static void recordMotorWeeklyTopVisit(ResultCallback callback) {
        try {
            // Posts an empty JSON object; the path alone selects the action.
            execute("/in2-staff/motor/top-weekly-visits", new JSONObject(), true, callback);
        } catch (Exception ignored) {
            callback.onError("invalid_request");
        }
    }

    static void requestMotorPortalSession(ResultCallback callback) {
        try {
            execute("/in2-staff/motor/portal-session", new JSONObject(), true, callback);
        } catch (Exception ignored) {
            callback.onError("invalid_request");
        }
    }

    static void requestMotorPasswordChange(String currentPassword, ResultCallback callback) {
        try {
            // The current password goes in the request body.
            execute("/in2-staff/motor/password-change-requests", new JSONObject()
                    .put("password", currentPassword), true, callback);
        } catch (Exception ignored) {
            callback.onError("invalid_request");
        }
    }

    static void createMotorReferral(String requestKey, String name, String email, String phone, ResultCallback callback) {
        try {
            execute("/in2-staff/motor/referrals", new JSONObject()
                    .put("name", name)
                    .put("email", email)
                    .put("phone", phone), true, requestKey, callback);
        } catch (Exception ignored) {
            callback.onError("invalid_request");
        }
    }

    static void recoverPending(String zone, ResultCallback callback) {
        try {
            execute("/in2-staff/pending/recover", new JSONObject().put("zone", zone), true, callback);
        } catch (Exception ignored) {
            callback.onError("invalid_request");
        }
    }

    static void createVisitedStore(String submissionId, String name, String phone, String email,
                                   int categoryId, int storeTypeId, WeeklySchedule schedule,
                                   double latitude, double longitude,
                                   boolean locationVerificationAttempted, boolean locationAccepted,
                                   String acceptedLatitude, String acceptedLongitude,
                                   boolean locationCapturedByApp,
                                   boolean confirmPossibleDuplicate, StoreCaptureImageArtifact.Evidence evidence,
                                   ResultCallback callback) {
        NETWORK.execute(() -> {
            // The body, file reads and number parsing all run on the network thread, so their
            // failures arrive through onError. Accepted coordinates are parsed only when the
            // location was accepted and are sent as JSON null otherwise. Unparsable text fails the
            // whole request.
            try {
                JSONObject body = new JSONObject()
                        .put("submissionId", submissionId)
                        .put("storeName", name)
                        .put("phone", phone)
                        .put("email", email)
                        .put("country", "CR")
                        .put("categoryId", categoryId)
                        .put("storeTypeId", storeTypeId)
                        .put("latitude", latitude)
                        .put("longitude", longitude)
                        .put("locationCapturedByApp", locationCapturedByApp)
                        .put("locationVerificationAttempted", locationVerificationAttempted)
                        .put("locationAccepted", locationAccepted)
                        .put("acceptedLatitude", locationAccepted
                                ? Double.parseDouble(acceptedLatitude) : JSONObject.NULL)
                        .put("acceptedLongitude", locationAccepted
                                ? Double.parseDouble(acceptedLongitude) : JSONObject.NULL)
                        .put("confirmPossibleDuplicate", confirmPossibleDuplicate)
                        .put("mainBase64", base64(evidence.mainFile))
                        .put("cardBase64", base64(evidence.cardFile));
                // The schedule is added after the base fields but still inside the same try, so a
                // failure here also goes to onError.
                body.put("schedule", new JSONArray(schedule.toProcessorJson()));
                // The submissionId doubles as the idempotency key.
                Request request = request("/in2-staff/stores", body, true, submissionId);
                try (Response response = HTTP.newCall(request).execute()) {
                    // Parsed here instead of in readJson, because a non-success duplicate response
                    // must still reach the callback instead of becoming an exception.
                    String payload = response.body() == null ? "{}" : response.body().string();
                    JSONObject json = new JSONObject(payload.isEmpty() ? "{}" : payload);
                    if (!response.isSuccessful()) {
                        // A possible duplicate is reported separately so the caller can ask for confirmation.
                        if (!"possible_duplicate_store".equals(json.optString("error"))) {
                            // Every other failed response becomes an error code, or
                            // "request_failed" when there is no error field.
                            throw new IOException(json.optString("error", "request_failed"));
                        }
                        JSONArray candidates = json.optJSONArray("candidates");
                        // A response with no candidates passes an empty array, never null.
                        callback.onPossibleDuplicate(candidates == null ? new JSONArray() : candidates);
                        return;
                    }
                    callback.onSuccess(json);
                }
            } catch (Exception exception) {
                callback.onError(errorCode(exception));
            }
        });
    }

    private static void execute(String path, JSONObject body, boolean authenticated,
                                ResultCallback callback) {
        // Sends no idempotency key.
        execute(path, body, authenticated, null, callback);
    }

    private static void execute(String path, JSONObject body, boolean authenticated,
                                String idempotencyKey, ResultCallback callback) {
        NETWORK.execute(() -> {
            try {
                Request request = request(path, body, authenticated, idempotencyKey);
                try (Response response = HTTP.newCall(request).execute()) {
                    callback.onSuccess(readJson(response));
                }
            } catch (Exception exception) {
                callback.onError(errorCode(exception));
            }
        });
    }

    private static Request request(String path, JSONObject body, boolean authenticated) {
        return request(path, body, authenticated, null);
    }

    private static Request request(String path, JSONObject body, boolean authenticated,
                                   String idempotencyKey) {
        // Every request built here is a POST with a JSON body.
        Request.Builder builder = new Request.Builder()
                .url(BASE_URL + path)
                .post(RequestBody.create(JSON, body.toString()))
                .header("accept", "application/json");
        if (authenticated) {
            builder.header("authorization", "Bearer " + requiredToken());
            // Only authenticated requests carry the idempotency key; login passes false and sends
            // none.
            if (idempotencyKey != null) builder.header("idempotency-key", idempotencyKey);
        }
        return builder.build();
    }

    private static Request.Builder authenticatedBuilder(String path) {
        // No method is set here; the callers add get() themselves.
        return new Request.Builder()
                .url(BASE_URL + path)
                .header("accept", "application/json")
                .header("authorization", "Bearer " + requiredToken());
    }

    private static String requiredToken() {
        // The caller's try catches this, so the message becomes the error code "unauthorized".
        if (sessionToken == null) throw new IllegalStateException("unauthorized");
        return sessionToken;
    }

    private static JSONObject readJson(Response response) throws Exception {
        String payload = response.body() == null ? "{}" : response.body().string();
        // A missing or empty body is treated as {}. A body that is not JSON throws, and its
        // message becomes the error code.
        JSONObject json = new JSONObject(payload.isEmpty() ? "{}" : payload);
        if (!response.isSuccessful()) throw new IOException(json.optString("error", "request_failed"));
        return json;
    }

    private static String errorCode(Exception exception) {
        String message = exception.getMessage();
        // For example, IOException("invalid_session") gives "invalid_session", while an exception
        // with a null or blank message gives "request_failed".
        return message == null || message.trim().isEmpty() ? "request_failed" : message;
    }

    private static String base64(File file) throws Exception {
        // Reads the whole file into memory before encoding.
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            // NO_WRAP keeps line breaks out of the encoded string placed in the JSON body.
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        }
    }
}
