/*
 * Starts the app's main service on a broadcast if it is not already running. From API 26 it uses a
 * foreground-service start. Any failure, such as the platform refusing the start, is logged and
 * does not crash the receiver.
 */
package com.ralvinia.smartcircle.rdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import logging.AppLogger;

public class UserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.log("UserPresentReceiver -> onReceive");
        try {
            if (!MainService.isRunning()) {
                MainService.initHandler();
                Intent serviceIntent = new Intent(context, MainService.class);
                // From API 26, background apps can't use startService, so startForegroundService
                // is used; it requires the service to call startForeground shortly after starting.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(serviceIntent);
                } else {
                    context.startForegroundService(serviceIntent);
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }
}
