package databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralvinia.smartcircle.rdm.AdminPolicyComplianceActivity;
import com.ralvinia.smartcircle.rdm.R;

/**
 * Binding for the compliance screen. No view depends on the activity variable.
 */
public class AdminPolicyComplianceBindingImpl extends AdminPolicyComplianceBinding {

    private static final SparseIntArray sViewsWithIds;

    // view id -> index in the bindings array
    static {
        final SparseIntArray viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.container, 1);
        sViewsWithIds = viewsWithIds;
    }

    private final LinearLayout root;
    private long mDirtyFlags = -1L;

    public AdminPolicyComplianceBindingImpl(final DataBindingComponent component, final View root) {
        this(component, root, ViewDataBinding.mapBindings(component, root, 2, null, sViewsWithIds));
    }

    private AdminPolicyComplianceBindingImpl(final DataBindingComponent component, final View root,
            final Object[] bindings) {
        super(component, root, 0
            , (FrameLayout) bindings[1]
            );
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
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
    public void setActivity(final AdminPolicyComplianceActivity activity) {
        this.mActivity = activity;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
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

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
            final int fieldId) {
        return false;
    }
}
