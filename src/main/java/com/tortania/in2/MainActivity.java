/*
 * Entry screen where the user accepts or declines permission to send the store's data. Checking
 * either radio enables the continue button. Declining offers to close the app. Accepting fetches
 * the server config and opens PublicClaimActivity only if the server's terms hash matches the one
 * built into the app, passing the server's terms version and hash along. onResume retitles the
 * screen with the registered store name when there is one.
 */
package com.tortania.in2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public final class MainActivity
    extends AppCompatActivity {
    /**
     * Preference file and key that hasAcceptedMotorConsent reads to compare the stored consent
     * hash.
     */
    private static final String MOTOR_CONSENT_PREFERENCES =
        "in2_motor_consent";
    private static final String MOTOR_CONSENT_HASH =
        "accepted_hash";

    private MaterialButton continueButton;
    private RadioGroup acceptanceGroup;
    private TextView status;
    private TextView mainTitle;

    @Override
    protected void onCreate(
        Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        continueButton =
            findViewById(R.id.continue_button);
        acceptanceGroup =
            findViewById(R.id.acceptance_group);
        status = findViewById(R.id.legal_status);
        mainTitle =
            findViewById(R.id.main_title);
        SafeInsets.applyTopAndBottom(
            findViewById(R.id.main_root)
        );

        // Any checked radio enables continue, while clearing the check (NO_ID) disables it; every
        // change also clears the previous status message.
        acceptanceGroup.setOnCheckedChangeListener(
            (ignored, checkedId) -> {
                continueButton.setEnabled(
                    checkedId != View.NO_ID
                );
                status.setText("");
            }
        );
        continueButton.setOnClickListener(
            ignored -> continueAfterChoice()
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mainTitle != null) {
            // An empty store name selects the registration title; otherwise the revision title is
            // formatted with the name.
            String storeName =
                RegistrationState.registeredStoreName(
                    this
                );
            mainTitle.setText(
                storeName.isEmpty()
                    ? getString(
                        R.string.main_title_registration
                    )
                    : getString(
                        R.string.main_title_revision,
                        storeName
                    )
            );
        }
    }

    private void continueAfterChoice() {
        if (acceptanceGroup
            .getCheckedRadioButtonId()
                == R.id.decline_radio) {
            new AlertDialog.Builder(this)
                .setTitle(
                    "No se enviará información"
                )
                .setMessage(
                    "IN2 no puede recibir ni enviar "
                        + "los datos del comercio sin "
                        + "esta autorización. Puedes "
                        + "cerrar la aplicación o "
                        + "volver y aceptar cuando "
                        + "estés listo."
                )
                .setNegativeButton("VOLVER", null)
                .setPositiveButton(
                    "CERRAR",
                    (ignored, which) -> finish()
                )
                .show();
            return;
        }
        // With no radio checked, the tap does nothing.
        if (acceptanceGroup
            .getCheckedRadioButtonId()
                != R.id.accept_radio) {
            return;
        }
        // Disabled during the request so repeated taps do not start more fetches; both callbacks
        // enable it again.
        continueButton.setEnabled(false);
        status.setText(
            "Verificando las condiciones vigentes…"
        );
        StoreAdditionClient.fetchConfig(
            new StoreAdditionClient.ConfigCallback() {
                @Override
                public void onSuccess(
                    StoreAdditionClient.Config config
                ) {
                    // The callbacks update views, so their work is posted to the UI thread.
                    runOnUiThread(() -> {
                        continueButton.setEnabled(
                            true
                        );
                        // Compares case-insensitively, so the same digest written in different
                        // letter case still matches.
                        boolean legalVersionMatches =
                            TermsContract.sha256()
                                .equalsIgnoreCase(
                                    config.termsSha256
                                );
                        if (!legalVersionMatches) {
                            status.setText(
                                "Estas condiciones cambiaron. "
                                    + "Instala la versión más "
                                    + "reciente de IN2 antes "
                                    + "de continuar."
                            );
                            return;
                        }
                        status.setText("");
                        // Forwards the server's terms version and hash to the next screen, and
                        // this screen stays in the back stack.
                        startActivity(
                            new Intent(
                                MainActivity.this,
                                PublicClaimActivity.class
                            )
                                .putExtra(
                                    PublicClaimActivity.EXTRA_TERMS_VERSION,
                                    config.termsVersion
                                )
                                .putExtra(
                                    PublicClaimActivity.EXTRA_TERMS_SHA256,
                                    config.termsSha256
                                )
                        );
                    });
                }

                @Override
                public void onError(
                    String error
                ) {
                    runOnUiThread(() -> {
                        continueButton.setEnabled(true);
                        // The error text from the client is shown as it is.
                        status.setText(error);
                    });
                }
            }
        );
    }

    /**
     * True only when the stored hash equals the current MotorConsentContract digest, so consent
     * saved for other text does not count.
     */
    private boolean hasAcceptedMotorConsent() {
        return MotorConsentContract.sha256()
            .equals(
                getSharedPreferences(
                    MOTOR_CONSENT_PREFERENCES,
                    MODE_PRIVATE
                ).getString(
                    MOTOR_CONSENT_HASH,
                    ""
                )
            );
    }

    /**
     * finish() removes this screen, so going back from the staff area does not return here.
     */
    private void openStaffArea() {
        startActivity(
            new Intent(
                this,
                StaffDraftActivity.class
            )
        );
        finish();
    }
}
