package databinding;

import app.databinding.ActivityListAppsBinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvinia.smartcircle.rdm.R;

/**
 * This layout has no variables, so binding only clears the dirty flag.
 */
public class ListAppsBindingImpl extends ActivityListAppsBinding {

    private static final SparseIntArray sViewsWithIds;

    // view id -> index in the bindings array
    static {
        final SparseIntArray viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 1);
        viewsWithIds.put(R.id.search_button, 2);
        viewsWithIds.put(R.id.search_view, 3);
        viewsWithIds.put(R.id.recycler_view, 4);
        sViewsWithIds = viewsWithIds;
    }

    private final LinearLayout root;
    private long mDirtyFlags = -1L;

    public ListAppsBindingImpl(final DataBindingComponent component, final View root) {
        this(component, root, ViewDataBinding.mapBindings(component, root, 5, null, sViewsWithIds));
    }

    private ListAppsBindingImpl(final DataBindingComponent component, final View root,
            final Object[] bindings) {
        super(component, root, 0
            , (Toolbar) bindings[1]
            , (ImageButton) bindings[2]
            , (SearchView) bindings[3]
            , (RecyclerView) bindings[4]
            );
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        markAllDirty();
    }

    public void markAllDirty() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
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
