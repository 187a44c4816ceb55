// Stands in for SafetyNet and its client (play-services-safetynet, minified J1.c_2): a(context) =
// SafetyNet.getClient, q() = isVerifyAppsEnabled. The real one asks Google Play services whether
// Play Protect's Verify Apps is on; this one answers from the device's setting
// Settings.Global "package_verifier_enable", which the platform reads as on when 1 or absent.
package J1;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class c_2 {
    private final Context context;

    private c_2(Context context) {
        this.context = context;
    }

    public static c_2 a(Context context) {
        return new c_2(context);
    }

    public Task<d_2.a_2> q() {
        TaskCompletionSource<d_2.a_2> source = new TaskCompletionSource<>();
        source.setResult(new d_2.a_2(
                Settings.Global.getInt(context.getContentResolver(), "package_verifier_enable", 1) == 1));
        return source.getTask();
    }
}
