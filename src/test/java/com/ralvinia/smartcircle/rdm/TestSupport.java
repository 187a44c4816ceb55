package com.ralvinia.smartcircle.rdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.core.PreferenceStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the host does for the app under Robolectric (the startup provider, device ownership), and
 * the process-wide state that outlives one test in Robolectric's shared sandbox.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Clears the static state of PreferenceStore, MainService, the activities, FileProvider, the view
     * model factory, androidx.startup, WorkManager and Robolectric's package manager, marks the network
     * validated, then runs androidx.startup's provider, which Robolectric does not install: it
     * initializes WorkManager from the manifest's meta-data.
     */
    public static void startApp() throws Exception {
        for (String name : new String[]{"intCache", "longCache", "stringCache", "boolCache"}) {
            ((Map<?, ?>) staticField(PreferenceStore.class, name).get(null)).clear();
        }
        staticField(MainService.class, "service").set(null, null);
        MainService.showActivity = false;
        MainActivity.isResumed = false;
        StartActivity.resumed = false;
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        staticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance").set(null, null);
        staticField(AppInitializer.class, "sInstance").set(null, null);
        staticField(WorkManagerImpl.class, "sDelegatedInstance").set(null, null);
        staticField(WorkManagerImpl.class, "sDefaultInstance").set(null, null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ralvinia.smartcircle.rdm.androidx-startup");
    }

    public static ComponentName makeDeviceOwner() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(context, AdminModeReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        return admin;
    }

    /** Runs the main looper until the unique work "DownloadApp" has finished, or 20 s pass. */
    public static WorkInfo awaitDownload() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosForUniqueWork("DownloadApp").get();
            if (!infos.isEmpty() && infos.stream().allMatch(info -> info.getState().isFinished())) {
                ShadowLooper.idleMainLooper();
                return infos.get(infos.size() - 1);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("DownloadApp did not finish: " + WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("DownloadApp").get());
    }

    /**
     * Prunes finished work, as WorkManager does from time to time, and runs the main looper until a
     * query of "DownloadApp" has seen it gone and a moment longer, for the app's own observers.
     */
    public static void pruneWork() throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        List<List<WorkInfo>> seen = new ArrayList<>();
        workManager.getWorkInfosForUniqueWorkLiveData("DownloadApp").observeForever(seen::add);
        workManager.pruneWork().getResult().get();
        for (int i = 0; i < 100 && (seen.isEmpty() || !seen.get(seen.size() - 1).isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }

    /** A tiny APK of the package, built with Debian's aapt, requesting the given permissions. */
    public static byte[] apk(String pkg, int versionCode, String... permissions) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        StringBuilder manifest = new StringBuilder("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\">");
        for (String permission : permissions) {
            manifest.append("<uses-permission android:name=\"").append(permission).append("\"/>");
        }
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), manifest + "<application/></manifest>");
        File apk = new File(dir, "app.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-M", new File(dir, "AndroidManifest.xml").getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "--version-code", String.valueOf(versionCode),
                "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new AssertionError("aapt failed");
        }
        return Files.readAllBytes(apk.toPath());
    }

    /** Serves the bytes under /name on a server of 127.0.0.1; returns their URL. */
    public static String serve(HttpServer server, String name, byte[] bytes) {
        return serve(server, name, bytes, 0);
    }

    /**
     * Serves the bytes under /name, pausing pauseMillis after the first half; returns their URL.
     * Robolectric keeps each APK it has parsed, by path, for the whole run, where Android reads the
     * file anew: a request first drops what it keeps of a downloaded app.apk.
     */
    @SuppressWarnings("unchecked")
    public static String serve(HttpServer server, String name, byte[] bytes, long pauseMillis) {
        server.createContext("/" + name, exchange -> {
            try {
                ((Map<ApkAssetsCache.Key, Long>) staticField(ApkAssetsCache.class, "cachedApkAssetsPtrs").get(null))
                        .keySet().removeIf(key -> key.path().endsWith("/app.apk"));
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes, 0, bytes.length / 2);
                    out.flush();
                    Thread.sleep(pauseMillis);
                    out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public static String sha256(byte[] bytes) throws Exception {
        return MainActivity.bytesToHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
