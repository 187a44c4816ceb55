package com.ralvinia.smartcircle.rdm;

import app.core.InstallStep;
import app.core.PreferenceStore;
import logging.AppLogger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreground service that starts the download of each slot whose state is STATE_INSTALL and
 * configures the display app once the installer reports it installed.
 */
public class MainService extends Service {
    private static final int NOTIFICATION_ID = 1;

    /**
     * The reset-password token that AdminModeReceiver registers and RDMService.resetPassword uses.
     */
    public static byte[] resetPasswordToken = "com.ralvinia.smartcircle.rdm.reset-password-token".getBytes();

    /**
     * Whether configuring an installed app also opens its activity.
     */
    public static volatile boolean showActivity = false;

    private static volatile MainService service;
    private static Handler handler;
    private static int statusMessage = R.string.install_state_pending_display;

    public static boolean isRunning() {
        return service != null;
    }

    public static synchronized void initHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    public static void prepareStart() {
        initHandler();
    }

    public static void setStatusMessage(int resId) {
        statusMessage = resId;
        MainService running = service;
        if (running != null) {
            ((NotificationManager) running.getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, running.buildNotification());
        }
    }

    public static void postToast(int resId) {
        initHandler();
        handler.post(() -> Toast.makeText(TheApp.Companion.getApp(), resId, Toast.LENGTH_SHORT).show());
    }

    /**
     * Grants the runtime permissions the installed package requests, starts its stored service and,
     * when launch and showActivity allow it, its stored activity; the slot's state ends in
     * STATE_INSTALL_COMPLETED or STATE_INSTALL_CONFIGURE_ERROR.
     */
    public static void configureInstalledApp(Context context, String packageName, boolean launch) {
        boolean slot2 = isSlot2(context, packageName);
        String stateKey = slot2 ? "state2" : "state";
        String slot = slot2 ? "2" : "1";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    AppPermissionHelper.grantPermission(context, packageName, permission);
                }
            }
            String serviceName = PreferenceStore.getString("service" + slot, "", context);
            if (!TextUtils.isEmpty(serviceName)) {
                context.startService(new Intent().setComponent(new ComponentName(packageName, serviceName)));
            }
            String activityName = PreferenceStore.getString("activity" + slot, "", context);
            if (launch && showActivity && !TextUtils.isEmpty(activityName)) {
                context.startActivity(new Intent().setComponent(new ComponentName(packageName, activityName))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            PreferenceStore.putInt(stateKey, InstallStep.STATE_INSTALL_COMPLETED.getCode(), context);
        } catch (Exception e) {
            AppLogger.logException(e);
            PreferenceStore.putInt(stateKey, InstallStep.STATE_INSTALL_CONFIGURE_ERROR.getCode(), context);
        }
    }

    /**
     * Slot 2 is the one whose stored package2, and not package1, is the given package.
     */
    static boolean isSlot2(Context context, String packageName) {
        return packageName != null && packageName.equals(PreferenceStore.getString("package2", "", context))
                && !packageName.equals(PreferenceStore.getString("package1", "", context));
    }

    /**
     * Enables the system apps that provisioning left disabled.
     */
    public static void enableSystemApps(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = AdminModeReceiver.getComponentName(context);
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(
                PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
        for (ApplicationInfo app : apps) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (!app.enabled || (app.flags & ApplicationInfo.FLAG_INSTALLED) == 0)) {
                try {
                    dpm.enableSystemApp(admin, app.packageName);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        }
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, "com.ralvinia.smartcircle.rdm.ONE")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(statusMessage))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initHandler();
        startForeground(NOTIFICATION_ID, buildNotification());
        service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<OneTimeWorkRequest> requests = new ArrayList<>();
        for (String slot : new String[]{"1", "2"}) {
            String stateKey = slot.equals("1") ? "state" : "state2";
            if (PreferenceStore.getInt(stateKey, InstallStep.STATE_NO_ACTION.getCode(), this) == InstallStep.STATE_INSTALL.getCode()) {
                Data input = new Data.Builder()
                        .putString("packageName", PreferenceStore.getString("package" + slot, "", this))
                        .putString("url", PreferenceStore.getString("url" + slot, "", this))
                        .putString("sha256", PreferenceStore.getString("checksum" + slot, "", this))
                        .putBoolean("showActivity", true)
                        .build();
                requests.add(new OneTimeWorkRequest.Builder(DownloadAppWorker.class)
                        .addTag("DownloadApp")
                        .setInputData(input)
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build());
            }
        }
        if (!requests.isEmpty()) {
            WorkManager.getInstance(this).beginUniqueWork("DownloadApp", ExistingWorkPolicy.KEEP, requests).enqueue();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        service = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
