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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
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
     * Clears PreferenceStore's per-process caches, the singletons of MainService, the activities, FileProvider,
     * the view model factory, androidx.startup and WorkManager, and the package installs allowed,, then runs
     * androidx.startup's provider, which Robolectric does not install: it initializes WorkManager
     * from the manifest's meta-data.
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

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
