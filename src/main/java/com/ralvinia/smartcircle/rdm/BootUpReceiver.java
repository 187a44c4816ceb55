/*
 * Starts MainService when the broadcast arrives, unless it is already running. It calls
 * initHandler first and, on O and later, uses startForegroundService. Failures are printed to the
 * stack trace, not passed to AppLogger.
 */
package com.ralvinia.smartcircle.rdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

@SuppressWarnings("deprecation")
public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Starting background Service and Foreground Service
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
            ex.printStackTrace();
        }
    }
}
