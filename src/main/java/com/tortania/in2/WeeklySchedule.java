/*
 * Holds a week of opening hours as one Day per weekday, from Monday (weekday 1, index 0) to
 * Sunday, with times in minutes since midnight between 0 and 1440. The data moves through three
 * forms: a flat 49-int array for saved state (fromState/toState), a JSON array for the processor
 * (fromProcessorJson/toProcessorJson), and a Spanish text summary. The parsers do not throw on bad
 * input; they fall back to defaults for a single value or for the whole week. Days are mutable and
 * edited in place, so copy gives an independent week.
 */
package com.tortania.in2;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class WeeklySchedule {
    static final int DAY_COUNT = 7;
    /**
     * STATE_SIZE is 7 days × 7 values. Each day stores closed, open24, start, end, second-shift
     * flag, start2 and end2, in that order.
     */
    static final int STATE_SIZE = 49;
    private static final int VALUES_PER_DAY = 7;
    static final String[] DAY_NAMES = {
            "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo"
    };

    private final Day[] days = new Day[DAY_COUNT];

    private WeeklySchedule() {
    }

    /**
     * Only Monday starts open (closed = index != 0), and the other six start closed. Every day
     * keeps the Day field defaults of 09:00–18:00 and 18:00–22:00.
     */
    static WeeklySchedule defaults() {
        WeeklySchedule schedule = new WeeklySchedule();
        for (int index = 0; index < DAY_COUNT; index++) {
            schedule.days[index] = new Day(index + 1, index != 0);
        }
        return schedule;
    }

    /**
     * An array whose length is not 49 yields defaults; within a valid array, each time outside
     * 0–1440 falls back on its own. Example: Wednesday is index 2, so its values sit at 14–20.
     */
    static WeeklySchedule fromState(int[] state) {
        if (state == null || state.length != STATE_SIZE) {
            return defaults();
        }
        WeeklySchedule schedule = new WeeklySchedule();
        for (int index = 0; index < DAY_COUNT; index++) {
            int base = index * VALUES_PER_DAY;
            Day day = new Day(index + 1, state[base] != 0);
            day.open24Hours = state[base + 1] != 0;
            day.startMinutes = boundedMinutes(state[base + 2], 9 * 60);
            day.endMinutes = boundedMinutes(state[base + 3], 18 * 60);
            day.secondShiftEnabled = state[base + 4] != 0;
            day.secondStartMinutes = boundedMinutes(state[base + 5], 18 * 60);
            day.secondEndMinutes = boundedMinutes(state[base + 6], 22 * 60);
            schedule.days[index] = day;
        }
        return schedule;
    }

    /**
     * Needs exactly seven rows, each with an int weekday from 1 to 7. Rows are placed by weekday,
     * not by position, so a repeated weekday overwrites the earlier row and the missing day keeps
     * its default. A malformed document, row or weekday returns a fresh default week.
     */
    static WeeklySchedule fromProcessorJson(String json) {
        WeeklySchedule schedule = defaults();
        try {
            JSONArray rows = new JSONArray(json == null ? "[]" : json);
            if (rows.length() != DAY_COUNT) {
                return schedule;
            }
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                int weekday = row.getInt("weekday");
                if (weekday < 1 || weekday > DAY_COUNT) {
                    return defaults();
                }
                Day day = new Day(weekday, row.optBoolean("closed", false));
                day.open24Hours = row.optBoolean("open24", false);
                day.startMinutes = parseClock(row.optString("start", "09:00"), 9 * 60);
                day.endMinutes = parseClock(row.optString("end", "18:00"), 18 * 60);
                // The second shift is turned on only when both start2 and end2 are present.
                if (row.has("start2") && row.has("end2")) {
                    day.secondShiftEnabled = true;
                    day.secondStartMinutes = parseClock(row.optString("start2"), 18 * 60);
                    day.secondEndMinutes = parseClock(row.optString("end2"), 22 * 60);
                }
                schedule.days[weekday - 1] = day;
            }
            return schedule;
        } catch (Exception ignored) {
            return defaults();
        }
    }

    WeeklySchedule copy() {
        WeeklySchedule schedule = new WeeklySchedule();
        for (int index = 0; index < DAY_COUNT; index++) {
            schedule.days[index] = days[index].copy();
        }
        return schedule;
    }

    Day day(int index) {
        return days[index];
    }

    /**
     * targets is indexed like days. The source entry is ignored, and a shorter array covers only
     * its leading days.
     */
    void copyDayTo(int sourceIndex, boolean[] targets) {
        if (sourceIndex < 0 || sourceIndex >= DAY_COUNT || targets == null) {
            return;
        }
        for (int index = 0; index < DAY_COUNT && index < targets.length; index++) {
            if (index != sourceIndex && targets[index]) {
                days[index].copyScheduleFrom(days[sourceIndex]);
            }
        }
    }

    /**
     * Example: source 2 (Wednesday) gives [0, 1, 3, 4, 5, 6]; an out-of-range source gives an
     * empty array.
     */
    static int[] copyTargetIndexes(int sourceIndex) {
        if (sourceIndex < 0 || sourceIndex >= DAY_COUNT) {
            return new int[0];
        }
        int[] targets = new int[DAY_COUNT - 1];
        int count = 0;
        for (int index = 0; index < DAY_COUNT; index++) {
            if (index != sourceIndex) {
                targets[count++] = index;
            }
        }
        return targets;
    }

    /**
     * Writes the layout fromState reads, so a week whose times lie in 0–1440 round-trips
     * unchanged.
     */
    int[] toState() {
        int[] state = new int[STATE_SIZE];
        for (int index = 0; index < DAY_COUNT; index++) {
            Day day = days[index];
            int base = index * VALUES_PER_DAY;
            state[base] = day.closed ? 1 : 0;
            state[base + 1] = day.open24Hours ? 1 : 0;
            state[base + 2] = day.startMinutes;
            state[base + 3] = day.endMinutes;
            state[base + 4] = day.secondShiftEnabled ? 1 : 0;
            state[base + 5] = day.secondStartMinutes;
            state[base + 6] = day.secondEndMinutes;
        }
        return state;
    }

    /**
     * Returns the first problem found, scanning Monday to Sunday, or null when every day passes;
     * closed and 24-hour days are skipped. An end earlier than the start is accepted here.
     */
    String validationError() {
        for (int index = 0; index < DAY_COUNT; index++) {
            Day day = days[index];
            if (day.closed || day.open24Hours) {
                continue;
            }
            if (day.startMinutes == day.endMinutes) {
                return DAY_NAMES[index] + ": la hora de apertura y cierre no puede ser igual.";
            }
            if (day.secondShiftEnabled && !validSecondShift(day)) {
                return DAY_NAMES[index] + ": revisa el segundo turno; debe comenzar después del primero.";
            }
        }
        return null;
    }

    boolean hasOpenDay() {
        for (Day day : days) {
            if (!day.closed) {
                return true;
            }
        }
        return false;
    }

    String summary() {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < DAY_COUNT; index++) {
            if (index > 0) {
                builder.append('\n');
            }
            Day day = days[index];
            builder.append(DAY_NAMES[index]).append(": ");
            // Closed takes precedence over open24Hours, as it does in validationError and
            // toProcessorJson.
            if (day.closed) {
                builder.append("Cerrado");
            } else if (day.open24Hours) {
                builder.append("Abierto 24 horas");
            } else {
                builder.append(format(day.startMinutes))
                        .append("–")
                        .append(format(day.endMinutes));
                if (day.secondShiftEnabled) {
                    builder.append(" y ")
                            .append(format(day.secondStartMinutes))
                            .append("–")
                            .append(format(day.secondEndMinutes));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Built by string concatenation, so keys appear in a fixed order. Closed days carry only
     * weekday and closed, and a 24-hour day is written as 00:00–24:00, which parseClock reads back
     * as 0 and 1440.
     */
    String toProcessorJson() {
        StringBuilder builder = new StringBuilder("[");
        for (int index = 0; index < DAY_COUNT; index++) {
            if (index > 0) {
                builder.append(',');
            }
            Day day = days[index];
            builder.append("{\"weekday\":").append(day.weekday)
                    .append(",\"closed\":").append(day.closed);
            if (!day.closed && day.open24Hours) {
                builder.append(",\"open24\":true,\"start\":\"00:00\",\"end\":\"24:00\"");
            } else if (!day.closed) {
                builder.append(",\"start\":\"").append(format(day.startMinutes))
                        .append("\",\"end\":\"").append(format(day.endMinutes)).append('"');
                if (day.secondShiftEnabled) {
                    builder.append(",\"start2\":\"").append(format(day.secondStartMinutes))
                            .append("\",\"end2\":\"").append(format(day.secondEndMinutes)).append('"');
                }
            }
            builder.append('}');
        }
        return builder.append(']').toString();
    }

    /**
     * Example: 545 gives 09:05 and 1440 gives 24:00.
     */
    static String format(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static int parseClock(String raw, int fallback) {
        // String.valueOf turns null into "null", which has one part and falls back. Limit -1 keeps
        // an empty trailing part, so "09:" splits in two and then fails parsing.
        String[] parts = String.valueOf(raw).split(":", -1);
        if (parts.length != 2) {
            return fallback;
        }
        try {
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            // 24:00 is accepted as end of day; any other hour-24 value, such as 24:30 (1470),
            // exceeds 1440 and falls back.
            if (hour == 24 && minute == 0) {
                return 24 * 60;
            }
            return boundedMinutes(hour * 60 + minute, fallback);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    // The second shift must start after the first ends, and both together must stay under 24 hours.
    private static boolean validSecondShift(Day day) {
        if (day.secondStartMinutes == day.secondEndMinutes) {
            return false;
        }
        // An end at or before the start means the first shift crosses midnight, so its end moves
        // into the next day. Any such end after 00:00 then exceeds 1440 and is rejected.
        int firstEnd = day.endMinutes > day.startMinutes ? day.endMinutes : day.endMinutes + 24 * 60;
        if (firstEnd > 24 * 60 || day.secondStartMinutes < firstEnd) {
            return false;
        }
        int secondEnd = day.secondEndMinutes > day.secondStartMinutes
                ? day.secondEndMinutes
                : day.secondEndMinutes + 24 * 60;
        // Example: 09:00–14:00 plus 17:00–23:00 gives firstEnd 840 and secondEnd 1380, for 300 +
        // 360 = 660 minutes, which is valid. A second shift of 18:00–02:00 counts its end as 1560.
        return (firstEnd - day.startMinutes) + (secondEnd - day.secondStartMinutes) < 24 * 60;
    }

    /**
     * The range is inclusive, so 1440 (24:00) passes.
     */
    private static int boundedMinutes(int minutes, int fallback) {
        return minutes >= 0 && minutes <= 24 * 60 ? minutes : fallback;
    }

    /**
     * Mutable hours for one day. weekday is fixed at creation, and the times start at 09:00–18:00
     * with an 18:00–22:00 second shift.
     */
    static final class Day {
        final int weekday;
        boolean closed;
        boolean open24Hours;
        int startMinutes = 9 * 60;
        int endMinutes = 18 * 60;
        boolean secondShiftEnabled;
        int secondStartMinutes = 18 * 60;
        int secondEndMinutes = 22 * 60;

        Day(int weekday, boolean closed) {
            this.weekday = weekday;
            this.closed = closed;
        }

        Day copy() {
            Day day = new Day(weekday, closed);
            day.open24Hours = open24Hours;
            day.startMinutes = startMinutes;
            day.endMinutes = endMinutes;
            day.secondShiftEnabled = secondShiftEnabled;
            day.secondStartMinutes = secondStartMinutes;
            day.secondEndMinutes = secondEndMinutes;
            return day;
        }

        /**
         * Copies everything except weekday, so a day keeps its identity while taking another day's
         * hours.
         */
        void copyScheduleFrom(Day source) {
            closed = source.closed;
            open24Hours = source.open24Hours;
            startMinutes = source.startMinutes;
            endMinutes = source.endMinutes;
            secondShiftEnabled = source.secondShiftEnabled;
            secondStartMinutes = source.secondStartMinutes;
            secondEndMinutes = source.secondEndMinutes;
        }
    }
}
