/*
 * Stores pending businesses as one JSON array string in a private SharedPreferences file and
 * rewrites the whole array on every change. Each mutating method reloads all records through all
 * and rebuilds them in an id-keyed LinkedHashMap that keeps the stored order. It then saves them
 * with a synchronous commit. These methods are synchronized, so on one instance their read and
 * write steps cannot interleave.
 */
package com.tortania.in2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PendingBusinessCache {

    private static final String PREFERENCES = "in2_staff_pending_businesses";
    private static final String RECORDS = "records";

    private final SharedPreferences preferences;

    PendingBusinessCache(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    synchronized List<PendingBusiness> all() {
        List<PendingBusiness> values = new ArrayList<>();
        try {
            // A missing key reads as an empty array, so a fresh install yields an empty list.
            JSONArray stored = new JSONArray(preferences.getString(RECORDS, "[]"));
            for (int index = 0; index < stored.length(); index++) {
                JSONObject item = stored.optJSONObject(index);
                if (item != null) values.add(PendingBusiness.fromJson(item));
            }
        } catch (Exception ignored) {
            // A damaged cache degrades to the records read so far.
        }
        return values;
    }

    /**
     * Actualiza los datos de directorio de los registros conocidos conservando
     * su seguimiento local; los registros nuevos entran como pendientes.
     */
    synchronized void merge(List<PendingBusiness> freshValues) {
        // Records absent from freshValues are kept. A new id enters as pending with the sync time,
        // and an id repeated in freshValues ends with the directory data of its last copy.
        Map<Long, PendingBusiness> merged = new LinkedHashMap<>();
        for (PendingBusiness value : all()) merged.put(value.id, value);
        long syncTime = System.currentTimeMillis();
        for (PendingBusiness fresh : freshValues) {
            PendingBusiness original = merged.get(fresh.id);
            merged.put(fresh.id, original == null
                    ? fresh.withWorkflow(PendingBusiness.WORKFLOW_PENDING, syncTime)
                    : original.withDirectoryData(fresh));
        }
        save(merged.values());
    }

    /**
     * An unknown id leaves every record unchanged, but the array is still rewritten.
     */
    synchronized void updateWorkflow(long id, String workflow, long changedAt) {
        Map<Long, PendingBusiness> current = new LinkedHashMap<>();
        for (PendingBusiness item : all()) {
            current.put(item.id, item.id == id
                    ? item.withWorkflow(workflow, changedAt) : item);
        }
        save(current.values());
    }

    /**
     * Returns false without saving when the id is not stored, and otherwise returns the result of
     * the commit. The preparation and the workflow change together in one write.
     */
    synchronized boolean savePreparation(long id, int categoryId, int storeTypeId,
                                         int[] schedule, String preparedPhone,
                                         String preparedContact,
                                         String preparedAdditionalData,
                                         String workflow, long changedAt) {
        Map<Long, PendingBusiness> current = new LinkedHashMap<>();
        boolean found = false;
        for (PendingBusiness item : all()) {
            if (item.id == id) {
                item = item.withPreparation(categoryId, storeTypeId, schedule, preparedPhone,
                        preparedContact, preparedAdditionalData).withWorkflow(workflow, changedAt);
                found = true;
            }
            current.put(item.id, item);
        }
        return found && save(current.values());
    }

    private boolean save(Iterable<PendingBusiness> values) {
        JSONArray stored = new JSONArray();
        for (PendingBusiness value : values) {
            try {
                stored.put(value.toJson());
            } catch (Exception ignored) {
                // Se omite el registro que no se puede serializar.
            }
        }
        // commit writes before it returns and reports success, which savePreparation passes on to
        // its caller.
        return preferences.edit()
                .putString(RECORDS, stored.toString())
                .commit();
    }

    /**
     * Matches zones ignoring case and surrounding spaces, so a filter of centro finds records
     * stored as Centro.
     */
    List<PendingBusiness> forZone(String zone) {
        String key = normalized(zone);
        List<PendingBusiness> filtered = new ArrayList<>();
        for (PendingBusiness item : all()) {
            if (normalized(item.zone).equals(key)) filtered.add(item);
        }
        return filtered;
    }

    /**
     * Keeps each distinct non-blank zone in stored order by exact comparison, so Centro and centro
     * are listed separately.
     */
    List<String> zones() {
        Set<String> values = new LinkedHashSet<>();
        for (PendingBusiness item : all()) {
            if (!item.zone.trim().isEmpty()) values.add(item.zone);
        }
        return new ArrayList<>(values);
    }

    private static String normalized(String value) {
        return String.valueOf(value).trim().toLowerCase(Locale.ROOT);
    }
}
