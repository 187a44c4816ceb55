package app.databinding;

import app.core.InstallViewModel;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import callback.BindingClickListener;
import ui.ViewBindingAdapter;

import com.ralvinia.smartcircle.rdm.InstallProgressFragment;
import com.ralvinia.smartcircle.rdm.R;

/**
 * Binding for the install progress fragment. The status text follows the view model's status
 * data, and the button calls showCallbackFragment on the action handler.
 */
public class ProgressBindingImpl extends ProgressBinding implements BindingClickListener.Callback {

    private static final SparseIntArray sViewsWithIds;

    private static final int CALLBACK_01 = 1;

    // view id -> index in the bindings array
    static {
        final SparseIntArray viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.progress_bar, 3);
        viewsWithIds.put(R.id.text_message, 4);
        sViewsWithIds = viewsWithIds;
    }

    private final LinearLayout root;
    private final TextView statusText;
    private final Button continueButton;
    private final View.OnClickListener continueClickListener;
    private long mDirtyFlags = -1L;

    public ProgressBindingImpl(final DataBindingComponent component, final View root) {
        this(component, root, ViewDataBinding.mapBindings(component, root, 5, null, sViewsWithIds));
    }

    private ProgressBindingImpl(final DataBindingComponent component, final View root,
            final Object[] bindings) {
        // 1 local field: the status live data.
        super(component, root, 1
            , (TextView) bindings[4]
            , (ProgressBar) bindings[3]
            );
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        this.statusText = (TextView) bindings[1];
        this.statusText.setTag(null);
        this.continueButton = (Button) bindings[2];
        this.continueButton.setTag(null);
        setRootTag(root);
        continueClickListener = new BindingClickListener(this, CALLBACK_01);
        markAllDirty();
    }

    public void markAllDirty() {
        synchronized (this) {
            // 0x8 is the full-rebind bit.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setActionHandler(final InstallProgressFragment actionHandler) {
        this.mActionHandler = actionHandler;
        synchronized (this) {
            // Bit 0x2 appears in no mask: the handler is read at click time.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    @Override
    public void setViewModel(final InstallViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
            final int fieldId) {
        switch (localFieldId) {
            case 0:
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onClick(final int callbackId, final View sourceView) {
        // only one callback exists, so every id triggers it
        final InstallProgressFragment actionHandler = mActionHandler;
        if (actionHandler != null) {
            actionHandler.showCallbackFragment();
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final InstallViewModel viewModel = mViewModel;
        String statusValue = null;

        if ((dirtyFlags & 0xdL) != 0) {
            final LiveData<?> statusData = viewModel != null ? viewModel.getStatusData() : null;
            updateLiveDataRegistration(0, statusData);
            final Object status = statusData != null ? statusData.getValue() : null;
            statusValue = status != null ? String.valueOf(status) : null;
        }
        // the listener is attached only on a full rebind
        if ((dirtyFlags & 0x8L) != 0) {
            this.continueButton.setOnClickListener(continueClickListener);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            ViewBindingAdapter.setText(this.statusText, statusValue);
        }
    }
}
