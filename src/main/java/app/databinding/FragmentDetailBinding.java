/*
 * Declares the typed view handles and presenter slot for one fragment layout, and inflates that
 * layout through the data binding library, which builds the concrete subclass and returns it cast
 * to this type. The three-argument inflate uses the default component and passes to the
 * four-argument one. Subclasses supply the views through the protected constructor and implement
 * setPresenter.
 */
package app.databinding;

import app.core.InstallFragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class FragmentDetailBinding extends ViewDataBinding {
    public final LinearLayout container;

    public final TextView label;

    public final LinearLayout footer;

    /**
     * Read by the subclass when a click arrives; it is set through setPresenter so that a rebind
     * is also scheduled.
     */
    protected InstallFragment mPresenter;

    public static FragmentDetailBinding inflate(final LayoutInflater inflater,
            final ViewGroup root, final boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public abstract void setPresenter(InstallFragment presenter);

    public static FragmentDetailBinding inflate(final LayoutInflater inflater,
            final ViewGroup root, final boolean attachToRoot,
            final Object component) {
        // The cast holds only if the library's mapper builds a FragmentDetailBinding subclass for
        // the layout constant passed here.
        return (FragmentDetailBinding) ViewDataBinding.inflateInternal(inflater, 2131492924, root, attachToRoot, component);
    }

    protected FragmentDetailBinding(final Object component, final View root, final int localFieldCount, final LinearLayout container, final TextView label, final LinearLayout footer) {
        super(component, root, localFieldCount);
        this.container = container;
        this.label = label;
        this.footer = footer;
    }

}
