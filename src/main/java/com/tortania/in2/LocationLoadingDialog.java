/*
 * Shows a progress dialog with a spinner and the label "Obteniendo ubicación…", and returns it so
 * the caller can close it. setCancelable(false) blocks the back button and
 * setCanceledOnTouchOutside(false) blocks outside taps, so the dialog stays open until the caller
 * dismisses it.
 */
package com.tortania.in2;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

final class LocationLoadingDialog {

    private LocationLoadingDialog() {
    }

    static AlertDialog show(Context context) {
        // 24 dp in pixels, for example 66 px at density 2.75, used both as the outer padding and
        // as the gap between spinner and label.
        int padding = Math.round(
            24f * context.getResources().getDisplayMetrics().density
        );
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        content.addView(progressBar);

        TextView label = new TextView(context);
        label.setText("Obteniendo ubicaci\u00f3n…");
        label.setTextSize(17);
        label.setPadding(padding, 0, 0, 0);
        content.addView(label, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setView(content)
            .setCancelable(false)
            .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
