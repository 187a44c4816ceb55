// Stands in for the androidx data binding runtime (androidx.databinding:databinding-runtime), which is not served here.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.ralvinia.smartcircle.rdm.R;

/**
 * Base of the generated binding classes: maps the views of an inflated layout, keeps the binding
 * on its root view, observes LiveData fields with the lifecycle owner and runs executeBindings
 * when something changed.
 */
public abstract class ViewDataBinding {

    private static final String BINDING_TAG_PREFIX = "binding_";

    private final View mRoot;

    private final Handler mUIThreadHandler = new Handler(Looper.getMainLooper());

    private final LiveDataListener[] mLocalFieldObservers;

    private final Runnable mRebindRunnable = () -> {
        synchronized (this) {
            mPendingRebind = false;
        }
        executePendingBindings();
    };

    private final DefaultLifecycleObserver mOnStartListener = new DefaultLifecycleObserver() {
        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            executePendingBindings();
        }
    };

    private boolean mPendingRebind;

    private boolean mIsExecutingPendingBindings;

    private boolean mInLiveDataRegisterObserver;

    private LifecycleOwner mLifecycleOwner;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mLocalFieldObservers = new LiveDataListener[localFieldCount];
        mRoot = root;
    }

    protected abstract void executeBindings();

    public abstract boolean hasPendingBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    public View getRoot() {
        return mRoot;
    }

    /**
     * Nothing in the app listens to the bindings' own properties, so there is no one to tell.
     */
    public void notifyPropertyChanged(int fieldId) {
    }

    protected static boolean safeUnbox(Boolean boxed) {
        return boxed == null ? false : boxed;
    }

    protected void setRootTag(View view) {
        view.setTag(R.id.dataBinding, this);
    }

    static ViewDataBinding getBinding(View view) {
        return view == null ? null : (ViewDataBinding) view.getTag(R.id.dataBinding);
    }

    /**
     * LiveData fields are observed with this owner, and a rebind waits until it is started.
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        if (mLifecycleOwner == lifecycleOwner) {
            return;
        }
        if (mLifecycleOwner != null) {
            mLifecycleOwner.getLifecycle().removeObserver(mOnStartListener);
        }
        mLifecycleOwner = lifecycleOwner;
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().addObserver(mOnStartListener);
        }
        for (LiveDataListener listener : mLocalFieldObservers) {
            if (listener != null) {
                listener.observe();
            }
        }
    }

    protected void requestRebind() {
        final LifecycleOwner owner = mLifecycleOwner;
        if (owner != null && !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // mOnStartListener binds once the owner starts
            return;
        }
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        mUIThreadHandler.post(mRebindRunnable);
    }

    public void executePendingBindings() {
        if (mIsExecutingPendingBindings) {
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        mIsExecutingPendingBindings = true;
        executeBindings();
        mIsExecutingPendingBindings = false;
    }

    /**
     * Observes observable as local field localFieldId, dropping the LiveData observed there
     * before. Returns true when the observed LiveData changed.
     */
    protected boolean updateLiveDataRegistration(int localFieldId, LiveData<?> observable) {
        LiveDataListener listener = mLocalFieldObservers[localFieldId];
        if (listener != null) {
            if (listener.target == observable) {
                return false;
            }
            listener.target.removeObserver(listener);
            mLocalFieldObservers[localFieldId] = null;
        }
        if (observable == null) {
            return listener != null;
        }
        listener = new LiveDataListener(localFieldId, observable);
        mLocalFieldObservers[localFieldId] = listener;
        // Observing a started owner delivers the current value at once; executeBindings reads
        // that value itself, so the delivery is not a change.
        mInLiveDataRegisterObserver = true;
        try {
            listener.observe();
        } finally {
            mInLiveDataRegisterObserver = false;
        }
        return true;
    }

    private void handleFieldChange(int localFieldId, Object object, int fieldId) {
        if (mInLiveDataRegisterObserver) {
            return;
        }
        if (onFieldChange(localFieldId, object, fieldId)) {
            requestRebind();
        }
    }

    private final class LiveDataListener implements Observer<Object> {
        final int localFieldId;

        final LiveData<?> target;

        LiveDataListener(int localFieldId, LiveData<?> target) {
            this.localFieldId = localFieldId;
            this.target = target;
        }

        /**
         * (Re)observes with the current lifecycle owner; without an owner nothing is observed.
         */
        @SuppressWarnings("unchecked")
        void observe() {
            target.removeObserver(this);
            if (mLifecycleOwner != null) {
                ((LiveData<Object>) target).observe(mLifecycleOwner, this);
            }
        }

        @Override
        public void onChanged(Object value) {
            handleFieldChange(localFieldId, target, 0);
        }
    }

    protected static ViewDataBinding inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) bindingComponent, view, layoutId);
    }

    /**
     * Collects the views of a layout into an array: the root tagged "layout/NAME_N" at N, views
     * tagged "binding_N" at N, and untagged views whose id is in viewsWithIds at the mapped slot.
     * No layout of the app uses include, so includes is always null.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
            int numBindings, Object includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds,
            boolean isRoot) {
        if (getBinding(view) != null) {
            return;
        }
        final Object objTag = view.getTag();
        final String tag = (objTag instanceof String) ? (String) objTag : null;
        int index = -1;
        if (isRoot && tag != null && tag.startsWith("layout")) {
            index = Integer.parseInt(tag.substring(tag.lastIndexOf('_') + 1));
        } else if (tag != null && tag.startsWith(BINDING_TAG_PREFIX)) {
            index = Integer.parseInt(tag.substring(BINDING_TAG_PREFIX.length()));
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                mapBindings(viewGroup.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }
}
