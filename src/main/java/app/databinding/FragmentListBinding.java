/*
 * Declares the typed view handles and presenter slot for the permission-rationale fragment layout,
 * and inflates it through the data binding library, which returns the concrete subclass cast to
 * this type. The three-argument inflate uses the default component and passes to the four-argument
 * one. Subclasses fill the final view fields through the protected constructor and implement
 * setPresenter.
 */
package app.databinding;

import app.core.PermissionRationaleFragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class FragmentListBinding extends ViewDataBinding {
    public final LinearLayout container;

    public final TextView label;

    public final LinearLayout footer;

    /**
     * The subclass reads this at click time to choose between sendResult(true) and openStore. It
     * is assigned through setPresenter so a rebind is requested as well.
     */
    protected PermissionRationaleFragment mPresenter;

    public static FragmentListBinding inflate(final LayoutInflater inflater,
            final ViewGroup root, final boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public abstract void setPresenter(PermissionRationaleFragment presenter);

    public static FragmentListBinding inflate(final LayoutInflater inflater,
            final ViewGroup root, final boolean attachToRoot,
            final Object component) {
        // The cast succeeds only when the library's mapper produces a FragmentListBinding subclass
        // for the layout constant passed here.
        return (FragmentListBinding) ViewDataBinding.inflateInternal(inflater, 2131492902, root, attachToRoot, component);
    }

    protected FragmentListBinding(final Object component, final View root, final int localFieldCount, final LinearLayout container, final TextView label, final LinearLayout footer) {
        super(component, root, localFieldCount);
        this.container = container;
        this.label = label;
        this.footer = footer;
    }

}
