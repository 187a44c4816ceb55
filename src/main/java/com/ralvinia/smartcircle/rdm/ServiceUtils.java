package com.ralvinia.smartcircle.rdm;

import logging.AppLogger;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Intents and senders that bring installer results to MainIntentService, and the device-admin
 * steps that stop an overlay app.
 */
public final class ServiceUtils {
    private ServiceUtils() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static IntentSender createServiceIntentSender(Context context, int requestCode, Intent intent) {
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
    }

    public static Intent createPackageDeleteIntent(Context context) {
        return new Intent(context, MainIntentService.class).setAction("com.ralvinia.smartcircle.rdm.action.delete");
    }

    public static Intent createApkIntent(Context context) {
        return new Intent(context, MainIntentService.class).setAction("com.ralvinia.smartcircle.rdm.action.apk");
    }

    public static void revokeOverlayPermission(Context context, String packageName) {
        try {
            dpm(context).setPermissionGrantState(AdminModeReceiver.getComponentName(context), packageName,
                    Manifest.permission.SYSTEM_ALERT_WINDOW, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    public static void suspendApp(Context context, String packageName) {
        try {
            dpm(context).setPackagesSuspended(AdminModeReceiver.getComponentName(context), new String[]{packageName}, true);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Sets the package's "draw over other apps" app-op to errored, where this app may change app-ops.
     */
    public static void denyOverlayAppOps(String packageName) {
        Context context = TheApp.Companion.getApp();
        try {
            int uid = context.getPackageManager().getPackageUid(packageName, 0);
            ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                    .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, packageName, AppOpsManager.MODE_ERRORED);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    private static DevicePolicyManager dpm(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
