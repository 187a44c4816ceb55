package app.core;


import app.databinding.FragmentDetailBinding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;

import com.ralvinia.smartcircle.rdm.ActivityViewModelStoreProvider;
import com.ralvinia.smartcircle.rdm.CreationExtrasProvider;
import com.ralvinia.smartcircle.rdm.ViewModelFactoryProvider;

import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class InstallFragment extends Fragment {
    public FragmentDetailBinding binding;
    /**
     * The view model is scoped to the activity store, so this fragment shares one instance with
     * other fragments of the same activity.
     */
    private final Lazy viewModelDelegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(InstallViewModel.class),
            new ActivityViewModelStoreProvider(this), new CreationExtrasProvider(null, this), new ViewModelFactoryProvider(this));

    private final InstallViewModel getViewModel() {
        return (InstallViewModel) this.viewModelDelegate.getValue();
    }

    public final void sendResult() {
        Bundle bundle = new Bundle();
        bundle.putString("bundleKey", "result");
        // Step 1 when the flag is true; step 2 when it is false or not yet set.
        bundle.putInt("step", Boolean.TRUE.equals(getViewModel().getFlagData().getValue()) ? 1 : 2);
        // Delivered to the parent fragment manager under "callbackFragment"; the listener there
        // reads "step".
        getParentFragmentManager().setFragmentResult("callbackFragment", bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        
        FragmentDetailBinding inflate = FragmentDetailBinding.inflate(inflater, viewGroup, false);
        
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        setBinding(inflate);
        getBinding().setPresenter(this);
        return getBinding().getRoot();
    }

    public final FragmentDetailBinding getBinding() {
        FragmentDetailBinding fragmentDetailBinding = this.binding;
        if (fragmentDetailBinding != null) {
            return fragmentDetailBinding;
        }
        // Throws when the binding is read before onCreateView sets it; the return after it is never
        // reached.
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        return null;
    }

    public final void setBinding(FragmentDetailBinding fragmentDetailBinding) {
        Intrinsics.checkNotNullParameter(fragmentDetailBinding, "<set-?>");
        this.binding = fragmentDetailBinding;
    }
}
