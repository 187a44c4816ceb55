package callback;

import android.view.View;

/**
 * Click listener of the bindings: forwards a click to the binding with the id of the callback it
 * was made for.
 */
public final class BindingClickListener implements View.OnClickListener {

    private final Callback mCallback;

    private final int mCallbackId;

    public BindingClickListener(final Callback callback, final int callbackId) {
        mCallback = callback;
        mCallbackId = callbackId;
    }

    @Override
    public void onClick(final View v) {
        mCallback.onClick(mCallbackId, v);
    }

    public interface Callback {
        void onClick(int callbackId, View v);
    }
}
