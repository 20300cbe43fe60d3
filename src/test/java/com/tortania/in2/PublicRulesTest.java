/*
 * Plain checks of the rules the public screens depend on: phone normalization and display, the
 * coordinate box and longitude flipping, category and type pairs, and WeeklySchedule's state
 * array, server JSON, validation and copying. No servers are used, and Robolectric is needed only
 * for the Android classes these call.
 */
package com.tortania.in2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the public jobs rest on: phones, coordinates, the catalog and the weekly schedule. */
@RunWith(RobolectricTestRunner.class)
public class PublicRulesTest {
    @Test
    public void phonesNormalizeOnlyEightDigitsWithOrWithoutThePrefix() {
        // Eight digits, with surrounding spaces or with the +506 prefix, become the prefixed form.
        // Hyphens, seven digits and null all give an empty string. forDisplay drops the prefix,
        // gives empty for the bare prefix and leaves a short number as it is.
        assertEquals("+50688887777", CostaRicaPhone.normalize(" 88887777 "));
        assertEquals("+50688887777", CostaRicaPhone.normalize("+50688887777"));
        assertEquals("", CostaRicaPhone.normalize("8888-7777"));
        assertEquals("", CostaRicaPhone.normalize("8888777"));
        assertEquals("", CostaRicaPhone.normalize(null));
        assertEquals("88887777", CostaRicaPhone.forDisplay("+50688887777"));
        assertEquals("", CostaRicaPhone.forDisplay("+506"));
        assertEquals("2222", CostaRicaPhone.forDisplay("2222"));
    }

    @Test
    public void coordinatesStayInsideTheBoxAndAMissingMinusIsFlippedOnlyInTheBand() {
        // The box edges count as inside: 8.0 with -86.2 and 11.3 with -82.5 pass, while 7.99
        // latitude or -82.4 longitude fall out.
        assertTrue(CostaRicaCoordinates.contains(8.0, -86.2));
        assertTrue(CostaRicaCoordinates.contains(11.3, -82.5));
        assertFalse(CostaRicaCoordinates.contains(7.99, -84.0));
        assertFalse(CostaRicaCoordinates.contains(9.9, -82.4));
        // A positive longitude is flipped only when the flipped point is inside the box. At
        // latitude 12.0 it stays 84.1 because the latitude is out, 82.4 stays because -82.4 is
        // out, and an already negative value is kept.
        assertEquals(-84.1, CostaRicaCoordinates.normalizeLongitude(9.9, 84.1), 0);
        assertEquals(84.1, CostaRicaCoordinates.normalizeLongitude(12.0, 84.1), 0);
        assertEquals(82.4, CostaRicaCoordinates.normalizeLongitude(9.9, 82.4), 0);
        assertEquals(-84.1, CostaRicaCoordinates.normalizeLongitude(9.9, -84.1), 0);
    }

    @Test
    public void aStoreTypeCountsOnlyInsideItsCategory() {
        // Type 18 belongs to category 2 only. processorCsv refuses a pair from different
        // categories instead of writing it.
        assertTrue(BusinessCatalog.isValidPair(2, 18));
        assertFalse(BusinessCatalog.isValidPair(1, 18));
        assertFalse(BusinessCatalog.isValidPair(0, 0));
        assertNull(BusinessCatalog.category(0));
        assertEquals("2,18", BusinessCatalog.processorCsv(2, 18));
        assertThrows(IllegalArgumentException.class, () -> BusinessCatalog.processorCsv(1, 18));
        // Categories are listed in catalog order, starting with the one asserted here.
        assertEquals("Arte y hogar", BusinessCatalog.categories().get(0).name);
    }

    @Test
    public void scheduleStateRoundTripsAndFallsBackPerValue() {
        WeeklySchedule schedule = WeeklySchedule.defaults();
        schedule.day(2).closed = false;
        schedule.day(2).secondShiftEnabled = true;
        // Saving and restoring the state array gives the same array back.
        assertArrayEquals(schedule.toState(), WeeklySchedule.fromState(schedule.toState()).toState());
        int[] state = schedule.toState();
        // Index 2 holds day 0's start, as the next assertion shows. 2000 minutes is more than a
        // day's 1440, so only that value falls back to its default of 09:00, and a zero-filled
        // array of 48 values restores the whole default schedule.
        state[2] = 2000;
        assertEquals(9 * 60, WeeklySchedule.fromState(state).day(0).startMinutes);
        assertArrayEquals(WeeklySchedule.defaults().toState(), WeeklySchedule.fromState(new int[48]).toState());
    }

    @Test
    public void processorJsonWritesAndReadsClosedTwentyFourHourAndSecondShiftDays() {
        WeeklySchedule schedule = WeeklySchedule.defaults();
        // Day 1 is set open 24 hours and day 2 gets a second shift from 16:00, so the JSON shows
        // all three kinds of open day before the default closed day with weekday 4.
        schedule.day(1).closed = false;
        schedule.day(1).open24Hours = true;
        schedule.day(2).closed = false;
        schedule.day(2).secondShiftEnabled = true;
        schedule.day(2).endMinutes = 14 * 60;
        schedule.day(2).secondStartMinutes = 16 * 60;
        String json = schedule.toProcessorJson();
        // Weekdays are numbered from 1 in the JSON, while day indexes start at 0. A 24-hour day is
        // written as 00:00 to 24:00 with open24 set.
        assertTrue(json.startsWith("[{\"weekday\":1,\"closed\":false,\"start\":\"09:00\",\"end\":\"18:00\"},"
                + "{\"weekday\":2,\"closed\":false,\"open24\":true,\"start\":\"00:00\",\"end\":\"24:00\"},"
                + "{\"weekday\":3,\"closed\":false,\"start\":\"09:00\",\"end\":\"14:00\",\"start2\":\"16:00\",\"end2\":\"22:00\"},"
                + "{\"weekday\":4,\"closed\":true}"));
        // Reading the JSON back gives the same summary, and the summary words each kind of day in
        // its own way.
        assertEquals(schedule.summary(), WeeklySchedule.fromProcessorJson(json).summary());
        assertEquals("Lunes: 09:00–18:00\nMartes: Abierto 24 horas\nMiércoles: 09:00–14:00 y 16:00–22:00",
                schedule.summary().substring(0, schedule.summary().indexOf("\nJueves")));
        String defaults = WeeklySchedule.defaults().summary();
        // JSON with only one day, a weekday out of range, or text that is not JSON at all each
        // gives the whole default schedule, not a partial one.
        assertEquals(defaults, WeeklySchedule.fromProcessorJson("[{\"weekday\":1}]").summary());
        assertEquals(defaults, WeeklySchedule.fromProcessorJson(json.replace("\"weekday\":7", "\"weekday\":8")).summary());
        assertEquals(defaults, WeeklySchedule.fromProcessorJson("no es json").summary());
    }

    @Test
    public void validationFindsTheFirstBadDayAndAllowsOvernightShifts() {
        WeeklySchedule schedule = WeeklySchedule.defaults();
        assertNull(schedule.validationError());
        // An end of 02:00 before a 09:00 start is read as an overnight shift, so it is still
        // valid.
        schedule.day(0).endMinutes = 2 * 60;
        assertNull(schedule.validationError());
        // Thursday and Saturday both end at their 09:00 start. Only the first bad day, Thursday,
        // is reported.
        schedule.day(3).closed = false;
        schedule.day(3).endMinutes = 9 * 60;
        schedule.day(5).closed = false;
        schedule.day(5).endMinutes = 9 * 60;
        assertEquals("Jueves: la hora de apertura y cierre no puede ser igual.", schedule.validationError());
        schedule.day(3).endMinutes = 18 * 60;
        schedule.day(3).secondShiftEnabled = true;
        // A second shift starting at 17:00, before the first one ends at 18:00, is rejected.
        schedule.day(3).secondStartMinutes = 17 * 60;
        assertEquals("Jueves: revisa el segundo turno; debe comenzar después del primero.", schedule.validationError());
        // Once Thursday is closed, it is no longer checked and the error moves on to Saturday.
        schedule.day(3).closed = true;
        assertEquals("Sábado: la hora de apertura y cierre no puede ser igual.", schedule.validationError());
        assertTrue(schedule.hasOpenDay());
    }

    @Test
    public void copyingSkipsTheSourceDayAndListsTheOtherSix() {
        // For day 2 the targets are the six other days. Index 7 is out of range and gives none.
        assertArrayEquals(new int[]{0, 1, 3, 4, 5, 6}, WeeklySchedule.copyTargetIndexes(2));
        assertEquals(0, WeeklySchedule.copyTargetIndexes(7).length);
        WeeklySchedule schedule = WeeklySchedule.defaults();
        schedule.day(0).startMinutes = 7 * 60;
        // The flags are read by day index, as the assertions show: days 1 and 3 get day 0's hours
        // and become open, day 2 with a false flag stays closed, and day 3 keeps its own weekday
        // number.
        schedule.copyDayTo(0, new boolean[]{true, true, false, true});
        assertEquals(7 * 60, schedule.day(1).startMinutes);
        assertFalse(schedule.day(1).closed);
        assertTrue(schedule.day(2).closed);
        assertEquals(4, schedule.day(3).weekday);
        assertFalse(schedule.day(3).closed);
    }
}
