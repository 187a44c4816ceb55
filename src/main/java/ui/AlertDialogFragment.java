package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.databinding.DetailBinding;

/**
 * The app's alert dialog on layout alert_dialog_custom: a title, a message, an accept button and,
 * when shown, a cancel button. Each click reaches the listener and closes the dialog.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * MainActivity answers onDismiss, onPrivacyPolicy and onAccept; StartActivity onConfirm,
     * onCancel and startDownload. The accept button calls onAccept, onConfirm and startDownload,
     * the cancel button onDismiss and onCancel, the link onPrivacyPolicy.
     */
    public interface DialogListener {
        default void onDismiss() {
        }

        default void onPrivacyPolicy() {
        }

        default void onAccept() {
        }

        default void onConfirm() {
        }

        default void onCancel() {
        }

        default void startDownload() {
        }
    }

    private String title;
    private String message;
    private String acceptText;
    private boolean showCancel;
    private DialogListener listener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAcceptText(String acceptText) {
        this.acceptText = acceptText;
    }

    public void setButtonText(String buttonText) {
        setAcceptText(buttonText);
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DetailBinding binding = DetailBinding.inflate(inflater, container, false);
        binding.setStatusInfo(this);
        binding.setDescription(title);
        binding.setSubtitle(message);
        binding.setFlag(showCancel);
        if (acceptText != null) {
            binding.buttonPrimary.setText(acceptText);
        }
        binding.executePendingBindings();
        return binding.getRoot();
    }

    /** The link under the message. */
    public void onPositiveClick() {
        if (listener != null) {
            listener.onPrivacyPolicy();
        }
        dismiss();
    }

    /** The cancel button. */
    public void onNegativeClick() {
        if (listener != null) {
            listener.onDismiss();
            listener.onCancel();
        }
        dismiss();
    }

    /** The accept button. */
    public void onNeutralClick() {
        if (listener != null) {
            listener.onAccept();
            listener.onConfirm();
            listener.startDownload();
        }
        dismiss();
    }
}
