package app.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.tracing.FirebaseTrace;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

/** Processor that wraps the factory of each named component of a registrar in a trace section. */
public class ComponentRegistrarProcessor implements com.google.firebase.components.ComponentRegistrarProcessor {
  /**
   * The section is closed in finally so an exception from the factory still ends the trace.
   */
  private static Object wrapWithTrace(
      String componentName, Component component, ComponentContainer container) {
    try {
      FirebaseTrace.pushTrace(componentName);
      return component.getFactory().create(container);
    } finally {
      FirebaseTrace.popTrace();
    }
  }

  @Override
  public List processRegistrar(ComponentRegistrar registrar) {
    List result = new ArrayList();
    for (Component component : registrar.getComponents()) {
      Component processed = component;
      String componentName = component.getName();
      // Components without a name are kept unchanged; only named ones get a traced factory.
      if (componentName != null) {
        // The unwrapped component is captured so the new factory calls the old one rather than
        // itself.
        Component original = component;
        processed =
                component.withFactory(
                        container -> wrapWithTrace(componentName, original, container));
      }
      result.add(processed);
    }

    return result;
  }
}
