/*
 * Builds and shows a dialog for choosing a 24-hour time, with two inputs the user can switch
 * between: a pair of spinners and a platform TimePicker clock. The spinners offer hours 00–23 and
 * a short minute list ending in "Otro…", which opens a NumberPicker sub-dialog. Both inputs share
 * the one-element arrays selectedTime and digitalShown, which the lambdas read and write.
 * Switching mode copies the time from the visible input into the other one. On ACEPTAR the visible
 * mode is saved to SharedPreferences as the next starting mode, and the listener receives the hour
 * and minute; cancelling calls nothing.
 */
package com.tortania.in2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class In2TimePickerDialog {

    /**
     * Preference file and key that store the mode last confirmed with ACEPTAR, as MODE_CLOCK or
     * MODE_DIGITAL.
     */
    private static final String PREFERENCES = "in2_time_picker_preferences";
    private static final String PREFERRED_MODE = "preferred_mode";
    private static final String MODE_CLOCK = "clock";
    private static final String MODE_DIGITAL = "digital";

    private In2TimePickerDialog() {
    }

    /**
     * Called only from the ACEPTAR handler, with an hour from 0 to 23 and a minute from 0 to 59.
     */
    interface Listener {
        void onTimeSelected(int hour, int minute);
    }

    /**
     * day must be non-null because it is lowercased into the title; out-of-range start values are
     * clamped, so initialHour 25 becomes 23 and initialMinute -5 becomes 0.
     */
    static void show(
        Context context,
        String day,
        int initialHour,
        int initialMinute,
        Listener listener
    ) {
        SharedPreferences preferences = context.getSharedPreferences(
            PREFERENCES,
            Context.MODE_PRIVATE
        );
        // Clock is the default when nothing was saved, and any stored value other than MODE_CLOCK
        // starts in digital mode.
        String preferredMode = preferences.getString(
            PREFERRED_MODE,
            MODE_CLOCK
        );
        // One-element arrays let the listeners and Runnables below change the current time and
        // mode, because captured locals must be effectively final.
        final int[] selectedTime = new int[] {
            bounded(initialHour, 0, 23),
            bounded(initialMinute, 0, 59),
        };
        final boolean[] digitalShown = new boolean[] {
            !MODE_CLOCK.equals(preferredMode),
        };

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(context, 20), dp(context, 18), dp(context, 20), dp(context, 8));

        TextView eyebrow = text(context, "Horario del comercio", 13, R.color.in2_muted);
        root.addView(eyebrow);

        TextView title = text(context, "Elegir hora de " + day.toLowerCase(Locale.ROOT), 21, R.color.in2_ink);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setPadding(0, dp(context, 4), 0, dp(context, 14));
        root.addView(title);

        MaterialButtonToggleGroup modeGroup = new MaterialButtonToggleGroup(context);
        modeGroup.setSingleSelection(true);
        modeGroup.setSelectionRequired(true);
        MaterialButton digitalButton = toggleButton(context, "Selector digital");
        MaterialButton clockButton = toggleButton(context, "Reloj");
        // The toggle group tells its buttons apart by id, so each button gets a generated id
        // before check() and the checked listener compare against it.
        digitalButton.setId(View.generateViewId());
        clockButton.setId(View.generateViewId());
        modeGroup.addView(digitalButton, weighted());
        modeGroup.addView(clockButton, weighted());
        root.addView(modeGroup, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Both inputs are stacked in this frame, and the mode Runnables set one of them to GONE so
        // only the other takes space.
        FrameLayout displayFrame = new FrameLayout(context);
        LinearLayout.LayoutParams displayParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        displayParams.topMargin = dp(context, 18);
        root.addView(displayFrame, displayParams);

        LinearLayout digitalLayout = new LinearLayout(context);
        digitalLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.HORIZONTAL);
        fields.setGravity(Gravity.BOTTOM);
        Spinner hourSpinner = new Spinner(context, Spinner.MODE_DIALOG);
        Spinner minuteSpinner = new Spinner(context, Spinner.MODE_DIALOG);
        LinearLayout hourField = spinnerField(context, "Hora", hourSpinner);
        LinearLayout minuteField = spinnerField(context, "Minutos", minuteSpinner);
        fields.addView(hourField, weighted());
        TextView colon = text(context, ":", 28, R.color.in2_ink);
        colon.setGravity(Gravity.CENTER);
        colon.setPadding(dp(context, 8), 0, dp(context, 8), dp(context, 9));
        fields.addView(colon, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        fields.addView(minuteField, weighted());
        digitalLayout.addView(fields);

        // Starts blank; updateSelectedLabel fills it before the dialog is shown and again whenever
        // the spinner time changes.
        TextView selectedTimeView = text(context, "", 16, R.color.in2_ink);
        selectedTimeView.setGravity(Gravity.CENTER);
        selectedTimeView.setBackgroundColor(ContextCompat.getColor(context, R.color.in2_green_light));
        selectedTimeView.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        LinearLayout.LayoutParams selectedParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        selectedParams.topMargin = dp(context, 18);
        digitalLayout.addView(selectedTimeView, selectedParams);
        displayFrame.addView(digitalLayout);

        TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setHour(selectedTime[0]);
        timePicker.setMinute(selectedTime[1]);
        displayFrame.addView(timePicker, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        // The list position equals the hour, so setSelection can use the hour as an index and the
        // listener can use the position as the hour.
        List<String> hours = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            hours.add(twoDigits(hour));
        }
        hourSpinner.setAdapter(adapter(context, hours));
        hourSpinner.setSelection(selectedTime[0]);

        // Builds the minute list around the start minute, so a start minute of 20 gets its own
        // entry.
        MinuteOptions minuteOptions = new MinuteOptions(
            context,
            minuteSpinner,
            selectedTime[1]
        );
        minuteOptions.apply();
        updateSelectedLabel(selectedTimeView, selectedTime[0], selectedTime[1]);

        hourSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedTime[0] = position;
                updateSelectedLabel(selectedTimeView, selectedTime[0], selectedTime[1]);
            }
        });
        minuteSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // minuteAt returns null only for the trailing "Otro…" position. Cancelling the
                // sub-dialog restores the previous minute, which moves the spinner off that entry
                // again.
                Integer selectedMinute = minuteOptions.minuteAt(position);
                if (selectedMinute != null) {
                    selectedTime[1] = selectedMinute;
                    updateSelectedLabel(selectedTimeView, selectedTime[0], selectedTime[1]);
                    return;
                }

                // The last entry opens a picker for any other minute
                showOtherMinute(
                    context,
                    selectedTime[1],
                    newMinute -> {
                        selectedTime[1] = newMinute;
                        // Rebuilds the list to include the picked minute; for example 7 gives 00,
                        // 07, 15, 30, 45, Otro… with 07 selected.
                        minuteOptions.setSelected(newMinute);
                        updateSelectedLabel(
                            selectedTimeView,
                            selectedTime[0],
                            selectedTime[1]
                        );
                    },
                    () -> minuteOptions.setSelected(selectedTime[1])
                );
            }
        });

        // Reads the clock first so that a time set on the clock carries over, then moves both
        // spinners to match it.
        Runnable showDigital = () -> {
            selectedTime[0] = timePicker.getHour();
            selectedTime[1] = timePicker.getMinute();
            hourSpinner.setSelection(selectedTime[0]);
            minuteOptions.setSelected(selectedTime[1]);
            updateSelectedLabel(selectedTimeView, selectedTime[0], selectedTime[1]);
            digitalLayout.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
            digitalShown[0] = true;
        };
        // Pushes the spinner time into the clock. While the clock is visible, selectedTime is not
        // updated until the mode switches again or ACEPTAR is pressed.
        Runnable showClock = () -> {
            timePicker.setHour(selectedTime[0]);
            timePicker.setMinute(selectedTime[1]);
            digitalLayout.setVisibility(View.GONE);
            timePicker.setVisibility(View.VISIBLE);
            digitalShown[0] = false;
        };

        // A switch fires once for the button being unchecked and once for the button being
        // checked, and only the checked event acts.
        modeGroup.addOnButtonCheckedListener((group, checkedId, checked) -> {
            if (!checked) {
                return;
            }
            if (checkedId == digitalButton.getId()) {
                showDigital.run();
            } else {
                showClock.run();
            }
        });
        // Runs after the listener is registered so the starting mode's Runnable sets visibility;
        // until then both inputs are visible.
        if (digitalShown[0]) {
            modeGroup.check(digitalButton.getId());
        } else {
            modeGroup.check(clockButton.getId());
        }

        // The buttons exist only after the dialog is shown, so the positive click is wired in the
        // show listener. That handler replaces the default one, which is why it calls dismiss()
        // itself.
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setView(root)
            .setNegativeButton("CANCELAR", null)
            .setPositiveButton("ACEPTAR", null)
            .create();
        dialog.setOnShowListener(shown -> dialog.getButton(
            AlertDialog.BUTTON_POSITIVE
        ).setOnClickListener(view -> {
            // In clock mode selectedTime holds the value from the last switch, so the clock's
            // current values are read here.
            if (!digitalShown[0]) {
                selectedTime[0] = timePicker.getHour();
                selectedTime[1] = timePicker.getMinute();
            }
            // The mode is saved only on accept, so switching modes and then cancelling leaves the
            // stored preference unchanged.
            preferences.edit().putString(
                PREFERRED_MODE,
                digitalShown[0] ? MODE_DIGITAL : MODE_CLOCK
            ).apply();
            listener.onTimeSelected(selectedTime[0], selectedTime[1]);
            dialog.dismiss();
        }));
        dialog.show();
    }

    /**
     * Passes the outlined Material style as the default style attribute; setAllCaps(false) keeps
     * each label as written.
     */
    private static MaterialButton toggleButton(Context context, String label) {
        MaterialButton button = new MaterialButton(
            context,
            null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle
        );
        button.setText(label);
        button.setAllCaps(false);
        return button;
    }

    /**
     * Stacks a muted caption above the spinner and gives the spinner a 56 dp minimum height and a
     * popup-menu background.
     */
    private static LinearLayout spinnerField(
        Context context,
        String label,
        Spinner spinner
    ) {
        LinearLayout field = new LinearLayout(context);
        field.setOrientation(LinearLayout.VERTICAL);
        TextView labelView = text(context, label, 13, R.color.in2_muted);
        labelView.setPadding(0, 0, 0, dp(context, 6));
        field.addView(labelView);
        spinner.setMinimumHeight(dp(context, 56));
        spinner.setBackground(ContextCompat.getDrawable(
            context,
            com.google.android.material.R.drawable.mtrl_popupmenu_background
        ));
        field.addView(spinner, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        return field;
    }

    /**
     * Keeps the minute spinner in step with a selected minute. values holds the numeric entries in
     * ascending order, and the adapter shows them followed by one "Otro…" label, so position
     * values.size() is the extra entry.
     */
    private static final class MinuteOptions {
        private final Context context;
        private final Spinner spinner;
        private final List<Integer> values = new ArrayList<>();
        private int selected;

        MinuteOptions(Context context, Spinner spinner, int selected) {
            this.context = context;
            this.spinner = spinner;
            this.selected = selected;
        }

        /**
         * Rebuilds the list from the four quarter hours and adds selected if it is missing. For
         * example, selected 20 gives 00, 15, 20, 30, 45, Otro… with index 2 selected. A new
         * adapter is installed on every call.
         */
        void apply() {
            values.clear();
            values.add(0);
            values.add(15);
            values.add(30);
            values.add(45);
            if (!values.contains(selected)) {
                values.add(selected);
            }
            Collections.sort(values);

            List<String> labels = new ArrayList<>();
            for (int value : values) {
                labels.add(twoDigits(value));
            }
            labels.add("Otro…");
            spinner.setAdapter(adapter(context, labels));
            // indexOf always finds selected because it was added above if missing; false turns off
            // the selection animation.
            spinner.setSelection(values.indexOf(selected), false);
        }

        /**
         * Returns null for the "Otro…" position and for any position outside values.
         */
        Integer minuteAt(int position) {
            if (position < 0 || position >= values.size()) {
                return null;
            }
            return values.get(position);
        }

        void setSelected(int minute) {
            selected = minute;
            apply();
        }
    }

    /**
     * Receives the minute confirmed in the sub-dialog.
     */
    private interface MinuteReceiver {
        void receive(int minute);
    }

    /**
     * ACEPTAR passes the picker value to receiver; CANCELAR, or cancelling with back or an outside
     * tap, runs onCancel.
     */
    private static void showOtherMinute(
        Context context,
        int initialMinute,
        MinuteReceiver receiver,
        Runnable onCancel
    ) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(59);
        // initialMinute comes from selectedTime[1], which stays within the 0–59 range set just
        // above.
        picker.setValue(initialMinute);
        // Displays each value with two digits, so 5 appears as 05.
        picker.setFormatter(In2TimePickerDialog::twoDigits);
        LinearLayout container = new LinearLayout(context);
        container.setGravity(Gravity.CENTER);
        container.setPadding(dp(context, 20), dp(context, 8), dp(context, 20), dp(context, 8));
        container.addView(picker);

        new AlertDialog.Builder(context)
            .setTitle("Elegir otro minuto")
            .setView(container)
            .setNegativeButton("CANCELAR", (dialog, which) -> onCancel.run())
            .setPositiveButton("ACEPTAR", (dialog, which) -> receiver.receive(picker.getValue()))
            .setOnCancelListener(dialog -> onCancel.run())
            .show();
    }

    private static ArrayAdapter<String> adapter(Context context, List<String> values) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
            context,
            android.R.layout.simple_spinner_item,
            values
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Lets callers override only onItemSelected, because onNothingSelected does nothing here.
     */
    private abstract static class SimpleItemSelectedListener
        implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private static void updateSelectedLabel(
        TextView label,
        int hour,
        int minute
    ) {
        label.setText(
            "Hora seleccionada: "
                + twoDigits(hour)
                + ":"
                + twoDigits(minute)
        );
    }

    private static TextView text(
        Context context,
        String value,
        float size,
        int color
    ) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(ContextCompat.getColor(context, color));
        return view;
    }

    /**
     * Zero width with weight 1 splits the row's width evenly among the weighted children.
     */
    private static LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1
        );
    }

    /**
     * Clamps into the inclusive range, so bounded(72, 0, 59) returns 59.
     */
    private static int bounded(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Locale.ROOT keeps ASCII digits on any device locale; 7 becomes "07".
     */
    private static String twoDigits(int value) {
        return String.format(Locale.ROOT, "%02d", value);
    }

    /**
     * Converts dp to pixels with rounding, so 20 dp at density 2.75 gives 55 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
