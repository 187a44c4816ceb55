/*
 * Handles device-admin callbacks and turns provisioning data into stored settings and device
 * policies. When the admin is enabled, a background thread polls until the app is device owner,
 * then enables system apps, sets the "initialized" preference and applies policies; that
 * preference makes later enable events return early. When profile provisioning completes below
 * Android O, the admin extras bundle is copied into PreferenceStore, policies are applied and
 * MainService is started if it is not running. Applying policies grants the app its own requested
 * permissions, sets an automatic system update policy and sets a reset-password token; each step
 * has its own catch, so one failure does not stop the others.
 */
package com.ralvinia.smartcircle.rdm;

import logging.AppLogger;
import app.core.Analytics;
import app.core.InstallStep;
import app.core.PreferenceStore;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;

/**
 * Suppresses deprecation warnings such as the one for the single-argument getParcelableExtra used
 * below.
 */
@SuppressWarnings("deprecation")
public class AdminModeReceiver extends DeviceAdminReceiver {
    /**
     * Set while the enable setup started from onEnabled is running.
     */
    static volatile boolean enabling;

    /**
     * The application context gives the same package and class pair whatever context the caller
     * holds, so DevicePolicyManager calls always name this same admin.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), AdminModeReceiver.class);
    }

    /**
     * Runs setup steps when the admin receiver is enabled. Waits up to 100 times 200 ms for the app
     * to become device owner before enabling apps and applying the provisioning policies.
     */
    private static void runEnableSetup(Context context, Intent intent) {
        // The flag is set before any check so that it covers the whole run; the finally block
        // clears it on every exit path, including the early return and the interrupted sleep.
        enabling = true;
        AppLogger.debug("AdminModeReceiver -> onEnabled run thread");
        try {
            // Once "initialized" is true, set either below or by the enable_apps step in
            // applyProvisioningPolicies, a repeated onEnabled does nothing more.
            boolean initialized = PreferenceStore.getBoolean("initialized", false, context);
            if (initialized) {
                return;
            }
            DevicePolicyManager dmp = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            AppLogger.debug("AdminModeReceiver -> dmp %s", dmp);
            // Waits at most 100 × 200 ms, about 20 seconds. If the app never becomes device owner,
            // the loop ends without setting "initialized", so the next onEnabled tries again.
            for (int i = 0; i < 100; i++) {
                AppLogger.debug("AdminModeReceiver -> dmp.isDeviceOwnerApp %s", dmp.isDeviceOwnerApp(context.getPackageName()));
                if (dmp.isDeviceOwnerApp(context.getPackageName())) {
                    AppLogger.debug("AdminModeReceiver -> MainService.EnableAllApps");
                    MainService.enableSystemApps(context);
                    AppLogger.debug("AdminModeReceiver -> MainService.KEY_INITIALIZED true");
                    // Stored before the policies are applied, so a later enable returns early even
                    // if some policy steps only logged errors.
                    PreferenceStore.putBoolean("initialized", true, context);
                    // Passes the enable intent through, so the enable_apps step reads an admin
                    // extras bundle only if that intent carries one.
                    applyProvisioningPolicies(context, intent);
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                    // Stop waiting quietly when the sleep is interrupted
                    return;
                }
            }
        } catch (Exception ex) {
            // Any other failure is logged and the thread ends; the finally block still clears the
            // flag.
            AppLogger.error(ex);
        } finally {
            enabling = false;
        }
    }

    /**
     * Only stores the value under this key; no checksum is computed or compared here.
     */
    public static void setSignatureChecksum(Context context, String packageChecksum) {
        PreferenceStore.putString("PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM", packageChecksum, context);
    }

    public static void setPackageDownloadLocation(Context context, String url) {
        PreferenceStore.putString("PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION", url, context);
    }

    /**
     * Always returns true; failures inside the four steps are only logged. The order is:
     * permissions, update policy, enable_apps extras, reset-password token.
     */
    public static Boolean applyProvisioningPolicies(Context context, Intent intent) {
        AppLogger.debug("AdminModeReceiver -> doProvisioning 1 - applyPolicies %s", intent);
        // Get the DevicePolicyManager
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponentName = new ComponentName(context, AdminModeReceiver.class);
        try {
            PackageManager pm = context.getPackageManager();
            // GET_PERMISSIONS fills requestedPermissions. It is null when the manifest declares
            // none, and the loop then throws into the catch below, which skips only this step.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (devicePolicyManager.isAdminActive(adminComponentName)) {
                for (String permission : permissions) {
                    AppLogger.debug("Setup my own permission  %s", permission);
                    // Runtime permission grants exist only from M on; on older releases the loop
                    // just logs each name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        AppPermissionHelper.grantPermission(context, context.getPackageName(), permission);
                    }
                }
            }
            AppLogger.debug("doProvisioning - Setup permissions");
        } catch (Exception ex) {
            AppLogger.error(ex);

        }
        // setSystemUpdatePolicy needs API 23, so below M this step is skipped entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                AppLogger.debug("doProvisioning - Setup updateAutomatically policy");
                // Put the device into automatic policy update mode
                if (devicePolicyManager.isAdminActive(adminComponentName))
                    devicePolicyManager.setSystemUpdatePolicy(adminComponentName,
                            SystemUpdatePolicy.createAutomaticInstallPolicy());
            } catch (Exception ex) {
                AppLogger.error(ex);
            }
        }
        try {
            // A null intent or a missing bundle ends this step. With no bundle, or no
            // "enable_apps" key, nothing is enabled here.
            PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            AppLogger.debug("doProvisioning - Parse extras %s", extras);
            if (extras != null && extras.containsKey("enable_apps")) {
                String enableApps = extras.getString("enable_apps");
                AppLogger.debug("doProvisioning - Enabled all apps : %s", enableApps);
                // "0" leaves apps alone. A null value or any other string, for example "1",
                // enables system apps and sets "initialized".
                if (enableApps == null || !enableApps.equals("0")) {
                    MainService.enableSystemApps(context);
                    PreferenceStore.putBoolean("initialized", true, context);
                }
            }
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
        // setResetPasswordToken needs API 26; unlike the two steps above, older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                AppLogger.debug("doProvisioning - Reset password");
                // Set a password reset token on Android Oreo or above.
                if (devicePolicyManager.isAdminActive(adminComponentName))
                    devicePolicyManager.setResetPasswordToken(adminComponentName, MainService.resetPasswordToken);
            } catch (Exception ex) {
                AppLogger.error(ex);
            }
        }

        AppLogger.debug("doProvisioning - END");
        return true;
    }

    /**
     * Copies each known string key from the bundle into PreferenceStore under the same name and
     * sets the same value as an analytics user property. Absent keys leave earlier stored values
     * as they were, and a null bundle throws into the catch, so nothing is stored.
     */
    public static void storeProvisioningSettings(Context context, PersistableBundle extras) {
        try {
            AppLogger.debug("doProvisioning - Setup preferences");
            String package1 = extras.getString("package1");
            if (package1 != null) {
                PreferenceStore.putString("package1", package1, context);
                Analytics.setUserProperty("package1", package1);
            }
            String url1 = extras.getString("url1");
            if (url1 != null) {
                PreferenceStore.putString("url1", url1, context);
                Analytics.setUserProperty("url1", url1);
            }
            String checksum1 = extras.getString("checksum1");
            if (checksum1 != null) {
                PreferenceStore.putString("checksum1", checksum1, context);
                Analytics.setUserProperty("checksum1", checksum1);
            }
            String activity1 = extras.getString("activity1");
            if (activity1 != null) {
                PreferenceStore.putString("activity1", activity1, context);
                Analytics.setUserProperty("activity1", activity1);
            }
            String service1 = extras.getString("service1");
            if (service1 != null) {
                PreferenceStore.putString("service1", service1, context);
                Analytics.setUserProperty("service1", service1);
            }

            String package2 = extras.getString("package2");
            if (package2 != null) {
                PreferenceStore.putString("package2", package2, context);
                Analytics.setUserProperty("package2", package2);
            }
            String url2 = extras.getString("url2");
            if (url2 != null) {
                PreferenceStore.putString("url2", url2, context);
                Analytics.setUserProperty("url2", url2);
            }
            String checksum2 = extras.getString("checksum2");
            if (checksum2 != null) {
                PreferenceStore.putString("checksum2", checksum2, context);
                Analytics.setUserProperty("checksum2", checksum2);
            }

            String activity2 = extras.getString("activity2");
            if (activity2 != null) {
                PreferenceStore.putString("activity2", activity2, context);
                Analytics.setUserProperty("activity2", activity2);
            }
            String service2 = extras.getString("service2");
            if (service2 != null) {
                PreferenceStore.putString("service2", service2, context);
                Analytics.setUserProperty("service2", service2);
            }

            String enableApps = extras.getString("enable_apps");
            if (enableApps != null) {
                PreferenceStore.putString("enable_apps", enableApps, context);
                Analytics.setUserProperty("enable_apps", enableApps);
            }
            String nfc = extras.getString("NFC");
            if (nfc != null) {
                PreferenceStore.putString("NFC", nfc, context);
                Analytics.setUserProperty("NFC", nfc);
            }
            String ecode = extras.getString("ecode");
            if (ecode != null) {
                PreferenceStore.putString("ecode", ecode, context);
                Analytics.setUserProperty("ecode", ecode);
            }
            String eposition = extras.getString("eposition");
            if (eposition != null) {
                PreferenceStore.putString("eposition", eposition, context);
                Analytics.setUserProperty("eposition", eposition);
            }

            // Uses only the values from this bundle, not values stored by earlier calls. For
            // example, package1 and url1 set but checksum1 empty stores both strings but leaves
            // "state" as it was.
            if (!TextUtils.isEmpty(package1) && !TextUtils.isEmpty(url1) && !TextUtils.isEmpty(checksum1)) {
                PreferenceStore.putInt("state", InstallStep.STATE_INSTALL.getCode(), context);
                PreferenceStore.putBoolean("data_received", true, context);
                PreferenceStore.putBoolean("users_agreement_install_apk", true, context);
            }
            // Slot 2 has its own "state2" but shares "data_received" and
            // "users_agreement_install_apk" with slot 1, so either slot qualifying sets both
            // flags.
            if (!TextUtils.isEmpty(package2) && !TextUtils.isEmpty(url2) && !TextUtils.isEmpty(checksum2)) {
                PreferenceStore.putInt("state2", InstallStep.STATE_INSTALL.getCode(), context);
                PreferenceStore.putBoolean("data_received", true, context);
                PreferenceStore.putBoolean("users_agreement_install_apk", true, context);
            }
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
    }

    /**
     * Only logs. The message returned by super decides what the system shows when the user asks to
     * disable the admin.
     */
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        AppLogger.debug("AdminModeReceiver -> onDisableRequested");
        return super.onDisableRequested(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        AppLogger.debug("AdminModeReceiver -> onDisabled");
    }

    /**
     * The setup sleeps while polling, so it runs off the broadcast thread. The application context
     * is captured because the thread outlives this callback.
     */
    @Override
    public void onEnabled(Context context, Intent intent) {
        AppLogger.debug("AdminModeReceiver -> onEnabled");
        Context appContext = context.getApplicationContext();
        // Run the setup on a background thread.
        new Thread(() -> runEnableSetup(appContext, intent)).start();
        // Called after the thread starts; the setup thread does not wait for it.
        super.onEnabled(context, intent);
    }

    /**
     * Below Android O this path stores the extras, applies policies and starts the service; on O
     * and later it only calls super and logs.
     */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        super.onProfileProvisioningComplete(context, intent);
        AppLogger.debug("AdminModeReceiver -> onProfileProvisioningComplete %s", intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        // Get the admin extras bundle from the provisioning intent
        PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (extras != null) {
            storeProvisioningSettings(context, extras);
        }
        // Runs even when the intent has no extras bundle; the steps that need extras then skip
        // themselves.
        applyProvisioningPolicies(context, intent);
        try {
            AppLogger.debug("Profile provisioning is completed trying run the Service to download display App");
            // Starts the service only when it is not already running, and initializes its handler
            // before the start intent is sent.
            if (!MainService.isRunning()) {
                MainService.initHandler();
                Intent service = new Intent(context, MainService.class);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(service);
                } else {
                    context.startForegroundService(service);
                }
            }
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
    }

    /**
     * On O and later it queries the pending system update, but the returned info is not used here.
     */
    @Override
    public void onSystemUpdatePending(Context context, Intent intent, long receivedTime) {
        super.onSystemUpdatePending(context, intent, receivedTime);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        getManager(context).getPendingSystemUpdate(getWho(context));
    }
}
