package app.analytics;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * The interface other Firebase SDKs (named by their origin, e.g. "fiam", "clx", "fcm") use to log
 * events, set user properties and hear of events through the measurement API.
 */
public interface AnalyticsConnector {

  Map<String, Object> getUserProperties(boolean includeInternal);

  List<ConditionalUserProperty> getConditionalUserProperties(String origin, String prefix);

  void setConditionalUserProperty(ConditionalUserProperty conditionalUserProperty);

  void clearConditionalUserProperty(String userPropertyName, String clearEventName, Bundle clearEventParams);

  void setUserProperty(String origin, String name, Object value);

  Registration registerListener(String origin, AnalyticsListener listener);

  void logEvent(String origin, String name, Bundle params);

  int getMaxUserProperties(String origin);

  /**
   * A user property that is set once the event named triggerEventName is logged (at once when
   * that name is null or empty); active tells whether it is set.
   */
  class ConditionalUserProperty {
    public String origin;
    public String name;
    public Object value;
    public String triggerEventName;
    public boolean active;
  }

  /** Handed back by registerListener while the listener stays registered. */
  interface Registration {
  }

  /** Hears of the events the reporter of its origin is interested in. */
  interface AnalyticsListener {
    void onMessageTriggered(int id, Bundle extras);
  }
}
