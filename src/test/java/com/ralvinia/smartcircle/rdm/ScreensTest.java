package com.ralvinia.smartcircle.rdm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.UserManager;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import app.core.*;
import app.databinding.*;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralvinia.smartcircle.rdm.ui.SettingsHideActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import ui.AlertDialogFragment;

/** The screens as a person uses them, and the alert dialog they show. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String DISPLAY = "net.smartcircle.display4";
    private static final int COMPLETED = InstallStep.STATE_INSTALL_COMPLETED.getCode();
    private Application app;
    private ComponentName admin;
    private DevicePolicyManager dpm;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startApp();
        admin = TestSupport.makeDeviceOwner();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        PreferenceStore.putBoolean("first_install", false, app);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void startShowsVersionHandsOffACompletedInstallElseCloses() {
        storeDisplayApp();
        put("state", COMPLETED);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(find(start, "1.0"));
        assertLaunchedDisplayApp();
        assertEquals(InstallStep.STATE_NO_ACTION.getCode(), state());
        assertTrue(Robolectric.buildActivity(StartActivity.class).setup().get().isFinishing());
    }

    @Test
    public void startMovesTheTaskBackOnFirstLaunchOrAnRdmExtra() {
        assertFalse(shadowOf(Robolectric.buildActivity(StartActivity.class).create().get()).isTaskMovedToBack());
        Intent rdm = new Intent(app, StartActivity.class).putExtra("rdm", "1");
        assertTrue(shadowOf(Robolectric.buildActivity(StartActivity.class, rdm).create().get()).isTaskMovedToBack());
        PreferenceStore.putBoolean("first_install", true, app);
        assertTrue(shadowOf(Robolectric.buildActivity(StartActivity.class).create().get()).isTaskMovedToBack());
        assertFalse(app.getSharedPreferences("RTFPreferences", 0).getBoolean("first_install", true));
    }

    @Test
    public void startOffersTheMissingAppsDownloadAndClosesWhenItSucceeds() throws Exception {
        storeDisplayApp();
        serveDisplayApp("not really an apk".getBytes());
        put("state", COMPLETED);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        put("state", COMPLETED);
        click(start, "Open display app");
        assertEquals("The display app is not installed", message(start));
        assertEquals(View.VISIBLE, dialog(start).buttonSecondary.getVisibility());
        click(dialog(start).buttonPrimary, "Download");
        assertEquals(WorkInfo.State.SUCCEEDED, TestSupport.awaitDownload().getState());
        for (int i = 0; i < 200 && !start.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
    }

    @Test
    public void mainShowsTheInstallStateAsItChanges() {
        put("package1", DISPLAY);
        MainActivity main = main(null);
        assertNotNull(find(main, DISPLAY));
        put("state", COMPLETED);
        ShadowLooper.idleMainLooper();
        assertNotNull(find(main, "State: " + COMPLETED));
        assertNotNull(find(main, AppPermissionHelper.getStateMessage(COMPLETED)));
    }

    @Test
    public void openDisplayAppToastsAsksToDownloadOrLaunches() throws Exception {
        MainActivity main = main(null);
        shadowOf(app).getNextStartedService();
        click(main, "Open display app");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Package name for Display App was not provided"));
        storeDisplayApp();
        click(main, "Open display app");
        assertEquals("Display app missing", text(dialog(main), R.id.dialog_title));
        assertEquals("Tap OK to install the display app", message(main));
        click(dialog(main).buttonSecondary, "Cancel");
        assertNull(dialog(main));
        assertNull(shadowOf(app).getNextStartedService());
        click(main, "Open display app");
        click(dialog(main).buttonPrimary, "OK");
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(main, "Open display app");
        click(dialog(main).buttonPrimary, "OK");
        TestSupport.awaitDownload();
        assertTrue(MainService.showActivity);
        install(DISPLAY, "Display");
        click(main, "Open display app");
        assertLaunchedDisplayApp();
    }

    @Test
    public void systemUpdateCheckNeedsOwnershipOffersPendingUpdateOrSaysNone() {
        MainActivity main = main(null);
        click(main, "Check system update");
        assertEquals("No system updates available", message(main));
        assertEquals(View.GONE, dialog(main).buttonSecondary.getVisibility());
        click(dialog(main).buttonPrimary, "OK");
        shadowOf(dpm).setPendingSystemUpdate(SystemUpdateInfo.of(1234L));
        click(main, "Check system update");
        assertEquals("Update available", text(dialog(main), R.id.dialog_title));
        assertEquals("System update available: 1234", message(main));
        click(dialog(main).buttonPrimary, "Update");
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, dpm.getSystemUpdatePolicy().getPolicyType());
        shadowOf(dpm).setDeviceOwner(null);
        click(main, "Check system update");
        assertEquals("This app is not the device owner", message(main));
    }

    @Test
    public void updateThisAppDownloadsThenOffersInstallOrChecksTheDisplayApp() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity main = main(null);
        View updateButton = find(main, "Update this app");
        byte[] update = TestSupport.apk(app.getPackageName(), 200);
        put("PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM", TestSupport.sha256("another build".getBytes()));
        downloadUpdate(main, update);
        assertEquals("The download failed its checksum", message(main));
        click(dialog(main).buttonPrimary, "OK");
        put("PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM", TestSupport.sha256(update));
        downloadUpdate(main, update);
        assertFalse(updateButton.isEnabled());
        assertEquals("Do you want to install the app?", message(main));
        click(dialog(main).buttonPrimary, "OK");
        assertEquals(Uri.parse("content://com.ralvinia.smartcircle.rdm.fileprovider/downloads/my_update.apk"), started().getData());

        storeDisplayApp();
        serveDisplayApp(TestSupport.apk(DISPLAY, 5));
        install(DISPLAY, "Display");
        put("PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM", "");
        downloadUpdate(main, TestSupport.apk(app.getPackageName(), 100));
        assertEquals("This app is up to date; nothing to install", message(main));
        click(dialog(main).buttonPrimary, "OK");
        TestSupport.awaitDownload();
        for (int i = 0; i < 200 && dialog(main) == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("We're using the latest version of Display App", message(main));
        assertTrue(updateButton.isEnabled());
        // Pruning the finished request leaves its observer a null WorkInfo.
        TestSupport.pruneWork();
    }

    @Test
    public void installDownloadedApkHandsTheApkToTheInstallerOrConfiguresTheInstalledApp() throws Exception {
        MainActivity main = main(null);
        Files.write(new File(app.getFilesDir(), "app.apk").toPath(), TestSupport.apk(DISPLAY, 5));
        put("state_package", DISPLAY);
        PreferenceStore.putLong("state_vc", 5L, app);
        shadowOf(app).grantPermissions(android.Manifest.permission.REQUEST_INSTALL_PACKAGES);
        click(main, "Install downloaded app");
        Intent handed = started();
        assertEquals(Uri.parse("content://com.ralvinia.smartcircle.rdm.fileprovider/apks/app.apk"), handed.getData());
        assertTrue((handed.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        install(DISPLAY, "Display");
        click(main, "Install downloaded app");
        assertEquals(COMPLETED, state());
    }

    @Test
    public void tenFailedInstallsShowTheResetViewWhoseCheckConfiguresOrOpensTheStore() {
        put("state", InstallStep.STATE_INSTALL_PM_ERROR.getCode());
        put("state_cnt", 10);
        put("state_package", DISPLAY);
        MainActivity main = main(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.reset_factory).getVisibility());
        click(main, "Check installation");
        assertEquals(Uri.parse("https://www.vendor.example/apps"), started().getData());
        install(DISPLAY, "Display");
        click(main, "Check installation");
        assertEquals(COMPLETED, state());
        click(main, "Privacy policy");
        assertEquals(Uri.parse("https://www.vendor.example/privacy-policy"), started().getData());
    }

    @Test
    public void fourCornerTapOpensHiddenSettingsOnlyForAnActiveAdmin() {
        MainActivity main = main(null);
        tapCorners(main);
        assertEquals(SettingsHideActivity.class.getName(), started().getComponent().getClassName());
        revokeAdmin();
        tapCorners(main);
        assertNull(started());
    }

    @Test
    public void wipeDataExtraWipesTheDeviceOnceTheUserConfirms() {
        List<String> calls = new ArrayList<>();
        // Robolectric's DevicePolicyManager has no service behind wipeDevice: record what reaches it.
        ReflectionHelpers.setField(dpm, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IDevicePolicyManager.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        MainActivity main = main(new Intent(app, MainActivity.class).putExtra("wipe_data", true));
        assertEquals("Erase all data on this device?", message(main));
        assertFalse(calls.contains("wipeDataWithReason"));
        click(dialog(main).buttonPrimary, "OK");
        assertTrue(calls.contains("wipeDataWithReason"));
    }

    @Test
    public void hiddenSettingsShowTheAdminLockFactoryResetAndOpenTheAppList() {
        dpm.setOrganizationName(admin, "Acme");
        SettingsHideActivity settings = Robolectric.buildActivity(SettingsHideActivity.class).setup().get();
        SettingsHideBinding binding = binding(settings);
        assertTrue(binding.textTitle.getText().toString().startsWith("Name: Acme \nID: "));
        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
        binding.switchCompat.performClick();
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertEquals("Factory reset locked", ShadowToast.getTextOfLatestToast());
        List<AppMeasurementSdk.Event> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        assertEquals("false", events.get(events.size() - 1).params.getString("allow"));
        binding.switchCompat.performClick();
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        revokeAdmin();
        binding.switchCompat.performClick();
        assertFalse(binding.switchCompat.isChecked());
        assertEquals("The app hasn't permission to this action", ShadowToast.getTextOfLatestToast());
        click(settings, "Hide apps");
        assertEquals(ListAppsActivity.class.getName(), started().getComponent().getClassName());

        install("net.smartcircle.support", "Support");
        binding = binding(Robolectric.buildActivity(SettingsHideActivity.class).setup().get());
        assertEquals(View.GONE, binding.layoutOptions.getVisibility());
    }

    @Test
    public void appListFiltersHidesUnhidesAndOpensDetails() {
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "Alpha");
        install(DISPLAY, "Display");
        put("package1", DISPLAY);
        app.getSharedPreferences("HiddenAppsPrefs", 0).edit().putBoolean("com.example.gone", true).commit();
        ActivityListAppsBinding binding = binding(Robolectric.buildActivity(ListAppsActivity.class).setup().get());
        assertEquals(3, binding.recyclerView.getAdapter().getItemCount());
        assertEquals("com.example.gone", row(binding, 0).subtitleView.getText().toString());
        ItemSettingBinding alpha = row(binding, 1);
        assertEquals("Alpha", alpha.titleView.getText().toString());
        assertEquals("com.example.alpha", alpha.subtitleView.getText().toString());
        assertNotNull(alpha.leftIcon.getDrawable());
        binding.searchButton.performClick();
        binding.searchView.setQuery("zet", false);
        assertEquals(1, binding.recyclerView.getAdapter().getItemCount());
        binding.searchView.setQuery("", false);

        alpha = row(binding, 1);
        alpha.toggleSwitch.performClick();
        assertTrue(dpm.isApplicationHidden(admin, "com.example.alpha"));
        assertTrue(shadowOf(dpm).wasPackageEverHidden("com.example.gone"));
        assertTrue(app.getSharedPreferences("HiddenAppsPrefs", 0).contains("com.example.alpha"));
        alpha.toggleSwitch.performClick();
        assertFalse(dpm.isApplicationHidden(admin, "com.example.alpha"));
        revokeAdmin();
        alpha.toggleSwitch.performClick();
        assertFalse(alpha.toggleSwitch.isChecked());
        alpha.rightIcon.performClick();
        Intent details = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.example.alpha"), details.getData());
    }

    /** Launches MainActivity and takes away the notification permission request it starts. */
    private MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction());
        return main;
    }

    /** makeDeviceOwner adds the admin twice (as active admin and as owner). */
    private void revokeAdmin() {
        shadowOf(dpm).setDeviceOwner(null);
        while (dpm.isAdminActive(admin)) {
            dpm.removeActiveAdmin(admin);
        }
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private int state() {
        return app.getSharedPreferences("RTFPreferences", 0).getInt("state", -1);
    }

    private void put(String key, Object value) {
        if (value instanceof Integer) {
            PreferenceStore.putInt(key, (Integer) value, app);
        } else {
            PreferenceStore.putString(key, (String) value, app);
        }
    }

    private void storeDisplayApp() {
        put("package1", DISPLAY);
        put("activity1", DISPLAY + ".Main");
        put("ecode", "A7");
        put("eposition", "P2");
    }

    private void assertLaunchedDisplayApp() {
        Intent launched = started();
        assertEquals(new ComponentName(DISPLAY, DISPLAY + ".Main"), launched.getComponent());
        assertEquals("A7", launched.getStringExtra("ecode"));
        assertEquals("P2", launched.getStringExtra("eposition"));
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(5);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void serveDisplayApp(byte[] bytes) throws Exception {
        put("url1", TestSupport.serve(server, "display.apk", bytes));
        put("checksum1", TestSupport.sha256(bytes));
    }

    /** What DownloadManager does for requestUpdateDownload: stores the APK, marks it done and broadcasts. */
    private void downloadUpdate(MainActivity main, byte[] apk) throws Exception {
        click(main, "Update this app");
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(main.downloadId);
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), apk);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, main.downloadId));
        ShadowLooper.idleMainLooper();
    }

    private static void tapCorners(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int r = decor.getWidth() - 1, b = decor.getHeight() - 1;
        for (int[] xy : new int[][]{{1, 1}, {r, 1}, {r, b}, {1, b}}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
        }
        ShadowLooper.idleMainLooper();
    }

    private static <T extends androidx.databinding.ViewDataBinding> T binding(Activity activity) {
        return DataBindingUtil.getBinding(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private static ItemSettingBinding row(ActivityListAppsBinding binding, int position) {
        RecyclerView recycler = binding.recyclerView;
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return ((AppListAdapter.AppViewHolder) recycler.findViewHolderForAdapterPosition(position)).getBinding();
    }

    private static void click(View view, String text) {
        assertEquals(text, ((TextView) view).getText().toString());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void click(Activity activity, String text) {
        click(find(activity, text), text);
    }

    private static View find(Object root, String text) {
        View view = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** The binding of the alert dialog on top, or null. */
    private static DetailBinding dialog(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        Fragment last = fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
        return last instanceof AlertDialogFragment ? DataBindingUtil.getBinding(last.requireView()) : null;
    }

    private static String message(FragmentActivity activity) {
        return text(dialog(activity), R.id.dialog_message);
    }

    /** The text of a dialog's TextView, or null when it is not shown. */
    private static String text(DetailBinding dialog, int id) {
        TextView view = dialog.getRoot().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
