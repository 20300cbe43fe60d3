/*
 * Stores the name of the first store whose submission succeeded in private shared preferences; any
 * stored non-blank name makes isRevision true.
 */
package com.tortania.in2;

import android.content.Context;

final class RegistrationState {
    private static final String PREFS = "in2.registration.state";
    private static final String REGISTERED_STORE_NAME = "registered_store_name";

    private RegistrationState() {
    }

    static String registeredStoreName(Context context) {
        String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(REGISTERED_STORE_NAME, "");
        return value == null ? "" : value.trim();
    }

    static boolean isRevision(Context context) {
        return !registeredStoreName(context).isEmpty();
    }

    /**
     * Writes only once: blank names are ignored, and once a name is stored later calls leave it
     * unchanged; apply saves asynchronously.
     */
    static void markInitialSubmissionSuccessful(Context context, String storeName) {
        String value = storeName == null ? "" : storeName.trim();
        if (value.isEmpty() || isRevision(context)) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(REGISTERED_STORE_NAME, value)
                .apply();
    }
}
