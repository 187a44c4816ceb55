package app.databinding;

import app.core.InstallViewModel;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.ralvinia.smartcircle.rdm.MainActivity;

/**
 * Base binding for the main activity layout. Its variables are the view model and the activity.
 */
public abstract class ActivityMainBinding extends ViewDataBinding {

    protected InstallViewModel mViewModel;

    protected MainActivity mActivity;

    protected ActivityMainBinding(final Object component, final View root, final int localFieldCount) {
        super(component, root, localFieldCount);
    }

    public abstract void setViewModel(InstallViewModel viewModel);

    public abstract void setActivity(MainActivity activity);
}
