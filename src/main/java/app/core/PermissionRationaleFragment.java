package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.i_2;

import app.databinding.FragmentListBinding;

import com.ralvinia.smartcircle.rdm.AppPermissionHelper;

import q3.m_2;

public final class PermissionRationaleFragment extends i_2 {
    public FragmentListBinding binding;
    private e.c_2 launcher;

    public PermissionRationaleFragment() {
        // Registered in the constructor because result launchers must be registered before the
        // fragment is created.
        e.c_2 resultLauncher = r1(new f.c_2(), result -> handleActivityResult(PermissionRationaleFragment.this, (e.a_2) result));
        m_2.d(resultLauncher, "registerForActivityResult(...)");
        this.launcher = resultLauncher;
    }

    private static final void handleActivityResult(PermissionRationaleFragment this$0, e.a_2 a_2) {

        // Whatever the settings screen returns, the result is sent with skip false.
        this$0.sendResult(false);
    }

    private static final void launchVerifyAppsSettings(PermissionRationaleFragment this$0) {

        m_2.e(this$0, "this$0");
        this$0.launcher.a(AppPermissionHelper.createVerifyAppsSettingsIntent());
    }

    private static final void launchIntent(PermissionRationaleFragment this$0, Intent intent2) {

        m_2.e(this$0, "this$0");
        m_2.e(intent2, "$intent2");
        this$0.launcher.a(intent2);
    }

    public final void sendResult(
            boolean skip
    ) {
        Bundle bundle = new Bundle();
        bundle.putString("bundleKey", "result");
        // Always reports step 2, unlike the install fragment, which can also report 1.
        bundle.putInt("step", 2);
        bundle.putBoolean("skip", skip);
        J().o1("callbackFragment", bundle);
    }

    public final void openStore() {
        try {
            Activity activity = m();
            if (activity != null) {
                // The launch runs later on the UI thread, so an ActivityNotFoundException from it
                // is not caught by this try.
                Runnable runner = () -> PermissionRationaleFragment.launchVerifyAppsSettings(PermissionRationaleFragment.this);
                activity.runOnUiThread(runner);
            }
        } catch (ActivityNotFoundException e) {
            N3.a_2.a.c(e);
            final Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            // The fallback opens the app-details page for the package com.android.vending.
            intent2.setData(Uri.parse("package:com.android.vending"));
            try {
                Activity activity2 = m();
                if (activity2 != null) {
                    Runnable runner = () -> PermissionRationaleFragment.launchIntent(PermissionRationaleFragment.this, intent2);
                    activity2.runOnUiThread(runner);
                }
            } catch (ActivityNotFoundException e2) {
                N3.a_2.a.c(e2);
                Activity activity3 = m();
                if (activity3 != null) {
                    // When no settings screen can open, the activity ends with RESULT_OK (-1).
                    activity3.setResult(-1);
                }
                Activity activity4 = m();
                if (activity4 != null) {
                    activity4.finish();
                }
            }
        }
    }

    public final FragmentListBinding getBinding() {
        FragmentListBinding fragmentListBinding = this.binding;
        if (fragmentListBinding != null) {
            return fragmentListBinding;
        }
        m_2.p("binding");
        return null;
    }

    public final void setBinding(FragmentListBinding fragmentListBinding) {
        m_2.e(fragmentListBinding, "<set-?>");
        this.binding = fragmentListBinding;
    }

    @Override // androidx.fragment.app.i_2
    public View v0(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        m_2.e(inflater, "inflater");
        FragmentListBinding inflate = FragmentListBinding.inflate(inflater, viewGroup, false);
        m_2.d(inflate, "inflate(...)");
        setBinding(inflate);
        getBinding().setPresenter(this);
        return getBinding().p();
    }
}
