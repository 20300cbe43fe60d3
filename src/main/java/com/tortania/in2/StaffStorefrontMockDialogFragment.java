/*
 * Shows a full-screen preview of a business card in two spots, a nearby-list entry and a detail
 * view, filled from the name, type and card image path given to newInstance. These values travel
 * in the arguments bundle so a recreated fragment still has them, and onCreateDialog reads them
 * back with fallback text. onStart then stretches the dialog window to fill the screen.
 */
package com.tortania.in2;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;

public final class StaffStorefrontMockDialogFragment extends DialogFragment {
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String CARD_PATH = "card_path";

    /**
     * A null name, type or path falls back to the defaults given in onCreateDialog, because
     * Bundle.getString returns the default for a null value.
     */
    static StaffStorefrontMockDialogFragment newInstance(String name, String type,
                                                         String cardImagePath) {
        StaffStorefrontMockDialogFragment fragment = new StaffStorefrontMockDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(NAME, name);
        arguments.putString(TYPE, type);
        arguments.putString(CARD_PATH, cardImagePath);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View content = getLayoutInflater().inflate(R.layout.dialog_staff_uin2_mock, null, false);
        SafeInsets.applyTopAndBottom(content);
        Bundle arguments = requireArguments();
        String name = arguments.getString(NAME, "Comercio local");
        String type = arguments.getString(TYPE, "Tipo de comercio");
        String cardPath = arguments.getString(CARD_PATH, "");

        ((TextView) content.findViewById(R.id.staff_mock_store_name)).setText(name);
        ((TextView) content.findViewById(R.id.staff_mock_store_type)).setText(type);
        ((TextView) content.findViewById(R.id.staff_mock_other_name)).setText(name);
        ((TextView) content.findViewById(R.id.staff_mock_other_type))
                .setText(type + " · 2.6 km · Abierto · 08:00–18:00");
        ImageView nearbyImage = content.findViewById(R.id.staff_mock_nearby_image);
        ImageView detailImage = content.findViewById(R.id.staff_mock_card_image);
        // An empty path, or one that is not a regular file, shows the launcher icon centred
        // without cropping. Otherwise one decoded bitmap is shared by both image views.
        if (!cardPath.isEmpty() && new File(cardPath).isFile()) {
            Bitmap card = BitmapFactory.decodeFile(cardPath);
            nearbyImage.setImageBitmap(card);
            detailImage.setImageBitmap(card);
        } else {
            nearbyImage.setImageResource(R.mipmap.ic_launcher);
            nearbyImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            detailImage.setImageResource(R.mipmap.ic_launcher);
            detailImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        Dialog dialog = new AlertDialog.Builder(requireContext())
                .setView(content)
                .create();
        // The close button needs the created dialog, so it is wired after create.
        content.findViewById(R.id.staff_mock_close_button).setOnClickListener(view -> dialog.dismiss());
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists once the dialog has started, so its size is set here and not in
        // onCreateDialog.
        Window window = requireDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
