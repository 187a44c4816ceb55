package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import app.databinding.FragmentListBinding;

import com.ralvinia.smartcircle.rdm.AppPermissionHelper;

import kotlin.jvm.internal.Intrinsics;
import logging.AppLogger;

public final class PermissionRationaleFragment extends Fragment {
    public FragmentListBinding binding;
    private ActivityResultLauncher<Intent> launcher;

    public PermissionRationaleFragment() {
        // Registered in the constructor because result launchers must be registered before the
        // fragment is created.
        ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleActivityResult(PermissionRationaleFragment.this, result));
        Intrinsics.checkNotNullExpressionValue(resultLauncher, "registerForActivityResult(...)");
        this.launcher = resultLauncher;
    }

    private static final void handleActivityResult(PermissionRationaleFragment fragment, ActivityResult result) {

        // Whatever the settings screen returns, the result is sent with skip false.
        fragment.sendResult(false);
    }

    private static final void launchVerifyAppsSettings(PermissionRationaleFragment fragment) {

        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.launcher.launch(AppPermissionHelper.createVerifyAppsSettingsIntent());
    }

    private static final void launchIntent(PermissionRationaleFragment fragment, Intent intent) {

        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Intrinsics.checkNotNullParameter(intent, "$intent2");
        fragment.launcher.launch(intent);
    }

    public final void sendResult(
            boolean skip
    ) {
        Bundle bundle = new Bundle();
        bundle.putString("bundleKey", "result");
        // Always reports step 2, unlike the install fragment, which can also report 1.
        bundle.putInt("step", 2);
        bundle.putBoolean("skip", skip);
        getParentFragmentManager().setFragmentResult("callbackFragment", bundle);
    }

    public final void openStore() {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                // The launch runs later on the UI thread, so an ActivityNotFoundException from it
                // is not caught by this try.
                Runnable runner = () -> PermissionRationaleFragment.launchVerifyAppsSettings(PermissionRationaleFragment.this);
                activity.runOnUiThread(runner);
            }
        } catch (ActivityNotFoundException e) {
            AppLogger.logException(e);
            final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            // The fallback opens the app-details page for the package com.android.vending.
            intent.setData(Uri.parse("package:com.android.vending"));
            try {
                Activity activity = getActivity();
                if (activity != null) {
                    Runnable runner = () -> PermissionRationaleFragment.launchIntent(PermissionRationaleFragment.this, intent);
                    activity.runOnUiThread(runner);
                }
            } catch (ActivityNotFoundException fallbackException) {
                AppLogger.logException(fallbackException);
                Activity resultActivity = getActivity();
                if (resultActivity != null) {
                    // When no settings screen can open, the activity ends with RESULT_OK (-1).
                    resultActivity.setResult(Activity.RESULT_OK);
                }
                Activity finishingActivity = getActivity();
                if (finishingActivity != null) {
                    finishingActivity.finish();
                }
            }
        }
    }

    public final FragmentListBinding getBinding() {
        FragmentListBinding fragmentListBinding = this.binding;
        if (fragmentListBinding != null) {
            return fragmentListBinding;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        return null;
    }

    public final void setBinding(FragmentListBinding fragmentListBinding) {
        Intrinsics.checkNotNullParameter(fragmentListBinding, "<set-?>");
        this.binding = fragmentListBinding;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        FragmentListBinding inflate = FragmentListBinding.inflate(inflater, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        setBinding(inflate);
        getBinding().setPresenter(this);
        return getBinding().getRoot();
    }
}
