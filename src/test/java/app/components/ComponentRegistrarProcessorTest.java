package app.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComponentRegistrarProcessorTest {

    /** Named components are created inside a trace section of their name, closed even on failure. */
    @Test
    public void namedComponentsAreCreatedInTheirTraceSection() {
        ShadowTrace.reset();
        ComponentRegistrar registrar = () -> List.of(
                Component.builder(String.class).name("named").factory(c -> ShadowTrace.getCurrentSections().peekFirst()).build(),
                Component.builder(Integer.class).factory(c -> ShadowTrace.getCurrentSections().size()).build(),
                Component.builder(Long.class).name("failing").factory(c -> { throw new IllegalStateException(); }).build());
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponentRegistrar(registrar)
                .setProcessor(new ComponentRegistrarProcessor())
                .build();

        assertEquals("named", runtime.get(String.class));
        assertEquals(Integer.valueOf(0), runtime.get(Integer.class));
        assertThrows(IllegalStateException.class, () -> runtime.get(Long.class));
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        assertEquals(List.of("named", "failing"), new ArrayList<>(ShadowTrace.getPreviousSections()));
    }
}
