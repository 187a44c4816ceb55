/*
 * Drives the app's single screen: on creation it starts MainService if it is not running, binds
 * InstallViewModel to the layout, asks for notification permission and, when launched with a
 * wipe_data extra, offers a factory reset behind a confirmation dialog. Install progress lives in
 * PreferenceStore keys (state, state_cnt, state_time, state_package, state_vc). onResume,
 * checkInstalledStateAndLaunch and installDownloadedApk read these keys and move them to the
 * configure step before handing the package to MainService.configureInstalledApp. An APK update
 * goes through DownloadManager: requestUpdateDownload enqueues it, downloadCompleteReceiver passes
 * the finished file to checkApkVersion, which checks its SHA-256 and then either offers installApk
 * or enqueues a DownloadAppWorker job that onInstallResult observes. A four-corner tap gesture
 * opens SettingsHideActivity while the admin receiver is active, and checkSystemUpdate uses
 * device-owner calls to report and accept pending system updates.
 */
package com.ralvinia.smartcircle.rdm;

import app.core.Analytics;
import app.core.InstallStep;
import app.core.InstallViewModel;
import app.core.PreferenceStore;
import app.databinding.ActivityMainBinding;
import ui.AlertDialogFragment;
import logging.AppLogger;

import android.Manifest;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.app.admin.SystemUpdatePolicy;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralvinia.smartcircle.rdm.ui.SettingsHideActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Also serves as the dialog listener for the missing-app dialog in launchDisplayApp, so pressing
 * OK there runs this class's onAccept download flow.
 */
public class MainActivity extends AppCompatActivity implements AlertDialogFragment.DialogListener {

    /**
     * Static and volatile so other classes and threads can read it without holding an instance; it
     * is set true only at the end of onResume, so an early return from onResume leaves it false.
     */
    public static volatile boolean isResumed = false;
    private ActivityMainBinding binding = null;

    private InstallViewModel viewModel;
    /**
     * Progress through the corner gesture: 0 means no corner accepted yet, 1 to 4 count the
     * corners accepted in order; reaching 4 opens the hidden settings check.
     */
    private int tapStage = 0;
    private int tapCount = 0;
    /**
     * Recorded on ACTION_DOWN only while tapCount is above zero; the corner logic itself uses the
     * raw coordinates of ACTION_UP.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;
    /**
     * Time in milliseconds of the last accepted corner tap; 0 means no sequence is running, which
     * lets the first corner start without any time limit.
     */
    private long tapStartTime = 0;

    /**
     * Registered in onCreate, because activity result launchers have to be registered before the
     * activity is started; installDownloadedApk launches it to open the unknown-sources settings
     * screen.
     */
    private ActivityResultLauncher<Intent> installLauncher;

    /**
     * Id returned by DownloadManager.enqueue in requestUpdateDownload; the receiver below ignores
     * completion broadcasts for any other id.
     */
    long downloadId;

    /**
     * Registered by requestUpdateDownload after it enqueues a download. For the matching id it
     * looks up the download's status, passes a successful file to checkApkVersion, and then
     * unregisters itself; broadcasts for other ids leave it registered.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to -1 when the broadcast carries no id, which then fails the comparison
            // with downloadId.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (id == downloadId) {
                DownloadManager.Query query = new DownloadManager.Query();
                // Filtering by a single id makes the cursor hold at most one row, so only the
                // first row is read.
                query.setFilterById(downloadId);
                Cursor c = ((DownloadManager) TheApp.Companion.getApp().getSystemService(DOWNLOAD_SERVICE)).query(query);
                if (c != null) {
                    if (c.moveToFirst()) {
                        int index = c.getColumnIndex(DownloadManager.COLUMN_STATUS);


                        if (c.getInt(index) == DownloadManager.STATUS_SUCCESSFUL) {
                            AppLogger.debug("Download Complete 4");

                            // The local URI has the file scheme, and Uri.getPath strips the scheme
                            // to give a filesystem path for File.
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            File apkFile = new File(Uri.parse(uriString).getPath());


                            checkApkVersion(context, apkFile);
                        }
                        c.close();
                    }
                }
                // Unregister receiver once we're done with it
                context.unregisterReceiver(downloadCompleteReceiver);
            }
        }
    };




    /**
     * Runs only from onNewIntent. An intent with the rdm extra always sends the task to the back.
     * Otherwise the first_install flag, which defaults to true, does so exactly once: the first
     * call clears the flag, and later calls without the extra leave the task in front.
     */
    private void handleIntent(Intent it) {
        if (it != null && it.hasExtra("rdm") ) {
            moveTaskToBack(true);
        } else {
            if (PreferenceStore.getBoolean("first_install", true, TheApp.Companion.getApp())) {
                PreferenceStore.putBoolean("first_install", false, TheApp.Companion.getApp());
                moveTaskToBack(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Recovery check for an install that has stalled. It runs only when the stored state is
        // not STATE_NO_ACTION and state_cnt has reached 10, so a count of 9 skips it entirely. If
        // state_package is installed, the state moves to configure and MainService takes over. If
        // not, the factory-reset view is shown.
        if (PreferenceStore.getInt("state", InstallStep.STATE_NO_ACTION.getCode(), TheApp.Companion.getApp()) != InstallStep.STATE_NO_ACTION.getCode()) {
            if (PreferenceStore.getInt("state_cnt", 0, TheApp.Companion.getApp()) >= 10) {

                String packageName = PreferenceStore.getString("state_package", "", this);

                boolean installed;

                // getPackageInfo throws for an unknown or empty package name, which lands in the
                // catch and counts as not installed.
                try {
                    PackageInfo pInfo = TheApp.Companion.getApp().getPackageManager().getPackageInfo(packageName, 0);
                    installed = pInfo != null;
                } catch (Exception e) {
                    installed = false;
                }

                if (installed) {
                    // Resetting state_cnt and state_time together with the state makes a later
                    // resume start counting from zero instead of running this branch again.
                    PreferenceStore.putInt("state", InstallStep.STATE_INSTALL_CONFIGURE.getCode(), TheApp.Companion.getApp());
                    PreferenceStore.putInt("state_cnt", 0, TheApp.Companion.getApp());
                    PreferenceStore.putLong("state_time", 0L, TheApp.Companion.getApp());

                    MainService.setStatusMessage(R.string.install_state_pending_display);

                    MainService.configureInstalledApp(this, packageName, false);
                    // Returning here skips setting isResumed, so the activity is not reported as
                    // resumed while configuration is handed off.
                    return;
                } else {
                    findViewById(R.id.reset_factory).setVisibility(View.VISIBLE);
                }
            }
        }


        isResumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the unregister call in onStop so the view model listens only while the
        // activity is visible.
        viewModel.registerListener();
    }

    @Override
    protected void onStop() {
        super.onStop();

        viewModel.unregisterListener();
    }

    /**
     * Builds the dialog without showing it; the caller must call show. The cancel button is always
     * enabled.
     */
    private AlertDialogFragment buildDialog(String title, String msg, AlertDialogFragment.DialogListener listener) {
        AlertDialogFragment af = new AlertDialogFragment();
        af.setTitle(title);
        af.setMessage(msg);
        af.setListener(listener);
        af.setShowCancel(true);

        return af;
    }

    private void installApk(File file) {

        // Only the name of the given file is used: the APK is looked up by that name inside this
        // app's external Downloads folder, which is where requestUpdateDownload saves it.
        File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.getName());
        // The authority is the package name plus .fileprovider, which has to match a FileProvider
        // declared in the manifest; the content URI lets the installer read a file that is private
        // to this app.
        Uri uri = FileProvider.getUriForFile(TheApp.Companion.getApp(), getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The two flags are separate bits, so adding them gives the same value as combining them
        // with OR.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Nothing happens on dismiss for dialogs that use the activity itself as listener.
     */
    @Override
    public void onDismiss() {

    }

    @Override
    public void onPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.vendor.example/privacy-policy"));
        startActivity(intent);
    }

    /**
     * First accept only: the agreement flag is still false, so it is set to true and
     * startDownloadService is called with an empty bundle, which does nothing if MainService is
     * already running. Every later accept enqueues the unique DownloadApp job. Because of KEEP, if
     * an unfinished DownloadApp job already exists, the new request is dropped.
     */
    @Override
    public void onAccept() {
        if (PreferenceStore.getBoolean("users_agreement_install_apk", false, TheApp.Companion.getApp())) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Worker input comes from the package1, url1 and checksum1 preferences; unset keys
            // pass empty strings.
            Data.Builder inputData = new Data.Builder();
            inputData.putString("packageName", PreferenceStore.getString("package1", "", TheApp.Companion.getApp()));
            inputData.putString("url", PreferenceStore.getString("url1", "", TheApp.Companion.getApp()));
            inputData.putString("sha256", PreferenceStore.getString("checksum1", "", TheApp.Companion.getApp()));
            inputData.putBoolean("showActivity", true);
            inputData.putBoolean("checkGPP", true);

            Analytics.logEvent("start_download_app", null);

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DownloadAppWorker.class)
                    .addTag("DownloadApp")
                    .setInputData(inputData.build())
                    .setConstraints(constraints)
                    .build();

            WorkManager.getInstance(TheApp.Companion.getApp())
                    .enqueueUniqueWork("DownloadApp", ExistingWorkPolicy.KEEP, workRequest);

        } else {


            PreferenceStore.putBoolean("users_agreement_install_apk", true, TheApp.Companion.getApp());

            Bundle args = new Bundle();
            startDownloadService(args);


        }
    }

    /**
     * 11221 is the request code requestUpdateDownload uses when it opens the unknown-sources
     * settings. If the user granted install permission there, the download is started again;
     * otherwise nothing happens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 11221 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                requestUpdateDownload();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to be called before the content view is set, which is why it comes before the data
        // binding call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        // The view model is attached to the binding and the binding gets this activity as
        // lifecycle owner, so LiveData in the layout updates only while the activity is active.
        viewModel = new ViewModelProvider(this).get(InstallViewModel.class);
        binding.setViewModel(viewModel);
        binding.setLifecycleOwner(this);
        binding.setActivity(this);

        AppLogger.debug("Create MainActivity");

        // Runs on every creation; startDownloadService itself skips starting when MainService is
        // already running.
        startDownloadService(null);


        installLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onInstallPermissionResult);
        requestNotificationPermission();

        Intent intent = getIntent();
        // A launch intent with this extra set to true triggers the reset dialog below; without it,
        // creation carries on normally.
        boolean wipeData = intent.getBooleanExtra("wipe_data", false);

        if(wipeData){
            AppLogger.debug("trying do wipe data reset ");
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            // Any app can start this activity with the extra, so the reset waits for the user's OK.
            buildDialog("Confirm", "Erase all data on this device?", new AlertDialogFragment.DialogListener() {
                @Override
                public void onDismiss() {
                }

                @Override
                public void onPrivacyPolicy() {
                }

                @Override
                public void onAccept() {
                    // API 34 and above use wipeDevice, API 28 to 33 use wipeData and also erase
                    // external storage, and below API 28 accepting the dialog does nothing. Both
                    // calls need device admin rights.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        dpm.wipeDevice(0);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        dpm.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE, "Reset factory by Admin");
                    }
                }
            }).show(getSupportFragmentManager(), "");
        }




    }

    /**
     * The result code is ignored: installDownloadedApk runs again and checks the install
     * permission itself, so it returns to the settings screen if the permission is still missing.
     */
    private void onInstallPermissionResult(ActivityResult result) {
        installDownloadedApk();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * The message depends only on whether this app is device owner; in both cases the dialog has
     * no cancel button.
     */
    private void showUpdateInstallResult(Context context) {
        DevicePolicyManager myDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isDeviceOwner = myDpm.isDeviceOwnerApp(getPackageName());
        if (!isDeviceOwner) {
            AlertDialogFragment af = new AlertDialogFragment();
            af.setTitle("");
            af.setMessage("Exists an update of Display App available but we can't install it, please install manually");
            af.setShowCancel(false);
            af.show(getSupportFragmentManager(), "");

        } else {
            AlertDialogFragment af = new AlertDialogFragment();
            af.setTitle("");
            af.setMessage("We'll update the display app");
            af.setShowCancel(false);
            af.show(getSupportFragmentManager(), "");

        }

    }

    private void showInstallResult(boolean installed) {
        AlertDialogFragment af = new AlertDialogFragment();
        af.setTitle("");
        af.setMessage(installed ? "We're using the latest version of Display App" : "Something wrong with the installation of app display, check if is installed");
        af.setShowCancel(false);
        af.show(getSupportFragmentManager(), "");
    }

    /**
     * Observer for the onlyCheckUpdate job enqueued in checkApkVersion. States that are not
     * finished are ignored. SUCCEEDED reads the is_update_app and installed outputs, and any other
     * finished state reports a failed install. For example, SUCCEEDED with is_update_app true and
     * installed false goes to showInstallResult(false).
     */
    private void onInstallResult(Context context, WorkInfo workInfo) {
        // Null once the finished request has been pruned.
        if (workInfo == null) {
            return;
        }
        AppLogger.debug("Installed from Activity result %s", workInfo.getState());

        if (workInfo.getState().isFinished()) {

            boolean installed = false;
            // LiveData observers run on the main thread, so setValue can be called directly here
            // to turn off the enabled flag in the view model.
            viewModel.getEnabledData().setValue(false);
            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {

                final boolean updateApp = workInfo.getOutputData().getBoolean("is_update_app", false);
                installed = workInfo.getOutputData().getBoolean("installed", false);


                // The update dialog appears only when both outputs are true; every other output
                // pair goes to showInstallResult with the installed flag.
                if (updateApp && installed) {
                    runOnUiThread(() -> showUpdateInstallResult(context));

                } else {


                    // installed is reassigned above, so it cannot be captured by the lambda; this
                    // final copy can.
                    final boolean finalInstalled = installed;


                    runOnUiThread(() -> showInstallResult(finalInstalled));


                }

            } else {
                runOnUiThread(() -> showInstallResult(false));
            }
        }

    }

    /**
     * Static entry that lets the anonymous listener in checkApkVersion reach the private
     * installApk.
     */
    static void installApkFromFile(MainActivity mainActivity, File file) {
        mainActivity.installApk(file);
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes written unsigned: {0x0a,
     * (byte) 0xff} gives 0aff. A SHA-256 digest of 32 bytes gives 64 characters, and an empty
     * array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }


    /**
     * Nothing happens when the file cannot be parsed as an APK, because getPackageArchiveInfo then
     * returns null. Otherwise the file's hash is compared with the provisioning checksum first,
     * and only a file that passes reaches the version decision.
     */
    public void checkApkVersion(Context context, File file) {

        AppLogger.debug("checkApkVersion");

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (packageInfo != null) {

            int versionCode;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The cast keeps only the low 32 bits of the long version code, which matches the
                // int versionCode field on older releases.
                versionCode = (int) packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;

            }


            MessageDigest digest = null;
            try {
                // Every Java platform has to provide SHA-256, so this catch turns a case that
                // cannot occur into an unchecked exception.
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }



            try (InputStream fis = new FileInputStream(file)) {
                int n = 0;
                byte[] buffer = new byte[8192];
                // Hashes the file in 8 KB blocks, so a large APK is never held in memory all at
                // once.
                while ((n = fis.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                }
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            String checksum = bytesToHex(digest.digest());
            AppLogger.debug("checksum -> " + checksum);

            // Only logs the hash of this app's own installed APK next to the downloaded one; the
            // comparison below does not use it.
            AppLogger.debug("checksum2 -> " + computeApkChecksum(context));

            // A download location given at provisioning came with the checksum of its package.
            String expected = PreferenceStore.getString("PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM", "", context);
            // An empty stored checksum skips the check. The comparison ignores case, so a stored
            // value written in uppercase hex still matches the lowercase output of bytesToHex.
            if (!expected.isEmpty() && !expected.equalsIgnoreCase(checksum)) {
                AlertDialogFragment af = new AlertDialogFragment();
                af.setMessage(AppPermissionHelper.getStateMessage(InstallStep.STATE_INSTALL_CHECKSUM_ERROR.getCode()));
                af.setShowCancel(false);
                af.show(getSupportFragmentManager(), "");
                return;
            }

            // Offer the install only when the downloaded version code is above 151
            if (versionCode > 151) {
                AppLogger.debug("We need to install");

                // Install the APK

                AlertDialogFragment af = new AlertDialogFragment();
                af.setTitle("Confirm");
                af.setMessage(getString(R.string.do_you_want_to_install_the_app));
                af.setListener(new AlertDialogFragment.DialogListener() {
                    @Override
                    public void onDismiss() {
                        af.dismiss();
                    }

                    @Override
                    public void onPrivacyPolicy() {
                    }

                    @Override
                    public void onAccept() {
                        // installApk looks the APK up by this file's name in the external
                        // Downloads folder, the same place the DownloadManager request saved it.
                        MainActivity.installApkFromFile(MainActivity.this, file);
                    }
                });
                af.setShowCancel(true);
                af.show(getSupportFragmentManager(), "");
                return;

            } else {
                AppLogger.debug("We don't need to install");
                AlertDialogFragment af = new AlertDialogFragment();
                af.setTitle("");
                af.setMessage(getString(R.string.we_dont_instal_apk));
                af.setShowCancel(false);
                // Shows the notice and then, without waiting for it, queues a DownloadAppWorker
                // run with onlyCheckUpdate set.
                af.show(getSupportFragmentManager(), "");


                // Build and start DownloadAppWorker
                Constraints.Builder constraintsBuilder =
                        new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED);
                Data.Builder dataBuilder = new Data.Builder();
                dataBuilder.putString("packageName", PreferenceStore.getString("package1", "", TheApp.Companion.getApp()));
                dataBuilder.putString("url", PreferenceStore.getString("url1", "", TheApp.Companion.getApp()));
                dataBuilder.putString("sha256", PreferenceStore.getString("checksum1", "", TheApp.Companion.getApp()));
                dataBuilder.putBoolean("showActivity", true);
                dataBuilder.putBoolean("checkGPP", true);
                dataBuilder.putBoolean("onlyCheckUpdate", true);

                Analytics.logEvent("start_download_app", null);

                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DownloadAppWorker.class)
                        .addTag("DownloadApp")
                        .setInputData(dataBuilder.build())
                        .setConstraints(constraintsBuilder.build())
                        .build();

                WorkManager.getInstance(TheApp.Companion.getApp())
                        .enqueueUniqueWork("DownloadApp", ExistingWorkPolicy.KEEP, workRequest);

                // The observer is tied to this activity's lifecycle, so it stops once the activity
                // is destroyed. It can receive null when WorkManager holds no work under this
                // request id, which onInstallResult returns on.
                WorkManager.getInstance(this)
                        .getWorkInfoByIdLiveData(workRequest.getId())
                        .observe(
                                this,
                                workInfo -> onInstallResult(context, workInfo)
                        );


            }

        }
    }


    // Tapping the four corners in turn (top-left, top-right, bottom-right, bottom-left),
    // each within 1.5 s of the previous one, opens the hidden settings when admin is active
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The gesture only watches events and never consumes them. Corner zones are one third of
        // the decor view's width and height: left and top bands are measured from screen
        // coordinate 0, right and bottom bands from the view's edges. For a 1080 by 1920 view at
        // the origin, w0 is 356 and h0 is 633, so (100,100), (1000,100), (1000,1800), (100,1800)
        // in that order is a valid sequence.
        long currentTimeMillis = System.currentTimeMillis();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && tapCount > 0) {
            touchDownX = (int) event.getRawX();
            touchDownY = (int) event.getRawY();
        } else if (MotionEvent.ACTION_UP == event.getActionMasked()) {
            Window window = getWindow();
            View view = window.getDecorView();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int l = location[0];
            int t = location[1];
            int r = l + view.getWidth();
            int b = t + view.getHeight();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            int w0 = (int) (view.getWidth() * 0.33);
            int h0 = (int) (view.getHeight() * 0.33);
            if (x <= w0 && x >= 0 && y <= h0 && y >= 0) {
                // A top-left tap starts a sequence only from stage 0. The same tap in the middle
                // of a sequence resets everything, so the user has to tap top-left again to start
                // over.
                if (tapStage == 0 && (tapStartTime == 0 || (currentTimeMillis - tapStartTime < 1500))) {
                    tapStage = 1;
                    tapStartTime = currentTimeMillis;
                } else {
                    tapStage = 0;
                    tapCount = 0;
                    tapStartTime = 0;
                }
            } else if (x >= r - w0 && x <= r && y <= h0 && y >= 0) {
                // Each later corner must follow the previous stage within 1500 ms of the last
                // accepted tap, and each accepted tap restarts that timer. For example, with taps
                // at 0 ms and 1400 ms the second is accepted, but at 1600 ms the whole state
                // resets.
                if (tapStage == 1 && currentTimeMillis - tapStartTime < 1500) {
                    tapStage = 2;
                    tapStartTime = currentTimeMillis;
                } else {
                    tapStage = 0;
                    tapCount = 0;
                    tapStartTime = 0;
                }
            } else if (x >= r - w0 && x <= r && y >= b - h0 && y <= b) {
                if (tapStage == 2 && currentTimeMillis - tapStartTime < 1500) {
                    tapStage = 3;
                    tapStartTime = currentTimeMillis;
                } else {
                    tapStage = 0;
                    tapCount = 0;
                    tapStartTime = 0;
                }
            } else if (x <= w0 && x >= 0 && y >= b - h0 && y <= b) {
                if (tapStage == 3 && currentTimeMillis - tapStartTime < 1500) {
                    tapStage = 4;
                    tapStartTime = currentTimeMillis;
                } else {
                    tapStage = 0;
                    tapCount = 0;
                    tapStartTime = 0;
                }
            } else {
                tapStage = 0;
                tapCount = 0;
                tapStartTime = 0;
            }

            // The counters are cleared before the admin check, so the next gesture starts fresh
            // even if the check below throws.
            if (tapStage == 4 || tapCount >= 5) {
                tapStage = 0;
                tapCount = 0;
                tapStartTime = 0;


                try {

                    Context context = getApplicationContext();
                    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName adminComponent = new ComponentName(context, AdminModeReceiver.class);

                    // Only an active admin receiver opens the hidden settings; otherwise the
                    // attempt is only logged as an analytics event.
                    boolean isActive = dpm.isAdminActive(adminComponent);

                    if (isActive) {
                        Analytics.logEvent("open_settings_admin_mode", null);

                        startActivity(new Intent(this, SettingsHideActivity.class));

                    } else {
                        Analytics.logEvent("try_open_settings_admin_mode", null);
                    }


                } catch (Exception e) {

                    AppLogger.logException(e);
                }
            }
        }

        // Always forwards the event, so views underneath still get normal touches while the
        // gesture is tracked.
        return super.dispatchTouchEvent(event);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog shows the raw status string. Accepting opens a settings activity of another app
     * by explicit package and class name.
     */
    private void showSystemUpdateDialog(Context context, String updateState) {
        AlertDialogFragment af = new AlertDialogFragment();
        af.setTitle(getString(R.string.updat_available));
        af.setMessage("System update available: " + updateState);
        af.setShowCancel(true);
        af.setAcceptText(getString(R.string.update));
        af.setListener(new AlertDialogFragment.DialogListener() {
            @Override
            public void onDismiss() {

            }

            @Override
            public void onPrivacyPolicy() {
            }

            @Override
            public void onAccept() {
                Intent intent = new Intent();
                intent.setClassName("com.xiaomi.account", "com.xiaomi.account.ui.AccountSettingsActivity");
                startActivity(intent);
            }
        });
        af.show(getSupportFragmentManager(), "");
    }

    /**
     * Notification permission has to be requested at runtime only from API 33. It is not asked for
     * again once granted, and 1001 ties the answer to onRequestPermissionsResult.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // An empty result array, which happens when the request is interrupted, is treated as
            // a denial and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                // Permission denied
                showToast("Notification permission denied");
            }
        }
    }




    /**
     * Starts MainService only when it is not already running. A null bundle (from onCreate) adds
     * no extras, and the empty bundle from onAccept adds none either. Any failure is logged and
     * not thrown.
     */
    private void startDownloadService(Bundle savedInstanceState) {


        try {


            if (!ServiceUtils.isServiceRunning(this, MainService.class)) {

                // Called before the start intent is sent, so the service is prepared before it
                // receives the intent.
                MainService.prepareStart();

                Intent it = new Intent(this, MainService.class);
                if (savedInstanceState != null) {
                    it.putExtras(savedInstanceState);
                }

                // From API 26 a background-capable start has to go through startForegroundService,
                // and the service must then move itself to the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(it);
                } else {
                    startService(it);
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * As device owner it first lifts the restriction on unknown sources. On API 26 and above
     * without install permission, it sends the user to settings with request code 11221 and stops;
     * onActivityResult comes back here once permission is granted. Otherwise it downloads the APK
     * and waits for downloadCompleteReceiver.
     */
    public void requestUpdateDownload() {
        DevicePolicyManager myDpm = (DevicePolicyManager) TheApp.Companion.getApp().getSystemService(Context.DEVICE_POLICY_SERVICE);

        boolean isDeviceOwner = myDpm.isDeviceOwnerApp(getPackageName());


        if (isDeviceOwner) {
            myDpm.clearUserRestriction(new ComponentName(this, AdminModeReceiver.class), UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean isInstallPermissionEnabled = getPackageManager().canRequestPackageInstalls();

            if (!isInstallPermissionEnabled) {

                buildDialog("Permission needed", "Please allow the app to install packages", new AlertDialogFragment.DialogListener() {
                    @Override
                    public void onDismiss() {

                    }

                    @Override
                    public void onPrivacyPolicy() {

                    }

                    @Override
                    public void onAccept() {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 11221);

                    }
                }).show(getSupportFragmentManager(), "");


                return;


            }
        }

        // The provisioning download location wins; when it is empty, a fixed fallback address is
        // used.
        String apkUrl = PreferenceStore.getString("PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION", "", this);


        System.out.println("apkUrl -> " + apkUrl);
        if (TextUtils.isEmpty(apkUrl)) {

            apkUrl = "https://downloads.vendor.example/rdm4-v1";
        }


        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setTitle(getString(R.string.update_display_app));
        request.setDescription("Verifying update app...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // The file goes into this app's external Downloads folder, which is the folder installApk
        // searches by name.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "my_update.apk");
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // downloadId is stored before the receiver is registered, so any completion the receiver
        // sees is compared against this request.
        downloadId = manager.enqueue(request);

        // Marks the view model as busy; onInstallResult sets the flag back to false once a job
        // finishes.
        viewModel.getEnabledData().setValue(true);


        // The receiver unregisters itself after the matching download completes, so each call to
        // this method registers it again.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));


    }

    /**
     * Does nothing useful unless this app is device owner: otherwise it shows a not-owner notice.
     * As owner below API 26 it shows nothing. From API 26 it reports a pending system update,
     * falls back to checkMiuiUpdate for one manufacturer, or says no updates are available.
     */
    public void checkSystemUpdate() {
        Context context = TheApp.Companion.getApp();
        DevicePolicyManager myDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        boolean isDeviceOwner = myDpm.isDeviceOwnerApp(getPackageName());


        if (isDeviceOwner) {
            // One-element arrays let the anonymous listener capture holders whose contents are
            // filled in later inside the version check.
            final DevicePolicyManager[] dpm = {null};
            final ComponentName[] adminReceiverComponentName = {null};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dpm[0] = myDpm;
                adminReceiverComponentName[0] = new ComponentName(this, AdminModeReceiver.class);

                SystemUpdateInfo updateInfo = dpm[0].getPendingSystemUpdate(adminReceiverComponentName[0]);

                if (null != updateInfo) {
                    long updateReceivedTime = updateInfo.getReceivedTime();
                    AlertDialogFragment af = new AlertDialogFragment();
                    af.setTitle(getString(R.string.updat_available));
                    // getReceivedTime is milliseconds since the epoch, shown as a plain number.
                    af.setMessage("System update available: " + updateReceivedTime);
                    af.setShowCancel(true);
                    af.setAcceptText(getString(R.string.update));
                    af.setListener(new AlertDialogFragment.DialogListener() {
                        @Override
                        public void onDismiss() {

                        }

                        @Override
                        public void onPrivacyPolicy() {
                        }

                        @Override
                        public void onAccept() {
                            SystemUpdatePolicy otaPolicy = SystemUpdatePolicy.createAutomaticInstallPolicy();
                            // Accepting switches the device to automatic system update
                            // installation; this is the only place that sets the policy from a
                            // user choice.
                            dpm[0].setSystemUpdatePolicy(adminReceiverComponentName[0], otaPolicy);

                        }
                    });
                    af.show(getSupportFragmentManager(), "");
                } else {

                    // No system update available

                    if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                        checkMiuiUpdate(myDpm, adminReceiverComponentName[0]);
                    }
                    else {
                        AlertDialogFragment af = new AlertDialogFragment();
                        af.setMessage(getString(R.string.no_updates_available));
                        af.setShowCancel(false);
                        af.show(getSupportFragmentManager(), "");
                    }

                }


            }


        } else {
            AlertDialogFragment af = new AlertDialogFragment();
            af.setMessage(getString(R.string.not_device_owner));
            af.setShowCancel(false);
            af.show(getSupportFragmentManager(), "");
        }


    }

    /**
     * Sets an automatic install policy first, then reports the first status it can find: the
     * global setting, then the secure setting, then the build incremental property read through
     * getprop. Only a failure of that last step shows the no-updates dialog.
     */
    public void checkMiuiUpdate(DevicePolicyManager dpm, ComponentName adminComponent) {
        ContentResolver contentResolver = getContentResolver();
        String sysStatus = Settings.Global.getString(contentResolver, "sys.update_status");
        String miuiStatus = Settings.Secure.getString(contentResolver, "miui_update_status");

        // setSystemUpdatePolicy exists from API 23; an error from it is logged so the status
        // lookup still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                SystemUpdatePolicy otaPolicy = SystemUpdatePolicy.createAutomaticInstallPolicy();
                dpm.setSystemUpdatePolicy(adminComponent, otaPolicy);

            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }

        if (sysStatus != null) {
            AppLogger.tag("UPDATE_CHECK").info("System update status: %s", sysStatus);
            showSystemUpdateDialog(this, sysStatus);
        } else {
            AppLogger.tag("UPDATE_CHECK").warn("Could not retrieve update status.");

            // Fallback or alternative approach
            if (miuiStatus != null) {
                AppLogger.tag("UPDATE_CHECK").info("MIUI update status: %s", miuiStatus);
                showSystemUpdateDialog(this, miuiStatus);
            } else {
                AppLogger.tag("UPDATE_CHECK").warn("No MIUI update info found.");
                try {
                    // readLine returns null when the command prints nothing, and the dialog then
                    // shows the word null as its status.
                    Process process = Runtime.getRuntime().exec("getprop ro.build.version.incremental");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String version = reader.readLine();
                    AppLogger.tag("UPDATE_CHECK").info("Current update version: %s", version);
                    showSystemUpdateDialog(this, version);

                } catch (Exception e) {
                    AppLogger.tag("UPDATE_CHECK").warn("Error checking update: %s", e.getMessage());

                    AlertDialogFragment af = new AlertDialogFragment();
                    af.setMessage(getString(R.string.no_updates_available));
                    af.setShowCancel(false);
                    af.show(getSupportFragmentManager(), "");

                }
            }
        }
    }

    /**
     * Hashes this app's own installed APK, found through getPackageCodePath, and returns it in the
     * same lowercase hex form as bytesToHex. Any failure prints the stack trace and returns null.
     */
    public String computeApkChecksum(Context context) {
        String apkPath;
        try {
            apkPath = context.getPackageCodePath(); // The path to your app's APK
            File apkFile = new File(apkPath);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream fis = new FileInputStream(apkFile);
            byte[] byteArray = new byte[8192];
            int bytesCount;

            while ((bytesCount = fis.read(byteArray)) > 0) {
                digest.update(byteArray, 0, bytesCount);
            }

            fis.close();

            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            String checksum = sb.toString();




            return checksum;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Same installed check as onResume, but it passes true to configureInstalledApp and does not
     * depend on state_cnt. When the package is missing it opens a fixed web page instead. All
     * exceptions are logged.
     */
    public void checkInstalledStateAndLaunch() {
        try {
            String packageName = PreferenceStore.getString("state_package", "", this);

            boolean installed;

            try {
                PackageInfo pInfo = TheApp.Companion.getApp().getPackageManager().getPackageInfo(packageName, 0);
                installed = pInfo != null;
            } catch (Exception e) {
                installed = false;
            }

            if (installed) {
                PreferenceStore.putInt("state", InstallStep.STATE_INSTALL_CONFIGURE.getCode(), TheApp.Companion.getApp());
                PreferenceStore.putInt("state_cnt", 0, TheApp.Companion.getApp());
                PreferenceStore.putLong("state_time", 0L, TheApp.Companion.getApp());

                MainService.setStatusMessage(R.string.install_state_pending_display);

                MainService.configureInstalledApp(this, packageName, true);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/apps")));
            }

        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Opens the configured display app. An empty package name stops with a toast. One manufacturer
     * and package pair is opened through a custom scheme. A package that is not installed shows a
     * dialog whose OK runs this activity's onAccept download flow. Any failure while launching
     * falls back to the custom scheme.
     */
    public void launchDisplayApp() {
        Context context;
        String activityName;
        String packageName;
        try {

            context = getApplicationContext();

            activityName = PreferenceStore.getString("activity1", "", context);
            packageName = PreferenceStore.getString("package1", "", context);



            System.out.println("The activity ->  " + activityName);

            if(TextUtils.isEmpty(packageName)){
                showToast("Package name for Display App was not provided on the QR, please download manually from Google Play");
                return;
            }

            System.out.println("The Package ->  " + packageName);
            System.out.println("The ecode ->  " + PreferenceStore.getString("ecode", "", this));
            System.out.println("The eposition ->  " + PreferenceStore.getString("eposition", "", this));
        } catch (Exception e) {
            AppLogger.logException(e);
            return;
        }

        try {

            // This shortcut applies only when both the manufacturer and the exact package and
            // activity pair match; every other case goes through the normal launch below.
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") || Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
                if (packageName.equalsIgnoreCase("net.smartcircle.display4") && activityName.equalsIgnoreCase("net.smartcircle.display4.activities.IconActivity")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setData(Uri.parse("scapp://open"));
                    startActivity(intent);


                    Analytics.logEvent("open_display_app", null);

                    return;

                }
            }

            if(!AppPermissionHelper.isPackageInstalled(PreferenceStore.getString("package1", "", context))){
                AlertDialogFragment af = new AlertDialogFragment();
                af.setTitle(getString(R.string.dialog_missing_app));
                af.setMessage(getString(R.string.click_ok_install_apk));
                af.setListener(this);
                af.setShowCancel(true);
                af.show(getSupportFragmentManager(), "");

                return;
            }


            Intent intent;
            // A stored activity name gives an explicit component. Without one, the package's
            // launcher intent is used, which is null when the package has no launcher activity,
            // and then nothing is started.
            if (!TextUtils.isEmpty(activityName)) {
                intent = new Intent();
                ComponentName cn = new ComponentName(packageName, activityName);
                intent.setComponent(cn);

            } else {
                intent = getPackageManager().getLaunchIntentForPackage(packageName);
            }

            if (intent != null) {

                String ecode = PreferenceStore.getString("ecode", "", this);
                // ecode and eposition are attached only when non-empty, so the target app never
                // receives empty strings for them.
                if (!TextUtils.isEmpty(ecode)) {
                    intent.putExtra("ecode", ecode);
                }

                String eposition = PreferenceStore.getString("eposition", "", this);
                if (!TextUtils.isEmpty(eposition)) {
                    intent.putExtra("eposition", eposition);
                }


                Bundle params = new Bundle();
                params.putBoolean("rdm", true);
                params.putString("package", packageName);
                params.putString("activity", activityName);
                params.putString("ecode", ecode);
                params.putString("eposition", eposition);

                Analytics.logEvent("open_display_app", null);

                // NEW_TASK is required because the intent is started from the application context
                // rather than an activity; REORDER_TO_FRONT brings an existing instance forward
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);

            }
        } catch (Exception e) {
            AppLogger.logException(e);


            // Fallback through the custom scheme after any launch failure; if no app handles it,
            // that error is only logged.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse("scapp://open"));

                startActivity(intent);

            } catch (Exception ex) {
                AppLogger.logException(ex);
            }


        }
    }




    /**
     * Public entry to the same browser action as the dialog callback.
     */
    public void openPrivacyPolicy() {
        onPrivacyPolicy();
    }

    /**
     * Skips the install when state_package is already installed at or above state_vc: for example
     * state_vc 200 with version 201 installed moves straight to configure, while 199 continues.
     * Otherwise it copies files/app.apk into cache/apks and starts the package installer, first
     * sending the user to the install-permission screen if needed.
     */
    public void installDownloadedApk() {
        try {
            long installedVc = PreferenceStore.getLong("state_vc", -1L, this);
            String packageName = PreferenceStore.getString("state_package", "", this);

            // -1 marks that no target version was stored; an empty package name also skips the
            // check, because there is nothing to compare.
            if (installedVc != -1 && !packageName.isEmpty()) {
                try {
                    PackageInfo pInfo = TheApp.Companion.getApp().getPackageManager().getPackageInfo(packageName, 0);
                    // Below API 28 only the int versionCode is available; from API 28 the long
                    // version code is compared.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        if (pInfo != null && pInfo.versionCode >= installedVc) {
                            PreferenceStore.putInt("state", InstallStep.STATE_INSTALL_CONFIGURE.getCode(), TheApp.Companion.getApp());
                            PreferenceStore.putInt("state_cnt", 0, TheApp.Companion.getApp());
                            PreferenceStore.putLong("state_time", 0L, TheApp.Companion.getApp());

                            MainService.setStatusMessage(R.string.install_state_pending_display);

                            MainService.configureInstalledApp(this, packageName, true);
                            return;
                        }
                    } else {
                        if (pInfo != null && pInfo.getLongVersionCode() >= installedVc) {
                            PreferenceStore.putInt("state", InstallStep.STATE_INSTALL_CONFIGURE.getCode(), TheApp.Companion.getApp());
                            PreferenceStore.putInt("state_cnt", 0, TheApp.Companion.getApp());
                            PreferenceStore.putLong("state_time", 0L, TheApp.Companion.getApp());

                            MainService.setStatusMessage(R.string.install_state_pending_display);

                            MainService.configureInstalledApp(this, packageName, true);
                            return;
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Get the local APK file
            File apkFile = new File(getFilesDir(), "app.apk");

            // Copy the APK into the "apks" folder of the cache directory
            File publicApkFile = new File(new File(TheApp.Companion.getApp().getCacheDir(), "apks"), apkFile.getName());
            // The cache directory already exists, so mkdir only has to create the single apks
            // level.
            if (!publicApkFile.getParentFile().exists()) {
                publicApkFile.getParentFile().mkdir();
            }

            // Overwrites any earlier copy. A missing source file raises FileNotFoundException, an
            // IOException, which is logged and ends the method before any install intent is sent.
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = new FileOutputStream(publicApkFile)) {
                byte[] buffer = new byte[10 * 1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } catch (IOException e) {
                AppLogger.logException(e);
                AppLogger.error("Exception  -> %s", e.getLocalizedMessage());
                return;
            }

            // Below API 23 the method stops after the copy and starts no installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppLogger.debug("1");

                if (checkSelfPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED) {
                    // We have permission to install packages

                    AppLogger.debug("2");


                    // The hard-coded authority has to match the FileProvider declared in the
                    // manifest, or getUriForFile throws and the outer catch logs it.
                    Uri apkUri = FileProvider.getUriForFile(TheApp.Companion.getApp(), "com.ralvinia.smartcircle.rdm.fileprovider", publicApkFile);


                    // The read grant goes directly to the system package installer, in addition to
                    // the flag on the intent, so it can open the content URI.
                    TheApp.Companion.getApp().grantUriPermission(
                            "com.google.android.packageinstaller", // Package installer
                            apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Proceed with the installation
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    AppLogger.debug("3");

                    // Request the permission

                    try {
                        AppLogger.debug("4");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            AppLogger.debug("5");

                            if (!getPackageManager().canRequestPackageInstalls()) {

                                AppLogger.debug("6");

                                // Ask for permission to install apps
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                intent.setData(Uri.parse("package:com.ralvinia.smartcircle.rdm"));
                                // The launcher's callback, onInstallPermissionResult, calls this
                                // method again, so the install resumes after the user returns from
                                // settings.
                                installLauncher.launch(intent);
                                return;
                            }
                        }

                        AppLogger.debug("7");

                        // Reached on API 23 to 25, or on API 26 and above when the app may already
                        // request installs.
                        Uri apkUri = FileProvider.getUriForFile(TheApp.Companion.getApp(), "com.ralvinia.smartcircle.rdm.fileprovider", publicApkFile);


                        TheApp.Companion.getApp().grantUriPermission(
                                "com.google.android.packageinstaller", // Package installer
                                apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Proceed with the installation
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (SecurityException se) {

                        AppLogger.debug("8");

                        AppLogger.logException(se);

                        try {

                            AppLogger.debug("9");

                            // If starting the installer throws SecurityException, the store app is
                            // opened for the package; without a store app,
                            // ActivityNotFoundException falls through to the store's web page.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

                            intent.setPackage("com.android.vending");
                            startActivity(intent);

                        } catch (ActivityNotFoundException e) {

                            AppLogger.debug("10");

                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }
}
