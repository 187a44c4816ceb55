package com.ralvinia.smartcircle.rdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.core.InstallFragment;
import app.core.InstallStep;
import app.core.InstallViewModel;
import app.core.PermissionRationaleFragment;
import app.core.PreferenceStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/** The compliance screen Android starts after provisioning (android.app.action.ADMIN_POLICY_COMPLIANCE). */
@RunWith(RobolectricTestRunner.class)
public class AdminPolicyComplianceTest {
    private Application app;
    private ActivityController<AdminPolicyComplianceActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startApp();
    }

    private AdminPolicyComplianceActivity launch() {
        controller = Robolectric.buildActivity(AdminPolicyComplianceActivity.class,
                new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)).setup();
        return controller.get();
    }

    /** The screen's work observer goes with it, so a late emission of this test's work reaches no later test. */
    @After
    public void tearDown() {
        controller.destroy();
    }

    private static Fragment shown(AdminPolicyComplianceActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static Object flag(AdminPolicyComplianceActivity activity) {
        return new ViewModelProvider(activity).get(InstallViewModel.class).getFlagData().getValue();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void assertFinishedOk(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private boolean mainServiceStarted() {
        return shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> new ComponentName(app, MainService.class).equals(intent.getComponent()));
    }

    @Test
    public void managedProfileDownloadErrorEndsTheScreen() throws Exception {
        ComponentName admin = new ComponentName(app, AdminModeReceiver.class);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
        AdminPolicyComplianceActivity activity = launch();
        assertTrue(shown(activity) instanceof InstallFragment);
        // No com.android.vending here: no Play Protect check.
        assertEquals(Boolean.FALSE, flag(activity));

        assertEquals(WorkInfo.State.FAILED, TestSupport.awaitDownload().getState());
        waitFor(activity::isFinishing);
        assertFinishedOk(activity);
        assertFalse(mainServiceStarted());
    }

    @Test
    public void nextWithPlayProtectWarningInstallsWithProgress() throws Exception {
        TestSupport.makeDeviceOwner();
        // The installer session takes the bytes as they are.
        byte[] apk = "display app".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            PreferenceStore.putString("package1", "net.smartcircle.display4", app);
            PreferenceStore.putString("url1", TestSupport.serve(server, "display.apk", apk), app);
            PreferenceStore.putString("checksum1", TestSupport.sha256(apk), app);
            AdminPolicyComplianceActivity activity = launch();

            // The worker's Play Protect check finds Verify Apps on (the setting is absent).
            WorkInfo firstRun = TestSupport.awaitDownload();
            assertEquals(WorkInfo.State.SUCCEEDED, firstRun.getState());
            waitFor(() -> Boolean.TRUE.equals(flag(activity)));
            assertTrue(mainServiceStarted());

            ((InstallFragment) shown(activity)).getBinding().label.performClick();
            ShadowLooper.idleMainLooper();
            InstallProgressFragment progress = (InstallProgressFragment) shown(activity);
            // The second run installs the downloaded file again, in a second installer session.
            // The sessions are read once it has finished: the installer's list is not for two threads.
            WorkInfo secondRun = TestSupport.awaitDownload();
            for (int i = 0; i < 200 && secondRun.getId().equals(firstRun.getId()); i++) {
                Thread.sleep(50);
                secondRun = TestSupport.awaitDownload();
            }
            assertEquals(WorkInfo.State.SUCCEEDED, secondRun.getState());
            assertEquals(2, app.getPackageManager().getPackageInstaller().getAllSessions().size());
            assertEquals(60, progress.getBinding().progressBar.getProgress());

            PreferenceStore.putInt("state", InstallStep.STATE_INSTALL_COMPLETED.getCode(), app);
            ShadowLooper.idleMainLooper();
            assertEquals(100, progress.getBinding().progressBar.getProgress());
            TextView status = (TextView) ((ViewGroup) progress.getBinding().getRoot()).getChildAt(0);
            assertEquals(AppPermissionHelper.getStateMessage(InstallStep.STATE_INSTALL_COMPLETED.getCode()), status.getText().toString());
            assertFinishedOk(activity);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void verifyAppsOnShowsPlayProtectScreen() throws Exception {
        TestSupport.makeDeviceOwner();
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(vending);
        // No validated network: the download stays queued, so only the fragment results end the screen.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());

        AdminPolicyComplianceActivity activity = launch();
        assertEquals(Boolean.TRUE, flag(activity));
        // The queued download, cancelled and pruned, leaves the screen's observer an empty list.
        WorkManager.getInstance(app).cancelUniqueWork("DownloadApp").getResult().get();
        TestSupport.pruneWork();
        PermissionRationaleFragment rationale = (PermissionRationaleFragment) shown(activity);
        rationale.getBinding().label.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.settings.VERIFY_APPS_SETTINGS", settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertFinishedOk(activity);
        assertFalse(mainServiceStarted());

        AdminPolicyComplianceActivity skipped = launch();
        ((PermissionRationaleFragment) shown(skipped)).getBinding().footer.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mainServiceStarted());
        assertFinishedOk(skipped);
    }
}
