package app.databinding;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base binding for the app list layout. It has no variables, only the views the activity drives.
 */
public abstract class ActivityListAppsBinding extends ViewDataBinding {

    public final Toolbar toolbar;

    public final ImageButton searchButton;

    public final SearchView searchView;

    public final RecyclerView recyclerView;

    protected ActivityListAppsBinding(final Object component, final View root,
            final int localFieldCount, final Toolbar toolbar, final ImageButton searchButton,
            final SearchView searchView, final RecyclerView recyclerView) {
        super(component, root, localFieldCount);
        this.toolbar = toolbar;
        this.searchButton = searchButton;
        this.searchView = searchView;
        this.recyclerView = recyclerView;
    }
}
