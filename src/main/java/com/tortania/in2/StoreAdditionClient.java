/*
 * Talks to a remote store-addition service over OkHttp. Every public call runs on one background
 * thread and reports back through callbacks invoked on that thread. Phone lookup, claim and
 * self-draft creation each yield a Draft carrying a server id and claim secret. submit uses these
 * to open a request session, PUTs both images to the URLs the server returns, then finalizes with
 * a second secret. Non-success responses become ApiException carrying the server's error code,
 * which routes duplicates and existing drafts to dedicated callback methods. Other failures reach
 * onError as a message.
 */
package com.tortania.in2;

import java.io.File;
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

/**
 * Only static members; the private constructor blocks instantiation.
 */
final class StoreAdditionClient {
    interface ConfigCallback { void onSuccess(Config config); void onError(String message); }
    /**
     * Holds the terms version and hash that submit sends back unchanged.
     */
    static final class Config {
        final String termsVersion, termsSha256;
        Config(String version, String sha256) {
            termsVersion = version;
            termsSha256 = sha256;
        }
    }
    /**
     * Immutable view of a server draft. refresh is true only for drafts built from a lookup's
     * authorized refresh; the six-argument constructor sets it false.
     */
    static final class Draft {
        final String id, claimSecret, storeName, scheduleJson;
        final int categoryId, storeTypeId;
        final boolean refresh;
        Draft(String id, String claimSecret, String storeName, int categoryId, int storeTypeId, String scheduleJson) {
            this(id, claimSecret, storeName, categoryId, storeTypeId, scheduleJson, false);
        }
        Draft(String id, String claimSecret, String storeName, int categoryId, int storeTypeId, String scheduleJson, boolean refresh) {
            this.id = id;
            this.claimSecret = claimSecret;
            this.storeName = storeName;
            this.categoryId = categoryId;
            this.storeTypeId = storeTypeId;
            this.scheduleJson = scheduleJson;
            this.refresh = refresh;
        }
    }
    /**
     * Mutable request bag. submit reads the draft id, claim secret, request id, email,
     * coordinates, terms fields, image, and both flags. It reads scheduleJson only when refresh is
     * true.
     */
    static final class Submission {
        String draftId, claimSecret, clientRequestId, contactName, contactPhone, contactEmail, contactRole;
        String storeName, displayStoreName, termsVersion, termsSha256, scheduleJson, rightsEvidence;
        double latitude, longitude;
        StoreCaptureImageArtifact.Evidence image;
        boolean refresh, confirmPossibleDuplicate, revision;
    }
    interface PhoneLookupCallback { void onSuccess(boolean exists, boolean requiresCode, Draft draft); void onError(String message); }
    static final class SelfDraftInput { String phone, storeName, clientRequestId, scheduleJson; int categoryId, storeTypeId; boolean wantsProducts; }
    interface SelfDraftCallback { void onSuccess(Draft draft); void onExistingDraft(boolean requiresCode); void onError(String message); }
    interface ClaimCallback { void onSuccess(Draft draft); void onError(String message); }
    /**
     * The default duplicate handler reports a generic error, so callbacks that don't override it
     * still finish through onError.
     */
    interface SubmitCallback { void onSuccess(); default void onPossibleDuplicate(JSONArray candidates) { onError("Se encontró un posible comercio duplicado."); } void onError(String message); }

    private static final String BASE_URL = "https://store-service.example/rx1/public/store-addition";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType WEBP = MediaType.get("image/webp");
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * A single thread runs all calls in the order queued, so for example a lookup queued behind a
     * submit waits for the whole upload sequence.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    private StoreAdditionClient() {}

    /**
     * A missing termsVersion or termsSha256 throws inside the task and arrives as onError.
     */
    static void fetchConfig(ConfigCallback callback) {
        NETWORK.execute(() -> { try {
            JSONObject json = getJson(BASE_URL + "/config");
            callback.onSuccess(new Config(json.getString("termsVersion"), json.getString("termsSha256")));
        } catch (Exception exception) { callback.onError(friendly(exception, "No se pudieron verificar las condiciones vigentes. Revisa tu conexión.")); } });
    }

    /**
     * Three steps, each needing the previous one: open a request session, upload both images,
     * finalize. onSuccess fires only after finalize returns success.
     */
    static void submit(Submission submission, SubmitCallback callback) {
        NETWORK.execute(() -> { try {
            // All four acceptances are sent as true. Size and hash are taken from the local files
            // so the request describes exactly the bytes uploaded next.
            JSONObject body = new JSONObject()
                .put("clientRequestId", submission.clientRequestId)
                .put("contactEmail", submission.contactEmail)
                .put("latitude", submission.latitude)
                .put("longitude", submission.longitude)
                .put("language", "es")
                .put("termsVersion", submission.termsVersion)
                .put("termsSha256", submission.termsSha256)
                .put("confirmPossibleDuplicate", submission.confirmPossibleDuplicate)
                .put("acceptances", new JSONObject().put("rights", true).put("privacy", true).put("authority", true).put("terms", true))
                .put("main", new JSONObject().put("size", submission.image.mainFile.length()).put("sha256", submission.image.mainSha256))
                .put("card", new JSONObject().put("size", submission.image.cardFile.length()).put("sha256", submission.image.cardSha256));
            // scheduleJson must parse as a JSON array here; otherwise the JSONException reaches
            // onError with its own message.
            if (submission.refresh) body.put("schedule", new JSONArray(submission.scheduleJson));
            // The refresh flag picks the path. The claim secret authorizes the draft and travels
            // as a header, not in the body.
            JSONObject session = postJson(BASE_URL + (submission.refresh ? "/refresh/" : "/drafts/") + submission.draftId + "/requests", body,
                    "x-in2-claim-secret", submission.claimSecret);
            // The session must carry uploads.main, uploads.card, requestId and submissionSecret;
            // any missing key ends the attempt with onError.
            JSONObject uploads = session.getJSONObject("uploads");
            // If the main upload fails, the card upload and finalize are skipped.
            upload(uploads.getString("main"), submission.image.mainFile, submission.image.mainSha256);
            upload(uploads.getString("card"), submission.image.cardFile, submission.image.cardSha256);
            postJson(BASE_URL + "/requests/" + session.getString("requestId") + "/finalize", new JSONObject(),
                    "x-submission-secret", session.getString("submissionSecret"));
            callback.onSuccess();
        } catch (ApiException exception) {
            // Candidates come from the error body and are an empty array when absent.
            if ("POSSIBLE_DUPLICATE_STORE".equals(exception.code)) callback.onPossibleDuplicate(exception.candidates);
            else callback.onError(friendly(exception, "No se pudo enviar la solicitud. Intenta nuevamente."));
        } catch (Exception exception) { callback.onError(friendly(exception, "No se pudo enviar la solicitud. Intenta nuevamente.")); } });
    }

    static void claim(String phone, String code, ClaimCallback callback) {
        NETWORK.execute(() -> { try {
            // No header is sent; the phone and code alone identify the draft.
            JSONObject json = postJson(BASE_URL + "/drafts/claim", new JSONObject().put("phone", phone).put("code", code), null, null);
            JSONObject draft = json.getJSONObject("draft");
            JSONArray schedule = draft.getJSONArray("schedule");
            // The claim secret is read from the top level and the other fields from the nested
            // draft object. refresh stays false.
            callback.onSuccess(new Draft(draft.getString("id"), json.getString("claimSecret"), draft.getString("storeName"),
                    draft.getInt("categoryId"), draft.getInt("storeTypeId"), schedule.toString()));
        } catch (Exception exception) {
            callback.onError(friendly(exception, "No pudimos validar el teléfono y el código. Revisa los datos."));
        } });
    }

    static void lookupPhone(String phone, PhoneLookupCallback callback) {
        NETWORK.execute(() -> { try {
            JSONObject json = postJson(BASE_URL + "/drafts/lookup", new JSONObject().put("phone", phone), null, null);
            // authorizedRefresh is optional: when present it yields a Draft with refresh true,
            // otherwise draft is null.
            JSONObject refresh = json.optJSONObject("authorizedRefresh"); Draft draft = refresh == null ? null : new Draft(
                    refresh.getString("id"), refresh.getString("claimSecret"), refresh.getString("storeName"),
                    refresh.getInt("categoryId"), refresh.getInt("storeTypeId"), refresh.getJSONArray("schedule").toString(), true);
            // optBoolean gives false for absent keys, so a bare {} means not existing and no code
            // required.
            callback.onSuccess(json.optBoolean("exists"), json.optBoolean("requiresCode"), draft);
        } catch (Exception exception) { callback.onError(friendly(exception, "No se pudo verificar el teléfono.")); } });
    }

    static void createSelfDraft(SelfDraftInput input, SelfDraftCallback callback) {
        NETWORK.execute(() -> { try {
            JSONObject body = new JSONObject().put("phone", input.phone).put("storeName", input.storeName)
                    .put("categoryId", input.categoryId).put("storeTypeId", input.storeTypeId)
                    .put("schedule", new JSONArray(input.scheduleJson)).put("wantsProducts", input.wantsProducts);
            // The request is built here instead of through postJson so that clientRequestId can be
            // sent as the idempotency-key header.
            Request request = new Request.Builder().url(BASE_URL + "/drafts/self")
                    .header("idempotency-key", input.clientRequestId).post(RequestBody.create(JSON, body.toString())).build();
            JSONObject json; try (Response response = HTTP.newCall(request).execute()) { json = readJson(response); }
            JSONObject draft = json.getJSONObject("draft");
            callback.onSuccess(new Draft(draft.getString("id"), json.getString("claimSecret"), draft.getString("storeName"),
                    draft.getInt("categoryId"), draft.getInt("storeTypeId"), draft.getJSONArray("schedule").toString()));
        } catch (ApiException exception) {
            // The follow-up lookup is queued on the same executor and runs after this task ends.
            // Only its requiresCode reaches the caller; a lookup failure is reported as
            // onExistingDraft(false), and the looked-up draft is dropped.
            if ("DRAFT_PHONE_EXISTS".equals(exception.code)) lookupPhone(input.phone, new PhoneLookupCallback() {
                @Override public void onSuccess(boolean exists, boolean requiresCode, Draft draft) { callback.onExistingDraft(requiresCode); }
                @Override public void onError(String message) { callback.onExistingDraft(false); }
            });
            else callback.onError(friendly(exception, "No se pudo iniciar la inscripción."));
        } catch (Exception exception) { callback.onError(friendly(exception, "No se pudo iniciar la inscripción.")); } });
    }

    private static JSONObject getJson(String url) throws Exception {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = HTTP.newCall(request).execute()) { return readJson(response); }
    }

    private static JSONObject postJson(String url, JSONObject body, String headerName, String headerValue) throws Exception {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, body.toString()));
        // The header is added only when both name and value are non-null; claim and lookup pass
        // nulls.
        if (headerName != null && headerValue != null) builder.header(headerName, headerValue);
        try (Response response = HTTP.newCall(builder.build()).execute()) { return readJson(response); }
    }

    /**
     * PUTs the raw file with its hash as metadata. The response body is never read; any
     * non-success status throws a plain IOException whose message includes the code, e.g. "(403)".
     */
    private static void upload(String url, File file, String sha256) throws Exception {
        Request request = new Request.Builder().url(url).header("content-type", "image/webp")
                .header("x-amz-meta-sha256", sha256).put(RequestBody.create(WEBP, file)).build();
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("No se pudo enviar la fotografía (" + response.code() + ")");
        }
    }

    /**
     * The body is parsed before the status check so error responses can supply their error field.
     * A missing or empty body counts as {}, and a non-JSON body throws from the constructor
     * regardless of status.
     */
    private static JSONObject readJson(Response response) throws Exception {
        String text = response.body() == null ? "{}" : response.body().string();
        JSONObject json = new JSONObject(text.isEmpty() ? "{}" : text);
        // e.g. a 409 with {"error":"DRAFT_PHONE_EXISTS"} gives code DRAFT_PHONE_EXISTS and message
        // "DRAFT_PHONE_EXISTS (409)". Without an error field the code is "Solicitud rechazada".
        if (!response.isSuccessful()) throw new ApiException(json.optString("error", "Solicitud rechazada"), response.code(), json.optJSONArray("candidates"));
        return json;
    }

    private static String friendly(Exception error, String fallback) {
        String message = error.getMessage();
        // The fallback is used only for null or blank messages. Since ApiException messages are
        // never blank, their text such as "X (409)" is what callers see.
        return message == null || message.trim().isEmpty() ? fallback : message;
    }

    private static final class ApiException extends IOException {
        final String code;
        final JSONArray candidates;
        ApiException(String code, int status) { this(code, status, null); }
        /**
         * candidates is never null, so duplicate handlers can read it directly.
         */
        ApiException(String code, int status, JSONArray candidates) { super(code + " (" + status + ")"); this.code = code; this.candidates = candidates == null ? new JSONArray() : candidates; }
    }
}
