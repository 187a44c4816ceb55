package adapters;

import android.view.View;
import android.widget.TextView;

/**
 * Binding adapter for text on any view: a TextView shows it, other views (icons) carry it as their
 * content description.
 */
public final class TextBindingAdapter {

    private TextBindingAdapter() {
    }

    public static void setText(final View view, final String text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        } else {
            view.setContentDescription(text);
        }
    }
}
