/*
 * Application subclass that records itself as a process-wide singleton in onCreate. It also
 * creates a high-importance notification channel on API 26 and later, logs start-up and
 * initializes analytics. Companion.getApp is how the rest of this code reaches the application
 * context from places that have no Context of their own.
 */
package com.ralvinia.smartcircle.rdm;

import compat.NotificationChannels;

import app.core.Analytics;
import app.core.NoOpUtil;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import logging.AppLogger;

public final class TheApp extends Application {
    /**
     * Volatile so the reference written in onCreate is visible to other threads; null until
     * onCreate runs.
     */
    private static volatile TheApp instance;

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Throws NullPointerException instead of returning null if called before onCreate has set
         * the instance.
         */
        public final TheApp getApp() {
            TheApp app = TheApp.getInstance();
            Intrinsics.checkNotNull(app);
            return app;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final TheApp getInstance() {
        return instance;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NoOpUtil.doNothing();
            String ID = "com.ralvinia.smartcircle.rdm.ONE";
            String USER_CHANNEL_NAME = "RDM Local";
            NotificationChannel channel = NotificationChannels.create(ID, USER_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Work in background");
            // Running this on every start is harmless: an existing channel with the same id is
            // kept, and at most its name and description are updated.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else in onCreate, so the helpers called next can already use getApp.
        TheApp.instance = this;

        createNotificationChannel();

        AppLogger.INSTANCE.logMessage(":::Create APP:::");
        Analytics.INSTANCE.initialize(this);
    }
}
