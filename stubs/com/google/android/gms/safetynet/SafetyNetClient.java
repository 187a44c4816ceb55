// Stands in for SafetyNetClient (play-services-safetynet). The real one asks Google Play services
// whether Play Protect's Verify Apps is on; this one answers from the device's setting
// Settings.Global "package_verifier_enable", which the platform reads as on when 1 or absent.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SafetyNetClient {
    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    public Task<SafetyNetApi.VerifyAppsUserResponse> isVerifyAppsEnabled() {
        TaskCompletionSource<SafetyNetApi.VerifyAppsUserResponse> source = new TaskCompletionSource<>();
        source.setResult(new SafetyNetApi.VerifyAppsUserResponse(
                Settings.Global.getInt(context.getContentResolver(), "package_verifier_enable", 1) == 1));
        return source.getTask();
    }
}
