package com.tortania.in2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Handles the private-portal link response. Both outcomes re-enable the trigger that
 * openMotorPrivatePortal disabled.
 */
class StaffDraftActivity$PrivatePortalCallback implements StaffApiClient.ResultCallback {
    final StaffDraftActivity activity;
    final View trigger;

    StaffDraftActivity$PrivatePortalCallback(final StaffDraftActivity activity, final View trigger) {
        this.activity = activity;
        this.trigger = trigger;
    }

    @Override
    public void onSuccess(JSONObject response) {
        activity.runOnUiThread(() -> {
            trigger.setEnabled(true);
            String link = response.optString("url", "");
            Uri uri = Uri.parse(link);
            // The link opens only when the scheme is https, the host matches ignoring case, and
            // the path starts with the access prefix. Anything else, including a missing "url",
            // shows the retry toast.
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
            // startActivity throws when no app can open the link, and that case is reported as a
            // missing browser.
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
