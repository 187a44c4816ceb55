package com.ralvinia.smartcircle.rdm;

import app.core.InstallStep;
import logging.AppLogger;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Permission grants, package and profile checks done through this app's device admin.
 */
public final class AppPermissionHelper {
    private AppPermissionHelper() {
    }

    /**
     * The status line shown for a code of {@link InstallStep}.
     */
    public static String getStateMessage(int state) {
        for (Object entry : InstallStep.getEntries()) {
            InstallStep step = (InstallStep) entry;
            if (step.getCode() == state) {
                switch (step) {
                    case STATE_INSTALL: return "Waiting to download the display app";
                    case STATE_INSTALL_DOWNLOAD: return "Downloading the display app";
                    case STATE_INSTALL_DOWNLOAD_ERROR: return "The download failed";
                    case STATE_INSTALL_CHECKSUM_ERROR: return "The download failed its checksum";
                    case STATE_INSTALL_PM: return "Installing the display app";
                    case STATE_INSTALL_PM_ERROR: return "The installation failed";
                    case STATE_INSTALL_CONFIGURE: return "Configuring the display app";
                    case STATE_INSTALL_CONFIGURE_ERROR: return "The configuration failed";
                    case STATE_INSTALL_COMPLETED: return "The display app is installed";
                    case STATE_INSTALL_STOPPED: return "The installation was stopped";
                    default: return "No action pending";
                }
            }
        }
        return "Unknown state " + state;
    }

    /**
     * Grants a runtime permission to a package through the device admin.
     */
    public static boolean grantPermission(Context context, String packageName, String permission) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm.setPermissionGrantState(AdminModeReceiver.getComponentName(context), packageName, permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        } catch (Exception e) {
            AppLogger.logException(e);
            return false;
        }
    }

    /**
     * Opens Play Protect's settings, where Verify Apps is switched.
     */
    public static Intent createVerifyAppsSettingsIntent() {
        return new Intent("com.google.android.gms.settings.VERIFY_APPS_SETTINGS");
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            return TheApp.Companion.getApp().getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when this app runs as the owner of a managed (work) profile rather than of the device.
     */
    public static boolean isManagedProfileCompat(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isProfileOwnerApp(context.getPackageName()) && !dpm.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * Names and enables the managed profile, which ends its provisioning.
     */
    public static void configureManagedProfile(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = AdminModeReceiver.getComponentName(context);
        dpm.setProfileName(admin, context.getString(R.string.app_name));
        dpm.setProfileEnabled(admin);
    }
}
