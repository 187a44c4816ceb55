/*
 * Runs the app install flow inside a provisioning compliance screen. On creation it queues a
 * unique "DownloadApp" work request built from the stored slot-1 package, URL and checksum, and
 * shows InstallFragment. If the Play Store package is installed it asks SafetyNet whether app
 * verification is on and switches to a permission rationale fragment when it is. Fragments report
 * back under "callbackFragment": step 1 queues the download again in install-only mode and shows
 * progress, and any other step finishes. InstallViewModel carries a flag and the install state;
 * end states finish with RESULT_OK, and a successful download starts MainService.
 */
package com.ralvinia.smartcircle.rdm;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;

import logging.AppLogger;
import app.core.InstallFragment;
import app.core.InstallStep;
import app.core.InstallViewModel;
import app.core.PermissionRationaleFragment;
import app.core.PreferenceStore;
import databinding.AdminPolicyComplianceBinding;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

public class AdminPolicyComplianceActivity extends AppCompatActivity {
    private AdminPolicyComplianceBinding binding;

    private InstallViewModel viewModel;

    /**
     * A missing "step" counts as 1. "skip" starts the service and then the step is still
     * evaluated: {step: 2, skip: true} starts MainService and then finishes.
     */
    private void handleFragmentResult(String requestKey, Bundle result) {
        int installStep = result.getInt("step", 1);

        boolean skip = result.getBoolean("skip", false);
        if (skip) {
            startMainService();
        }

        if (installStep == 1) {
            // With KEEP, if the request queued in onCreate is still waiting or running, this
            // install-only request is dropped and the earlier one continues.
            enqueueDownload(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, InstallProgressFragment.class, null).commit();
        } else {
            finishWithOk();
        }
    }

    private void onInstallStateChanged(Integer newStatus) {
        AppLogger.debug("Listening variable on Activity  -> %s", newStatus);
        // The success code and all four error codes end with RESULT_OK, so the result code alone
        // does not tell success from failure.
        if (newStatus == InstallStep.STATE_INSTALL_COMPLETED.getCode()
                || newStatus == InstallStep.STATE_INSTALL_DOWNLOAD_ERROR.getCode()
                || newStatus == InstallStep.STATE_INSTALL_CHECKSUM_ERROR.getCode()
                || newStatus == InstallStep.STATE_INSTALL_CONFIGURE_ERROR.getCode()
                || newStatus == InstallStep.STATE_INSTALL_PM_ERROR.getCode()) {
            finishWithOk();
        }
    }

    private void onDownloadFinished(List<WorkInfo> workInfoList) {
        // Looks only at the first entry; the list is empty before the request is stored and after it is pruned.
        if (workInfoList.isEmpty()) {
            return;
        }
        AppLogger.debug("Finished download %s", workInfoList.get(0).getState());
        // Only a SUCCEEDED first entry acts. Failed or cancelled work does nothing here, and
        // "warning_gpp" can only set the flag, never clear it.
        if (workInfoList.get(0).getState() == WorkInfo.State.SUCCEEDED) {
            if (workInfoList.get(0).getOutputData().getBoolean("warning_gpp", false)) {
                viewModel.setFlag(true);
            }

            // Each enqueueDownload call adds another observer, so this can run more than once; the
            // isRunning check in startMainService prevents a second start.
            startMainService();
        }
    }

    private void observeCompliance() {
        SafetyNet.getClient(this).isVerifyAppsEnabled().addOnCompleteListener(this::applyComplianceResult);
    }

    private void applyComplianceResult(Task<SafetyNetApi.VerifyAppsUserResponse> task) {
        if (task.isSuccessful()) {
            SafetyNetApi.VerifyAppsUserResponse result = task.getResult();
            // The flag mirrors the verify-apps setting; a failed query sets it to false below.
            viewModel.setFlag(result.isVerifyAppsEnabled());
            if (result.isVerifyAppsEnabled()) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, PermissionRationaleFragment.class, null).commit();
            }
        } else {
            viewModel.setFlag(false);
        }
    }

    /**
     * Reads the slot-1 values, using "" when a key is missing, and requires a connected network
     * before the worker runs. A null onlyInstall fails to unbox in putBoolean, and the catch logs
     * it with nothing queued.
     */
    public void enqueueDownload(Boolean onlyInstall) {
        try {
            Constraints.Builder constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED);

            Data.Builder dataBuilder = new Data.Builder();
            String packageName = PreferenceStore.getString("package1", "", TheApp.Companion.getApp());
            dataBuilder.putString("packageName", packageName);
            dataBuilder.putString("url", PreferenceStore.getString("url1", "", TheApp.Companion.getApp()));
            dataBuilder.putString("sha256", PreferenceStore.getString("checksum1", "", TheApp.Companion.getApp()));
            dataBuilder.putBoolean("showActivity", false);
            dataBuilder.putBoolean("checkGPP", true);
            dataBuilder.putBoolean("onlyInstall", onlyInstall);


            OneTimeWorkRequest downloadWorkRequest = new OneTimeWorkRequest.Builder(DownloadAppWorker.class)
                    .addTag("DownloadApp")
                    .setInputData(dataBuilder.build())
                    .setConstraints(constraints.build())
                    .build();

            // The unique name "DownloadApp" together with KEEP means only one such request is
            // active at a time.
            WorkManager.getInstance(TheApp.Companion.getApp()).enqueueUniqueWork(
                    "DownloadApp",
                    ExistingWorkPolicy.KEEP, downloadWorkRequest);

            // The observer is tied to this activity's lifecycle, so it is removed when the
            // activity is destroyed.
            WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData("DownloadApp").observe(
                    this,
                    workInfoList -> onDownloadFinished(workInfoList)
            );
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
    }

    /**
     * The service is started through the application context, and on O and later as a foreground
     * service.
     */
    public void startMainService() {
        try {
            if (!MainService.isRunning()) {
                MainService.initHandler();
                Intent service = new Intent(TheApp.Companion.getApp(), MainService.class);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    TheApp.Companion.getApp().startService(service);
                } else {
                    TheApp.Companion.getApp().startForegroundService(service);
                }
            }
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
    }

    public void finishWithOk() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding and the view model are set up first because every listener registered below
        // uses the view model.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_admin_policy_compliance);
        viewModel = new ViewModelProvider(this).get(InstallViewModel.class);
        binding.setActivity(this);
        // Runs only on a fresh creation, not when the activity is recreated from saved state.
        if (savedInstanceState == null && AppPermissionHelper.isManagedProfileCompat(this)) {
            AppPermissionHelper.configureManagedProfile(this);
        }
        getSupportFragmentManager().setFragmentResultListener(
                "callbackFragment",
                this,
                (key, result) -> handleFragmentResult(key, result));
        // With no Play Store package there is no SafetyNet call, and the flag is cleared at once.
        if (AppPermissionHelper.isPackageInstalled("com.android.vending")) {
            observeCompliance();
        } else {
            viewModel.setFlag(false);
        }
        viewModel.getStateData().observe(this,
                status -> onInstallStateChanged((Integer) status)
        );

        // Queues the full download, not install-only, before the first fragment is shown.
        enqueueDownload(false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, InstallFragment.class, null).commit();

    }

    @Override
    public void onStart() {
        super.onStart();
        // The view model listener is active only between onStart and onStop.
        viewModel.registerListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        viewModel.unregisterListener();
    }
}
