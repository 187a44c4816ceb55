/*
 * Concrete binding for the permission-rationale layout: it locates five views, attaches two click
 * listeners and sends each click to one presenter method. A single dirty-flag word, guarded by
 * this object's lock, links the setters to executeBindings: bit 0x2 means full rebind and bit 0x1
 * means presenter changed. Listeners are attached only when 0x2 is set, which happens from the
 * constructor's markAllDirty. The presenter is read again on every click, so a later setPresenter
 * takes effect without attaching anything again.
 */
package app.databinding;

import app.core.PermissionRationaleFragment;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import callback.BindingClickListener;

public class FragmentListBindingImpl extends FragmentListBinding implements
        BindingClickListener.Callback {

    private static final SparseIntArray sViewsWithIds;

    /**
     * Used by toggleClickListener on actionButton; onClick routes it to sendResult(true).
     */
    private static final int CALLBACK_01 = 1;

    /**
     * Used by nextClickListener on the label; onClick routes it to openStore.
     */
    private static final int CALLBACK_02 = 2;

    // view id -> index in the bindings array
    static {
        final SparseIntArray viewsWithIds = new SparseIntArray();
        viewsWithIds.put(2131296610, 3);
        viewsWithIds.put(2131296355, 4);
        sViewsWithIds = viewsWithIds;
    }

    private final ConstraintLayout root;

    /**
     * Starts at -1 so that all bits count as dirty until markAllDirty in the constructor sets it
     * to 2.
     */
    private long mDirtyFlags = -1L;

    private final AppCompatButton actionButton;

    private final View.OnClickListener nextClickListener;

    private final View.OnClickListener toggleClickListener;

    public FragmentListBindingImpl(final DataBindingComponent component,
            final View root) {
        this(component, root,
                ViewDataBinding.mapBindings(component, root, 5, null, sViewsWithIds));
    }

    private FragmentListBindingImpl(final DataBindingComponent component, final View root,
            final Object[] bindings) {
        // The slots are root 0, actionButton 1, label 2, footer 3 and container 4. Slots 3 and 4
        // come from sViewsWithIds, and the rest are found by mapBindings through binding tags,
        // which are cleared after mapping.
        super(component, root, 0
            , (LinearLayout) bindings[4]
            , (TextView) bindings[2]
            , (LinearLayout) bindings[3]
            );
        this.label.setTag(null);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.actionButton = (AppCompatButton) bindings[1];
        this.actionButton.setTag(null);
        setRootTag(root);
        nextClickListener = new BindingClickListener(this, CALLBACK_02);
        toggleClickListener = new BindingClickListener(this, CALLBACK_01);
        // This must come after both listeners are built, because the rebind it schedules attaches
        // them.
        markAllDirty();
    }

    public void markAllDirty() {
        synchronized (this) {
            // This overwrites any pending 0x1 bit; only 0x2 drives executeBindings.
            mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
            final int fieldId) {
        switch (localFieldId) {
        default:
            return false;
        }
    }

    @Override
    public void setPresenter(final PermissionRationaleFragment presenter) {
        this.mPresenter = presenter;
        synchronized (this) {
            // Bit 0x1 alone makes no view change in executeBindings; it only keeps
            // hasPendingBindings true until the next pass.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public final void onClick(final int callbackId, final View sourceView) {
        // An id other than CALLBACK_01 or CALLBACK_02 matches no case and does nothing. In each
        // case a null presenter also makes the click a no-op.
        switch (callbackId) {
            case CALLBACK_01: {
                // The field is copied to a local so that a concurrent setPresenter cannot change
                // it between the null check and the call.
                final PermissionRationaleFragment presenter = mPresenter;
                if (presenter != null) {
                    presenter.sendResult(true);
                }
                break;
            }
            case CALLBACK_02: {
                final PermissionRationaleFragment presenter = mPresenter;
                if (presenter != null) {
                    presenter.openStore();
                }
                break;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Reading and resetting in one locked block keeps a bit set during the pass for the
            // next call.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        // listeners are attached only on a full rebind
        if ((dirtyFlags & 0x2L) != 0) {
            this.label.setOnClickListener(nextClickListener);
            this.actionButton.setOnClickListener(toggleClickListener);
        }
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
}
