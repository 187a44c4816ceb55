package com.ralvinia.smartcircle.rdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import androidx.work.WorkInfo;

import app.core.InstallStep;
import app.core.PreferenceStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class InstallPipelineTest {
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startApp();
        TestSupport.makeDeviceOwner();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Builds a tiny APK of the display app with Debian's aapt and serves it under /name. */
    private String serveApk(String name, int versionCode) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"net.smartcircle.display4\">"
                + "<uses-permission android:name=\"android.permission.CAMERA\"/><application/></manifest>");
        File apk = new File(dir, name);
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "--version-code", String.valueOf(versionCode),
                "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        byte[] bytes = Files.readAllBytes(apk.toPath());
        server.createContext("/" + name, exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return MainActivity.bytesToHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Test
    public void scheduledSlotIsDownloadedInstalledAndConfigured() throws Exception {
        String sha = serveApk("display.apk", 200);
        PreferenceStore.putString("package1", "net.smartcircle.display4", app);
        PreferenceStore.putString("url1", url("display.apk"), app);
        PreferenceStore.putString("checksum1", sha, app);
        PreferenceStore.putInt("state", InstallStep.STATE_INSTALL.getCode(), app);

        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);

        WorkInfo info = TestSupport.awaitDownload();
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals(InstallStep.STATE_INSTALL_PM.getCode(), PreferenceStore.getInt2("state", 0, app));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
    }
}
