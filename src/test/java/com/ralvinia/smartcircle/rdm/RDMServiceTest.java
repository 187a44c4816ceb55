package com.ralvinia.smartcircle.rdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.telephony.TelephonyManager;

import androidx.work.WorkManager;

import app.core.InstallState;
import app.core.InstallStep;
import app.core.PreferenceStore;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Another app of the family binds the exported RDMService and drives it through the binder's transact. */
@RunWith(RobolectricTestRunner.class)
public class RDMServiceTest {
    private static final String PKG = "net.smartcircle.display4";
    private static final Signature OURS = new Signature("0a0b"), OTHER = new Signature("0c0d");
    private Application app;
    private ComponentName admin;
    private DevicePolicyManager dpm;
    private IRDMService rdm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startApp();
        admin = TestSupport.makeDeviceOwner();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{OURS};
        callAs(10200, "net.smartcircle.launcher");

        Intent intent = new Intent().setClassName(app, RDMService.class.getName());
        assertTrue(app.getPackageManager().getServiceInfo(intent.getComponent(), 0).exported);
        RDMService service = Robolectric.buildService(RDMService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        IBinder[] bound = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        // The generated Proxy, as a client in another process gets it: every call goes through transact.
        Constructor<?> proxy = Class.forName(IRDMService.Stub.class.getName() + "$Proxy").getDeclaredConstructor(IBinder.class);
        proxy.setAccessible(true);
        rdm = (IRDMService) proxy.newInstance(bound[0]);
    }

    private void callAs(int uid, String... packages) {
        callAs(OURS, uid, packages);
    }

    /** The calling uid, with its packages installed and signed by signer. */
    private void callAs(Signature signer, int uid, String... packages) {
        ShadowBinder.setCallingUid(uid);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packages);
        for (String packageName : packages) {
            install(packageName);
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).signatures = new Signature[]{signer};
        }
    }

    private PackageInfo install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = 10321;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void callerOutsideTheFamilyIsRefused() throws Exception {
        callAs(10300, "com.example.other");
        assertThrows(RemoteException.class, () -> rdm.scheduleInstall(PKG, "http://x/a.apk", "ab", null, null));
        callAs(10301);
        assertThrows(RemoteException.class, () -> rdm.wipeData(0));
        // A family prefix on an app signed by someone else.
        callAs(OTHER, 10303, "net.smartcircle.lookalike");
        assertThrows(RemoteException.class, () -> rdm.wipeData(0));
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        // A shared uid passes when any of its packages carries a family prefix.
        callAs(10302, "com.example.other", "com.ralvinia.smartcircle.agent");
        assertEquals("", new JSONObject(rdm.getConfig()).getString("package1"));
    }

    @Test
    public void userRestrictionsAreSetAndCleared() throws Exception {
        UserManager um = (UserManager) app.getSystemService(Context.USER_SERVICE);
        rdm.setUserRestriction(UserManager.DISALLOW_CONFIG_WIFI, true);
        rdm.addUserRestriction(UserManager.DISALLOW_FACTORY_RESET);
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        rdm.setUserRestriction(UserManager.DISALLOW_CONFIG_WIFI, false);
        rdm.clearUserRestriction(UserManager.DISALLOW_FACTORY_RESET);
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
    }

    @Test
    public void packagePoliciesReachTheDevice() throws Exception {
        PackageInfo info = install(PKG);
        rdm.tryStopOverlayApp(PKG);
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED,
                dpm.getPermissionGrantState(admin, PKG, Manifest.permission.SYSTEM_ALERT_WINDOW));
        assertTrue(dpm.isPackageSuspended(admin, PKG));
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        assertEquals(AppOpsManager.MODE_ERRORED,
                appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, info.applicationInfo.uid, PKG));

        rdm.setApplicationHidden(PKG, true);
        rdm.setUninstallBlocked(PKG, true);
        assertTrue(dpm.isApplicationHidden(admin, PKG));
        assertTrue(dpm.isUninstallBlocked(admin, PKG));

        dpm.setPermittedAccessibilityServices(admin, Arrays.asList("net.smartcircle.other"));
        assertTrue(rdm.allowAccessibility(PKG));
        assertEquals(Arrays.asList("net.smartcircle.other", PKG), dpm.getPermittedAccessibilityServices(admin));
        rdm.addPermittedAccessibilityServices("net.smartcircle.kiosk");
        assertEquals(Arrays.asList("net.smartcircle.other", PKG, "net.smartcircle.kiosk"), dpm.getPermittedAccessibilityServices(admin));

        // The uninstall result goes to MainIntentService's delete action.
        rdm.uninstallPackage(PKG);
        ShadowPackageInstaller installer = shadowOf(app.getPackageManager().getPackageInstaller());
        installer.getLastUninstalledStatusReceiver(PKG).sendIntent(app, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        Intent result = shadowOf(app).getNextStartedService();
        assertEquals(MainIntentService.class.getName(), result.getComponent().getClassName());
        assertEquals("com.ralvinia.smartcircle.rdm.action.delete", result.getAction());
    }

    @Test
    public void installApkReportsTheSessionResult() throws Exception {
        File apk = File.createTempFile("display", ".apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4, 1, 2, 3});
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();

        assertEquals(InstallState.INSTALL_STATE_COMPLETE.getCode(), runInstall(installer, apk, PackageInstaller.STATUS_SUCCESS));
        // A link that can't be read fails before any session.
        rdm.installAPK(android.net.Uri.fromFile(new File(apk.getParent(), "missing.apk")).toString(), PKG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InstallState.INSTALL_STATE_FAILED.getCode(), rdm.getInstallApkStatus());
        assertEquals(InstallState.INSTALL_STATE_FAILED.getCode(), runInstall(installer, apk, PackageInstaller.STATUS_FAILURE));
        // The installer asks the user to confirm: the service opens its screen.
        runInstall(installer, apk, PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).getNextStartedActivity().getAction());
    }

    private int runInstall(PackageInstaller installer, File apk, int result) throws Exception {
        rdm.installAPK(android.net.Uri.fromFile(apk).toString(), PKG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InstallState.INSTALL_STATE_UNKNOWN.getCode(), rdm.getInstallApkStatus());
        // Robolectric's session succeeds on commit and sends the status receiver without the
        // installer's fill-in; send the session's PendingIntent again with the status filled in.
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        int sessionId = sessions.get(sessions.size() - 1).getSessionId();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("com.ralvinia.smartcircle.rdm.action.apk", sent.getAction());
        PendingIntent.getService(app, sessionId, sent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, result).putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        Intent status = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(MainIntentService.class, status).create().get().onHandleIntent(status);
        return rdm.getInstallApkStatus();
    }

    @Test
    public void scheduledSlotsShowInConfigAndUpdateCheckNeedsPackage1() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/display.apk";
            rdm.scheduleInstall(PKG, url, "abc123", PKG + ".Main", null);
            rdm.scheduleInstall2("net.smartcircle.kiosk", url, "", null, "net.smartcircle.kiosk.Sync");
            rdm.overridePosition(true);
            JSONObject config = new JSONObject(rdm.getConfig());
            assertEquals(PKG, config.getString("package1"));
            assertEquals(url, config.getString("url1"));
            assertEquals("abc123", config.getString("checksum1"));
            assertEquals(PKG + ".Main", config.getString("activity1"));
            assertEquals("", config.getString("service1"));
            assertEquals(InstallStep.STATE_INSTALL.getCode(), config.getInt("state"));
            assertEquals("net.smartcircle.kiosk", config.getString("package2"));
            assertEquals("net.smartcircle.kiosk.Sync", config.getString("service2"));
            assertEquals(InstallStep.STATE_NO_ACTION.getCode(), config.getInt("state2"));
            assertEquals("true", config.getString("overridePosition"));

            WorkManager workManager = WorkManager.getInstance(app);
            rdm.checkDisplayAppUpdates();
            assertTrue(workManager.getWorkInfosForUniqueWork("DownloadApp").get().isEmpty());
            install(PKG);
            rdm.checkDisplayAppUpdates();
            assertNotNull(TestSupport.awaitDownload());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void usersGoToTheDevicePolicyManager() throws Exception {
        // Robolectric's DevicePolicyManager manages no users: every call comes back empty.
        assertNull(rdm.createAndManageUser("kiosk", PKG, PKG + ".Admin", 0));
        assertFalse(rdm.switchUser(UserHandle.of(10)));
        assertFalse(rdm.removeUser(UserHandle.of(10)));
    }

    @Test
    public void timeKeyguardPasswordAndWipe() throws Exception {
        rdm.setTimeZone("Europe/Berlin");
        assertEquals("Europe/Berlin", shadowOf(dpm).getTimeZone());
        // Robolectric's DevicePolicyManager has no setTime or setKeyguardDisabled: these only pass the caller check.
        rdm.setTime(1700000000000L);
        rdm.disableKeyguard();

        dpm.setResetPasswordToken(admin, MainService.resetPasswordToken);
        shadowOf(dpm).activateResetToken(admin);
        rdm.resetPassword();
        assertEquals("", shadowOf(dpm).getLastSetPassword());

        rdm.wipeData(0);
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void wifiAndDeviceIds() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        rdm.setWifiEnabled(false);
        assertFalse(wifi.isWifiEnabled());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(0, "356938035643809");
        assertEquals("356938035643809", rdm.getImei1());
        // Robolectric's DevicePolicyManager has no wifi MAC address.
        assertNull(rdm.getWifiMacAddress());
        assertEquals(0, rdm.getProvisionType());
        PreferenceStore.putString("NFC", "1", app);
        assertEquals(1, rdm.getProvisionType());
    }
}
