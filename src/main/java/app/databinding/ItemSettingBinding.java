package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

/**
 * Base binding for the setting item layout. It holds the views that the layout exposes.
 */
public abstract class ItemSettingBinding extends ViewDataBinding {

    public final TextView titleView;

    public final ImageView leftIcon;

    public final ImageView rightIcon;

    public final SwitchCompat toggleSwitch;

    public final TextView subtitleView;

    protected ItemSettingBinding(final Object component, final View root, final int localFieldCount,
            final TextView titleView, final TextView subtitleView, final ImageView leftIcon, final ImageView rightIcon,
            final SwitchCompat toggleSwitch) {
        super(component, root, localFieldCount);
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.toggleSwitch = toggleSwitch;
    }

    /**
     * Binds the views of an inflated setting item layout.
     *
     * @param root The root view of the inflated XML layout.
     * @return A fully-configured {@link ItemSettingBinding}.
     */
    public static ItemSettingBinding bind(final View root) {
        return bindWithComponent(root, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Binds the views of an inflated setting item layout.
     *
     * @param root The root view of the inflated XML layout.
     * @param component The data binding component to use.
     * @return A fully-configured {@link ItemSettingBinding}.
     */
    public static ItemSettingBinding bindWithComponent(final View root,
            final Object component) {
        // The cast holds only if the view was inflated from the layout with this resource id.
        return (ItemSettingBinding) ViewDataBinding.bind(component, root, 2131492900);
    }

}
