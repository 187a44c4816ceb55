package databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.ralvinia.smartcircle.rdm.AdminPolicyComplianceActivity;

/**
 * Base binding for the compliance screen: the container that holds its fragments.
 */
public abstract class AdminPolicyComplianceBinding extends ViewDataBinding {

    public final FrameLayout container;

    protected AdminPolicyComplianceActivity mActivity;

    protected AdminPolicyComplianceBinding(final Object component, final View root,
            final int localFieldCount, final FrameLayout container) {
        super(component, root, localFieldCount);
        this.container = container;
    }

    public abstract void setActivity(AdminPolicyComplianceActivity activity);
}
