/*
 * Receives package-installer session results as intents and records them in PreferenceStore. The
 * action picks the path. The two slot actions update "state" or "state2" and, on success, hand the
 * package to MainService to configure it. The apk action records "installAPK" and opens the system
 * confirmation screen when user action is pending. Slot-1 failures outside the STATE_INSTALL_PM
 * state increment a counter, and from the tenth, MainActivity is brought forward if it is not
 * resumed. IntentService handles the intents one at a time on its worker thread.
 */
package com.ralvinia.smartcircle.rdm;

import logging.AppLogger;
import app.core.InstallState;
import app.core.InstallStep;
import app.core.PreferenceStore;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.text.TextUtils;

public class MainIntentService extends IntentService {


    public MainIntentService() {
        // Names the worker thread that runs onHandleIntent.
        super("MainIntentService");
    }

    private void setInstallResult(String packageName, int status) {
        // Only STATUS_SUCCESS records COMPLETE; every other status, including pending user action,
        // records FAILED.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            PreferenceStore.putInt("installAPK", InstallState.INSTALL_STATE_COMPLETE.getCode(), TheApp.Companion.getApp());
        } else {
            PreferenceStore.putInt("installAPK", InstallState.INSTALL_STATE_FAILED.getCode(), TheApp.Companion.getApp());
        }
    }

    private void handlePackage1Result(String packageName, int status, Bundle extras) {
        AppLogger.debug("handleActionPackage1 %s", packageName + " :  " + status + " : " + extras);
        AppLogger.debug("Here we can trigger the setup");
        if (status == PackageInstaller.STATUS_SUCCESS) {
            PreferenceStore.putInt("state", InstallStep.STATE_INSTALL_CONFIGURE.getCode(), TheApp.Companion.getApp());
            MainService.postToast(R.string.configure_package);
            MainService.configureInstalledApp(this, packageName, true);
        } else {
            // A missing "state" reads as 0. The stored state decides whether this failure counts
            // as a stop or as an error.
            int currentStatusInstallation = PreferenceStore.getInt("state", 0, TheApp.Companion.getApp());
            AppLogger.debug("currentStatusInstallation -> %s", currentStatusInstallation);
            boolean onlyCheckUpdate = false;
            if (extras != null) {
                onlyCheckUpdate = extras.getBoolean("onlyCheckUpdate", false);
            }

            // If the failure arrives while the state is STATE_INSTALL_PM, it becomes STOPPED,
            // unless this was only an update check, and the state counter is left unchanged.
            if (currentStatusInstallation == InstallStep.STATE_INSTALL_PM.getCode()) {
                if (!TextUtils.isEmpty(packageName)) {
                    MainService.showActivity = true;
                }
                if (!onlyCheckUpdate) {
                    PreferenceStore.putInt("state", InstallStep.STATE_INSTALL_STOPPED.getCode(), TheApp.Companion.getApp());
                }
            } else {

                if (!onlyCheckUpdate) {

                    // The counter only grows here; nothing in this class resets it. Example: a
                    // stored 9 becomes 10, which reaches the threshold below.
                    int cnt = PreferenceStore.getInt("state_cnt", 0, TheApp.Companion.getApp());
                    cnt = cnt + 1;
                    PreferenceStore.putInt("state_cnt", cnt, TheApp.Companion.getApp());
                    PreferenceStore.putLong("state_time", System.currentTimeMillis(), TheApp.Companion.getApp());
                    PreferenceStore.putInt("state", InstallStep.STATE_INSTALL_PM_ERROR.getCode(), TheApp.Companion.getApp());
                    // After ten failed attempts bring the main Activity up
                    if (cnt >= 10) {
                        if (!MainActivity.isResumed) {
                            // Create an Intent to start the main Activity
                            Intent activityIntent = new Intent(TheApp.Companion.getApp(), MainActivity.class);
                            // NEW_TASK is required when starting an activity from a non-activity
                            // context; REORDER_TO_FRONT brings an existing instance forward rather
                            // than stacking a new one.
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            TheApp.Companion.getApp().startActivity(activityIntent);
                        }
                    }
                }

            }
        }
    }

    /**
     * Slot 2 keeps no failure counter and ignores onlyCheckUpdate; any failure stores PM_ERROR.
     */
    private void handlePackage2Result(String packageName, int status) {
        if (status == PackageInstaller.STATUS_SUCCESS) {
            PreferenceStore.putInt("state2", InstallStep.STATE_INSTALL_CONFIGURE.getCode(), TheApp.Companion.getApp());
            MainService.postToast(R.string.configure_package);
            MainService.configureInstalledApp(this, packageName, true);
        } else {
            PreferenceStore.putInt("state2", InstallStep.STATE_INSTALL_PM_ERROR.getCode(), TheApp.Companion.getApp());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        // A result with no status extra counts as STATUS_FAILURE.
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String action = intent.getAction();
        final Bundle extras = intent.getExtras();
        AppLogger.debug("Handle MainIntentService from Session install APK -> " + action + ":" + extras + ":" + status);

        if ("com.ralvinia.smartcircle.rdm.action.package1".equals(action)) {
            String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            // Falls back to the stored slot-1 package when the installer result names none, so the
            // configure step always gets a name when one was provisioned.
            if (TextUtils.isEmpty(packageName)) {
                packageName = PreferenceStore.getString("package1", "", TheApp.Companion.getApp());
            }
            handlePackage1Result(packageName, status, extras);

        } else if ("com.ralvinia.smartcircle.rdm.action.package2".equals(action)) {
            String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            if (TextUtils.isEmpty(packageName)) {
                packageName = PreferenceStore.getString("package2", "", TheApp.Companion.getApp());
            }
            handlePackage2Result(packageName, status);

        } else if ("com.ralvinia.smartcircle.rdm.action.apk".equals(action)) {
            // This path reads the status from the extras bundle, not through getIntExtra, and
            // records it before looking at the case.
            int stat = extras.getInt(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);

            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);

            String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            setInstallResult(packageName, stat);
            AppLogger.debug("InstallAPK Result --> " + packageName + " : " + message + " _ " + stat);
            // Only pending user action needs handling here; any other status is just recorded and
            // logged.
            switch (stat) {

                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // Ask the user to confirm the installation
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(confirmIntent);
                    break;

            }
        }

    }
}
