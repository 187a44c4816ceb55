package com.ralvinia.smartcircle.rdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.startup.InitializationProvider;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

/** What the host does for the app under Robolectric: the startup provider and device ownership. */
final class TestSupport {
    private TestSupport() {
    }

    /** Robolectric installs no content providers: run androidx.startup's, which initializes WorkManager. */
    static void startWorkManager() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ralvinia.smartcircle.rdm.androidx-startup");
    }

    static ComponentName makeDeviceOwner() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(context, AdminModeReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        return admin;
    }
}
