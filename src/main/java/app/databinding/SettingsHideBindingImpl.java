package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import callback.BindingClickListener;

import com.ralvinia.smartcircle.rdm.R;
import com.ralvinia.smartcircle.rdm.ui.SettingsHideActivity;

/**
 * Binding for the hidden settings. The app list button calls openAppList on the activity.
 */
public class SettingsHideBindingImpl extends SettingsHideBinding implements
        BindingClickListener.Callback {

    private static final SparseIntArray sViewsWithIds;

    private static final int CALLBACK_01 = 1;

    // view id -> index in the bindings array
    static {
        final SparseIntArray viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 2);
        viewsWithIds.put(R.id.text_title, 3);
        viewsWithIds.put(R.id.layout_options, 4);
        viewsWithIds.put(R.id.switch_compat, 5);
        sViewsWithIds = viewsWithIds;
    }

    private final LinearLayout root;
    private final Button appListButton;
    private final View.OnClickListener appListClickListener;
    private long mDirtyFlags = -1L;

    public SettingsHideBindingImpl(final DataBindingComponent component, final View root) {
        this(component, root, ViewDataBinding.mapBindings(component, root, 6, null, sViewsWithIds));
    }

    private SettingsHideBindingImpl(final DataBindingComponent component, final View root,
            final Object[] bindings) {
        super(component, root, 0
            , (Toolbar) bindings[2]
            , (TextView) bindings[3]
            , (LinearLayout) bindings[4]
            , (SwitchCompat) bindings[5]
            );
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        this.appListButton = (Button) bindings[1];
        this.appListButton.setTag(null);
        setRootTag(root);
        appListClickListener = new BindingClickListener(this, CALLBACK_01);
        markAllDirty();
    }

    public void markAllDirty() {
        synchronized (this) {
            // 0x2 is the full-rebind bit.
            mDirtyFlags = 0x2L;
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
    public void setActivity(final SettingsHideActivity activity) {
        this.mActivity = activity;
        synchronized (this) {
            // Bit 0x1 appears in no mask: the activity is read at click time.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
            final int fieldId) {
        return false;
    }

    @Override
    public final void onClick(final int callbackId, final View sourceView) {
        final SettingsHideActivity activity = mActivity;
        if (activity != null) {
            activity.openAppList();
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // the listener is attached only on a full rebind
        if ((dirtyFlags & 0x2L) != 0) {
            this.appListButton.setOnClickListener(appListClickListener);
        }
    }
}
