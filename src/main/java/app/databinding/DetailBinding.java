package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralvinia.smartcircle.rdm.R;

import ui.AlertDialogFragment;

/**
 * Base binding for the custom alert dialog layout. The dialog sets its texts through the setters
 * and receives the clicks as statusInfo.
 */
public abstract class DetailBinding extends ViewDataBinding {

    public final Button buttonPrimary;

    public final Button buttonSecondary;

    public final ImageView imageStart;

    public final ImageView imageEnd;

    protected String linkText;

    protected String subtitleText;

    protected String descriptionText;

    protected Boolean flag;

    protected AlertDialogFragment statusInfo;

    protected String titleText;

    protected String nameText;

    protected DetailBinding(final Object component, final View root, final int localFieldCount,
            final Button buttonPrimary, final Button buttonSecondary, final ImageView imageStart,
            final ImageView imageEnd) {
        super(component, root, localFieldCount);
        this.buttonPrimary = buttonPrimary;
        this.buttonSecondary = buttonSecondary;
        this.imageStart = imageStart;
        this.imageEnd = imageEnd;
    }

    public static DetailBinding inflate(final LayoutInflater inflater, final ViewGroup root,
            final boolean attachToRoot) {
        return (DetailBinding) ViewDataBinding.inflateInternal(inflater, R.layout.alert_dialog_custom,
                root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public abstract void setTitle(String title);

    public abstract void setSubtitle(String subtitle);

    public abstract void setName(String name);

    public abstract void setFlag(Boolean flag);

    public abstract void setStatusInfo(AlertDialogFragment statusInfo);

    public abstract void setDescription(String description);

    public abstract void setLink(String link);
}
