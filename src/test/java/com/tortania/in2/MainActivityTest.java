package com.tortania.in2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsConsentScreenWithContinueDisabledUntilAChoice() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Registro de tu comercio", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        assertEquals(TermsContract.TEXT, ((TextView) activity.findViewById(R.id.legal_terms)).getText().toString());
        assertEquals("Acepto las condiciones", ((RadioButton) activity.findViewById(R.id.accept_radio)).getText().toString());
        assertEquals("No acepto", ((RadioButton) activity.findViewById(R.id.decline_radio)).getText().toString());
        assertFalse(activity.findViewById(R.id.continue_button).isEnabled());
        ((RadioButton) activity.findViewById(R.id.decline_radio)).setChecked(true);
        assertTrue(activity.findViewById(R.id.continue_button).isEnabled());
    }
}
