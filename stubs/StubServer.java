/*
 * Stand-in for IN2's three servers, which cannot be had here: the store service
 * (https://store-service.example/rx1/public/store-addition), the staff API
 * (https://staff-api.example/assistance/api) and the weekly top page (https://top.example).
 * Written from the app's callers (StoreAdditionClient, StaffApiClient, MotorWeeklyTopActivity): the
 * endpoints they call and no others, working on in-memory state that starts from stubs/seed.json.
 * It serves HTTPS on 127.0.0.1:443; the JVM that runs the app resolves the three names there through
 * stubs/hosts (-Djdk.net.hosts.file) and trusts the certificate that stubs/tls.sh makes.
 * Alone: java -cp <org.json jar> stubs/StubServer.java (see README.md).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    private static final String STORE_PREFIX = "/rx1/public/store-addition";
    private static final String STAFF_PREFIX = "/assistance/api";
    private static final String TOP_PATH = "/motoin2/topsemanal";
    private static final double DUPLICATE_RADIUS_METERS = 30.0;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer running;

    private final JSONObject seed;
    private final List<JSONObject> staffUsers = new ArrayList<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final List<JSONObject> pending = new ArrayList<>();
    private final Set<Long> handedOut = new HashSet<>();
    private final List<Store> stores = new ArrayList<>();
    private final Map<String, Draft> drafts = new LinkedHashMap<>();
    private final Map<String, String> idempotent = new HashMap<>();
    private final Map<String, Submission> submissions = new HashMap<>();
    private final Map<String, String[]> uploadTokens = new HashMap<>();
    private final List<JSONObject> referrals = new ArrayList<>();
    private final Map<String, String> portalTokens = new HashMap<>();
    private final Map<String, String> pendingPasswordChanges = new HashMap<>();
    private final Set<String> refusingMailDomains = new HashSet<>();

    private static final class Draft {
        String id, phone, claimCode, claimSecret, storeName;
        int categoryId, storeTypeId;
        JSONArray schedule;
        boolean wantsProducts;

        JSONObject toJson() throws Exception {
            return new JSONObject().put("id", id).put("storeName", storeName).put("categoryId", categoryId)
                    .put("storeTypeId", storeTypeId).put("schedule", schedule);
        }
    }

    private static final class Store {
        int id;
        String name, phone, email, emailVerification = "PENDING", createdBy = "", refreshId, refreshSecret, submissionId;
        double latitude, longitude;
        int categoryId, storeTypeId;
        JSONArray schedule = new JSONArray();
        byte[] mainPhoto, cardPhoto;
        Instant createdAt = Instant.now();
    }

    private static final class Submission {
        String id, secret, draftId;
        Store refresh;
        JSONObject body;
        final Map<String, byte[]> uploads = new HashMap<>();
        Store recorded;
    }

    /** A refused request: the status and the error code sent back as {error}. */
    private static final class Refusal extends Exception {
        final int status;
        final JSONArray candidates;

        Refusal(int status, String error) {
            this(status, error, null);
        }

        Refusal(int status, String error, JSONArray candidates) {
            super(error);
            this.status = status;
            this.candidates = candidates;
        }
    }

    StubServer(JSONObject seed) throws Exception {
        this.seed = seed;
        JSONArray users = seed.getJSONArray("staffUsers");
        for (int index = 0; index < users.length(); index++) staffUsers.add(users.getJSONObject(index));
        JSONArray businesses = seed.getJSONArray("pendingBusinesses");
        for (int index = 0; index < businesses.length(); index++) pending.add(businesses.getJSONObject(index));
        JSONArray seededStores = seed.getJSONArray("stores");
        for (int index = 0; index < seededStores.length(); index++) {
            JSONObject item = seededStores.getJSONObject(index);
            Store store = new Store();
            store.id = item.getInt("id");
            store.name = item.getString("name");
            store.phone = item.getString("phone");
            store.email = item.optString("email");
            store.latitude = item.getDouble("latitude");
            store.longitude = item.getDouble("longitude");
            store.categoryId = item.getInt("categoryId");
            store.storeTypeId = item.getInt("storeTypeId");
            store.createdBy = item.optString("createdBy");
            store.createdAt = Instant.parse(item.getString("createdAt"));
            JSONObject refresh = item.optJSONObject("authorizedRefresh");
            if (refresh != null) {
                store.refreshId = refresh.getString("id");
                store.refreshSecret = refresh.getString("claimSecret");
                store.schedule = refresh.getJSONArray("schedule");
            }
            stores.add(store);
        }
        JSONArray domains = seed.getJSONArray("refusingMailDomains");
        for (int index = 0; index < domains.length(); index++) refusingMailDomains.add(domains.getString(index));
    }

    /**
     * Starts the server on 127.0.0.1:443 once per JVM. A port already taken by a running copy of
     * this server (another test sandbox, or a copy started alone) is left to that copy.
     */
    public static synchronized void start() throws Exception {
        if (running != null) return;
        String password = System.getProperty("in2.stub.password", "in2-stub");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("in2.stub.keystore", "target/stub-tls/server.p12"))) {
            keys.load(input, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        StubServer stub = new StubServer(new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("in2.stub.seed", "stubs/seed.json"))), StandardCharsets.UTF_8)));
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException taken) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", stub::handle);
        server.start();
        running = server;
    }

    /** Stops the server started by start(); the next start() begins again from the seed. */
    public static synchronized void stop() {
        if (running == null) return;
        running.stop(0);
        running = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        if (running == null) throw new BindException("127.0.0.1:443 is already in use");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> running.stop(0)));
        System.out.println("IN2 stub servers on https://127.0.0.1:443 (store-service.example, staff-api.example, top.example)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] reply;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            Object result;
            synchronized (this) {
                if ("store-service.example".equals(host) && path.startsWith(STORE_PREFIX)) {
                    result = store(exchange, method, path.substring(STORE_PREFIX.length()), body);
                } else if ("staff-api.example".equals(host) && path.startsWith(STAFF_PREFIX)) {
                    result = staff(exchange, method, path.substring(STAFF_PREFIX.length()), body);
                } else if ("top.example".equals(host) && TOP_PATH.equals(path) && "GET".equals(method)) {
                    result = topPage();
                } else {
                    throw new Refusal(404, "not_found");
                }
            }
            if (result instanceof String) type = "text/html; charset=utf-8";
            reply = result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = errorBody(refusal.getMessage(), refusal.candidates);
        } catch (Exception malformed) {
            status = 400;
            reply = errorBody("invalid_request", null);
        }
        exchange.getResponseHeaders().set("content-type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(reply);
        }
    }

    private static byte[] errorBody(String error, JSONArray candidates) {
        String json = "{\"error\":" + JSONObject.quote(error) + (candidates == null ? "" : ",\"candidates\":" + candidates) + "}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    // ---- store service -------------------------------------------------------------------------

    private Object store(HttpExchange exchange, String method, String path, byte[] raw) throws Exception {
        String[] parts = path.split("/");
        if ("GET".equals(method) && "/config".equals(path)) {
            return new JSONObject().put("termsVersion", seed.getJSONObject("terms").getString("version"))
                    .put("termsSha256", sha256(termsText().getBytes(StandardCharsets.UTF_8)));
        }
        if ("PUT".equals(method) && parts.length == 3 && "uploads".equals(parts[1])) return upload(exchange, parts[2], raw);
        if (!"POST".equals(method)) throw new Refusal(404, "NOT_FOUND");
        JSONObject body = new JSONObject(raw.length == 0 ? "{}" : new String(raw, StandardCharsets.UTF_8));
        if ("/drafts/claim".equals(path)) return claim(body);
        if ("/drafts/lookup".equals(path)) return lookup(body);
        if ("/drafts/self".equals(path)) return selfDraft(exchange, body);
        if (parts.length == 4 && "requests".equals(parts[3]) && ("drafts".equals(parts[1]) || "refresh".equals(parts[1]))) {
            return createRequest(exchange, "refresh".equals(parts[1]), parts[2], body);
        }
        if (parts.length == 4 && "requests".equals(parts[1]) && "finalize".equals(parts[3])) return finalizeRequest(exchange, parts[2]);
        throw new Refusal(404, "NOT_FOUND");
    }

    private String termsText() throws Exception {
        return System.getProperty("in2.stub.terms.text", seed.getJSONObject("terms").getString("text"));
    }

    private JSONObject claim(JSONObject body) throws Exception {
        String phone = body.getString("phone");
        String code = body.getString("code");
        for (Draft draft : drafts.values()) {
            if (draft.claimCode != null && draft.phone.equals(phone) && draft.claimCode.equals(code)) {
                return new JSONObject().put("claimSecret", draft.claimSecret).put("draft", draft.toJson());
            }
        }
        throw new Refusal(404, "CLAIM_NOT_FOUND");
    }

    private JSONObject lookup(JSONObject body) throws Exception {
        String phone = validPhone(body.getString("phone"), "INVALID_PHONE");
        boolean exists = false;
        boolean requiresCode = false;
        JSONObject reply = new JSONObject();
        for (Draft draft : drafts.values()) {
            if (!draft.phone.equals(phone)) continue;
            exists = true;
            requiresCode |= draft.claimCode != null;
        }
        for (Store store : stores) {
            if (!store.phone.equals(phone)) continue;
            exists = true;
            if (store.refreshId != null) {
                reply.put("authorizedRefresh", new JSONObject().put("id", store.refreshId).put("claimSecret", store.refreshSecret)
                        .put("storeName", store.name).put("categoryId", store.categoryId)
                        .put("storeTypeId", store.storeTypeId).put("schedule", store.schedule));
            }
        }
        return reply.put("exists", exists).put("requiresCode", requiresCode);
    }

    private JSONObject selfDraft(HttpExchange exchange, JSONObject body) throws Exception {
        String key = "self:" + requiredHeader(exchange, "idempotency-key", "IDEMPOTENCY_KEY_REQUIRED");
        Draft draft = drafts.get(idempotent.get(key));
        if (draft == null) {
            String phone = validPhone(body.getString("phone"), "INVALID_PHONE");
            if (phoneTaken(phone)) throw new Refusal(409, "DRAFT_PHONE_EXISTS");
            draft = newDraft(phone, body, false);
            draft.wantsProducts = body.optBoolean("wantsProducts");
            idempotent.put(key, draft.id);
        }
        return new JSONObject().put("claimSecret", draft.claimSecret).put("draft", draft.toJson());
    }

    private JSONObject createRequest(HttpExchange exchange, boolean refresh, String id, JSONObject body) throws Exception {
        String secret = String.valueOf(exchange.getRequestHeaders().getFirst("x-in2-claim-secret"));
        Draft draft = refresh ? null : drafts.get(id);
        Store refreshed = null;
        if (refresh) for (Store store : stores) if (id.equals(store.refreshId)) refreshed = store;
        String expected = refresh ? (refreshed == null ? null : refreshed.refreshSecret) : (draft == null ? null : draft.claimSecret);
        if (expected == null) throw new Refusal(404, "DRAFT_NOT_FOUND");
        if (!expected.equals(secret)) throw new Refusal(403, "INVALID_CLAIM_SECRET");
        if (!sha256(termsText().getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(body.optString("termsSha256"))) {
            throw new Refusal(409, "TERMS_CHANGED");
        }
        JSONObject acceptances = body.getJSONObject("acceptances");
        for (String name : new String[]{"rights", "privacy", "authority", "terms"}) {
            if (!acceptances.optBoolean(name)) throw new Refusal(400, "ACCEPTANCE_REQUIRED");
        }
        if (!body.getString("contactEmail").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "INVALID_EMAIL");
        for (String slot : new String[]{"main", "card"}) {
            JSONObject image = body.getJSONObject(slot);
            if (image.getLong("size") < 1 || !image.getString("sha256").matches("[0-9a-f]{64}")) throw new Refusal(400, "INVALID_IMAGE");
        }
        if (refresh && body.getJSONArray("schedule").length() != 7) throw new Refusal(400, "INVALID_SCHEDULE");
        String name = refresh ? refreshed.name : draft.storeName;
        if (!refresh) refuseDuplicate(name, body.getDouble("latitude"), body.getDouble("longitude"),
                body.optBoolean("confirmPossibleDuplicate"), "POSSIBLE_DUPLICATE_STORE");
        Submission submission = new Submission();
        submission.id = UUID.randomUUID().toString();
        submission.secret = token(32);
        submission.draftId = refresh ? null : id;
        submission.refresh = refreshed;
        submission.body = body;
        submissions.put(submission.id, submission);
        JSONObject uploads = new JSONObject();
        for (String slot : new String[]{"main", "card"}) {
            String uploadToken = token(24);
            uploadTokens.put(uploadToken, new String[]{submission.id, slot});
            uploads.put(slot, "https://store-service.example" + STORE_PREFIX + "/uploads/" + uploadToken);
        }
        return new JSONObject().put("requestId", submission.id).put("submissionSecret", submission.secret).put("uploads", uploads);
    }

    private JSONObject upload(HttpExchange exchange, String uploadToken, byte[] bytes) throws Exception {
        String[] target = uploadTokens.get(uploadToken);
        if (target == null) throw new Refusal(404, "UPLOAD_NOT_FOUND");
        Submission submission = submissions.get(target[0]);
        JSONObject declared = submission.body.getJSONObject(target[1]);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("content-type"));
        String hash = sha256(bytes);
        if (!contentType.startsWith("image/webp") || bytes.length != declared.getLong("size")
                || !hash.equals(declared.getString("sha256"))
                || !hash.equals(exchange.getRequestHeaders().getFirst("x-amz-meta-sha256"))) {
            throw new Refusal(400, "UPLOAD_MISMATCH");
        }
        submission.uploads.put(target[1], bytes);
        return new JSONObject();
    }

    private JSONObject finalizeRequest(HttpExchange exchange, String id) throws Exception {
        Submission submission = submissions.get(id);
        if (submission == null) throw new Refusal(404, "REQUEST_NOT_FOUND");
        if (!submission.secret.equals(exchange.getRequestHeaders().getFirst("x-submission-secret"))) {
            throw new Refusal(403, "INVALID_SUBMISSION_SECRET");
        }
        if (submission.recorded == null) {
            if (submission.uploads.size() != 2) throw new Refusal(409, "UPLOADS_INCOMPLETE");
            JSONObject body = submission.body;
            Store store = submission.refresh;
            if (store == null) {
                Draft draft = drafts.get(submission.draftId);
                store = newStore(draft.storeName, draft.phone, body.getDouble("latitude"), body.getDouble("longitude"),
                        draft.categoryId, draft.storeTypeId, draft.schedule);
            } else {
                store.schedule = body.getJSONArray("schedule");
            }
            store.email = body.getString("contactEmail");
            store.emailVerification = "PENDING";
            store.mainPhoto = submission.uploads.get("main");
            store.cardPhoto = submission.uploads.get("card");
            submission.recorded = store;
        }
        return new JSONObject().put("storeId", submission.recorded.id).put("emailVerification", submission.recorded.emailVerification);
    }

    // ---- staff API -----------------------------------------------------------------------------

    private Object staff(HttpExchange exchange, String method, String path, byte[] raw) throws Exception {
        JSONObject body = new JSONObject(raw.length == 0 ? "{}" : new String(raw, StandardCharsets.UTF_8));
        if ("POST".equals(method) && "/in2-staff/auth/login".equals(path)) return login(body);
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("authorization"));
        JSONObject user = authorization.startsWith("Bearer ") ? sessions.get(authorization.substring(7)) : null;
        if (user == null) throw new Refusal(401, "unauthorized");
        if ("GET".equals(method) && "/in2-staff/pending/zones".equals(path)) return zones();
        if (!"POST".equals(method)) throw new Refusal(404, "not_found");
        switch (path) {
            case "/in2-staff/drafts": return staffDraft(exchange, body);
            case "/in2-staff/pending/recover": return recover(body);
            case "/in2-staff/stores": return visitedStore(exchange, user, body);
            case "/in2-staff/motor/referrals": return referral(exchange, user, body);
            case "/in2-staff/motor/portal-session": return portalSession(user);
            case "/in2-staff/motor/password-change-requests": return passwordChange(user, body);
            default: throw new Refusal(404, "not_found");
        }
    }

    private JSONObject login(JSONObject body) throws Exception {
        String email = body.getString("email").trim();
        for (JSONObject user : staffUsers) {
            if (user.getString("email").equalsIgnoreCase(email) && user.getString("password").equals(body.getString("password"))) {
                String session = token(48);
                sessions.put(session, user);
                return new JSONObject().put("token", session)
                        .put("user", new JSONObject().put("email", user.getString("email")).put("name", user.getString("name")));
            }
        }
        throw new Refusal(401, "invalid_credentials");
    }

    private JSONObject staffDraft(HttpExchange exchange, JSONObject body) throws Exception {
        String key = "staff:" + requiredHeader(exchange, "idempotency-key", "idempotency_key_required");
        Draft draft = drafts.get(idempotent.get(key));
        if (draft == null) {
            draft = newDraft(validPhone(body.getString("phone"), "invalid_phone"), body, true);
            idempotent.put(key, draft.id);
        }
        return new JSONObject().put("draft", new JSONObject().put("id", draft.id).put("claimCode", draft.claimCode));
    }

    private JSONObject zones() throws Exception {
        Set<String> names = new LinkedHashSet<>();
        for (JSONObject business : pending) names.add(business.getString("zona"));
        JSONArray zones = new JSONArray();
        for (String name : names) zones.put(new JSONObject().put("zona", name));
        return new JSONObject().put("zones", zones);
    }

    private JSONObject recover(JSONObject body) throws Exception {
        String zone = body.getString("zone").trim();
        JSONArray businesses = new JSONArray();
        for (JSONObject business : pending) {
            if (businesses.length() == 50) break;
            if (business.getString("zona").trim().equalsIgnoreCase(zone) && handedOut.add(business.getLong("id"))) {
                businesses.put(business);
            }
        }
        return new JSONObject().put("businesses", businesses);
    }

    private JSONObject visitedStore(HttpExchange exchange, JSONObject user, JSONObject body) throws Exception {
        String submissionId = requiredHeader(exchange, "idempotency-key", "idempotency_key_required");
        Store store = null;
        for (Store known : stores) if (submissionId.equals(known.submissionId)) store = known;
        if (store == null) {
            String name = body.getString("storeName").trim();
            String email = body.getString("email");
            if (name.length() < 2 || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "invalid_request");
            byte[] main = Base64.getDecoder().decode(body.getString("mainBase64"));
            byte[] card = Base64.getDecoder().decode(body.getString("cardBase64"));
            if (main.length == 0 || card.length == 0) throw new Refusal(400, "invalid_image");
            double latitude = body.getDouble("latitude");
            double longitude = body.getDouble("longitude");
            refuseDuplicate(name, latitude, longitude, body.optBoolean("confirmPossibleDuplicate"), "possible_duplicate_store");
            store = newStore(name, validPhone(body.getString("phone"), "invalid_phone"), latitude, longitude,
                    body.getInt("categoryId"), body.getInt("storeTypeId"), body.getJSONArray("schedule"));
            store.submissionId = submissionId;
            store.createdBy = user.getString("email");
            store.email = email;
            store.mainPhoto = main;
            store.cardPhoto = card;
        }
        // Every call for the submission tries the verification mail again.
        String domain = store.email.substring(store.email.indexOf('@') + 1).toLowerCase(Locale.ROOT);
        store.emailVerification = refusingMailDomains.contains(domain) ? "FAILED" : "PENDING";
        return new JSONObject().put("storeId", store.id).put("storeName", store.name).put("emailVerification", store.emailVerification);
    }

    private JSONObject referral(HttpExchange exchange, JSONObject user, JSONObject body) throws Exception {
        String key = "referral:" + requiredHeader(exchange, "idempotency-key", "idempotency_key_required");
        if (idempotent.containsKey(key)) return new JSONObject().put("referral", referrals.get(Integer.parseInt(idempotent.get(key))));
        String email = body.getString("email").trim().toLowerCase(Locale.ROOT);
        String phone = validPhone(body.getString("phone"), "invalid_phone");
        if (email.equalsIgnoreCase(user.getString("email")) || phone.equals(user.getString("phone"))) {
            throw new Refusal(409, "self_referral_not_allowed");
        }
        for (JSONObject known : referrals) {
            if (known.getString("email").equals(email)) throw new Refusal(409, "duplicate_referral_email");
            if (known.getString("phone").equals(phone)) throw new Refusal(409, "duplicate_referral_phone");
        }
        for (JSONObject known : staffUsers) {
            if (known.getString("email").equalsIgnoreCase(email)) throw new Refusal(409, "duplicate_referral_email");
            if (known.getString("phone").equals(phone)) throw new Refusal(409, "duplicate_referral_phone");
        }
        JSONObject referral = new JSONObject().put("id", referrals.size() + 1).put("name", body.getString("name").trim())
                .put("email", email).put("phone", phone).put("status", "inactive").put("referredBy", user.getString("email"));
        referrals.add(referral);
        idempotent.put(key, String.valueOf(referrals.size() - 1));
        return new JSONObject().put("referral", referral);
    }

    private JSONObject portalSession(JSONObject user) throws Exception {
        String access = token(40);
        portalTokens.put(access, user.getString("email"));
        return new JSONObject().put("url", "https://portal.example/assistance/in2-motor/access/" + access);
    }

    private JSONObject passwordChange(JSONObject user, JSONObject body) throws Exception {
        String password = body.getString("password");
        if (password.length() < 8) throw new Refusal(400, "invalid_password");
        pendingPasswordChanges.put(user.getString("email"), sha256(password.getBytes(StandardCharsets.UTF_8)));
        return new JSONObject();
    }

    // ---- weekly top ----------------------------------------------------------------------------

    private String topPage() throws Exception {
        Instant weekStart = ZonedDateTime.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .truncatedTo(ChronoUnit.DAYS).toInstant();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject user : staffUsers) counts.put(user.getString("email"), 0);
        for (Store store : stores) {
            if (counts.containsKey(store.createdBy) && !store.createdAt.isBefore(weekStart)) {
                counts.put(store.createdBy, counts.get(store.createdBy) + 1);
            }
        }
        List<JSONObject> ranked = new ArrayList<>(staffUsers);
        ranked.sort((first, second) -> counts.get(second.optString("email")) - counts.get(first.optString("email")));
        StringBuilder html = new StringBuilder("<!doctype html><html lang=\"es\"><head><meta charset=\"utf-8\">"
                + "<title>Top semanal IN2 Motor</title></head><body><h1>Top semanal</h1><ol>");
        for (JSONObject user : ranked) {
            html.append("<li>").append(escape(user.getString("name"))).append(": ")
                    .append(counts.get(user.getString("email"))).append(" comercios</li>");
        }
        return html.append("</ol></body></html>").toString();
    }

    // ---- shared --------------------------------------------------------------------------------

    private Draft newDraft(String phone, JSONObject body, boolean withClaimCode) throws Exception {
        Draft draft = new Draft();
        draft.id = UUID.randomUUID().toString();
        draft.phone = phone;
        draft.storeName = body.getString("storeName").trim();
        draft.categoryId = body.getInt("categoryId");
        draft.storeTypeId = body.getInt("storeTypeId");
        draft.schedule = body.getJSONArray("schedule");
        if (draft.storeName.isEmpty() || draft.categoryId < 1 || draft.storeTypeId < 1 || draft.schedule.length() != 7) {
            throw new Refusal(400, withClaimCode ? "invalid_request" : "INVALID_DRAFT");
        }
        draft.claimSecret = token(32);
        if (withClaimCode) draft.claimCode = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        drafts.put(draft.id, draft);
        return draft;
    }

    private Store newStore(String name, String phone, double latitude, double longitude, int categoryId, int storeTypeId,
                           JSONArray schedule) {
        Store store = new Store();
        int id = 100;
        for (Store known : stores) id = Math.max(id, known.id);
        store.id = id + 1;
        store.name = name;
        store.phone = phone;
        store.latitude = latitude;
        store.longitude = longitude;
        store.categoryId = categoryId;
        store.storeTypeId = storeTypeId;
        store.schedule = schedule;
        stores.add(store);
        return store;
    }

    private boolean phoneTaken(String phone) {
        for (Draft draft : drafts.values()) if (draft.phone.equals(phone)) return true;
        for (Store store : stores) if (store.phone.equals(phone)) return true;
        return false;
    }

    /** Refuses a store whose folded name matches or contains another's within 30 m, unless confirmed. */
    private void refuseDuplicate(String name, double latitude, double longitude, boolean confirmed, String error)
            throws Exception {
        if (confirmed) return;
        String folded = fold(name);
        JSONArray candidates = new JSONArray();
        for (Store store : stores) {
            String other = fold(store.name);
            double distance = distanceMeters(latitude, longitude, store.latitude, store.longitude);
            if (distance <= DUPLICATE_RADIUS_METERS && !folded.isEmpty() && (other.contains(folded) || folded.contains(other))) {
                candidates.put(new JSONObject().put("name", store.name).put("storeId", store.id)
                        .put("distanceMeters", Math.round(distance * 10) / 10.0));
            }
        }
        if (candidates.length() > 0) throw new Refusal(409, error, candidates);
    }

    private static String fold(String name) {
        String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    private static double distanceMeters(double latitude, double longitude, double otherLatitude, double otherLongitude) {
        double latitudeDelta = Math.toRadians(otherLatitude - latitude);
        double longitudeDelta = Math.toRadians(otherLongitude - longitude);
        double a = Math.pow(Math.sin(latitudeDelta / 2), 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(otherLatitude)) * Math.pow(Math.sin(longitudeDelta / 2), 2);
        return 6_371_000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String validPhone(String phone, String error) throws Refusal {
        if (!phone.matches("\\+506\\d{8}")) throw new Refusal(400, error);
        return phone;
    }

    private static String requiredHeader(HttpExchange exchange, String name, String error) throws Refusal {
        String value = exchange.getRequestHeaders().getFirst(name);
        if (value == null || value.trim().isEmpty()) throw new Refusal(400, error);
        return value;
    }

    private static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
        StringBuilder token = new StringBuilder(length);
        for (int index = 0; index < length; index++) token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return token.toString();
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        return output.toByteArray();
    }
}
