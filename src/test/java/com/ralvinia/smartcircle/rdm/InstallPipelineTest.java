package com.ralvinia.smartcircle.rdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import androidx.work.WorkInfo;

import app.core.InstallStep;
import app.core.InstallViewModel;
import app.core.PreferenceStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/** The display app's way onto the device: MainService, DownloadAppWorker, the installer, MainIntentService. */
@RunWith(RobolectricTestRunner.class)
public class InstallPipelineTest {
    private static final String DISPLAY = "net.smartcircle.display4";
    private static final String DISPLAY2 = "net.smartcircle.display5";
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startApp();
        TestSupport.makeDeviceOwner();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves an APK of the display app under /name; returns its SHA-256. */
    private String serveApk(String name, int versionCode) throws Exception {
        byte[] bytes = TestSupport.apk(DISPLAY, versionCode, "android.permission.CAMERA");
        TestSupport.serve(server, name, bytes);
        return TestSupport.sha256(bytes);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void schedule(String slot, String name, String sha) {
        PreferenceStore.putString("package" + slot, DISPLAY, app);
        PreferenceStore.putString("url" + slot, url(name), app);
        PreferenceStore.putString("checksum" + slot, sha, app);
        PreferenceStore.putString("service" + slot, DISPLAY + ".SyncService", app);
        PreferenceStore.putInt(slot.equals("1") ? "state" : "state2", InstallStep.STATE_INSTALL.getCode(), app);
    }

    /** Starts MainService as the boot receiver does and waits for the download it enqueues. */
    private WorkInfo bootAndDownload() throws Exception {
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        return TestSupport.awaitDownload();
    }

    /**
     * What the platform installer does for each session: installs its package (asking for CAMERA)
     * or not, and sends its result, with the status that Robolectric's installer leaves out, to the
     * app's IntentSender; returns the last result.
     */
    private Intent installerReports(boolean success) {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        Intent result = null;
        for (PackageInstaller.SessionInfo session : installer.getAllSessions()) {
            if (success) {
                PackageInfo info = new PackageInfo();
                info.packageName = session.getAppPackageName();
                info.requestedPermissions = new String[]{"android.permission.CAMERA"};
                shadowOf(app.getPackageManager()).installPackage(info);
                shadowOf(installer).setSessionSucceeds(session.getSessionId());
            } else {
                shadowOf(installer).setSessionFails(session.getSessionId());
            }
            result = shadowOf(app).getNextStartedService();
            assertEquals(MainIntentService.class.getName(), result.getComponent().getClassName());
            result.putExtra(PackageInstaller.EXTRA_STATUS, success ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE);
            runMainIntentService(result);
        }
        return result;
    }

    private void runMainIntentService(Intent result) {
        Robolectric.buildIntentService(MainIntentService.class, result).create().get().onHandleIntent(result);
        ShadowLooper.idleMainLooper();
    }

    private int state(String key) {
        return app.getSharedPreferences("RTFPreferences", 0).getInt(key, -1);
    }

    @Test
    public void scheduledSlotIsDownloadedInstalledAndConfigured() throws Exception {
        schedule("1", "display.apk", serveApk("display.apk", 200));
        InstallViewModel viewModel = new InstallViewModel(app);
        viewModel.registerListener();

        WorkInfo download = bootAndDownload();
        assertEquals(WorkInfo.State.SUCCEEDED, download.getState());
        assertTrue(download.getOutputData().getBoolean("installed", false));
        assertEquals(InstallStep.STATE_INSTALL_PM.getCode(), state("state"));
        assertEquals(200L, app.getSharedPreferences("RTFPreferences", 0).getLong("state_vc", -1));
        assertEquals(AppPermissionHelper.getStateMessage(InstallStep.STATE_INSTALL_PM.getCode()), viewModel.getStatusData().getValue());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("com.ralvinia.smartcircle.rdm.ONE", shadowOf(notifications).getAllNotifications().get(0).getChannelId());

        installerReports(true);
        assertEquals(InstallStep.STATE_INSTALL_COMPLETED.getCode(), state("state"));
        assertEquals(AppPermissionHelper.getStateMessage(InstallStep.STATE_INSTALL_COMPLETED.getCode()), viewModel.getStatusData().getValue());
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(AdminModeReceiver.getComponentName(app), DISPLAY, "android.permission.CAMERA"));
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> intent.getComponent().getClassName().equals(DISPLAY + ".SyncService")));
    }

    /** Slot 1 from a server that pauses mid-body, slot 2 from a quick one, both scheduled at once. */
    @Test
    public void bothSlotsEachInstallTheirOwnApk() throws Exception {
        byte[] slow = TestSupport.apk(DISPLAY, 200, "android.permission.CAMERA");
        TestSupport.serve(server, "slow.apk", slow, 1000);
        schedule("1", "slow.apk", TestSupport.sha256(slow));
        byte[] quick = TestSupport.apk(DISPLAY2, 5);
        schedule("2", "quick.apk", TestSupport.sha256(quick));
        PreferenceStore.putString("package2", DISPLAY2, app);
        TestSupport.serve(server, "quick.apk", quick);

        bootAndDownload();
        assertEquals(InstallStep.STATE_INSTALL_PM.getCode(), state("state"));
        assertEquals(InstallStep.STATE_INSTALL_PM.getCode(), state("state2"));
        assertEquals(Set.of(DISPLAY, DISPLAY2), app.getPackageManager().getPackageInstaller().getAllSessions().stream()
                .map(PackageInstaller.SessionInfo::getAppPackageName).collect(Collectors.toSet()));
        // What MainActivity.installDownloadedApk reads belongs to one APK.
        PackageInfo stored = app.getPackageManager().getPackageArchiveInfo(new File(app.getFilesDir(), "app.apk").getPath(), 0);
        assertEquals(stored.packageName, app.getSharedPreferences("RTFPreferences", 0).getString("state_package", ""));
        assertEquals(stored.getLongVersionCode(), app.getSharedPreferences("RTFPreferences", 0).getLong("state_vc", -1));

        installerReports(true);
        assertEquals(InstallStep.STATE_INSTALL_COMPLETED.getCode(), state("state"));
        assertEquals(InstallStep.STATE_INSTALL_COMPLETED.getCode(), state("state2"));
    }

    @Test
    public void badDownloadsEndInTheirErrorStates() throws Exception {
        serveApk("display.apk", 200);
        schedule("1", "display.apk", "00");
        assertEquals(WorkInfo.State.FAILED, bootAndDownload().getState());
        assertEquals(InstallStep.STATE_INSTALL_CHECKSUM_ERROR.getCode(), state("state"));

        TestSupport.startApp();
        schedule("1", "missing.apk", "00");
        assertEquals(WorkInfo.State.FAILED, bootAndDownload().getState());
        assertEquals(InstallStep.STATE_INSTALL_DOWNLOAD_ERROR.getCode(), state("state"));
    }

    @Test
    public void installerFailuresStopThenCountAndReopenMainActivityAtTen() throws Exception {
        schedule("1", "display.apk", serveApk("display.apk", 200));
        bootAndDownload();
        Intent failure = installerReports(false);
        assertEquals(InstallStep.STATE_INSTALL_STOPPED.getCode(), state("state"));
        assertTrue(MainService.showActivity);

        // Later failures, once the state has left STATE_INSTALL_PM, are counted.
        PreferenceStore.putInt("state_cnt", 8, app);
        runMainIntentService(failure);
        assertEquals(InstallStep.STATE_INSTALL_PM_ERROR.getCode(), state("state"));
        assertEquals(9, state("state_cnt"));
        assertNull(shadowOf(app).getNextStartedActivity());
        runMainIntentService(failure);
        assertEquals(10, state("state_cnt"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateCheckInstallsOnlyANewerApk() throws Exception {
        String sha = serveApk("display.apk", 200);
        schedule("1", "display.apk", sha);
        PackageInfo installed = new PackageInfo();
        installed.packageName = DISPLAY;
        installed.setLongVersionCode(200);
        shadowOf(app.getPackageManager()).installPackage(installed);
        IRDMService service = IRDMService.Stub.asInterface(Robolectric.buildService(RDMService.class).create().get().onBind(null));
        PreferenceStore.putInt("state", InstallStep.STATE_INSTALL_COMPLETED.getCode(), app);

        service.checkDisplayAppUpdates();
        WorkInfo same = TestSupport.awaitDownload();
        assertFalse(same.getOutputData().getBoolean("is_update_app", true));
        assertEquals(InstallStep.STATE_INSTALL_COMPLETED.getCode(), state("state"));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        TestSupport.startApp();
        PreferenceStore.putString("url1", url("newer.apk"), app);
        PreferenceStore.putString("checksum1", serveApk("newer.apk", 201), app);
        service.checkDisplayAppUpdates();
        WorkInfo newer = TestSupport.awaitDownload();
        assertTrue(newer.getOutputData().getBoolean("is_update_app", false));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void receiversStartMainServiceOnlyWhenItIsNotRunning() {
        new UserPresentReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        MainService service = Robolectric.buildService(MainService.class, started).create().get();
        assertTrue(MainService.isRunning());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        new UserPresentReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
