package app.databinding;

import app.core.InstallViewModel;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import callback.BindingClickListener;
import ui.ViewBindingAdapter;

import com.ralvinia.smartcircle.rdm.MainActivity;

/**
 * Binding for the main activity. The texts follow the view model's state, package and status
 * data; the update button is disabled while the enabled flag is set (an update download runs).
 * The buttons forward their clicks to the activity.
 */
public class MainBinding extends ActivityMainBinding implements BindingClickListener.Callback {

    private static final SparseIntArray sViewsWithIds = null;

    private static final int CALLBACK_01 = 1;
    private static final int CALLBACK_02 = 2;
    private static final int CALLBACK_03 = 3;
    private static final int CALLBACK_04 = 4;
    private static final int CALLBACK_05 = 5;
    private static final int CALLBACK_06 = 6;

    private final LinearLayout root;
    private final TextView stateText;
    private final TextView packageText;
    private final TextView statusText;
    private final Button launchButton;
    private final Button systemUpdateButton;
    private final Button updateButton;
    private final Button checkInstalledButton;
    private final Button installButton;
    private final TextView privacyText;
    private final View.OnClickListener launchClickListener;
    private final View.OnClickListener systemUpdateClickListener;
    private final View.OnClickListener updateClickListener;
    private final View.OnClickListener checkInstalledClickListener;
    private final View.OnClickListener privacyClickListener;
    private final View.OnClickListener installClickListener;
    private long mDirtyFlags = -1L;

    public MainBinding(final DataBindingComponent component, final View root) {
        // 10 slots: the root at 0 and the nine tagged views.
        this(component, root, ViewDataBinding.mapBindings(component, root, 10, null, sViewsWithIds));
    }

    private MainBinding(final DataBindingComponent component, final View root,
            final Object[] bindings) {
        // 4 local fields: the state, package, status and enabled live data.
        super(component, root, 4);
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        this.stateText = (TextView) bindings[1];
        this.stateText.setTag(null);
        this.packageText = (TextView) bindings[2];
        this.packageText.setTag(null);
        this.statusText = (TextView) bindings[3];
        this.statusText.setTag(null);
        this.launchButton = (Button) bindings[4];
        this.launchButton.setTag(null);
        this.systemUpdateButton = (Button) bindings[5];
        this.systemUpdateButton.setTag(null);
        this.updateButton = (Button) bindings[6];
        this.updateButton.setTag(null);
        this.checkInstalledButton = (Button) bindings[7];
        this.checkInstalledButton.setTag(null);
        this.installButton = (Button) bindings[8];
        this.installButton.setTag(null);
        this.privacyText = (TextView) bindings[9];
        this.privacyText.setTag(null);
        setRootTag(root);
        launchClickListener = new BindingClickListener(this, CALLBACK_01);
        systemUpdateClickListener = new BindingClickListener(this, CALLBACK_02);
        updateClickListener = new BindingClickListener(this, CALLBACK_03);
        checkInstalledClickListener = new BindingClickListener(this, CALLBACK_04);
        privacyClickListener = new BindingClickListener(this, CALLBACK_05);
        installClickListener = new BindingClickListener(this, CALLBACK_06);
        markAllDirty();
    }

    public void markAllDirty() {
        synchronized (this) {
            // 0x40 is the full-rebind bit.
            mDirtyFlags = 0x40L;
        }
        requestRebind();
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
    public void setViewModel(final InstallViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            // Bit 0x10 covers the view model, and with it every live data read from it.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    public void setActivity(final MainActivity activity) {
        this.mActivity = activity;
        synchronized (this) {
            // Bit 0x20 appears in no mask: the activity is read at click time.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
            final int fieldId) {
        // Local field n is live data n (state, package, status, enabled); its bit is 1 << n.
        switch (localFieldId) {
            case 0:
            case 1:
            case 2:
            case 3:
                synchronized (this) {
                    mDirtyFlags |= 1L << localFieldId;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onClick(final int callbackId, final View sourceView) {
        // The activity is read when the click happens, so a click before setActivity does nothing.
        final MainActivity activity = mActivity;
        if (activity == null) {
            return;
        }
        switch (callbackId) {
            case CALLBACK_01:
                activity.launchDisplayApp();
                break;
            case CALLBACK_02:
                activity.checkSystemUpdate();
                break;
            case CALLBACK_03:
                activity.requestUpdateDownload();
                break;
            case CALLBACK_04:
                activity.checkInstalledStateAndLaunch();
                break;
            case CALLBACK_05:
                activity.openPrivacyPolicy();
                break;
            case CALLBACK_06:
                activity.installDownloadedApk();
                break;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final InstallViewModel viewModel = mViewModel;
        String stateValue = null;
        String packageValue = null;
        String statusValue = null;
        boolean updateEnabled = false;

        if ((dirtyFlags & 0x51L) != 0) {
            final LiveData<?> stateData = viewModel != null ? viewModel.getStateData() : null;
            updateLiveDataRegistration(0, stateData);
            final Object state = stateData != null ? stateData.getValue() : null;
            stateValue = state != null ? "State: " + state : null;
        }
        if ((dirtyFlags & 0x52L) != 0) {
            final LiveData<?> packageData = viewModel != null ? viewModel.getPackageData() : null;
            updateLiveDataRegistration(1, packageData);
            final Object packageName = packageData != null ? packageData.getValue() : null;
            packageValue = packageName != null ? String.valueOf(packageName) : null;
        }
        if ((dirtyFlags & 0x54L) != 0) {
            final LiveData<?> statusData = viewModel != null ? viewModel.getStatusData() : null;
            updateLiveDataRegistration(2, statusData);
            final Object status = statusData != null ? statusData.getValue() : null;
            statusValue = status != null ? String.valueOf(status) : null;
        }
        if ((dirtyFlags & 0x58L) != 0) {
            final LiveData<?> enabledData = viewModel != null ? viewModel.getEnabledData() : null;
            updateLiveDataRegistration(3, enabledData);
            // The flag is set while an update download runs; the button stays usable otherwise.
            updateEnabled = !ViewDataBinding.safeUnbox(
                    enabledData != null ? (Boolean) enabledData.getValue() : null);
        }
        // listeners are attached only on a full rebind
        if ((dirtyFlags & 0x40L) != 0) {
            this.launchButton.setOnClickListener(launchClickListener);
            this.systemUpdateButton.setOnClickListener(systemUpdateClickListener);
            this.updateButton.setOnClickListener(updateClickListener);
            this.checkInstalledButton.setOnClickListener(checkInstalledClickListener);
            this.privacyText.setOnClickListener(privacyClickListener);
            this.installButton.setOnClickListener(installClickListener);
        }
        if ((dirtyFlags & 0x51L) != 0) {
            ViewBindingAdapter.setText(this.stateText, stateValue);
        }
        if ((dirtyFlags & 0x52L) != 0) {
            ViewBindingAdapter.setText(this.packageText, packageValue);
        }
        if ((dirtyFlags & 0x54L) != 0) {
            ViewBindingAdapter.setText(this.statusText, statusValue);
        }
        if ((dirtyFlags & 0x58L) != 0) {
            this.updateButton.setEnabled(updateEnabled);
        }
    }
}
