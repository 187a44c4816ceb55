/*
 * Binds a setting-row layout that has no data variables: it only finds the root, two text views,
 * two icons and a switch and hands them to the parent class. The dirty-flag word exists just so
 * hasPendingBindings reports true until the first executeBindings pass, which clears it and
 * changes no view. onFieldChange reports no observed fields, matching the zero local field count
 * passed to the parent class.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ItemSettingBindingImpl extends ItemSettingBinding {

    private static final SparseIntArray sViewsWithIds;

    // view id -> index in the bindings array
    static {
        final SparseIntArray viewsWithIds = new SparseIntArray();
        // Five of the six slots come from this table, so only the root at slot 0 is found through
        // its binding tag.
        viewsWithIds.put(2131296450, 1);
        viewsWithIds.put(2131296337, 2);
        viewsWithIds.put(2131296338, 3);
        viewsWithIds.put(2131296580, 4);
        viewsWithIds.put(2131296513, 5);
        sViewsWithIds = viewsWithIds;
    }

    private final LinearLayout root;
    private long mDirtyFlags = -1L;

    public ItemSettingBindingImpl(final DataBindingComponent component,
            final View root) {
        this(component, root,
                ViewDataBinding.mapBindings(component, root, 6, null, sViewsWithIds));
    }

    public void markAllDirty() {
        synchronized (this) {
            // Bit 1 is the only flag; it marks the single full pass that is pending after
            // construction.
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // The pass has no views to update, so clearing the flag is its only effect and makes
        // hasPendingBindings false.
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

    private ItemSettingBindingImpl(final DataBindingComponent component, final View root,
            final Object[] bindings) {
        // Slot-to-field mapping: titleView 2, subtitleView 3, leftIcon 1, rightIcon 5 and
        // toggleSwitch 4, in the parameter order of ItemSettingBinding's constructor.
        super(component, root, 0
            , (TextView) bindings[2]
            , (TextView) bindings[3]
            , (ImageView) bindings[1]
            , (ImageView) bindings[5]
            , (SwitchCompat) bindings[4]
            );
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        markAllDirty();
    }

}
