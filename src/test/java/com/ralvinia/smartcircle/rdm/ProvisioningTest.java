package com.ralvinia.smartcircle.rdm;

import static android.app.admin.DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE;
import static android.app.admin.DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES;
import static android.app.admin.DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM;
import static android.app.admin.DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;

import app.core.InstallStep;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/** Provisioning as Android runs it: the mode request, the success screen and the admin receiver. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private static final String SYSTEM_APP = "com.example.disabled.system";
    private Application app;
    private DevicePolicyManager dpm;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startApp();
        dpm = app.getSystemService(DevicePolicyManager.class);
        prefs = app.getSharedPreferences("RTFPreferences", 0);
        PackageInfo info = new PackageInfo();
        info.packageName = SYSTEM_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SYSTEM_APP;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.enabled = false;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Intent modeRequest(Integer... modes) {
        return new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putIntegerArrayListExtra(EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES, new ArrayList<>(Arrays.asList(modes)));
    }

    private void assertMode(Intent request, int mode) {
        Activity activity = Robolectric.buildActivity(ProvisioningModeActivity.class, request).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(mode, shadowOf(activity).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
    }

    @Test
    public void provisioningModeStoresExtrasAndAnswersTheMode() {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("package1", "net.smartcircle.display4");
        extras.putString("url1", "https://downloads.example/display.apk");
        extras.putString("checksum1", "abc123");
        extras.putString("package2", "net.smartcircle.other");
        extras.putString("url2", "https://downloads.example/other.apk");
        assertMode(modeRequest(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)
                        .putExtra(EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)
                        .putExtra(EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION, "https://downloads.example/rdm.apk")
                        .putExtra(EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM, new byte[]{0x0a, (byte) 0xff}),
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        assertEquals("https://downloads.example/rdm.apk", prefs.getString("PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION", null));
        assertEquals("0aff", prefs.getString("PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM", null));
        // Slot 1 is complete, slot 2 lacks its checksum.
        assertEquals(InstallStep.STATE_INSTALL.getCode(), prefs.getInt("state", 0));
        assertFalse(prefs.contains("state2"));
        assertEquals("https://downloads.example/display.apk", FirebaseAnalytics.getInstance(app).getUserProperties().get("url1"));

        assertMode(modeRequest(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE), DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE);
        assertMode(modeRequest(), 0);
        assertMode(new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE), 0);
    }

    @Test
    public void provisioningSuccessStoresExtrasAndAppliesPolicies() {
        ComponentName admin = TestSupport.makeDeviceOwner();
        PersistableBundle extras = new PersistableBundle();
        extras.putString("ecode", "E-17");
        extras.putString("enable_apps", "1");
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)
                .putExtra(EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)
                .putExtra(EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM, new byte[]{0x0a, (byte) 0xff});
        Activity activity = Robolectric.buildActivity(ProvisioningSuccessActivity.class, intent).create().get();

        assertTrue(activity.isFinishing());
        assertEquals("E-17", prefs.getString("ecode", null));
        assertEquals("0aff", prefs.getString("PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM", null));
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE));
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, dpm.getSystemUpdatePolicy().getPolicyType());
        assertTrue(dpm.isResetPasswordTokenActive(admin));
        assertTrue(shadowOf(dpm).wasSystemAppEnabled(SYSTEM_APP));
        assertTrue(prefs.getBoolean("initialized", false));
    }

    /** Delivers the broadcast and returns the setup thread onEnabled started (or a finished one). */
    private Thread deliver(Intent intent) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new AdminModeReceiver().onReceive(app, intent.setComponent(new ComponentName(app, AdminModeReceiver.class)));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                return thread;
            }
        }
        return new Thread();
    }

    @Test
    public void enabledAdminWaitsForDeviceOwnerAndSetsUpOnce() throws Exception {
        Thread setup = deliver(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        setup.join(600);
        assertTrue(setup.isAlive());
        assertFalse(shadowOf(dpm).wasSystemAppEnabled(SYSTEM_APP));

        ComponentName admin = TestSupport.makeDeviceOwner();
        setup.join(10000);
        assertTrue(shadowOf(dpm).wasSystemAppEnabled(SYSTEM_APP));
        assertTrue(prefs.getBoolean("initialized", false));
        assertTrue(dpm.isResetPasswordTokenActive(admin));

        shadowOf(dpm).setSystemUpdatePolicy(null);
        deliver(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)).join(10000);
        assertNull(dpm.getSystemUpdatePolicy());

        shadowOf(dpm).setPendingSystemUpdate(SystemUpdateInfo.of(1000L));
        deliver(new Intent(DeviceAdminReceiver.ACTION_NOTIFY_PENDING_SYSTEM_UPDATE)
                .putExtra(DeviceAdminReceiver.EXTRA_SYSTEM_UPDATE_RECEIVED_TIME, 1000L));
    }
}
