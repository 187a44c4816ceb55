package app.core;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.lifecycle.w_2;

import com.ralvinia.smartcircle.rdm.AppPermissionHelper;

import q3.m_2;

public final class InstallViewModel extends androidx.lifecycle.a_2 {
    private final SharedPreferences prefs;
    private final w_2 stateData;
    private final w_2 packageData = new w_2();
    private final w_2 statusData = new w_2();
    private final w_2 flagData = new w_2();
    private final w_2 enabledData = new w_2(Boolean.FALSE);
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    public InstallViewModel(Application application) {
        super(application);
        SharedPreferences sharedPreferences = application.getSharedPreferences("RTFPreferences", 0);
        m_2.d(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
        this.stateData = new w_2();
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
        this.stateData.o(Integer.valueOf(i));
        this.packageData.o(string);
        this.statusData.o(AppPermissionHelper.getStateMessage(i));
    }

    private static final void onPreferenceChanged(InstallViewModel this$0, SharedPreferences sharedPreferences, String str) {

        m_2.e(this$0, "this$0");
        // Only a change to the "state" key refreshes; a null key, sent when preferences are
        // cleared, is ignored.
        if (str != null && str.hashCode() == 109757585 && str.equals("state")) {
            this$0.refreshState();
        }
    }

    public final androidx.lifecycle.t_2 getStatusData() {
        return this.statusData;
    }

    public final androidx.lifecycle.t_2 getStateData() {
        return this.stateData;
    }

    public final androidx.lifecycle.t_2 getPackageData() {
        return this.packageData;
    }

    public final androidx.lifecycle.t_2 getFlagData() {
        return this.flagData;
    }

    /**
     * The only mutable live data handed out; the others are exposed read-only.
     */
    public final w_2 getEnabledData() {
        return this.enabledData;
    }

    public final void setFlag(boolean b) {
        // Uses m rather than o, so it may be called off the main thread.
        this.flagData.m(Boolean.valueOf(b));
    }

    public final void registerListener() {
        this.prefs.registerOnSharedPreferenceChangeListener(this.prefListener);
    }

    public final void unregisterListener() {
        this.prefs.unregisterOnSharedPreferenceChangeListener(this.prefListener);
    }
}
