/*
 * Shows a two-step picker where the user first chooses a catalog category and then one of that
 * category's store types, and reports the chosen pair to the parent fragment manager as a fragment
 * result. The working selection lives in two int fields, with 0 meaning nothing chosen. They are
 * seeded from the arguments on first creation or from saved state after recreation. Changing the
 * category clears the store type and rebuilds the type list, and the positive button closes the
 * dialog only once BusinessCatalog accepts the pair.
 */
package com.tortania.in2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

public final class BusinessTypeSelectorDialogFragment extends DialogFragment {
    /**
     * Key under which save posts its result bundle; a caller receives it by listening on the
     * parent fragment manager with this key and reading RESULT_CATEGORY_ID and
     * RESULT_STORE_TYPE_ID.
     */
    static final String REQUEST_KEY = "in2.business.type.result";
    static final String RESULT_CATEGORY_ID = "category_id";
    static final String RESULT_STORE_TYPE_ID = "store_type_id";
    private static final String ARG_CATEGORY_ID = "selected_category_id";
    private static final String ARG_STORE_TYPE_ID = "selected_store_type_id";
    /**
     * Saved-state keys differ from the argument keys, so onCreate can restore the user's unsaved
     * picks instead of the initial values.
     */
    private static final String STATE_CATEGORY_ID = "working_category_id";
    private static final String STATE_STORE_TYPE_ID = "working_store_type_id";

    private int selectedCategoryId;
    private int selectedStoreTypeId;
    private LinearLayout typeSection;

    static BusinessTypeSelectorDialogFragment newInstance(int categoryId, int storeTypeId) {
        BusinessTypeSelectorDialogFragment fragment = new BusinessTypeSelectorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY_ID, categoryId);
        args.putInt(ARG_STORE_TYPE_ID, storeTypeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments, so after a rotation the in-progress selection survives
        // rather than the values passed to newInstance.
        Bundle source = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (source != null) {
            selectedCategoryId = source.getInt(savedInstanceState == null ? ARG_CATEGORY_ID : STATE_CATEGORY_ID, 0);
            selectedStoreTypeId = source.getInt(savedInstanceState == null ? ARG_STORE_TYPE_ID : STATE_STORE_TYPE_ID, 0);
        }
        // Only the store type is cleared when the pair is invalid, so a known category stays
        // preselected; arguments (2, 5) keep category 2 and leave no type checked, since 5 belongs
        // to category 1.
        if (!BusinessCatalog.isValidPair(selectedCategoryId, selectedStoreTypeId)) selectedStoreTypeId = 0;
    }
    @NonNull @Override public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(8), dp(20), dp(12));

        TextView help = text("Selecciona primero la categoría general y luego el tipo exacto de negocio. Solo aparecen opciones habilitadas actualmente en UIN2LOCAL.", 15, R.color.in2_muted);
        help.setPadding(0, 0, 0, dp(12));
        root.addView(help);
        root.addView(stepTitle("1. Categoría"));
        RadioGroup categoryGroup = new RadioGroup(requireContext());
        categoryGroup.setOrientation(LinearLayout.VERTICAL);
        for (BusinessCatalog.Category category : BusinessCatalog.categories()) {
            RadioButton button = radio(category.name);
            button.setTag(category.id);
            // Initial checks are set before the change listener is attached, so restoring the
            // selection does not trigger the type reset below.
            button.setChecked(category.id == selectedCategoryId);
            categoryGroup.addView(button);
        }
        categoryGroup.setOnCheckedChangeListener((group, id) -> {
            View button = group.findViewById(id);
            if (button == null) return;
            int categoryId = (int) button.getTag();
            // Picking a different category drops the type, because a type id is only valid under
            // its own category; reselecting the same category keeps it.
            if (categoryId != selectedCategoryId) selectedStoreTypeId = 0;
            selectedCategoryId = categoryId;
            rebuildTypes();
        });
        root.addView(categoryGroup);

        typeSection = new LinearLayout(requireContext());
        typeSection.setOrientation(LinearLayout.VERTICAL);
        typeSection.setPadding(0, dp(16), 0, 0);
        root.addView(typeSection);
        rebuildTypes();

        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(root);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Tipo de negocio").setView(scroll).setNegativeButton("CANCELAR", null)
                .setPositiveButton("USAR SELECCIÓN", null).create();
        // The positive button's listener is replaced after show, so a click runs save instead of
        // the builder's default handling, which would dismiss the dialog even with an incomplete
        // selection.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> save(dialog)));
        return dialog;
    }
    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(STATE_CATEGORY_ID, selectedCategoryId);
        outState.putInt(STATE_STORE_TYPE_ID, selectedStoreTypeId);
        super.onSaveInstanceState(outState);
    }
    private void rebuildTypes() {
        // Guards calls that arrive before onCreateDialog has created the section.
        if (typeSection == null) return;
        // The section is rebuilt from scratch, so the type group always lists exactly the current
        // category's types.
        typeSection.removeAllViews();
        typeSection.addView(stepTitle("2. Tipo de negocio"));
        BusinessCatalog.Category category = BusinessCatalog.category(selectedCategoryId);
        if (category == null) {
            TextView hint = text("Elige una categoría para ver sus tipos de negocio.", 14, R.color.in2_muted);
            hint.setPadding(0, dp(8), 0, dp(8));
            typeSection.addView(hint);
            return;
        }
        RadioGroup group = new RadioGroup(requireContext());
        group.setOrientation(LinearLayout.VERTICAL);
        for (BusinessCatalog.StoreType type : category.storeTypes) {
            RadioButton button = radio(type.name);
            button.setTag(type.id);
            button.setChecked(type.id == selectedStoreTypeId);
            group.addView(button);
        }
        group.setOnCheckedChangeListener((typeGroup, id) -> {
            View button = typeGroup.findViewById(id);
            if (button != null) selectedStoreTypeId = (int) button.getTag();
        });
        typeSection.addView(group);
    }
    private void save(AlertDialog dialog) {
        // Validates again at save time because the type is 0 after a category change; returning
        // after the toast keeps the dialog open.
        if (!BusinessCatalog.isValidPair(selectedCategoryId, selectedStoreTypeId)) {
            Toast.makeText(requireContext(), "Selecciona una categoría y un tipo de negocio.", Toast.LENGTH_LONG).show();
            return;
        }
        Bundle result = new Bundle();
        result.putInt(RESULT_CATEGORY_ID, selectedCategoryId);
        result.putInt(RESULT_STORE_TYPE_ID, selectedStoreTypeId);
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
        dialog.dismiss();
    }
    private TextView stepTitle(String value) { TextView view = text(value, 18, R.color.in2_ink); view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD); return view; }
    private TextView text(String value, float sp, int colorRes) { TextView view = new TextView(requireContext()); view.setText(value); view.setTextSize(sp); view.setTextColor(ContextCompat.getColor(requireContext(), colorRes)); return view; }
    /**
     * Each button gets a generated view id because RadioGroup tracks its checked child by id and
     * the listeners look the button up with findViewById. The 48dp minimum height keeps each row
     * tappable.
     */
    private RadioButton radio(String label) { RadioButton button = new RadioButton(requireContext()); button.setId(View.generateViewId()); button.setText(label); button.setTextColor(ContextCompat.getColor(requireContext(), R.color.in2_ink)); button.setTextSize(16); button.setMinHeight(dp(48)); button.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return button; }
    /**
     * Converts density-independent pixels to pixels with rounding; 20 at density 2.0 gives 40.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
