/*
 * A business awaiting staff follow-up, held in final fields, that combines directory data with a
 * local workflow state and prepared registration details. fromJson and toJson convert it to and
 * from the cache's JSON using the same keys. The with methods return changed copies, and
 * withDirectoryData takes directory fields from a server record while keeping local progress. The
 * constructor normalizes every input: workflowState is always one of the four constants, the time
 * is never negative, and the prepared strings and schedule are never null.
 */
package com.tortania.in2;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PendingBusiness {

    /**
     * Workflow values stored in JSON. The constructor replaces any other string, including null,
     * with WORKFLOW_PENDING.
     */
    static final String WORKFLOW_PENDING = "pending";
    static final String WORKFLOW_CALLED = "called";
    static final String WORKFLOW_EMAIL = "waiting_email";
    static final String WORKFLOW_APP_CODE = "waiting_app_code";

    final long id;
    final String businessKind;
    final String name;
    final String phone;
    final String zone;
    final String state;
    final String workflowState;
    final long workflowChangedAt;
    final int preparedCategoryId;
    final int preparedStoreTypeId;
    /**
     * Per-slot schedule codes checked by WeeklySchedule. The constructor copies the array it
     * receives.
     */
    final int[] preparedSchedule;
    final String preparedPhone;
    final String preparedContact;
    final String preparedAdditionalData;

    PendingBusiness(
            long id,
            String businessKind,
            String name,
            String phone,
            String zone,
            String state,
            String workflowState,
            long workflowChangedAt,
            int preparedCategoryId,
            int preparedStoreTypeId,
            int[] preparedSchedule,
            String preparedPhone,
            String preparedContact,
            String preparedAdditionalData) {
        this.id = id;
        this.businessKind = businessKind;
        this.name = name;
        this.phone = phone;
        this.zone = zone;
        this.state = state;
        this.workflowState = validWorkflow(workflowState) ? workflowState : WORKFLOW_PENDING;
        // A negative time is clamped to 0, which the rest of the class treats as no recorded
        // change.
        this.workflowChangedAt = Math.max(0L, workflowChangedAt);
        this.preparedCategoryId = preparedCategoryId;
        this.preparedStoreTypeId = preparedStoreTypeId;
        this.preparedSchedule = preparedSchedule == null
                ? new int[0] : preparedSchedule.clone();
        this.preparedPhone = preparedPhone == null ? "" : preparedPhone.trim();
        this.preparedContact = preparedContact == null ? "" : preparedContact.trim();
        this.preparedAdditionalData = preparedAdditionalData == null
                ? "" : preparedAdditionalData.trim();
    }

    /**
     * Missing keys fall back to empty strings, zeros, pendiente for the state and the pending
     * workflow. A missing or non-array preparedSchedule gives an empty schedule, which
     * hasPreparation rejects, and non-numeric entries become 0.
     */
    static PendingBusiness fromJson(JSONObject item) {
        JSONArray values = item.optJSONArray("preparedSchedule");
        int[] schedule = values == null ? new int[0] : new int[values.length()];
        for (int column = 0; column < schedule.length; column++) {
            schedule[column] = values.optInt(column);
        }
        return new PendingBusiness(
                item.optLong("id"),
                item.optString("negocio"),
                item.optString("nombre"),
                item.optString("telefono"),
                item.optString("zona"),
                item.optString("estado", "pendiente"),
                item.optString("workflowState", WORKFLOW_PENDING),
                item.optLong("workflowChangedAt", 0L),
                item.optInt("preparedCategoryId"),
                item.optInt("preparedStoreTypeId"),
                schedule,
                item.optString("preparedPhone"),
                item.optString("preparedContact"),
                item.optString("preparedAdditionalData"));
    }

    /**
     * Writes the same keys that fromJson reads, so a record round-trips through the cache.
     */
    JSONObject toJson() throws JSONException {
        JSONArray schedule = new JSONArray();
        for (int code : preparedSchedule) schedule.put(code);
        return new JSONObject()
                .put("id", id)
                .put("negocio", businessKind)
                .put("nombre", name)
                .put("telefono", phone)
                .put("zona", zone)
                .put("estado", state)
                .put("workflowState", workflowState)
                .put("workflowChangedAt", workflowChangedAt)
                .put("preparedCategoryId", preparedCategoryId)
                .put("preparedStoreTypeId", preparedStoreTypeId)
                .put("preparedSchedule", schedule)
                .put("preparedPhone", preparedPhone)
                .put("preparedContact", preparedContact)
                .put("preparedAdditionalData", preparedAdditionalData);
    }

    PendingBusiness withWorkflow(String workflow, long changedAt) {
        return new PendingBusiness(id, businessKind, name, phone, zone, state, workflow, changedAt,
                preparedCategoryId, preparedStoreTypeId, preparedSchedule, preparedPhone,
                preparedContact, preparedAdditionalData);
    }

    PendingBusiness withPreparation(int categoryId, int storeTypeId, int[] schedule,
                                    String preparedPhone, String preparedContact,
                                    String preparedAdditionalData) {
        return new PendingBusiness(id, businessKind, name, phone, zone, state, workflowState,
                workflowChangedAt, categoryId, storeTypeId, schedule, preparedPhone,
                preparedContact, preparedAdditionalData);
    }

    /**
     * Only the id, kind, name, phone, zone and state come from server. The local workflow, change
     * time and preparation survive a directory refresh.
     */
    PendingBusiness withDirectoryData(PendingBusiness server) {
        return new PendingBusiness(server.id, server.businessKind, server.name, server.phone,
                server.zone, server.state, workflowState, workflowChangedAt,
                preparedCategoryId, preparedStoreTypeId, preparedSchedule, preparedPhone,
                preparedContact, preparedAdditionalData);
    }

    /**
     * A prepared phone, when entered, overrides the directory phone for display, sorting and the
     * ready check.
     */
    String contactPhone() {
        return preparedPhone.isEmpty() ? phone : preparedPhone;
    }

    /**
     * The filter is all, ready or one of the workflow constants. Any other value matches nothing.
     */
    boolean belongsTo(String filter) {
        return "all".equals(filter)
                || ("ready".equals(filter) && isReadyToSend())
                || workflowState.equals(filter);
    }

    /**
     * Requires a category and store type pair accepted by BusinessCatalog, exactly STATE_SIZE
     * schedule entries and a schedule with no validation error. The length check comes first, so
     * fromState only sees a full-size array.
     */
    boolean hasPreparation() {
        if (!BusinessCatalog.isValidPair(preparedCategoryId, preparedStoreTypeId)
                || preparedSchedule.length != WeeklySchedule.STATE_SIZE) return false;
        return WeeklySchedule.fromState(preparedSchedule).validationError() == null;
    }

    /**
     * Digits are counted after every other character is stripped, so 8888-1234 has eight digits
     * and passes, while a seven-digit number fails. A record already marked called is never ready.
     */
    boolean isReadyToSend() {
        return hasPreparation()
                && name.trim().length() >= 2
                && contactPhone().replaceAll("\\D", "").length() >= 8
                && !WORKFLOW_CALLED.equals(workflowState);
    }

    /**
     * The phone option sorts by contact phone, then name. The oldest option sorts by change time,
     * then name, and any other value sorts by name, then id. Under oldest, a time of 0 becomes
     * Long.MAX_VALUE, so records with no recorded change sort last.
     */
    static Comparator<PendingBusiness> comparator(String sort) {
        if ("phone".equals(sort)) {
            return Comparator.comparing(PendingBusiness::contactPhone,
                    String.CASE_INSENSITIVE_ORDER).thenComparing(item -> item.name,
                    String.CASE_INSENSITIVE_ORDER);
        }
        if ("oldest".equals(sort)) {
            return Comparator.comparingLong((PendingBusiness item) -> item.workflowChangedAt == 0
                    ? Long.MAX_VALUE : item.workflowChangedAt)
                    .thenComparing(item -> item.name, String.CASE_INSENSITIVE_ORDER);
        }
        return Comparator.comparing((PendingBusiness item) -> item.name,
                String.CASE_INSENSITIVE_ORDER).thenComparingLong(item -> item.id);
    }

    String workflowLabel() {
        switch (workflowState) {
            case WORKFLOW_CALLED:
                return "Llamado / completado";
            case WORKFLOW_EMAIL:
                return "Pendiente de correo";
            case WORKFLOW_APP_CODE:
                return "Pendiente de enviar app y código";
            case WORKFLOW_PENDING:
            default:
                return "Por llamar";
        }
    }

    /**
     * Builds five lines: the name, then the kind with the phone, then a status line with optional
     * flags and the change time in the device's short date-time format. The last two lines hold
     * the contact and the additional data, each flattened to one line.
     */
    String displayText() {
        String changed = workflowChangedAt == 0
                ? "Sin cambio registrado"
                : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(workflowChangedAt));
        String contact = singleLineOrFallback(preparedContact);
        String extra = singleLineOrFallback(preparedAdditionalData);
        return name + "\n"
                + businessKind + " · " + contactPhone() + "\n"
                + workflowLabel()
                + (hasPreparation() ? " · Horario guardado" : "")
                + ((preparedContact.isEmpty() && preparedAdditionalData.isEmpty())
                ? "" : " · Seguimiento guardado")
                + " · " + changed
                + "\nContacto: " + contact
                + "\nInformación adicional: " + extra;
    }

    /**
     * Collapses line breaks and repeated spaces into single spaces, so text with a newline between
     * two words becomes one line. Blank text shows Sin registrar.
     */
    private static String singleLineOrFallback(String value) {
        String clean = String.valueOf(value).trim().replaceAll("\\s+", " ");
        return clean.isEmpty() ? "Sin registrar" : clean;
    }

    private static boolean validWorkflow(String workflow) {
        return WORKFLOW_PENDING.equals(workflow)
                || WORKFLOW_CALLED.equals(workflow)
                || WORKFLOW_EMAIL.equals(workflow)
                || WORKFLOW_APP_CODE.equals(workflow);
    }
}
