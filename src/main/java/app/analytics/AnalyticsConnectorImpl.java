package app.analytics;

import com.google.firebase.FirebaseApp;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.internal.ConnectorUtils;
import com.google.firebase.analytics.connector.internal.CrashlyticsReporter;
import com.google.firebase.analytics.connector.internal.InAppMessagingReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.android.gms.common.internal.Preconditions;

import com.google.firebase.events.Subscriber;

/**
 * Implementation of {@link AnalyticsConnector} that interacts with {@link AppMeasurementSdk}.
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector {

  /**
   * Written only inside the class lock and volatile so the double-checked read outside the lock
   * sees a fully built connector.
   */
  private static volatile AnalyticsConnector instance;

  /**
   * Keyed by handler origin; only "fiam" and "clx" entries are ever added, at most one per origin.
   */
  final Map listeners;

  private final AppMeasurementSdk measurementApi;

  private AnalyticsConnectorImpl(AppMeasurementSdk measurementApi) {
    // The constructor rejects a null measurement API before storing it.
    Preconditions.checkNotNull(measurementApi);
    this.measurementApi = measurementApi;
    this.listeners = new ConcurrentHashMap();
  }

  /**
   * Gets the instance of {@link AnalyticsConnector} and if it is not present, creates one.
   *
   * @param firebaseApp {@link FirebaseApp} instance.
   * @param context application {@link Context}
   * @param subscriber the {@link Subscriber} used to subscribe to data-collection default changes
   * @return {@link AnalyticsConnector} instance.
   */
  public static AnalyticsConnector getInstance(
      FirebaseApp firebaseApp, Context context, Subscriber subscriber) {
    Preconditions.checkNotNull(firebaseApp);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(context.getApplicationContext());
    // The first check skips the lock once an instance exists; the second, under the lock, stops
    // two threads from both creating one.
    if (instance == null) {
      synchronized (AnalyticsConnectorImpl.class) {
        if (instance == null) {
          Bundle bundle = new Bundle(1);
          // The data-collection flag is passed into the bundle only when the app reports it should
          // be; otherwise the bundle stays empty.
          if (firebaseApp.isDefaultApp()) {
            subscriber.subscribe(
                    com.google.firebase.DataCollectionDefaultChange.class,
                    Runnable::run,
                    event -> {
                      // Later changes of the default switch measurement on or off.
                      synchronized (AnalyticsConnectorImpl.class) {
                        ((AnalyticsConnectorImpl) instance).measurementApi.setMeasurementEnabled(event.getPayload().enabled);
                      }
                    });
            bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
          }
          instance = new AnalyticsConnectorImpl(AppMeasurementSdk.getInstance(context, null, null, null, bundle));
        }
      }
    }
    return instance;
  }

  @Override
  public Map getUserProperties(boolean includeInternal) {
    return measurementApi.getUserProperties(null, null, includeInternal);
  }

  @Override
  public List getConditionalUserProperties(String origin, String prefix) {
    List conditionalUserProperties = new ArrayList<>();
    for (Bundle conditionalUserPropertyBundle :
        this.measurementApi.getConditionalUserProperties(origin, prefix)) {
      conditionalUserProperties.add(
          ConnectorUtils.fromBundle(conditionalUserPropertyBundle));
    }
    return conditionalUserProperties;
  }

  @Override
  public void setConditionalUserProperty(ConditionalUserProperty conditionalUserProperty) {
    // Properties failing the check are dropped without error.
    if (!ConnectorUtils.isValidConditionalUserProperty(conditionalUserProperty)) {
      return;
    }
    this.measurementApi.setConditionalUserProperty(
            ConnectorUtils.toBundle(conditionalUserProperty));
  }

  @Override
  public void clearConditionalUserProperty(String userPropertyName, String clearEventName, Bundle clearEventParams) {
    // A null clearEventName skips validation and is passed through to the measurement API as is.
    if (clearEventName == null
        || ConnectorUtils.isValidEventName(clearEventName, clearEventParams)) {
      this.measurementApi.clearConditionalUserProperty(userPropertyName, clearEventName, clearEventParams);
    }
  }

  @Override
  public void setUserProperty(String origin, String name, Object value) {
    // Both the origin check and the origin/name check must pass; otherwise the call does nothing.
    if (!ConnectorUtils.isValidOrigin(origin)) {
      return;
    }
    if (!ConnectorUtils.isValidUserProperty(origin, name)) {
      return;
    }
    this.measurementApi.setUserProperty(origin, name, value);
  }

  @Override
  public Registration registerListener(String breakPointHandlerOrigin, AnalyticsListener listener) {
    Preconditions.checkNotNull(listener);
    if (!ConnectorUtils.isValidOrigin(breakPointHandlerOrigin)) {
      return null;
    }
    // A second registration for an origin that already has a listener returns null and keeps the
    // first one.
    if (hasListener(breakPointHandlerOrigin)) {
      return null;
    }
    AppMeasurementSdk api = this.measurementApi;
    Object reporter = null;
    if ("fiam".equals(breakPointHandlerOrigin)) {
      reporter = new InAppMessagingReporter(api, listener);
    } else if ("clx".equals(breakPointHandlerOrigin)) {
      reporter = new CrashlyticsReporter(api, listener);
    }

    // Origins other than "fiam" and "clx" are refused by returning null, and nothing is stored.
    if (reporter == null) {
      return null;
    }

    listeners.put(breakPointHandlerOrigin, reporter);
    return new AnalyticsConnector.Registration() {};
  }

  @Override
  public void logEvent(String origin, String name, Bundle extras) {
    // A null bundle is replaced first so the checks and the call below never see null extras.
    if (extras == null) {
      extras = new Bundle();
    }
    if (!ConnectorUtils.isValidOrigin(origin)) {
      return;
    }
    if (!ConnectorUtils.isValidEventName(name, extras)) {
      return;
    }
    if (!ConnectorUtils.isValidEventForOrigin(origin, name, extras)) {
      return;
    }
    // Runs after all three checks pass, directly before the event is handed to the measurement
    // API.
    ConnectorUtils.prepareParams(origin, name, extras);
    this.measurementApi.logEvent(origin, name, extras);
  }

  @Override
  public int getMaxUserProperties(String appId) {
    return this.measurementApi.getMaxUserProperties(appId);
  }

  private boolean hasListener(String breakPointHandler) {
    // An empty origin never counts as registered.
    return !breakPointHandler.isEmpty()
        && listeners.containsKey(breakPointHandler)
        && listeners.get(breakPointHandler) != null;
  }

}
