/*
 * Asks the user to confirm a fetched store location. The dialog shows the coordinates to seven
 * decimals and offers three buttons: fetch again, open the location in a map app through a
 * chooser, or accept. The retry and accept buttons close the dialog and run their callbacks. The
 * map button leaves the dialog open and runs onMapOpened only if starting the chooser did not
 * throw. Back is disabled, so only a button ends the dialog.
 */
package com.tortania.in2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

final class LocationVerificationDialog {

    private LocationVerificationDialog() {
    }

    static void show(
        Context context,
        double latitude,
        double longitude,
        Runnable onMapOpened,
        Runnable onRetry,
        Runnable onAccept
    ) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, so the text
        // reads 4.6097100 and not 4,6097100.
        String coordinates = String.format(
            Locale.US,
            "%.7f, %.7f",
            latitude,
            longitude
        );
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle("Verifica la ubicación del comercio")
            .setMessage(
                "Coordenadas obtenidas:\n\n"
                    + coordinates
                    + "\n\nPuedes abrirlas en una aplicación de mapas para confirmar "
                    + "que corresponden al establecimiento. Al continuar, las "
                    + "coordenadas se compartirán con la aplicación de mapas que "
                    + "selecciones."
            )
            .setCancelable(false)
            .setNegativeButton("VOLVER A OBTENER", (ignored, which) -> onRetry.run())
            .setNeutralButton("ABRIR EN MAPAS", null)
            .setPositiveButton("ACEPTAR UBICACIÓN", (ignored, which) -> onAccept.run())
            .create();
        // The neutral button opens the map without closing the dialog
        dialog.setOnShowListener(ignored -> dialog.getButton(
            AlertDialog.BUTTON_NEUTRAL
        ).setOnClickListener(view -> openMap(
            context,
            latitude,
            longitude,
            onMapOpened
        )));
        dialog.show();
    }

    /**
     * Builds a geo URI whose query holds "lat,lng (Ubicación del comercio)". The query is encoded
     * so the comma, spaces and parentheses pass through as part of the query.
     */
    private static void openMap(
        Context context,
        double latitude,
        double longitude,
        Runnable onOpened
    ) {
        Uri location = Uri.parse(
            "geo:0,0?q="
                + Uri.encode(
                    String.format(Locale.US, "%.7f,%.7f", latitude, longitude)
                    + " (Ubicación del comercio)"
                )
        );
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
        Intent chooser = Intent.createChooser(
            mapIntent,
            "Abrir ubicación con"
        );
        // On ActivityNotFoundException, onOpened is skipped and a toast is shown instead.
        try {
            context.startActivity(chooser);
            onOpened.run();
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(
                context,
                "No hay una aplicación de mapas disponible.",
                Toast.LENGTH_LONG
            ).show();
        }
    }
}
