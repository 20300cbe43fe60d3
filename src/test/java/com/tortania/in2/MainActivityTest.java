/*
 * Drives the terms screen through Robolectric: before each test the stub servers are started and a
 * fresh MainActivity is set up, then a test checks a radio option, presses continue and either
 * waits on the main looper for a started activity, a dialog or a status text. Accepting only moves
 * on once the server's terms agree with TermsContract, which two tests break on purpose by
 * changing the served text or stopping the server. Each of those two restores the server in a
 * finally block, so a failing assertion cannot leave the next test with altered terms or no
 * server.
 */
package com.tortania.in2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** P1: the terms screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced in every setup, so nothing on this screen carries over from one test to the next.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // Jobs.startServers turns any startup failure into an AssertionError, so a server that
        // cannot start fails the test here instead of as a later timeout.
        Jobs.startServers();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void showsConsentScreenWithContinueDisabledUntilAChoice() {
        assertEquals("Registro de tu comercio", Jobs.text(activity.findViewById(R.id.main_title)));
        assertEquals(TermsContract.TEXT, Jobs.text(activity.findViewById(R.id.legal_terms)));
        assertEquals("Acepto las condiciones", Jobs.text(activity.findViewById(R.id.accept_radio)));
        assertEquals("No acepto", Jobs.text(activity.findViewById(R.id.decline_radio)));
        // Continue is disabled before any choice, and checking decline alone enables it, so the
        // button follows having made a choice rather than having accepted.
        assertFalse(activity.findViewById(R.id.continue_button).isEnabled());
        ((RadioButton) activity.findViewById(R.id.decline_radio)).setChecked(true);
        assertTrue(activity.findViewById(R.id.continue_button).isEnabled());
    }

    @Test
    public void acceptingOpensTheClaimScreenWithTheServersTerms() {
        choose(R.id.accept_radio);
        // awaitStarted keeps idling the main looper until the server's answer has been posted back
        // and a new screen started, failing after twenty seconds.
        Intent next = Jobs.awaitStarted(activity);
        assertEquals(PublicClaimActivity.class.getName(), next.getComponent().getClassName());
        // The claim screen receives the hash and version of the accepted terms as extras, and
        // later screens read them under the same keys.
        assertEquals(TermsContract.sha256(), next.getStringExtra("in2.terms.sha256"));
        assertEquals("2026-03", next.getStringExtra("in2.terms.version"));
    }

    @Test
    public void decliningExplainsAndCanCloseTheApp() {
        choose(R.id.decline_radio);
        AlertDialog dialog = Jobs.awaitDialog("No se enviará información");
        // The negative button only dismisses: the activity keeps running and the same choice can
        // be made again straight away.
        Jobs.press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        choose(R.id.decline_radio);
        // The positive button finishes the activity without starting any other screen.
        Jobs.press(Jobs.awaitDialog("No se enviará información"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void changedTermsOnTheServerStopTheUser() {
        // Serving the terms text with one clause appended makes the server's text differ from
        // TermsContract.TEXT. The property is cleared in finally so the next tests get the normal
        // text.
        System.setProperty("in2.stub.terms.text", TermsContract.TEXT + " Nueva cláusula.");
        try {
            choose(R.id.accept_radio);
            // The warning arrives through the network thread, so it is awaited, and no next screen
            // may have been started.
            Jobs.await(() -> status().startsWith("Estas condiciones cambiaron"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            System.clearProperty("in2.stub.terms.text");
        }
    }

    @Test
    public void aNetworkErrorIsShownAndContinueIsUsableAgain() {
        // With the server down the terms request fails. It is restarted in finally so a failure
        // here does not stop the server for the remaining assertions' cleanup.
        StubServer.stop();
        try {
            choose(R.id.accept_radio);
            // A re-enabled continue button marks that the failure was handled. The status must
            // then hold some error text, not be empty and not still show the checking message.
            Jobs.await(() -> activity.findViewById(R.id.continue_button).isEnabled());
            assertFalse(status().isEmpty());
            assertFalse(status().startsWith("Verificando"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            Jobs.startServers();
        }
    }

    @Test
    public void afterAFirstSubmissionTheTitleNamesTheStore() {
        // Recording a successful first submission changes the title of a newly set up MainActivity
        // to name the registered store.
        RegistrationState.markInitialSubmissionSuccessful(RuntimeEnvironment.getApplication(), "Soda Doña Ana");
        MainActivity revisited = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Revisión de Soda Doña Ana", Jobs.text(revisited.findViewById(R.id.main_title)));
    }

    /**
     * Checks the option, presses continue and idles once. Idling only runs what is already queued,
     * so callers that need the server's answer still wait with Jobs.await.
     */
    private void choose(int option) {
        ((RadioButton) activity.findViewById(option)).setChecked(true);
        activity.findViewById(R.id.continue_button).performClick();
        Jobs.idle();
    }

    /**
     * Reads the status line under the terms, where progress and errors are written.
     */
    private String status() {
        return ((TextView) activity.findViewById(R.id.legal_status)).getText().toString();
    }
}
