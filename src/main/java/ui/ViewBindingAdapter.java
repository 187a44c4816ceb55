package ui;

import android.view.View;
import android.widget.TextView;

/**
 * Binding adapters for visibility and text.
 */
public final class ViewBindingAdapter {

    private ViewBindingAdapter() {
    }

    /**
     * Hides the view (GONE) when gone is true, otherwise shows it; bindings pass
     * TextUtils.isEmpty(text) so views without text take no room.
     */
    public static void setGone(final View view, final boolean gone) {
        view.setVisibility(gone ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the view when visible is true, otherwise makes it GONE.
     */
    public static void setVisible(final View view, final boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setText(final TextView view, final String text) {
        view.setText(text);
    }
}
