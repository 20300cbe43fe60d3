/*
 * Robolectric tests that pin the rules of PendingBusiness, PendingBusinessCache and
 * StaffVisitDraftStore: workflow normalization and group filters, send readiness, the three sort
 * orders, the JSON round trip, how a merge keeps local work, and how the visit draft and its
 * photos are stored and limited. Every business fixture comes from the business helper at the end
 * of the class. The cache and store tests share the application context field.
 */
package com.tortania.in2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the staff jobs rest on: pending businesses, their cache and the visit draft store. */
@RunWith(RobolectricTestRunner.class)
public class StaffRulesTest {
    /**
     * Robolectric's application context, given to the cache and store constructors so their data
     * lives in the test environment.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unknownWorkflowsFallBackToPendingAndGroupsFilterByState() {
        // "llamando" is not a known workflow and -5 is a negative change time, so the test expects
        // both to be normalized: the state becomes WORKFLOW_PENDING and the timestamp becomes 0.
        PendingBusiness business = business(1, "Ana", "+50688880001", "llamando", -5L);
        assertEquals(PendingBusiness.WORKFLOW_PENDING, business.workflowState);
        assertEquals(0L, business.workflowChangedAt);
        // "all" matches any workflow, while the named groups "called" and "ready" exclude a plain
        // pending business.
        assertTrue(business.belongsTo("pending"));
        assertTrue(business.belongsTo("all"));
        assertFalse(business.belongsTo("called"));
        assertFalse(business.belongsTo("ready"));
        assertEquals("Por llamar", business.workflowLabel());
    }

    @Test
    public void readinessNeedsAValidPreparationANameAndEightDigitsAndNoCall() {
        // The default weekly schedule's state array serves as a schedule that counts as valid.
        int[] schedule = WeeklySchedule.defaults().toState();
        // The business phone "8888" is too short on its own. The prepared phone "8888-1234"
        // supplies eight digits with a dash accepted, and contactPhone returns that prepared
        // value.
        PendingBusiness prepared = business(1, "Ana", "8888", "pending", 1L)
                .withPreparation(1, 1, schedule, "8888-1234", "", "");
        assertTrue(prepared.isReadyToSend());
        assertTrue(prepared.belongsTo("ready"));
        assertEquals("8888-1234", prepared.contactPhone());
        // Each of the following lines changes one input of the ready case and expects readiness to
        // be lost: a called workflow, 18 instead of 1 as the second preparation argument, an
        // all-zero 48-slot schedule, and a phone with only seven digits.
        assertFalse(prepared.withWorkflow(PendingBusiness.WORKFLOW_CALLED, 2L).isReadyToSend());
        assertFalse(prepared.withPreparation(1, 18, schedule, "88881234", "", "").isReadyToSend());
        assertFalse(prepared.withPreparation(1, 1, new int[48], "88881234", "", "").isReadyToSend());
        assertFalse(prepared.withPreparation(1, 1, schedule, "888-123", "", "").isReadyToSend());
    }

    @Test
    public void theThreeOrdersSortByNamePhoneAndOldestChangeWithUnchangedLast() {
        // "alpha" and "Alpha" differ only in case. Their expected order puts id 1 first, although
        // the list starts with id 2 before id 1, so the name order is not just a stable
        // case-insensitive sort.
        PendingBusiness beta = business(3, "beta", "+50688880003", "pending", 0L);
        PendingBusiness alpha = business(2, "Alpha", "+50688880009", "pending", 500L);
        PendingBusiness alphaFirst = business(1, "alpha", "+50688880005", "pending", 900L);
        List<PendingBusiness> list = Arrays.asList(beta, alpha, alphaFirst);
        // By name: "alpha" (id 1), then "Alpha" (id 2), then "beta".
        list.sort(PendingBusiness.comparator("name"));
        assertEquals(Arrays.asList(alphaFirst, alpha, beta), list);
        // By phone, ascending: ...0003 for beta, ...0005 for alphaFirst, ...0009 for alpha.
        list.sort(PendingBusiness.comparator("phone"));
        assertEquals(Arrays.asList(beta, alphaFirst, alpha), list);
        // Oldest change first: 500, then 900. Beta's time of 0 means never changed, so it goes
        // last instead of first.
        list.sort(PendingBusiness.comparator("oldest"));
        assertEquals(Arrays.asList(alpha, alphaFirst, beta), list);
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        // The contact is written with spaces around it, and the workflow is a non-pending value,
        // so both must survive the round trip.
        PendingBusiness business = business(4, "Soda", "+50688880004", "waiting_app_code", 77L)
                .withPreparation(1, 1, new int[]{1, 2, 3}, "88880004", " Doña Ana ", "Llamar tarde");
        PendingBusiness copy = PendingBusiness.fromJson(business.toJson());
        // Comparing the two serialized forms checks every field at once, not only the ones
        // asserted below.
        assertEquals(business.toJson().toString(), copy.toJson().toString());
        // The surrounding spaces of " Doña Ana " are gone after the round trip.
        assertEquals("Doña Ana", copy.preparedContact);
        assertArrayEquals(new int[]{1, 2, 3}, copy.preparedSchedule);
        // JSON carrying only an id still yields the default state "pendiente".
        assertEquals("pendiente", PendingBusiness.fromJson(new org.json.JSONObject("{\"id\":5}")).state);
    }

    @Test
    public void mergeKeepsLocalWorkflowAndPreparationAndAddsNewOnesAsPending() {
        PendingBusinessCache cache = new PendingBusinessCache(context);
        // A business new to the cache arrives as "called" but is stored as pending.
        cache.merge(Collections.singletonList(business(1, "Viejo", "+50688880001", "called", 5L)));
        assertEquals(PendingBusiness.WORKFLOW_PENDING, cache.all().get(0).workflowState);
        // Saving a preparation for a cached id returns true and sets the workflow to waiting_email
        // at time 10.
        assertTrue(cache.savePreparation(1, 1, 1, new int[0], "88880001", "Ana", "", "waiting_email", 10L));
        // In the second merge, id 1 brings a new name and phone, and id 2 is new.
        cache.merge(Arrays.asList(business(1, "Nuevo nombre", "+50688889999", "pending", 0L),
                business(2, "Otro", "+50688880002", "pending", 0L)));
        List<PendingBusiness> all = cache.all();
        assertEquals(2, all.size());
        // The server's new name replaces the old one, while the locally set workflow and contact
        // stay.
        assertEquals("Nuevo nombre", all.get(0).name);
        assertEquals(PendingBusiness.WORKFLOW_EMAIL, all.get(0).workflowState);
        assertEquals("Ana", all.get(0).preparedContact);
        assertEquals(PendingBusiness.WORKFLOW_PENDING, all.get(1).workflowState);
        // The new id 2 is pending with a positive change time, even though the fixture passed 0.
        assertTrue(all.get(1).workflowChangedAt > 0);
        // Both businesses share the zone "Centro", which is listed once. forZone matches " centro
        // " regardless of case and surrounding spaces.
        assertEquals(Arrays.asList("Centro"), cache.zones());
        assertEquals(2, cache.forZone(" centro ").size());
    }

    @Test
    public void savingThePreparationOfAnUnknownIdWritesNothing() {
        PendingBusinessCache cache = new PendingBusinessCache(context);
        cache.merge(Collections.singletonList(business(1, "Ana", "+50688880001", "pending", 0L)));
        // displayText works as a snapshot of the entry, to show it did not change.
        String before = cache.all().get(0).displayText();
        // Id 9 is not cached, so the call returns false and id 1 is left as it was.
        assertFalse(cache.savePreparation(9, 1, 1, new int[0], "88880001", "", "", "waiting_email", 10L));
        assertEquals(before, cache.all().get(0).displayText());
    }

    @Test
    public void theVisitDraftRoundTripsAndADamagedScheduleIsDropped() {
        StaffVisitDraftStore store = new StaffVisitDraftStore(context);
        // Loading an empty store still returns a draft whose fields can be filled.
        StaffVisitDraftStore.Draft draft = store.load();
        draft.storeName = "Bazar";
        draft.categoryId = 5;
        draft.storeTypeId = 12;
        draft.scheduleConfigured = true;
        draft.scheduleState = WeeklySchedule.defaults().toState();
        draft.locationAccepted = true;
        draft.acceptedLatitude = "9.9";
        assertTrue(store.save(draft));
        StaffVisitDraftStore.Draft loaded = store.load();
        // The test never sets submissionId, yet the same value must come back after saving and
        // loading.
        assertEquals(draft.submissionId, loaded.submissionId);
        assertEquals("Bazar", loaded.storeName);
        // Both ids are positive, but typeConfirmed was saved as false, and that stored flag wins.
        assertFalse(loaded.typeConfirmed);
        assertArrayEquals(draft.scheduleState, loaded.scheduleState);
        assertEquals("9.9", loaded.acceptedLatitude);
        // Writes straight into the store's preferences: a schedule array holding a string, and no
        // type_confirmed key.
        context.getSharedPreferences("in2.staff.visit.draft", Context.MODE_PRIVATE).edit()
                .putString("schedule_state", "[1,\"x\"]").remove("type_confirmed").commit();
        loaded = store.load();
        // The damaged schedule loads as an empty array, and scheduleConfigured drops to false
        // along with it.
        assertEquals(0, loaded.scheduleState.length);
        assertFalse(loaded.scheduleConfigured);
        // Without a stored flag, two positive ids count as a confirmed type.
        assertTrue(loaded.typeConfirmed);
    }

    @Test
    public void storedVisitPhotosOverTheirCapsAreIgnored() throws Exception {
        StaffVisitDraftStore store = new StaffVisitDraftStore(context);
        // The temporary files sit exactly at the caps: 1,048,576 bytes for the main photo and
        // 131,072 for the card.
        File main = File.createTempFile("main", ".webp");
        File card = File.createTempFile("card", ".webp");
        Files.write(main.toPath(), new byte[1_048_576]);
        Files.write(card.toPath(), new byte[131_072]);
        // saveImages returns evidence with its own file paths, which are the files the later
        // writes change, and a main hash of 64 hex characters, as a SHA-256 digest has.
        StoreCaptureImageArtifact.Evidence stored = store.saveImages(new StoreCaptureImageArtifact.Evidence(main, card, "", ""));
        assertNotNull(store.loadImages());
        assertEquals(64, stored.mainSha256.length());
        // One byte over the card cap is enough for loadImages to return null.
        Files.write(stored.cardFile.toPath(), new byte[131_073]);
        assertNull(store.loadImages());
        // With the card back under its cap, one byte over on the main photo also returns null.
        Files.write(stored.cardFile.toPath(), new byte[10]);
        Files.write(stored.mainFile.toPath(), new byte[1_048_577]);
        assertNull(store.loadImages());
        // After clear there is nothing left to load.
        store.clear();
        assertNull(store.loadImages());
    }

    /**
     * Every fixture shares "Soda", the zone "Centro", the state "pendiente", zeros and nulls, so
     * only the id, name, phone, workflow and change time vary between tests.
     */
    private static PendingBusiness business(long id, String name, String phone, String workflow, long changedAt) {
        return new PendingBusiness(id, "Soda", name, phone, "Centro", "pendiente", workflow, changedAt, 0, 0, null, null, null, null);
    }
}
