/*
 * Greys out an action row. It applies a fixed alpha to the icon, the icon's background and the
 * action's background, and disables the label and text views. Any null argument is skipped.
 */
package com.quanolor.event.ui.activities.posts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AlphaUtils {

    /**
     * This is on the 0 to 255 alpha scale, so 132 is roughly half opaque.
     */
    public static final int DISABLE_ALPHA = 132;

    public static void setAlpha(View action, ImageView icon, TextView label, TextView text) {
        if (icon != null) {
            icon.setAlpha(DISABLE_ALPHA);
            if (icon.getBackground() != null) {
                icon.getBackground().setAlpha(DISABLE_ALPHA);
            }
        }

        if (action != null && action.getBackground() != null) {
            action.getBackground().setAlpha(DISABLE_ALPHA);
        }

        if (text != null) {
            text.setEnabled(false);
        }

        if (label != null) {
            label.setEnabled(false);
        }
    }

}
