/*
 * Runs device-owner administration commands for other apps through a bound AIDL interface. Every
 * caller gets the same stub, and each incoming transaction must pass the caller check in
 * onTransact before it reaches a command method. Most commands log, record an analytics event and
 * forward to DevicePolicyManager through the admin component, catching and logging any exception.
 * Install work takes one of two routes. It can be stored as two preference-backed slots, which
 * getConfig and checkDisplayAppUpdates read back. Or it runs directly as a PackageInstaller
 * session whose outcome is written under the installAPK preference for getInstallApkStatus.
 */
package com.ralvinia.smartcircle.rdm;

import app.core.Analytics;
import app.core.InstallState;
import app.core.InstallStep;
import app.core.PreferenceStore;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import logging.AppLogger;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Bound service whose only role is to hand out the stub below; the fields are built in the
 * constructor and shared by every binder method.
 */
public class RDMService extends Service {

    /**
     * Taken from the application singleton when the service object is constructed, so this field
     * and the three below are ready before onCreate runs.
     */
    Context context = TheApp.Companion.getApp().getApplicationContext();
    /**
     * Admin component passed to each DevicePolicyManager call that takes one; calls that need
     * admin or owner rights throw when this receiver lacks them, and the methods below catch and
     * log that.
     */
    ComponentName adminComponent = new ComponentName(context, AdminModeReceiver.class);
    /**
     * Used by onTransact to map the calling uid to packages and to compare signatures.
     */
    PackageManager packageManager = context.getPackageManager();
    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

    @Override
    public IBinder onBind(Intent intent) {
        // The same stub is returned for every bind intent, so all clients share one set of methods
        // and the same caller check.
        return binder;
    }

    /**
     * Incoming calls arrive on binder threads and reach these methods only after onTransact has
     * accepted the caller.
     */
    private final IRDMService.Stub binder = new IRDMService.Stub() {


        @Override
        public void setWifiEnabled(boolean enabled) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::setWiFi ::: %s", enabled);
            AppLogger.info(":::::::::::: ");

            // A failure from the Wi-Fi call is logged locally and reported to analytics, and the
            // caller is not told.
            try {
                Bundle params = new Bundle();
                params.putBoolean("enabled", enabled);
                Analytics.logEvent("command_setWiFi", params);
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(enabled);
            } catch (Exception e) {
                Analytics.logError(e.getMessage(), false);
                AppLogger.exception(e);
            }
        }

        @Override
        public String getImei1() {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::getImei1:::");
            AppLogger.info("::::::::::::");
            try{
                // Only on Q and above is the device id for slot 0 read; below Q, or after any
                // exception, the method falls through and returns an empty string.
                if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q) {
                    String result = ((TelephonyManager) TheApp.Companion.getApp().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId(0);
                    Bundle params = new Bundle();
                    params.putString("data", result);
                    Analytics.logEvent("command_getImei1", params);
                    return result;
                }
            }catch(Exception e){
                AppLogger.exception(e);
                Analytics.logError(e.getMessage(), false);
            }
            return "";
        }

        @Override
        public void setUserRestriction(String key, boolean enabled) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::enableRestriction :::"+ key + " " + enabled);
            AppLogger.info("::::::::::::");
            try{
                Bundle params = new Bundle();
                // The restriction key itself is used as the parameter name, so each restriction
                // shows up as its own analytics parameter holding the requested boolean.
                params.putBoolean(key, enabled);
                Analytics.logEvent("command_enableRestriction", params);
                // true adds the restriction and false clears it, which makes this one call the
                // combined form of addUserRestriction and clearUserRestriction.
                if (enabled)
                    devicePolicyManager.addUserRestriction(adminComponent, key);
                else
                    devicePolicyManager.clearUserRestriction(adminComponent, key);
            } catch (Exception e){
                Analytics.logError(e.getMessage(), false);
                AppLogger.exception(e);
            }
        }


        @Override
        public void uninstallPackage(String packageName) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::uninstallPackage:::");
            AppLogger.info("::::::::::::");
            AppLogger.info(":::::::::::: %s", packageName);
            try {
                Bundle params = new Bundle();
                params.putString("packageName", packageName);
                Analytics.logEvent("command_uninstallPackage", params);
                PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
                // The uninstall outcome is delivered later through an IntentSender built with
                // request code 0 around the package-delete intent; failures here are only logged
                // locally, with no analytics error.
                packageInstaller.uninstall(packageName, ServiceUtils.createServiceIntentSender(context, 0, ServiceUtils.createPackageDeleteIntent(context)));
            } catch (Exception e){
                AppLogger.exception(e);
            }
        }

        @Override
        public void tryStopOverlayApp(String packageName) {
            AppLogger.info("::::::::::::");
            AppLogger.info("::: tryStopOverlayApp ::: " + packageName);
            AppLogger.info(":::::::::::: ");

            // On N and above three steps run in order: revoke the overlay permission, suspend the
            // app, then deny the overlay app-op. There is no catch here, so any exception thrown
            // by these helpers reaches the binder caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ServiceUtils.revokeOverlayPermission(TheApp.Companion.getApp(), packageName);
                ServiceUtils.suspendApp(TheApp.Companion.getApp(), packageName);
                ServiceUtils.denyOverlayAppOps(packageName);
            }

        }

        @Override
        public void reboot() {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::Reboot:::");
            AppLogger.info("::::::::::::");
            AppLogger.info(":::Command::::");
            // The event is recorded before the version check, so it is logged even below N, where
            // no reboot is requested.
            Analytics.logEvent("command_reboot", null);
            try{

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    devicePolicyManager.reboot(adminComponent);
                }
            }catch(Exception e){
                AppLogger.error(":::Reboot::: Error %s", e.getLocalizedMessage());
                AppLogger.exception(e);
            }

        }

        // Stores an install request in slot 1 preferences for later use by checkDisplayAppUpdates
        // and getConfig.
        @Override
        public void scheduleInstall(String packageName, String url, String checksum, String activity, String service)
        {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::scheduleInstall:::");
            AppLogger.info("::::::::::::");
            AppLogger.info(":::::::::::: "+ packageName + " : " + url + " : " + checksum + " : " +  activity + " : " + service);
            try{
                Analytics.logEvent("command_scheduleInstall", null);
                // Each field is written only when non-null, so a null argument keeps whatever
                // value the slot already held.
                if(packageName!= null)
                    PreferenceStore.putString("package1", packageName, context);
                if(url!=null)
                    PreferenceStore.putString("url1", url, context);
                if(checksum!=null)
                    PreferenceStore.putString("checksum1", checksum, context);
                if(activity!=null)
                    PreferenceStore.putString("activity1", activity, context);
                if(service!=null)
                    PreferenceStore.putString("service1", service, context);
                // The state is decided from the arguments, not from stored values. For example,
                // scheduleInstall("p", null, "c", null, null) updates package1 and checksum1 and
                // keeps the old url1, but leaves state unchanged even when url1 already holds a
                // URL.
                if(!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(checksum))
                    PreferenceStore.putInt("state", InstallStep.STATE_INSTALL.getCode(), context);
            }catch(Exception e){
                AppLogger.exception(e);
                Analytics.logError(e.getMessage(), false);
            }
        }


        @Override
        public void addUserRestriction(String key) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::addUserRestriction:::");
            AppLogger.info("::::::::::::");
            AppLogger.info(":::::::::::: %s", key);
            try {
                Bundle params = new Bundle();
                params.putString("key", key);
                Analytics.logEvent("command_addUserRestriction", params);
                devicePolicyManager.addUserRestriction(adminComponent, key);
            } catch (Exception e){
                AppLogger.exception(e);
                Analytics.logError(e.getMessage(), false);
            }
        }

        @Override
        public boolean clearApplicationUserData(String packageName) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::clearApplicationUserData :::");
            AppLogger.info(":::::::::::: %s", packageName);
            try {
                Bundle params = new Bundle();
                params.putString("packageName",packageName);
                Analytics.logEvent("command_clearApplicationUserData", params);
                // Below P the call is not available, so false is returned without any change.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    devicePolicyManager.clearApplicationUserData(adminComponent,
                            packageName, TheApp.Companion.getApp().getMainExecutor(),(packageName1, succeeded)->
                            clearAppUserDataCallback(packageName1,succeeded));
                    // true means the request was submitted; the clearing finishes later, and its
                    // outcome reaches clearAppUserDataCallback on the main executor.
                    return true;
                }
                return false;
            }catch(Exception e){
                AppLogger.exception(e);
                return false;
            }
        }
        private void clearAppUserDataCallback(String packageName, boolean succeeded){
            // The result is not used.
        }


        @Override
        public boolean switchUser(UserHandle userHandle) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::switchUser :::");
            AppLogger.info(":::::::::::: %s", userHandle);
            try{
                Bundle params = new Bundle();
                // A null handle throws here, and the method then falls through to return false.
                params.putString("name",userHandle.toString());
                Analytics.logEvent("command_switchUser", params);
                // The DevicePolicyManager result is returned as is; any exception turns into
                // false.
                return devicePolicyManager.switchUser(adminComponent,userHandle);
            }catch(Exception e){
                AppLogger.exception(e);
            }
            return false;
        }



        // Utility function to get a PackageInstaller instance
        private PackageInstaller getPackageInstaller() {
            // A fresh session callback is registered on every call. It logs each lifecycle event
            // it receives under the InstallAPK tag and unregisters itself on the first onFinished
            // it sees.
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();

            packageInstaller.registerSessionCallback(new PackageInstaller.SessionCallback() {
                @Override
                public void onCreated(int sessionId) {
                    AppLogger.tag("InstallAPK").debug("Session created: %s", sessionId);
                }

                @Override
                public void onBadgingChanged(int sessionId) {
                    AppLogger.tag("InstallAPK").debug("Badging changed: %s", sessionId);
                }

                @Override
                public void onActiveChanged(int sessionId, boolean active) {
                    AppLogger.tag("InstallAPK").debug("Session active changed: " + sessionId + ", active: " + active);
                }

                @Override
                public void onProgressChanged(int sessionId, float progress) {
                    AppLogger.tag("InstallAPK").debug("Progress changed: " + sessionId + ", progress: " + progress);
                }

                @Override
                public void onFinished(int sessionId, boolean success) {
                    AppLogger.tag("InstallAPK").debug("Session finished: " + sessionId + ", success: " + success);
                    // Clean up the callback registration
                    packageInstaller.unregisterSessionCallback(this);
                }
            });

            return packageInstaller;
        }


        // Main method to install APK
        private void installApk(String apkUri, String packageName) {
            AppLogger.info("InstallAPK Uri: " + apkUri + " : packageName -> " + packageName);

            // Declared outside the try so the RuntimeException handler can abandon a session that
            // was already opened.
            PackageInstaller.Session session = null;
            // Open the APK file from the URI
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(apkUri))) {

                // A null stream is only logged: no session is created, nothing is thrown and no
                // install status is written.
                if (in != null) {
                    // Get a PackageInstaller instance
                    PackageInstaller packageInstaller = getPackageInstaller();

                    // Create install session
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Tells the installer which package this session is meant for.
                    params.setAppPackageName(packageName);

                    int sessionId = packageInstaller.createSession(params);
                    session = packageInstaller.openSession(sessionId);

                    // Write APK to session
                    try (OutputStream out = session.openWrite(packageName, 0, -1)) {
                        // Copies in 64 KiB chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[65536];
                        int c;
                        while ((c = in.read(buffer)) != -1) {
                            out.write(buffer, 0, c);
                        }
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(out);
                    } catch (IOException e) {
                        AppLogger.tag("InstallAPK").error("Error during installation %s", e.getMessage());
                        Analytics.logError(e.getMessage(), true);
                        // Wrapping in UncheckedIOException sends write failures to the
                        // RuntimeException handler, which abandons the session.
                        throw new UncheckedIOException(e);
                    }

                    //Save the install status preference
                    PreferenceStore.putInt("installAPK", InstallState.INSTALL_STATE_UNKNOWN.getCode(), context);
                    Intent intent = ServiceUtils.createApkIntent(context);
                    // Commit the session
                    session.commit(ServiceUtils.createServiceIntentSender(context, sessionId, intent));
                } else {
                    AppLogger.error("Failed to open APK input stream");
                }

            } catch (RuntimeException e) {
                AppLogger.tag("InstallAPK").error("Error during installation %s", e.getMessage());
                Analytics.logError(e.getMessage(), true);
                if (session != null) {
                    session.abandon();
                }
                throw e;
            } catch (Exception e) {
                AppLogger.tag("InstallAPK").error("Error during installation %s", e.getMessage());
                Analytics.logError(e.getMessage(), true);
                throw new RuntimeException("Couldn't install package", e);
            }
        }




        @Override
        public void installAPK(String apkUri, String packageName) { // NOSONAR
            AppLogger.info("::::::::::::");
            AppLogger.info(":::installAPK :::");
            AppLogger.info("::::::::::::");
            Bundle params = new Bundle();
            params.putString("uri", apkUri);
            params.putString("packageName", packageName);
            Analytics.logEvent("command_installAPK", params);

            // Execute the installation on the main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    installApk(apkUri, packageName);
                } catch (RuntimeException e) {
                    // installApk has logged it; the caller reads the failure through getInstallApkStatus.
                    PreferenceStore.putInt("installAPK", InstallState.INSTALL_STATE_FAILED.getCode(), context);
                }
            });
        }

        @Override
        public void overridePosition(boolean enabled) {

            // Only stores the flag, with no logging or analytics; getConfig reports it back.
            PreferenceStore.putBoolean("overridePosition",enabled, TheApp.Companion.getApp());
        }


        @Override
        public boolean allowAccessibility(String packageName) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::allowAccessibility ::: %s", packageName);
            AppLogger.info(":::::::::::: ");
            Bundle params = new Bundle();
            params.putString("packageName", packageName);
            Analytics.logEvent("command_allowAccessibility", params);
            try {
                List<String> permittedList = devicePolicyManager.getPermittedAccessibilityServices(adminComponent);
                // The copy lets the code add an entry without changing the returned list; a null
                // result starts from an empty list.
                List<String> accessibleAppsList = permittedList == null ? new ArrayList<>(1) : new ArrayList<>(permittedList);

                // If the package is already listed, the method returns true without calling the
                // setter again.
                if (!accessibleAppsList.isEmpty() && accessibleAppsList.contains(packageName))
                    return true;
                accessibleAppsList.add(packageName);
                // Returns the setter's result, so false means DevicePolicyManager refused the new
                // list.
                boolean result = devicePolicyManager.setPermittedAccessibilityServices(adminComponent, accessibleAppsList);
                AppLogger.info("Checking allowAccessibility %s", packageName + ":" + result);
                return result;
            } catch(Exception e) {
                Analytics.logError(e.getMessage(), false);
                AppLogger.exception(e);
                return false;
            }
        }

        @Override
        public void setTime(long timeMillis) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::setTime :::");
            AppLogger.info("::::::::::::");
            try {
                Bundle params = new Bundle();
                params.putLong("millis", timeMillis);
                Analytics.logEvent("command_setTime", params);
                // Below P the request is ignored silently.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    devicePolicyManager.setTime(adminComponent, timeMillis);
                }
            } catch(Exception e) {
                AppLogger.exception(e);
                Analytics.logError(e.getMessage(), false);
            }
        }

        @Override
        public boolean removeUser(UserHandle userHandle) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::removeUser :::");
            AppLogger.info(":::::::::::: %s", userHandle);
            try{
                Bundle params = new Bundle();
                params.putString("name",userHandle.toString());
                Analytics.logEvent("command_removeUser", params);
                // Returns the DevicePolicyManager result; a null handle or any exception gives
                // false.
                return devicePolicyManager.removeUser(adminComponent,userHandle);
            }catch(Exception e){
                AppLogger.exception(e);
            }
            return false;
        }

        @Override
        public void disableKeyguard() {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::disableKeyguard:::");
            AppLogger.info("::::::::::::");
            try {

                Analytics.logEvent("command_disableKeyguard", null);
                // Below M nothing is changed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    devicePolicyManager.setKeyguardDisabled(adminComponent, true);
                }
            }catch(Exception e){
                Analytics.logError(e.getMessage(), false);
                AppLogger.exception(e);
            }
        }

        @Override
        public void scheduleInstall2(String packageName, String url, String checksum, String activity, String service) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::scheduleInstall2 :::");
            AppLogger.info("::::::::::::");
            AppLogger.info(":::::::::::: "+ packageName + " : " + url + " : " + checksum + " : " +  activity + " : " + service);
            try{

                Analytics.logEvent("command_scheduleInstall2", null);
                if(packageName!= null)
                    PreferenceStore.putString("package2", packageName, context);
                if(url!=null)
                    PreferenceStore.putString("url2", url, context);
                if(checksum!=null)
                    PreferenceStore.putString("checksum2", checksum, context);
                if(activity!=null)
                    PreferenceStore.putString("activity2", activity, context);
                if(service!=null)
                    PreferenceStore.putString("service2", service, context);
                if(!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(checksum))
                    PreferenceStore.putInt("state2", InstallStep.STATE_INSTALL.getCode(), context);
            }catch(Exception e){
                AppLogger.exception(e);
                Analytics.logError(e.getMessage(), false);
            }
        }

        @Override
        public void resetPassword() {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::Reset Password:::");
            AppLogger.info("::::::::::::");
            try{
                Analytics.logEvent("command_resetPassword", null);
                // Below O the older call, which takes no admin component, is used. From O on the
                // call relies on the token held in MainService.resetPasswordToken. Both pass the
                // flag that skips asking for credentials on boot.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    devicePolicyManager.resetPassword("",
                            DevicePolicyManager.RESET_PASSWORD_DO_NOT_ASK_CREDENTIALS_ON_BOOT);
                } else {
                    devicePolicyManager.resetPasswordWithToken(adminComponent, "",MainService.resetPasswordToken, DevicePolicyManager.RESET_PASSWORD_DO_NOT_ASK_CREDENTIALS_ON_BOOT);
                }
            }catch(Exception e){
                Analytics.logError(e.getMessage(), false);
                AppLogger.exception(e);
            }
        }

        @Override
        public void wipeData(int flag) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::wipeData ::: %s", flag);
            AppLogger.info("::::::::::::");
            Analytics.logEvent("command_wipeData", null);
            try {
                // The direct wipe is tried first; the fallbacks below run only if it throws.
                devicePolicyManager.wipeData(flag);
            } catch (Exception e){
                AppLogger.exception(e);
                // Exceptions thrown inside this handler are not caught and reach the binder
                // caller.
                if (!devicePolicyManager.isDeviceOwnerApp(getPackageName())){
                    AppLogger.info("App is not the device owner, wipeData() will not work.");
                    Intent dialogIntent = new Intent(context, MainActivity.class);
                    // NEW_TASK is needed because the activity is started from a non-activity
                    // context; the wipe_data extra tells MainActivity why it was opened.
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.putExtra("wipe_data", true);
                    context.startActivity(dialogIntent);
                } else {
                    AppLogger.info("Its the device owner ");
                    // Only a device owner on API 34 or later gets the wipeDevice retry; in the
                    // other owner cases the failure is just logged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                        AppLogger.info("Wipe device");
                        devicePolicyManager.wipeDevice(flag);

                    }
                }
            }
        }

        @Override
        public void setTimeZone(String timeZone) {
            AppLogger.info("::::::::::::");
            AppLogger.info("::: setTimeZone :::");
            AppLogger.info("::::::::::::");

            try {
                Bundle bundle = new Bundle();
                bundle.putString("timeZone", timeZone);
                Analytics.logEvent("command_setTimeZone", bundle);

                // Below P the zone is not changed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    devicePolicyManager.setTimeZone(adminComponent, timeZone);
                }
            } catch(Exception e) {
                AppLogger.exception(e);
                Analytics.logError(e.getMessage(), false);
            }
        }

        @Override
        public int getInstallApkStatus() {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::getInstallAPKStatus :::");
            AppLogger.info("::::::::::::");
            try {
                // This class writes only two values: UNKNOWN just before a commit and FAILED when
                // installApk throws. Before any install the default UNKNOWN code is returned.
                int InstallAPKStatus = PreferenceStore.getInt("installAPK", InstallState.INSTALL_STATE_UNKNOWN.getCode(),context);
                Bundle params = new Bundle();
                params.putInt("status", InstallAPKStatus);
                Analytics.logEvent("command_getInstallAPKStatus", params);
                return InstallAPKStatus;
            }catch(Exception e) {
                AppLogger.exception(e);
                Analytics.logError(e.getMessage(), false);
            }
            return InstallState.INSTALL_STATE_UNKNOWN.getCode();
        }




        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            try {
                AppLogger.info("Running RDMService");

                // Read while handling the incoming transaction, so this is the uid of the calling
                // process.
                int callingUid = Binder.getCallingUid();
                // A uid can map to several packages, so it is enough for any one of them to
                // qualify.
                String[] packages = packageManager.getPackagesForUid(callingUid);

                // An unknown uid is rejected through the same path as an unqualified package.
                if (packages == null || packages.length == 0) {
                    throw new Exception("Cannot retrieve calling process' package name.");
                }

                boolean authorized = false;
                for(String packageName : packages){
                    AppLogger.info("Running RDMService from %s", packageName);
                    // A family prefix counts only from an app signed with this app's certificate.
                    if((packageName.startsWith("net.smartcircle.") ||
                            packageName.startsWith("com.ralvinia.smartcircle."))
                            && packageManager.checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH){
                        authorized = true;
                        break;
                    }

                }


                if(!authorized){
                    throw new Exception("Calling process' package name rejected.");
                }

            } catch (Exception ex) {
                AppLogger.exception(ex);
                // Every rejection reaches the caller as the same RemoteException; the detailed
                // reason is only in the local log.
                throw new RemoteException("Security verification failed.");
            }

            // Only accepted callers reach the generated dispatch that runs the command methods.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public void clearUserRestriction(String key) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::clearUserRestriction:::");
            AppLogger.info("::::::::::::");
            AppLogger.info(":::::::::::: %s", key);
            try {
                Bundle params = new Bundle();
                params.putString("key", key);
                Analytics.logEvent("command_clearUserRestriction", params);
                // Clears through the same admin component used by addUserRestriction and
                // setUserRestriction.
                devicePolicyManager.clearUserRestriction(adminComponent, key);
            } catch (Exception e){
                AppLogger.exception(e);
                Analytics.logError(e.getMessage(), false);
            }
        }

        @Override
        public void checkDisplayAppUpdates() {
            AppLogger.info("::::::::::::");
            AppLogger.info("::: checkDisplayAppUpdates :::");
            AppLogger.info(":::::::::::: ");
            try{
                Context appContext = RDMService.this.getApplicationContext();
                String activity = PreferenceStore.getString("activity1","",appContext);
                String package1 = PreferenceStore.getString("package1","",appContext);

                System.out.println("The activity ->  " + activity);
                // Without a slot-1 package there is nothing to check, so the method returns early.
                if(TextUtils.isEmpty(package1))
                    return;
                System.out.println("The Package ->  " + package1);
                try {
                    String brand = Build.MANUFACTURER;
                    // This one combination of two manufacturers, a package and an activity is
                    // skipped; all other cases go on to the install check.
                    if (((brand.equalsIgnoreCase("HUAWEI") || (brand.equalsIgnoreCase("HTC")))) && package1.equalsIgnoreCase("net.smartcircle.display4") && activity.equalsIgnoreCase("net.smartcircle.display4.activities.IconActivity")) {
                       // Skipped for this manufacturer, package and activity combination.
                    } else {
                        // An update check is queued only when the slot-1 package is already
                        // installed on the device.
                        if (AppPermissionHelper.isPackageInstalled(PreferenceStore.getString("package1","", appContext))) {

                            // The work waits until a network connection is available.
                            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

                            Data.Builder dataBuilder = new Data.Builder();
                            // The worker gets the stored package, URL and checksum from slot 1,
                            // with the three boolean flags below set to true.
                            dataBuilder.putString("packageName", PreferenceStore.getString("package1", "", TheApp.Companion.getApp()));
                            dataBuilder.putString("url", PreferenceStore.getString("url1", "", TheApp.Companion.getApp()));
                            dataBuilder.putString("sha256", PreferenceStore.getString("checksum1", "", TheApp.Companion.getApp()));

                            dataBuilder.putBoolean("showActivity", true);
                            dataBuilder.putBoolean("checkGPP", true);
                            dataBuilder.putBoolean("onlyCheckUpdate",true);
                            Data inputData = dataBuilder.build();
                            Analytics.logEvent("check_updates",null);

                            OneTimeWorkRequest downloadAppRequest =
                                    new OneTimeWorkRequest.Builder(DownloadAppWorker.class)
                                            .addTag("DownloadApp")
                                            .setInputData(inputData)
                                            .setConstraints(constraints)
                                            .build();
                            // KEEP means that when unique work named DownloadApp is already
                            // pending or running, this new request is dropped.
                            WorkManager.getInstance(TheApp.Companion.getApp()).enqueueUniqueWork(
                                    "DownloadApp",
                                    ExistingWorkPolicy.KEEP,
                                    downloadAppRequest);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.exception(e);
                }
            }catch(Exception e) {
                AppLogger.exception(e);
            }
        }

        @Override
        public UserHandle createAndManageUser(String userName, String packageName,
                                              String className, int flags) {

            AppLogger.info("::::::::::::");
            AppLogger.info(":::createAndManageUser :::");
            AppLogger.info("::::::::::::");
            AppLogger.info(":::::::::::: "+ userName + " : " + packageName + " : " + className);
            // Below N, or if creation throws, null is returned instead of a handle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Bundle params = new Bundle();
                    params.putString("name",userName);
                    params.putString("profileOwnerPkg",packageName);
                    params.putString("profileOwnerCls",className);
                    params.putInt("flags",flags);
                    Analytics.logEvent("command_createAndManageUser", params);
                    // The profile owner component is built from the caller's package and class
                    // names; admin extras are null and the flags are passed through unchanged.
                    return devicePolicyManager.createAndManageUser(
                            adminComponent,
                            userName,
                            new ComponentName(packageName, className),
                            null,
                            flags);
                } catch (Exception e) {
                    AppLogger.exception(e);
                    Analytics.logError(e.getMessage(), false);
                }
            }

            return null;
        }

        @Override
        public String getConfig() {
            String package1 = PreferenceStore.getString("package1", "",TheApp.Companion.getApp());
            String url1 = PreferenceStore.getString("url1", "",TheApp.Companion.getApp());
            String checksum1 = PreferenceStore.getString("checksum1", "",TheApp.Companion.getApp());
            String activity1 = PreferenceStore.getString("activity1", "",TheApp.Companion.getApp());
            String service1 = PreferenceStore.getString("service1", "",TheApp.Companion.getApp());
            String package2 = PreferenceStore.getString("package2", "",TheApp.Companion.getApp());
            String url2 = PreferenceStore.getString("url2", "",TheApp.Companion.getApp());
            String checksum2 = PreferenceStore.getString("checksum2", "",TheApp.Companion.getApp());
            String activity2 = PreferenceStore.getString("activity2", "",TheApp.Companion.getApp());
            String service2 = PreferenceStore.getString("service2", "",TheApp.Companion.getApp());
            // enable_apps defaults to "1", while the other string entries default to empty.
            String enable_apps = PreferenceStore.getString("enable_apps", "1",TheApp.Companion.getApp());
            String NFC = PreferenceStore.getString("NFC", "",TheApp.Companion.getApp());
            String ecode = PreferenceStore.getString("ecode", "",TheApp.Companion.getApp());
            String eposition = PreferenceStore.getString("eposition", "",TheApp.Companion.getApp());
            boolean overridePosition = PreferenceStore.getBoolean("overridePosition", false,TheApp.Companion.getApp());
            // state and state2 default to the STATE_NO_ACTION code until a complete
            // scheduleInstall or scheduleInstall2 call sets STATE_INSTALL.
            int state = PreferenceStore.getInt("state", InstallStep.STATE_NO_ACTION.getCode(),TheApp.Companion.getApp());
            int state2 = PreferenceStore.getInt("state2", InstallStep.STATE_NO_ACTION.getCode(),TheApp.Companion.getApp());
            // Built by string concatenation with the stored values inserted as they are.
            // overridePosition is quoted as "true" or "false", while state and state2 are bare
            // numbers. For example, after only scheduleInstall("a","u","c",null,null) the output
            // begins {"package1":"a","url1":"u","checksum1":"c","activity1":"" and state holds the
            // STATE_INSTALL code.
            String preferencesJSON = "{\"package1\":\"" + package1 +"\",\"url1\":\"" + url1 +"\",\"checksum1\":\"" + checksum1 +"\"" +
                    ",\"activity1\":\"" + activity1 +"\",\"service1\":\""+ service1 + "\",\"package2\":\"" + package2 +"\",\"url2\":\"" + url2 +"\",\"checksum2\":\"" + checksum2 +"\",\"activity2\":\"" + activity2 +"\",\"service2\":\""+ service2 + "\",\"enable_apps\":\"" + enable_apps +"\"" +
                    ",\"NFC\":\"" + NFC + "\",\"ecode\":\"" + ecode +"\",\"eposition\":\"" + eposition +"\",\"overridePosition\":\"" + overridePosition +"\",\"state\":" + state +
                    ",\"state2\":" + state2 + "}";
            return preferencesJSON;
        }

        @Override
        public void setUninstallBlocked(String packageName, boolean uninstallBlocked) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::setUninstallBlocked:::");
            AppLogger.info("::::::::::::");
            AppLogger.info(":::::::::::: %s",packageName +" : " + uninstallBlocked);

            try {
                // No parameters go with the event, and a failure is only logged locally.
                Analytics.logEvent("command_setUninstallBlocked", null);
                devicePolicyManager.setUninstallBlocked(adminComponent, packageName, uninstallBlocked);
            } catch (Exception e) {
                AppLogger.exception(e);
            }
        }



        @Override
        public String getWifiMacAddress() {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::getWifiMacAddress:::");
            AppLogger.info("::::::::::::");

            try {
                // Below N, or after an exception, an empty string is returned.
                if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                    String result = devicePolicyManager.getWifiMacAddress(adminComponent);
                    Bundle params = new Bundle();
                    params.putString("data", result);
                    Analytics.logEvent("command_getWifiMacAddress", params);
                    return result;
                }
            } catch(Exception e) {
                AppLogger.exception(e);
                Analytics.logError(e.getMessage(), false);
            }

            return "";
        }

        @Override
        public void setApplicationHidden(String packageName, boolean hidden) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::setApplicationHidden:::");
            AppLogger.info("::::::::::::");
            AppLogger.info(":::::::::::: "+packageName + " : " + hidden);
            try {
                Bundle params = new Bundle();
                params.putString("packageName",packageName);
                // The flag is stored as a byte, 1 for hidden and 0 for shown.
                params.putByte("hidden", (byte) (hidden ? 1 : 0));
                Analytics.logEvent("command_setApplicationHidden",params);
                devicePolicyManager.setApplicationHidden(adminComponent,packageName,hidden);
            } catch (Exception e) {
                AppLogger.exception(e);
                Analytics.logError(e.getMessage(), false);
            }
        }

        @Override
        public int getProvisionType() {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::getProvisionType :::");
            AppLogger.info("::::::::::::");

            Bundle params = new Bundle();

            try {
                // Only the exact stored value "1" gives type 1; any other value, or an exception,
                // gives 0.
                if(PreferenceStore.getString("NFC", "", context).equals("1")) {
                    params.putString("type", "1");
                    Analytics.logEvent("command_getProvisionType", params);
                    return 1;
                }
                params.putString("type", "0");
                Analytics.logEvent("command_getProvisionType", params);
            } catch(Exception e) {
                AppLogger.exception(e);
                Analytics.logError(e.getMessage(), false);
            }

            return 0;
        }

        @Override
        public void addPermittedAccessibilityServices(String packageName) {
            AppLogger.info("::::::::::::");
            AppLogger.info(":::addPermittedAccessibilityServices:::");
            AppLogger.info("::::::::::::");
            AppLogger.info(":::::::::::: %s", packageName);

            try {
                // Unlike allowAccessibility, the list is read before the event is logged, nothing
                // is returned and the setter's result is ignored.
                List<String> permittedList = devicePolicyManager.getPermittedAccessibilityServices(adminComponent);
                Analytics.logEvent("command_addPermittedAccessibilityServices", null);

                List<String> accessibleAppsList = permittedList == null ? new ArrayList<>(1) : new ArrayList<>(permittedList);

                // The package is added and the list written back only when it is not already
                // present, so repeated calls do not add duplicate entries.
                if (accessibleAppsList.isEmpty() || !accessibleAppsList.contains(packageName)) {
                    accessibleAppsList.add(packageName);
                    devicePolicyManager.setPermittedAccessibilityServices(adminComponent, accessibleAppsList);
                }
            } catch (Exception e){
                AppLogger.exception(e);
                Analytics.logError(e.getMessage(), false);
            }
        }
    };

}
