package app.databinding;

import app.core.InstallViewModel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralvinia.smartcircle.rdm.InstallProgressFragment;
import com.ralvinia.smartcircle.rdm.R;

/**
 * Base binding for the install progress layout. Its variables are the fragment that handles the
 * button and the view model that supplies the status text.
 */
public abstract class ProgressBinding extends ViewDataBinding {

    public final TextView textMessage;

    public final ProgressBar progressBar;

    protected InstallProgressFragment mActionHandler;

    protected InstallViewModel mViewModel;

    protected ProgressBinding(final Object component, final View root, final int localFieldCount,
            final TextView textMessage, final ProgressBar progressBar) {
        super(component, root, localFieldCount);
        this.textMessage = textMessage;
        this.progressBar = progressBar;
    }

    public static ProgressBinding inflate(final LayoutInflater inflater, final ViewGroup root,
            final boolean attachToRoot) {
        return (ProgressBinding) ViewDataBinding.inflateInternal(inflater,
                R.layout.admin_policy_compliance_fragment, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }

    public abstract void setActionHandler(InstallProgressFragment actionHandler);

    public abstract void setViewModel(InstallViewModel viewModel);
}
