package app.core;

import android.app.Application;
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
        SharedPreferences sharedPreferences = application.getSharedPreferences("RTFPreferences", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
        this.stateData = new MutableLiveData();
        // Held in a field because the same listener object must be passed to register and
        // unregister.
        this.prefListener = (sharedPreferences2, str) -> InstallViewModel.onPreferenceChanged(this, sharedPreferences2, str);
        // Fills the live data once at construction, so observers have values before any preference
        // changes.
        refreshState();
    }

    private final void refreshState() {
        int i = this.prefs.getInt("state", InstallState.INSTALL_STATE_UNKNOWN.getCode());
        String string = this.prefs.getString("package1", "");
        this.stateData.setValue(Integer.valueOf(i));
        this.packageData.setValue(string);
        this.statusData.setValue(AppPermissionHelper.getStateMessage(i));
    }

    private static final void onPreferenceChanged(InstallViewModel this$0, SharedPreferences sharedPreferences, String str) {

        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Only a change to the "state" key refreshes; a null key, sent when preferences are
        // cleared, is ignored.
        if (str != null && str.hashCode() == 109757585 && str.equals("state")) {
            this$0.refreshState();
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

    public final void setFlag(boolean b) {
        // Uses m rather than o, so it may be called off the main thread.
        this.flagData.postValue(Boolean.valueOf(b));
    }

    public final void registerListener() {
        this.prefs.registerOnSharedPreferenceChangeListener(this.prefListener);
    }

    public final void unregisterListener() {
        this.prefs.unregisterOnSharedPreferenceChangeListener(this.prefListener);
    }
}
