/*
 * Front screen that hands the user over to a configured target app once an install has completed.
 * A stored state value decides what happens. onResume, and each of the two clickable views, finish
 * the activity unless the state is install-completed. Otherwise they reset the state to no-action,
 * post an instruction toast, and start the stored activity of the stored package with the stored
 * code and position. If the target package is missing, the target view instead offers a dialog
 * whose download choice enqueues a unique WorkManager job and finishes once that job succeeds. A
 * launch intent with an rdm extra, or the very first launch, sends the task to the back.
 */
package com.ralvinia.smartcircle.rdm;

import app.core.InstallStep;
import app.core.PreferenceStore;

import ui.AlertDialogFragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

public class StartActivity extends AppCompatActivity implements AlertDialogFragment.DialogListener {
    /**
     * Static and volatile so other components can read it from any thread. It is true from the
     * moment onResume passes the completed-state check until the next onPause.
     */
    public static volatile boolean resumed = false;

    /**
     * Set by startDownload, so onWorkFinished only finishes for a download this instance asked
     * for.
     */
    public boolean downloadRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is added
        // makes the platform throw.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);

        handleLaunchIntent(getIntent());

        // Falls back to n/a if the package lookup fails; a null versionName shows as empty text.
        String versionName = "n/a";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView versionTextView = findViewById(R.id.versionTextView);
        versionTextView.setText(versionName);


        {
            View view = findViewById(R.id.textView);
            // The click listener is attached only if the view with this id is a LinearLayout; any
            // other type leaves it without a click action.
            if (view instanceof LinearLayout) {
                ((LinearLayout) view).setOnClickListener(v -> {
                    this.launchActivity(v);
                });
            }
        }

        {
            View view = findViewById(R.id.target_app);
            // Likewise, only a TextView here gets the listener that checks whether the package is
            // installed.
            if (view instanceof TextView) {
                ((TextView) view).setOnClickListener(v -> {
                    this.launchActivityOrPrompt(v);
                });
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleLaunchIntent(intent);
    }

    /**
     * An intent carrying an rdm extra sends the task to the back at once. Without it, the first
     * launch does the same and clears first_install, so later launches stay in front.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent != null && intent.hasExtra("rdm")) {
            this.moveTaskToBack(true);
        } else {
            boolean first_install = PreferenceStore.getBoolean("first_install", true, TheApp.Companion.getApp());
            if (first_install) {
                PreferenceStore.putBoolean("first_install", false, TheApp.Companion.getApp());
                this.moveTaskToBack(true);
            }
        }
    }

    /**
     * Same hand-off as launchActivity, but first checks that the stored package is installed and
     * otherwise shows a download dialog. The state is reset before that check, so the completed
     * state is used up even when nothing launches.
     */
    private void launchActivityOrPrompt(View view) {
        try {

            int currentState = PreferenceStore.getInt("state", InstallStep.STATE_NO_ACTION.getCode(), TheApp.Companion.getApp());
            if (currentState != InstallStep.STATE_INSTALL_COMPLETED.getCode()) {
                this.finish();
                return;
            }

            // reset state to NO_ACTION
            PreferenceStore.putInt("state", InstallStep.STATE_NO_ACTION.getCode(), this);

            MainService.postToast(R.string.instruction);

            // An empty stored activity name stops here, after the state is already reset and the
            // toast already shown.
            String activityClassName = PreferenceStore.getString("activity1", "", this);
            if (activityClassName.isEmpty()) {
                return;
            }

            final String pkg = PreferenceStore.getString("package1", "", this);

            if (AppPermissionHelper.isPackageInstalled(pkg)) {

                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(pkg, activityClassName));

                    String ecode = PreferenceStore.getString("ecode", "", this);
                    if (!ecode.isEmpty()) {
                        intent.putExtra("ecode", ecode);
                    }
                    String eposition = PreferenceStore.getString("eposition", "", this);
                    if (!eposition.isEmpty()) {
                        intent.putExtra("eposition", eposition);
                    }
                    intent.putExtra("rdm", "1");
                    // NEW_TASK lets the target start in its own task, and REORDER_TO_FRONT brings
                    // an existing instance forward instead of creating another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // This activity is the listener, so the dialog's callbacks arrive in onConfirm,
                // onCancel and startDownload below.
                AlertDialogFragment dlg = new AlertDialogFragment();
                dlg.setMessage(getString(R.string.wrong_app));
                dlg.setButtonText(getString(R.string.download));
                dlg.setListener(this);
                dlg.setShowCancel(true);
                dlg.show(getSupportFragmentManager(), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same hand-off without the installed-package check. A missing package or class makes
     * startActivity throw, and the exception is only printed.
     */
    private void launchActivity(View view) {
        try {

            int currentState = PreferenceStore.getInt("state", InstallStep.STATE_NO_ACTION.getCode(), TheApp.Companion.getApp());
            if (currentState != InstallStep.STATE_INSTALL_COMPLETED.getCode()) {
                this.finish();
                return;
            }

            // reset state to NO_ACTION
            PreferenceStore.putInt("state", InstallStep.STATE_NO_ACTION.getCode(), this);

            MainService.postToast(R.string.instruction);

            String activityClassName = PreferenceStore.getString("activity1", "", this);
            if (activityClassName.isEmpty()) {
                return;
            }

            final String pkg = PreferenceStore.getString("package1", "", this);

            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(pkg, activityClassName));

                String ecode = PreferenceStore.getString("ecode", "", this);
                if (!ecode.isEmpty()) {
                    intent.putExtra("ecode", ecode);
                }
                String eposition = PreferenceStore.getString("eposition", "", this);
                if (!eposition.isEmpty()) {
                    intent.putExtra("eposition", eposition);
                }
                intent.putExtra("rdm", "1");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes with RESULT_OK only when the observed job has succeeded and this instance asked for
     * it. Other states, and a null info, are ignored.
     */
    private void onWorkFinished(final WorkInfo info) {
        if (info != null) {
            if (info.getState() == WorkInfo.State.SUCCEEDED && downloadRequested) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {

    }

    /**
     * Passes the stored package name, download URL and SHA-256 checksum to the worker, each empty
     * when not set, and the job runs only while a network is connected.
     */
    @Override
    public void startDownload() {
        downloadRequested = true;
        Constraints.Builder constraints = new Constraints.Builder()
                .setRequiredNetworkType(
                        NetworkType.CONNECTED);

        Data.Builder builder = new Data.Builder();
        builder.putString(
                "packageName", PreferenceStore
                        .getString("package1", "", TheApp.Companion.getApp()));
        builder.putString("url", PreferenceStore
                .getString("url1", "", TheApp.Companion.getApp())
        );

        builder.putString("sha256", PreferenceStore
                .getString("checksum1", "", TheApp.Companion.getApp())
        );

        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(DownloadAppWorker.class)
                        .addTag("DownloadApp")
                        .setInputData(builder.build())
                        .setConstraints(constraints.build())
                        .build();
        // Unique work named DownloadApp with KEEP: if a job of that name is still pending or
        // running, this request is dropped. The observer below then gets null for this request's
        // id, which onWorkFinished ignores.
        WorkManager.getInstance(TheApp.Companion.getApp()).enqueueUniqueWork("DownloadApp", ExistingWorkPolicy.KEEP, request);
        // With this activity as owner, delivery stops once the activity is destroyed.
        WorkManager.getInstance(this)
                .getWorkInfoByIdLiveData(request.getId())
                .observe(
                        this,
                        result -> onWorkFinished(result));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any state other than install-completed finishes the screen at once, including the
        // default no-action when nothing is stored.
        int currentState = PreferenceStore.getInt("state", InstallStep.STATE_NO_ACTION.getCode(), TheApp.Companion.getApp());
        if (currentState != InstallStep.STATE_INSTALL_COMPLETED.getCode()) {
            this.finish();
            return;
        }
        resumed = true;

        // reset state to NO_ACTION
        PreferenceStore.putInt("state", InstallStep.STATE_NO_ACTION.getCode(), this);

        MainService.postToast(R.string.instruction);

        String activityClassName = PreferenceStore.getString("activity1", "", this);
        if (activityClassName.isEmpty()) {
            return;
        }

        final String pkg = PreferenceStore.getString("package1", "", this);

        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, activityClassName));

            String ecode = PreferenceStore.getString("ecode", "", this);
            if (!ecode.isEmpty()) {
                intent.putExtra("ecode", ecode);
            }
            String eposition = PreferenceStore.getString("eposition", "", this);
            if (!eposition.isEmpty()) {
                intent.putExtra("eposition", eposition);
            }
            intent.putExtra("rdm", "1");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // Once the target is started, this task goes behind it.
            this.moveTaskToBack(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Every pause finishes the activity, so it never stays in the back stack; resumed is
        // cleared first.
        resumed = false;
        this.finish();
        super.onPause();
    }
}
