/*
 * Shows install progress. It inflates a data-bound layout, binds itself and the install view
 * model, prints any stored code and position as a text message, and moves a progress bar whenever
 * the view model's state LiveData changes. The view model is created lazily through the three
 * provider functions, so this fragment gets the same instance as the hosting activity and its
 * other fragments. The binding exists only once onCreateView has run, and getBinding throws before
 * that. showCallbackFragment hands a step result to the parent fragment manager for any listener
 * on that key.
 */
package com.ralvinia.smartcircle.rdm;

import app.core.InstallStep;
import app.core.InstallViewModel;
import app.core.PreferenceStore;

import app.databinding.ProgressBinding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class InstallProgressFragment extends Fragment {

    /**
     * Resolved on the first getValue call. Store, extras and factory all come from the hosting
     * activity, with no custom extras producer, so that first access must happen while the
     * fragment is attached.
     */
    private final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(
            this,
            Reflection.getOrCreateKotlinClass(InstallViewModel.class),
            new ActivityViewModelStoreProvider(this),
            new CreationExtrasProvider(null, this),
            new ViewModelFactoryProvider(this));
    /**
     * Null until onCreateView sets it.
     */
    public ProgressBinding binding;

    private InstallViewModel getViewModel() {
        return (InstallViewModel) viewModel.getValue();
    }

    /**
     * Posts a bundle with step 3 under the key callbackFragment; only a listener registered on the
     * parent fragment manager for that key receives it.
     */
    public final void showCallbackFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("step", 3);
        getParentFragmentManager().setFragmentResult("callbackFragment", bundle);
    }

    /**
     * Throws UninitializedPropertyAccessException if called before onCreateView has set the
     * binding, so the null return is never reached.
     */
    public final ProgressBinding getBinding() {
        ProgressBinding progressBinding = this.binding;
        if (progressBinding != null) {
            return progressBinding;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        return null;
    }

    public final void setBinding(ProgressBinding progressBinding) {
        Intrinsics.checkNotNullParameter(progressBinding, "<set-?>");
        this.binding = progressBinding;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        ProgressBinding inflate = ProgressBinding.inflate(layoutInflater, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        setBinding(inflate);
        // Tying the binding to the view lifecycle stops LiveData expressions in the layout from
        // updating once the view is destroyed.
        getBinding().setLifecycleOwner(getViewLifecycleOwner());
        getBinding().setActionHandler(this);
        getBinding().setViewModel(getViewModel());
        StringBuilder sb = new StringBuilder();
        // Both lookups default to empty, so a missing key acts like an empty value and adds no
        // line. For example, code A1 with no position gives CODE: A1 followed by a newline.
        String code = PreferenceStore.getString("ecode", "", TheApp.Companion.getApp());

        Intrinsics.checkNotNull(code);
        if (code.length() > 0) {
            sb.append("CODE: ");
            sb.append(code);
            sb.append("\n");
        }
        String position = PreferenceStore.getString("eposition", "", TheApp.Companion.getApp());

        Intrinsics.checkNotNull(position);
        if (position.length() > 0) {
            sb.append("POSITION: ");
            sb.append(position);
            sb.append("\n");
        }

        // When neither value is stored, the text view keeps whatever the layout set.
        if (sb.length() > 0) {
            getBinding().textMessage.setText(sb.toString());
        }

        // Maps the install state to a progress bar value
        final class ProgressUpdater extends Lambda<Unit> implements Function1<Object, Unit> {
            ProgressUpdater() {
                super(1);
            }

            /**
             * Maps a state code to a fixed percentage: 0, 15, 40, 60, 80 and 90 along the install
             * path, and 100 for completion and for each error state, so an error also fills the
             * bar. A code that matches none of these leaves the bar unchanged.
             */
            public final void updateProgress(int i) {
                if (i == InstallStep.STATE_NO_ACTION.getCode()) {
                    getBinding().progressBar.setProgress(0);
                } else if (i == InstallStep.STATE_INSTALL.getCode()) {
                    getBinding().progressBar.setProgress(15);
                } else if (i == InstallStep.STATE_INSTALL_DOWNLOAD.getCode()) {
                    getBinding().progressBar.setProgress(40);
                } else if (i == InstallStep.STATE_INSTALL_PM.getCode()) {
                    getBinding().progressBar.setProgress(60);
                } else if (i == InstallStep.STATE_INSTALL_CONFIGURE.getCode()) {
                    getBinding().progressBar.setProgress(80);
                } else if (i == InstallStep.STATE_INSTALL_STOPPED.getCode()) {
                    getBinding().progressBar.setProgress(90);
                } else if (i == InstallStep.STATE_INSTALL_COMPLETED.getCode() ||
                        i == InstallStep.STATE_INSTALL_DOWNLOAD_ERROR.getCode() ||
                        i == InstallStep.STATE_INSTALL_CHECKSUM_ERROR.getCode() ||
                        i == InstallStep.STATE_INSTALL_CONFIGURE_ERROR.getCode() ||
                        i == InstallStep.STATE_INSTALL_PM_ERROR.getCode()) {
                    getBinding().progressBar.setProgress(100);
                }
            }

            @Override
            public Unit invoke(Object obj) {
                // The LiveData value is cast to Number; a value of any other type throws
                // ClassCastException.
                updateProgress(((Number) obj).intValue());
                return Unit.INSTANCE;
            }
        }

        // Observing with the view lifecycle owner removes the observer when the view is destroyed,
        // so a recreated view registers a fresh one and observers don't pile up.
        getViewModel().getStateData().observe(getViewLifecycleOwner(), new FunctionObserver(new ProgressUpdater()));
        return getBinding().getRoot();
    }
}
