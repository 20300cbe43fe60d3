/*
 * Lets a business owner claim a store draft with its eight-digit phone and a six-digit access
 * code. On success it opens PublicCompletionActivity with the draft's fields; a second button
 * opens PublicSelfEnrollmentActivity instead. Both paths forward the terms version and hash extras
 * received in this activity's own intent. A launching intent can prefill the phone and say whether
 * a code is needed, and onNewIntent applies a newer one.
 */
package com.tortania.in2;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public final class PublicClaimActivity extends AppCompatActivity {
    /**
     * Values received from the launcher and passed on unchanged to whichever screen opens next.
     */
    static final String EXTRA_TERMS_VERSION = "in2.terms.version";
    static final String EXTRA_TERMS_SHA256 = "in2.terms.sha256";
    static final String EXTRA_PREFILL_PHONE = "in2.claim.prefill.phone";
    static final String EXTRA_EXISTING_REQUIRES_CODE = "in2.claim.existing.requires.code";

    private EditText phone;
    private EditText code;
    private TextView status;
    private MaterialButton continueButton;
    private MaterialButton selfButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_claim);
        SafeInsets.applyTopAndBottom(findViewById(R.id.claim_root));
        phone = findViewById(R.id.claim_phone);
        code = findViewById(R.id.claim_code);
        status = findViewById(R.id.claim_status);
        continueButton = findViewById(R.id.claim_continue);
        continueButton.setOnClickListener(view -> claim());
        selfButton = findViewById(R.id.claim_self);
        selfButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, PublicSelfEnrollmentActivity.class);
            intent.putExtra(EXTRA_TERMS_VERSION, getIntent().getStringExtra(EXTRA_TERMS_VERSION));
            intent.putExtra(EXTRA_TERMS_SHA256, getIntent().getStringExtra(EXTRA_TERMS_SHA256));
            startActivity(intent);
        });
        applyExistingDraft(getIntent());
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls, in the self button and the
        // claim success path, forward the newest terms extras.
        setIntent(intent);
        applyExistingDraft(intent);
    }

    private void applyExistingDraft(Intent intent) {
        String storedPhone = intent.getStringExtra(EXTRA_PREFILL_PHONE);
        // Without a prefilled phone the fields and status are left as they are.
        if (storedPhone == null || storedPhone.isEmpty()) return;
        phone.setText(CostaRicaPhone.forDisplay(storedPhone));
        // When the flag is missing it defaults to false, so the status reports that the phone is
        // already registered.
        boolean needsCode = intent.getBooleanExtra(EXTRA_EXISTING_REQUIRES_CODE, false);
        status.setText(needsCode
                ? "Ya existe un borrador para este teléfono. Ingresa el código recibido durante la llamada."
                : "Este teléfono ya está registrado. Si necesitas ayuda o dar seguimiento, comunícate con el personal de TIENDAEJEMPLO.");
        if (needsCode) code.requestFocus();
    }

    private void claim() {
        // An empty result from normalize is treated as an invalid phone.
        String number = CostaRicaPhone.normalize(phone.getText().toString());
        // All whitespace is removed, so "123 456" becomes "123456", which then must be exactly six
        // ASCII digits.
        String accessCode = code.getText().toString().replaceAll("\\s", "");
        if (number.isEmpty()) {
            phone.setError("Escribe exactamente los ocho dígitos del teléfono.");
            return;
        }
        if (!accessCode.matches("[0-9]{6}")) {
            code.setError("Escribe los seis dígitos del código.");
            return;
        }
        // The inputs and both buttons stay disabled until one of the callbacks calls
        // setBusy(false, …).
        setBusy(true, "Validando el comercio…");
        StoreAdditionClient.claim(number, accessCode, new StoreAdditionClient.ClaimCallback() {
            @Override
            public void onSuccess(@NonNull StoreAdditionClient.Draft draft) {
                runOnUiThread(() -> {
                    // The form is re-enabled before the next screen opens, so coming back finds it
                    // usable.
                    setBusy(false, "");
                    Intent intent = new Intent(PublicClaimActivity.this, PublicCompletionActivity.class);
                    intent.putExtra(PublicCompletionActivity.EXTRA_DRAFT_ID, draft.id);
                    intent.putExtra(PublicCompletionActivity.EXTRA_CLAIM_SECRET, draft.claimSecret);
                    intent.putExtra(PublicCompletionActivity.EXTRA_STORE_NAME, draft.storeName);
                    intent.putExtra(PublicCompletionActivity.EXTRA_CATEGORY_ID, draft.categoryId);
                    intent.putExtra(PublicCompletionActivity.EXTRA_STORE_TYPE_ID, draft.storeTypeId);
                    intent.putExtra(PublicCompletionActivity.EXTRA_SCHEDULE_JSON, draft.scheduleJson);
                    intent.putExtra(EXTRA_TERMS_VERSION, getIntent().getStringExtra(EXTRA_TERMS_VERSION));
                    intent.putExtra(EXTRA_TERMS_SHA256, getIntent().getStringExtra(EXTRA_TERMS_SHA256));
                    startActivity(intent);
                });
            }

            @Override
            public void onError(@NonNull String message) {
                // The server's message is not shown; every failure gets the same text.
                runOnUiThread(() -> setBusy(false,
                        "No pudimos validar el teléfono y el código. Revisa los datos e inténtalo nuevamente."));
            }
        });
    }

    private void setBusy(boolean busy, @NonNull String message) {
        phone.setEnabled(!busy);
        code.setEnabled(!busy);
        continueButton.setEnabled(!busy);
        selfButton.setEnabled(!busy);
        status.setText(message);
    }
}
