package app.core;

import static org.junit.Assert.assertEquals;

import android.widget.CompoundButton;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralvinia.smartcircle.rdm.R;
import com.ralvinia.smartcircle.rdm.TestSupport;
import com.ralvinia.smartcircle.rdm.TheApp;
import com.ralvinia.smartcircle.rdm.ui.SettingsHideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** What the app logs reaches the Firebase Analytics and Crashlytics stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final TheApp app = (TheApp) RuntimeEnvironment.getApplication();
    private final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(app);
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /** Before TheApp initializes Analytics an event reaches only the crash log; after, both. */
    @Test
    public void switchEventReachesAnalyticsOnceTheAppIsCreated() throws Exception {
        Field field = Analytics.class.getDeclaredField("firebaseAnalytics");
        field.setAccessible(true);
        field.set(null, null);
        int events = firebaseAnalytics.getLoggedEvents().size();
        Analytics.logEvent("early", null);
        assertEquals("Event sent: early", last(crashlytics.getLogLines()));
        assertEquals(events, firebaseAnalytics.getLoggedEvents().size());

        app.onCreate();
        TestSupport.startApp();
        TestSupport.makeDeviceOwner();
        SettingsHideActivity activity = Robolectric.buildActivity(SettingsHideActivity.class).setup().get();
        ((CompoundButton) activity.findViewById(R.id.switch_compat)).setChecked(true);
        AppMeasurementSdk.Event event = last(firebaseAnalytics.getLoggedEvents());
        assertEquals("switch_reset_factory", event.name);
        assertEquals("false", event.params.getString("allow"));
        assertEquals("Event sent: switch_reset_factory", last(crashlytics.getLogLines()));
    }

    /** User properties go to both; an error is a crash log line, or with crash set an event. */
    @Test
    public void userPropertiesAndErrors() {
        Analytics.setUserProperty("package1", "com.example.display");
        assertEquals("com.example.display", firebaseAnalytics.getUserProperties().get("package1"));
        assertEquals("com.example.display", crashlytics.getCustomKeys().get("package1"));
        assertEquals("User property set: package1, com.example.display", last(crashlytics.getLogLines()));

        int events = firebaseAnalytics.getLoggedEvents().size();
        Analytics.logError("disk full");
        assertEquals("disk full", last(crashlytics.getLogLines()));
        assertEquals(events, firebaseAnalytics.getLoggedEvents().size());

        Analytics.logError(null, true);
        assertEquals("Uknown error", last(firebaseAnalytics.getLoggedEvents()).name);
        assertEquals("Event sent: Uknown error", last(crashlytics.getLogLines()));
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
