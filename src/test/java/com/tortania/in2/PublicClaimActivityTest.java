/*
 * Tests the claim screen both end to end and on its own input checks. The end-to-end test uses
 * StaffDraftActivityTest's helpers to log in on the staff screen, create a draft on the stub
 * server and get its code, then claims that draft with the same phone. Every claim screen is
 * opened with the terms extras from termsIntent, which PublicCompletionActivityTest also reuses
 * for the next screen.
 */
package com.tortania.in2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** P2: claiming the draft that staff created (S5). */
@RunWith(RobolectricTestRunner.class)
public class PublicClaimActivityTest {
    @Before
    public void start() {
        Jobs.startServers();
    }

    @Test
    public void thePhoneAndCodeFromStaffClaimTheDraftAndOpenTheCompletion() throws Exception {
        StaffDraftActivity staff = Robolectric.setupActivity(StaffDraftActivity.class);
        // Staff logs in, enters a name and phone, chooses category 1 and type 6, and createDraft
        // returns the code the owner would receive.
        StaffDraftActivityTest.login(staff);
        ((EditText) staff.findViewById(R.id.staff_store_name)).setText("Pulpería La Amistad");
        ((EditText) staff.findViewById(R.id.staff_phone)).setText("83334444");
        StaffDraftActivityTest.chooseType(staff, 1, 6);
        String code = StaffDraftActivityTest.createDraft(staff);

        PublicClaimActivity claim = open();
        // The claim goes to the server, so the next screen is awaited rather than read after a
        // single idle.
        claim(claim, "83334444", code);
        Intent started = Jobs.awaitStarted(claim);
        assertEquals(PublicCompletionActivity.class.getName(), started.getComponent().getClassName());
        // Everything the completion screen needs comes along as extras: the name and ids staff
        // entered, a schedule array with one entry per weekday, the draft's id and secret, and the
        // terms hash.
        assertEquals("Pulpería La Amistad", started.getStringExtra("in2.draft.store.name"));
        assertEquals(1, started.getIntExtra("in2.draft.category", 0));
        assertEquals(6, started.getIntExtra("in2.draft.store.type", 0));
        assertEquals(7, new JSONArray(started.getStringExtra("in2.draft.schedule")).length());
        assertTrue(started.getStringExtra("in2.draft.id").length() > 0);
        assertTrue(started.getStringExtra("in2.draft.secret").length() > 0);
        assertEquals(TermsContract.sha256(), started.getStringExtra("in2.terms.sha256"));
    }

    @Test
    public void aShortPhoneOrCodeIsMarkedOnItsField() {
        PublicClaimActivity claim = open();
        // A seven-digit phone is marked on the phone field, and then a five-digit code on the code
        // field. Neither starts a screen, so both are caught before any request.
        claim(claim, "8333444", "123456");
        assertEquals("Escribe exactamente los ocho dígitos del teléfono.", error(claim, R.id.claim_phone));
        claim(claim, "83334444", "12345");
        assertEquals("Escribe los seis dígitos del código.", error(claim, R.id.claim_code));
        assertNull(shadowOf(claim).getNextStartedActivity());
    }

    @Test
    public void aWrongCodeShowsTheGenericMessageAndLeavesTheFieldsUsable() {
        PublicClaimActivity claim = open();
        // No draft matches this phone and code. The re-enabled continue button shows the server's
        // refusal has been handled.
        claim(claim, "22224444", "000000");
        Jobs.await(() -> claim.findViewById(R.id.claim_continue).isEnabled());
        // The message names both fields together, so it does not reveal which one was wrong.
        assertEquals("No pudimos validar el teléfono y el código. Revisa los datos e inténtalo nuevamente.",
                Jobs.text(claim.findViewById(R.id.claim_status)));
        // The fields are usable again, so the owner can correct them and retry.
        assertTrue(claim.findViewById(R.id.claim_phone).isEnabled());
        assertNull(shadowOf(claim).getNextStartedActivity());
    }

    /**
     * Builds an intent for any screen with the terms version and hash as extras, as MainActivity
     * passes them on.
     */
    static Intent termsIntent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("in2.terms.version", "2026-03")
                .putExtra("in2.terms.sha256", TermsContract.sha256());
    }

    private static PublicClaimActivity open() {
        // Building with the intent makes getIntent return these extras, and setup runs the
        // activity up to resumed.
        return Robolectric.buildActivity(PublicClaimActivity.class, termsIntent(PublicClaimActivity.class)).setup().get();
    }

    private static void claim(PublicClaimActivity claim, String phone, String code) {
        ((EditText) claim.findViewById(R.id.claim_phone)).setText(phone);
        ((EditText) claim.findViewById(R.id.claim_code)).setText(code);
        // One idle is enough for local field errors. Outcomes that come from the server must be
        // awaited.
        claim.findViewById(R.id.claim_continue).performClick();
        Jobs.idle();
    }

    private static String error(PublicClaimActivity claim, int field) {
        // When the field has no error, getError returns null and this throws, so a missing error
        // fails the test.
        return ((EditText) claim.findViewById(field)).getError().toString();
    }
}
