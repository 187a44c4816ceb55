package adapters;

import android.widget.TextView;

/**
 * Binding adapter for the text of a TextView.
 */
public final class TextBindingAdapter2 {

    private TextBindingAdapter2() {
    }

    public static void setText(final TextView view, final String text) {
        view.setText(text);
    }
}
