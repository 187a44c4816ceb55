package app.components;

import X1.e_2;
import X1.j_2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

/** Processor that wraps the factory of each named component of a registrar in a trace section. */
public class ComponentRegistrarProcessor implements j_2 {
  /**
   * The section is closed in finally so an exception from the factory still ends the trace.
   */
  private static Object wrapWithTrace(
      String componentName, X1.c_2 component, e_2 container) {
    try {
      V2.c_2.b(componentName);
      return component.h().a(container);
    } finally {
      V2.c_2.a();
    }
  }

  @Override
  public List a(ComponentRegistrar registrar) {
    List result = new ArrayList();
    for (X1.c_2 component : (List<X1.c_2>) registrar.getComponents()) {
      X1.c_2 processed = component;
      String componentName = component.i();
      // Components without a name are kept unchanged; only named ones get a traced factory.
      if (componentName != null) {
        // The unwrapped component is captured so the new factory calls the old one rather than
        // itself.
        X1.c_2 original = component;
        processed =
                component.t(
                        container -> wrapWithTrace(componentName, original, container));
      }
      result.add(processed);
    }

    return result;
  }
}
