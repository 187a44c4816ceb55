package com.ralvinia.smartcircle.rdm;

import app.core.CipherSuiteSocketFactory;
import app.core.InstallStep;
import app.core.PreferenceStore;
import logging.AppLogger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads the display app's APK to files/app.apk, checks its SHA-256 and commits it to a
 * PackageInstaller session whose result reaches MainIntentService. Slot 2 is the one whose stored
 * package2 is the given package. Runs go one at a time, as they share files/app.apk, state_package
 * and state_vc.
 */
public class DownloadAppWorker extends Worker {

    public DownloadAppWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        synchronized (DownloadAppWorker.class) {
            return downloadAndInstall();
        }
    }

    private Result downloadAndInstall() {
        Context context = getApplicationContext();
        Data input = getInputData();
        String packageName = input.getString("packageName");
        String url = input.getString("url");
        boolean onlyCheckUpdate = input.getBoolean("onlyCheckUpdate", false);
        boolean slot2 = MainService.isSlot2(context, packageName);
        String stateKey = slot2 ? "state2" : "state";
        MainService.showActivity = input.getBoolean("showActivity", false);
        boolean warningGpp = false;
        if (input.getBoolean("checkGPP", false)) {
            try {
                warningGpp = Tasks.await(SafetyNet.getClient(context).isVerifyAppsEnabled()).isVerifyAppsEnabled();
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        File apk = new File(context.getFilesDir(), "app.apk");
        int stateBefore = PreferenceStore.getInt(stateKey, InstallStep.STATE_NO_ACTION.getCode(), context);
        if (!input.getBoolean("onlyInstall", false)) {
            PreferenceStore.putInt(stateKey, InstallStep.STATE_INSTALL_DOWNLOAD.getCode(), context);
            try {
                download(url, apk);
            } catch (Exception e) {
                AppLogger.logException(e);
                PreferenceStore.putInt(stateKey, InstallStep.STATE_INSTALL_DOWNLOAD_ERROR.getCode(), context);
                return Result.failure();
            }
            String sha256 = input.getString("sha256");
            if (sha256 == null || !sha256.equalsIgnoreCase(sha256Of(apk))) {
                AppLogger.error("Checksum mismatch for %s", packageName);
                PreferenceStore.putInt(stateKey, InstallStep.STATE_INSTALL_CHECKSUM_ERROR.getCode(), context);
                return Result.failure();
            }
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        long versionCode = archive != null ? archive.getLongVersionCode() : -1L;
        PreferenceStore.putString("state_package", packageName, context);
        PreferenceStore.putLong("state_vc", versionCode, context);

        boolean updateApp = false;
        if (onlyCheckUpdate) {
            try {
                long installed = pm.getPackageInfo(packageName, 0).getLongVersionCode();
                if (versionCode <= installed) {
                    PreferenceStore.putInt(stateKey, stateBefore, context);
                    return Result.success(output(true, false, warningGpp));
                }
                updateApp = true;
            } catch (PackageManager.NameNotFoundException e) {
                AppLogger.debug("%s is not installed yet", packageName);
            }
        }
        try {
            PreferenceStore.putInt(stateKey, InstallStep.STATE_INSTALL_PM.getCode(), context);
            install(context, apk, packageName, slot2, onlyCheckUpdate);
        } catch (Exception e) {
            AppLogger.logException(e);
            PreferenceStore.putInt(stateKey, InstallStep.STATE_INSTALL_PM_ERROR.getCode(), context);
            return Result.failure();
        }
        return Result.success(output(true, updateApp, warningGpp));
    }

    private static Data output(boolean installed, boolean updateApp, boolean warningGpp) {
        return new Data.Builder()
                .putBoolean("installed", installed)
                .putBoolean("is_update_app", updateApp)
                .putBoolean("warning_gpp", warningGpp)
                .build();
    }

    private static void download(String url, File target) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(
                    new CipherSuiteSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()));
        }
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String sha256Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return MainActivity.bytesToHex(digest.digest());
        } catch (Exception e) {
            AppLogger.logException(e);
            return "";
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static void install(Context context, File apk, String packageName, boolean slot2, boolean onlyCheckUpdate) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite(packageName, 0, apk.length())) {
                copy(in, out);
                session.fsync(out);
            }
            Intent result = new Intent(context, MainIntentService.class)
                    .setAction(slot2 ? "com.ralvinia.smartcircle.rdm.action.package2" : "com.ralvinia.smartcircle.rdm.action.package1")
                    .putExtra("onlyCheckUpdate", onlyCheckUpdate);
            session.commit(ServiceUtils.createServiceIntentSender(context, sessionId, result));
        }
    }
}
