package app.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralvinia.smartcircle.rdm.AppPermissionHelper;

import kotlin.jvm.internal.Intrinsics;

public final class InstallViewModel extends androidx.lifecycle.AndroidViewModel {
    private final SharedPreferences prefs;
    private final MutableLiveData stateData;
    private final MutableLiveData packageData = new MutableLiveData();
    private final MutableLiveData statusData = new MutableLiveData();
    private final MutableLiveData flagData = new MutableLiveData();
    private final MutableLiveData enabledData = new MutableLiveData(Boolean.FALSE);
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    public InstallViewModel(Application application) {
        super(application);
        SharedPreferences sharedPreferences = application.getSharedPreferences("RTFPreferences", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
        this.stateData = new MutableLiveData();
        // Held in a field because the same listener object must be passed to register and
        // unregister.
        this.prefListener = (changedPreferences, key) -> InstallViewModel.onPreferenceChanged(this, changedPreferences, key);
        // Fills the live data once at construction, so observers have values before any preference
        // changes.
        refreshState();
    }

    private final void refreshState() {
        int state = this.prefs.getInt("state", InstallState.INSTALL_STATE_UNKNOWN.getCode());
        String packageName = this.prefs.getString("package1", "");
        this.stateData.setValue(state);
        this.packageData.setValue(packageName);
        this.statusData.setValue(AppPermissionHelper.getStateMessage(state));
    }

    private static final void onPreferenceChanged(InstallViewModel viewModel, SharedPreferences preferences, String key) {

        Intrinsics.checkNotNullParameter(viewModel, "this$0");
        // Only a change to the "state" key refreshes; a null key, sent when preferences are
        // cleared, is ignored.
        if ("state".equals(key)) {
            viewModel.refreshState();
        }
    }

    public final LiveData getStatusData() {
        return this.statusData;
    }

    public final LiveData getStateData() {
        return this.stateData;
    }

    public final LiveData getPackageData() {
        return this.packageData;
    }

    public final LiveData getFlagData() {
        return this.flagData;
    }

    /**
     * The only mutable live data handed out; the others are exposed read-only.
     */
    public final MutableLiveData getEnabledData() {
        return this.enabledData;
    }

    public final void setFlag(boolean flag) {
        // Uses postValue rather than setValue, so it may be called off the main thread.
        this.flagData.postValue(flag);
    }

    public final void registerListener() {
        this.prefs.registerOnSharedPreferenceChangeListener(this.prefListener);
    }

    public final void unregisterListener() {
        this.prefs.unregisterOnSharedPreferenceChangeListener(this.prefListener);
    }
}
