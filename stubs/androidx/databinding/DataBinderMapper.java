// Stands in for the androidx data binding runtime (androidx.databinding:databinding-runtime), which is not served here.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Creates the binding for an inflated layout, or returns null when the layout is not one of its own.
 */
public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
            int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
            int layoutId);

    /**
     * Mappers of the libraries this mapper's module depends on; DataBindingUtil asks them too.
     */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
