/*
 * Adds the system bar and display cutout insets to a view's top and bottom padding, keeping the
 * view's own padding as the base.
 */
package com.tortania.in2;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

final class SafeInsets {
    private SafeInsets() {
    }

    static void applyTopAndBottom(View root) {
        // Padding is captured once, so each inset dispatch replaces the extra space instead of
        // adding to it again.
        final int left = root.getPaddingLeft();
        final int top = root.getPaddingTop();
        final int right = root.getPaddingRight();
        final int bottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets safe = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left, top + safe.top, right, bottom + safe.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }
}
