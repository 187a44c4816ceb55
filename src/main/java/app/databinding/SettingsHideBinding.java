package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.ralvinia.smartcircle.rdm.ui.SettingsHideActivity;

/**
 * Base binding for the hidden settings layout. The activity is its only variable.
 */
public abstract class SettingsHideBinding extends ViewDataBinding {

    public final Toolbar toolbar;

    public final TextView textTitle;

    public final LinearLayout layoutOptions;

    public final SwitchCompat switchCompat;

    protected SettingsHideActivity mActivity;

    protected SettingsHideBinding(final Object component, final View root, final int localFieldCount,
            final Toolbar toolbar, final TextView textTitle, final LinearLayout layoutOptions,
            final SwitchCompat switchCompat) {
        super(component, root, localFieldCount);
        this.toolbar = toolbar;
        this.textTitle = textTitle;
        this.layoutOptions = layoutOptions;
        this.switchCompat = switchCompat;
    }

    public SettingsHideActivity getActivity() {
        return mActivity;
    }

    public abstract void setActivity(SettingsHideActivity activity);
}
