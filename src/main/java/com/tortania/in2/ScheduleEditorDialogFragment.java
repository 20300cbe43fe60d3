/*
 * Edits a weekly opening schedule in a dialog that is built entirely in code. The schedule being
 * edited lives in `working`, which is restored from saved state or from the arguments, and
 * rebuildDays makes one card per day from it. Each control writes straight into the matching
 * WeeklySchedule.Day. Copying a day to other days changes `working` and rebuilds every card so
 * they show the new values. Saving checks `working` and, only when no error comes back, sends its
 * int-array state to the parent fragment manager and closes the dialog; Cancel sends nothing.
 */
package com.tortania.in2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ScheduleEditorDialogFragment extends DialogFragment {
    /**
     * A caller listens under REQUEST_KEY and reads the int array stored under RESULT_STATE, which
     * is the output of WeeklySchedule.toState().
     */
    static final String REQUEST_KEY = "in2.schedule.result";
    static final String RESULT_STATE = "schedule_state";

    /**
     * ARG_STATE carries the caller's starting state. SAVED_STATE carries the edits in progress
     * across recreation.
     */
    private static final String ARG_STATE = "initial_state";
    private static final String SAVED_STATE = "working_state";

    /**
     * Shared by all day cards, time buttons and the copy action, and each listener writes into its
     * Day objects directly.
     */
    private WeeklySchedule working;
    /**
     * Assigned in onCreateDialog, so rebuildDays must not run before that.
     */
    private LinearLayout dayList;

    /**
     * The state goes into the arguments so the fragment still has it when the system recreates it.
     */
    static ScheduleEditorDialogFragment newInstance(int[] state) {
        ScheduleEditorDialogFragment fragment = new ScheduleEditorDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putIntArray(ARG_STATE, state);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so the edits survive a rotation. If neither exists,
        // fromState receives null.
        int[] state = savedInstanceState == null ? null : savedInstanceState.getIntArray(SAVED_STATE);
        if (state == null && getArguments() != null) state = getArguments().getIntArray(ARG_STATE);
        working = WeeklySchedule.fromState(state);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(8), dp(20), dp(8));
        TextView guidance = new TextView(requireContext());
        guidance.setText("Configura cada día. Para repetir un horario, abre el día que ya completaste y toca \"Copiar a otros días\".");
        guidance.setTextColor(ContextCompat.getColor(requireContext(), R.color.in2_muted));
        guidance.setTextSize(15);
        guidance.setPadding(0, 0, 0, dp(12));
        root.addView(guidance);
        dayList = new LinearLayout(requireContext());
        dayList.setOrientation(LinearLayout.VERTICAL);
        root.addView(dayList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Must come after dayList is assigned above.
        rebuildDays();

        // Wraps the content so a long list of day cards can scroll inside the dialog.
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(root);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Horario semanal")
                .setView(scroll)
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("GUARDAR HORARIO", null)
                .create();
        // Replace the default positive handler so the dialog stays open when validation fails.
        dialog.setOnShowListener(ignored ->
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> save(dialog)));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Written here so onCreate can restore the unsaved edits.
        outState.putIntArray(SAVED_STATE, working.toState());
        super.onSaveInstanceState(outState);
    }

    private void rebuildDays() {
        // Clearing first prevents duplicate cards. Rebuilding also recreates every listener and
        // button label from the current Day values.
        dayList.removeAllViews();
        for (int day = 0; day < WeeklySchedule.DAY_COUNT; day++) dayList.addView(dayCard(day));
    }

    private View dayCard(int index) {
        // The listeners and time receivers below write into this Day object.
        WeeklySchedule.Day day = working.day(index);
        MaterialCardView card = new MaterialCardView(requireContext());
        card.setCardBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.white));
        card.setStrokeColor(ContextCompat.getColor(requireContext(), R.color.in2_line));
        card.setStrokeWidth(dp(1));
        card.setRadius(dp(14));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, 0, dp(12));
        card.setLayoutParams(cardParams);
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.addView(content);

        TextView title = new TextView(requireContext());
        title.setText(WeeklySchedule.DAY_NAMES[index]);
        title.setTextColor(ContextCompat.getColor(requireContext(), R.color.in2_ink));
        title.setTextSize(18);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        content.addView(title);

        LinearLayout modes = horizontal();
        CheckBox closed = new CheckBox(requireContext());
        closed.setText("Cerrado");
        closed.setChecked(day.closed);
        CheckBox open24 = new CheckBox(requireContext());
        open24.setText("Abierto 24 horas");
        open24.setChecked(day.open24Hours);
        modes.addView(closed, weighted());
        modes.addView(open24, weighted());
        content.addView(modes);

        LinearLayout times = horizontal();
        // Each receiver lambda stores the picked minute-of-day in the matching Day field.
        MaterialButton start = timeButton("Abre", day.startMinutes, minutes -> day.startMinutes = minutes);
        MaterialButton end = timeButton("Cierra", day.endMinutes, minutes -> day.endMinutes = minutes);
        times.addView(start, weighted());
        times.addView(end, weighted());
        content.addView(times);

        // The second-shift times stay hidden unless this box is checked and the day is editable;
        // refresh applies that rule.
        CheckBox secondBox = new CheckBox(requireContext());
        secondBox.setText("Agregar segundo turno");
        secondBox.setChecked(day.secondShiftEnabled);
        content.addView(secondBox);
        LinearLayout secondTimes = horizontal();
        MaterialButton secondStart = timeButton("Abre", day.secondStartMinutes, minutes -> day.secondStartMinutes = minutes);
        MaterialButton secondEnd = timeButton("Cierra", day.secondEndMinutes, minutes -> day.secondEndMinutes = minutes);
        secondTimes.addView(secondStart, weighted());
        secondTimes.addView(secondEnd, weighted());
        content.addView(secondTimes);

        MaterialButton copy = new MaterialButton(requireContext(), null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        copy.setText("COPIAR A OTROS DÍAS");
        // The card's index is captured, so the copy always uses this card's day as the source.
        copy.setOnClickListener(view -> chooseCopyTargets(index));
        content.addView(copy, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Keeps "closed" and "open 24 hours" mutually exclusive and enables only the controls that apply.
        Runnable refresh = () -> {
            // Closed wins when both flags are set. For example, checking Cerrado while open 24
            // hours is on sets both, and this branch clears open24. Each setChecked here fires the
            // matching listener again when the state changes, and that re-runs refresh on values
            // that are already consistent.
            if (day.closed && day.open24Hours) {
                day.open24Hours = false;
                open24.setChecked(false);
            }
            if (day.open24Hours) {
                day.closed = false; closed.setChecked(false);
                day.secondShiftEnabled = false; secondBox.setChecked(false);
            }
            // When the day is closed, the time buttons and the second-shift box are disabled and
            // open24 cannot be checked. When it is open 24 hours, Cerrado stays enabled so the
            // user can switch to closed.
            boolean editable = !day.closed && !day.open24Hours;
            open24.setEnabled(!day.closed);
            start.setEnabled(editable); end.setEnabled(editable); secondBox.setEnabled(editable);
            secondTimes.setVisibility(editable && day.secondShiftEnabled ? View.VISIBLE : View.GONE);
        };
        closed.setOnCheckedChangeListener((view, checked) -> { day.closed = checked; refresh.run(); });
        open24.setOnCheckedChangeListener((view, checked) -> { day.open24Hours = checked; refresh.run(); });
        secondBox.setOnCheckedChangeListener((view, checked) -> { day.secondShiftEnabled = checked; refresh.run(); });
        // Runs once so the rules apply to the loaded values before the card is shown.
        refresh.run();
        return card;
    }

    /**
     * Hands a picked minute-of-day back to the Day field that owns it.
     */
    private interface TimeReceiver { void accept(int minutes); }

    private MaterialButton timeButton(String prefix, int initialMinutes, TimeReceiver receiver) {
        MaterialButton button = new MaterialButton(requireContext(), null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        // A one-element array lets the click lambda update the value it reopens the picker with.
        final int[] minutes = {initialMinutes};
        button.setText(prefix + "\n" + WeeklySchedule.format(initialMinutes));
        button.setAllCaps(false);
        button.setGravity(android.view.Gravity.CENTER);
        button.setLines(2);
        // The hour is folded into 0–23. For example, 1470 minutes gives 1470/60 = 24, and 24 % 24
        // = 0, with minute 1470 % 60 = 30, so the picker opens at 00:30.
        button.setOnClickListener(view -> In2TimePickerDialog.show(requireContext(), prefix, minutes[0] / 60 % 24, minutes[0] % 60, (hour, minute) -> {
            // For example, 9:15 becomes 9*60+15 = 555.
            minutes[0] = hour * 60 + minute;
            receiver.accept(minutes[0]);
            button.setText(prefix + "\n" + WeeklySchedule.format(minutes[0]));
        }));
        return button;
    }

    private void chooseCopyTargets(int sourceIndex) {
        // List positions map to day indexes through targets, so checked[i] refers to day
        // targets[i].
        int[] targets = WeeklySchedule.copyTargetIndexes(sourceIndex);
        boolean[] checked = new boolean[targets.length];
        String[] labels = new String[targets.length];
        for (int index = 0; index < targets.length; index++) labels[index] = WeeklySchedule.DAY_NAMES[targets[index]];
        // The multi-choice listener is created before the dialog exists, so it reads the dialog
        // through holder. Holder is filled right after create().
        final AlertDialog[] holder = new AlertDialog[1];
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Selecciona los días para copiar el horario de " + WeeklySchedule.DAY_NAMES[sourceIndex])
                .setMultiChoiceItems(labels, checked, (ignored, which, value) -> {
                    checked[which] = value;
                    updateSelectAllButton(holder[0], checked);
                })
                .setNeutralButton("TODOS", null)
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("COPIAR", null)
                .create();
        holder[0] = dialog;
        // The buttons are replaced here so they do not close the dialog automatically. That lets
        // the neutral button toggle the selection and lets an empty selection be rejected.
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                // When every day is already selected this clears them all; otherwise it selects
                // them all. setItemChecked updates the visible checkmarks, which the checked array
                // alone does not change.
                boolean selectAll = !allSelected(checked);
                for (int index = 0; index < checked.length; index++) {
                    checked[index] = selectAll;
                    dialog.getListView().setItemChecked(index, selectAll);
                }
                updateSelectAllButton(dialog, checked);
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                boolean selected = false;
                for (boolean value : checked) if (value) { selected = true; break; }
                // An empty selection shows a toast and keeps the dialog open.
                if (!selected) { Toast.makeText(requireContext(), "Selecciona al menos un día de destino.", Toast.LENGTH_SHORT).show(); return; }
                // Turns list positions into flags for the full week. For example, if only
                // checked[0] is true, only selectedDays[targets[0]] is set.
                boolean[] selectedDays = new boolean[WeeklySchedule.DAY_COUNT];
                for (int index = 0; index < checked.length; index++) if (checked[index]) selectedDays[targets[index]] = true;
                working.copyDayTo(sourceIndex, selectedDays);
                // Each existing card's buttons hold their own minutes, so the copied days only
                // show their new values after a rebuild.
                rebuildDays();
                dialog.dismiss();
                Toast.makeText(requireContext(), "Horario copiado a los días seleccionados.", Toast.LENGTH_SHORT).show();
            });
        });
        dialog.show();
    }

    private boolean allSelected(boolean[] values) {
        if (values.length == 0) return false;
        for (boolean value : values) if (!value) return false;
        return true;
    }

    private void updateSelectAllButton(@Nullable AlertDialog dialog, boolean[] values) {
        // getButton can return null before the dialog is shown, and holder may still be empty.
        if (dialog == null || dialog.getButton(AlertDialog.BUTTON_NEUTRAL) == null) return;
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(allSelected(values) ? "NINGUNO" : "TODOS");
    }

    private void save(AlertDialog dialog) {
        // A null result means the schedule is valid. Otherwise the message is shown as a toast and
        // the dialog stays open.
        String error = working.validationError();
        if (error != null) {
            Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show();
            return;
        }
        Bundle result = new Bundle();
        result.putIntArray(RESULT_STATE, working.toState());
        // Only a listener registered with the parent fragment manager under REQUEST_KEY receives
        // the result.
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
        dialog.dismiss();
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private LinearLayout.LayoutParams weighted() {
        // A zero width with weight 1 makes the two children of a row share its width equally.
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    }

    private int dp(int value) {
        // Converts dp to pixels. For example, at density 2.0, dp(14) returns 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
