package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import app.core.Analytics;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.events.Subscriber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Other Firebase SDKs ("fiam", "clx", "fcm") reach the measurement API through the connector. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorImplTest {
    private FirebaseApp firebaseApp;
    private AnalyticsConnector connector;
    private final List<String> clxHeard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        Field field = AnalyticsConnectorImpl.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        firebaseApp = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("local-api-key")
                .setProjectId("local-project")
                .build());
        connector = AnalyticsConnectorImpl.getInstance(firebaseApp, context, firebaseApp.get(Subscriber.class));
        assertNotNull(connector.registerListener("clx", (id, extras) -> clxHeard.add(extras.getString("name"))));
    }

    @Test
    public void sdksLogEventsSetPropertiesAndHearEvents() {
        List<String> fiamHeard = new ArrayList<>();
        assertNotNull(connector.registerListener("fiam", (id, extras) -> fiamHeard.add(extras.getString("events"))));
        assertNull(connector.registerListener("clx", (id, extras) -> { }));
        assertNull(connector.registerListener("fcm", (id, extras) -> { }));

        connector.logEvent("fcm", "notification_open", null);
        Analytics.logEvent("open_display_app", null);
        assertEquals(List.of("notification_open", "open_display_app"), clxHeard);
        assertEquals(List.of("open_display_app"), fiamHeard);

        connector.setUserProperty("fcm", "topic", "news");
        connector.setUserProperty("app", "topic2", "news");
        assertEquals("news", connector.getUserProperties(false).get("topic"));
        assertFalse(connector.getUserProperties(true).containsKey("topic2"));
        assertEquals(25, connector.getMaxUserProperties("1:1234567890:android:0123456789abcdef"));

        AnalyticsConnector.ConditionalUserProperty property = new AnalyticsConnector.ConditionalUserProperty();
        property.origin = "fiam";
        property.name = "campaign";
        property.value = "spring";
        property.triggerEventName = "purchase";
        connector.setConditionalUserProperty(property);
        List<AnalyticsConnector.ConditionalUserProperty> set = connector.getConditionalUserProperties("fiam", "camp");
        assertEquals(1, set.size());
        assertEquals("spring", set.get(0).value);
        connector.clearConditionalUserProperty("campaign", null, null);
        assertTrue(connector.getConditionalUserProperties("fiam", "").isEmpty());
    }

    /** The app's data-collection switch turns measurement off and on again. */
    @Test
    public void dataCollectionDefaultSwitchesMeasurement() {
        firebaseApp.setDataCollectionDefaultEnabled(false);
        connector.logEvent("fcm", "dropped", new Bundle());
        firebaseApp.setDataCollectionDefaultEnabled(true);
        connector.logEvent("fcm", "kept", new Bundle());
        assertEquals(List.of("kept"), clxHeard);
    }
}
