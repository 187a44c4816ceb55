/*
 * Concrete binding for the detail fragment layout: it locates the views, puts one click listener
 * on the label and passes clicks to the presenter's sendResult. Its state is a dirty-flag word
 * guarded by this object's lock, where bit 0x2 requests a full rebind and bit 0x1 records a
 * presenter change. Setters and markAllDirty set bits and request a rebind. executeBindings later
 * reads the word, resets it to zero and acts only on bit 0x2.
 */
package app.databinding;

import app.core.InstallFragment;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import callback.BindingClickListener;

public class FragmentDetailBindingImpl extends FragmentDetailBinding implements
        BindingClickListener.Callback {

    private static final SparseIntArray sViewsWithIds;

    /**
     * This id goes to BindingClickListener and comes back as callbackId in onClick.
     */
    private static final int CALLBACK_01 = 1;

    // view id -> index in the bindings array
    static {
        final SparseIntArray viewsWithIds = new SparseIntArray();
        viewsWithIds.put(2131296610, 2);
        viewsWithIds.put(2131296355, 3);
        sViewsWithIds = viewsWithIds;
    }

    private final ConstraintLayout root;

    /**
     * Starts at -1 so that everything counts as dirty until the constructor's markAllDirty
     * replaces it with 2.
     */
    private long mDirtyFlags = -1L;

    private final View.OnClickListener clickListener;

    public FragmentDetailBindingImpl(final DataBindingComponent component,
            final View root) {
        this(component, root,
                ViewDataBinding.mapBindings(component, root, 4, null, sViewsWithIds));
    }

    private FragmentDetailBindingImpl(final DataBindingComponent component, final View root,
            final Object[] bindings) {
        // The four-slot array holds root at 0, label at 1, footer at 2 and container at 3. Only
        // slots 2 and 3 come from sViewsWithIds; mapBindings finds root and label by their binding
        // tags, which are cleared below once they are mapped.
        super(component, root, 0
            , (LinearLayout) bindings[3]
            , (TextView) bindings[1]
            , (LinearLayout) bindings[2]
            );
        this.label.setTag(null);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        // One listener is built once and kept for the life of the binding, so repeated rebinds
        // attach the same instance.
        clickListener = new BindingClickListener(this, CALLBACK_01);
        markAllDirty();
    }

    public void markAllDirty() {
        synchronized (this) {
            // This assigns rather than ORs, so a pending 0x1 bit is replaced; executeBindings
            // never reads 0x1.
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
    public void setPresenter(final InstallFragment presenter) {
        this.mPresenter = presenter;
        synchronized (this) {
            // Bit 0x1 only makes hasPendingBindings report true. The listener is not attached
            // again, because onClick reads mPresenter at click time.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public final void onClick(final int callbackId, final View sourceView) {
        // only one callback exists, so every id triggers it
        final InstallFragment presenter = mPresenter;
        // The presenter is copied to a local so the null check and the call see the same object
        // even if setPresenter runs in between. A null presenter turns the click into a no-op.
        if (presenter != null) {
            presenter.sendResult();
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Reading and resetting under the lock means a bit set by a setter after this point
            // survives to the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        // the listener is attached only on a full rebind
        if ((dirtyFlags & 0x2L) != 0) {
            this.label.setOnClickListener(clickListener);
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
