package app.core;

import U.s_2;

import app.databinding.FragmentDetailBinding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.i_2;

import q3.m_2;
import q3.w_2;

public final class InstallFragment extends i_2 {
    public FragmentDetailBinding binding;
    /**
     * The view model is scoped to the activity store, so this fragment shares one instance with
     * other fragments of the same activity.
     */
    private final c3.g_2 viewModelDelegate = s_2.a(this, w_2.b(InstallViewModel.class), new p3.a_2() {
        @Override // p3.a_2
        public final androidx.lifecycle.U_2 b() {
            androidx.lifecycle.U_2 viewModelStore = InstallFragment.this.t1().w();
            q3.m_2.d(viewModelStore, "requireActivity().viewModelStore");
            return viewModelStore;
        }
    }, new p3.a_2() {
        @Override // p3.a_2
        public final Y.a_2 b() {
            Y.a_2 extras;
            // Always null here, so the activity's default creation extras are always used.
            p3.a_2 extrasProducer = null;
            if (extrasProducer == null || (extras = (Y.a_2) extrasProducer.b()) == null) {
                extras = InstallFragment.this.t1().r();
                q3.m_2.d(extras, "requireActivity().defaultViewModelCreationExtras");
            }
            return extras;
        }
    }, new p3.a_2() {
        @Override // p3.a_2
        public final androidx.lifecycle.S_2.c_2 b() {
            androidx.lifecycle.S_2.c_2 factory = InstallFragment.this.t1().q();
            q3.m_2.d(factory, "requireActivity().defaultViewModelProviderFactory");
            return factory;
        }
    });

    private final InstallViewModel getViewModel() {
        return (InstallViewModel) this.viewModelDelegate.getValue();
    }

    public final void sendResult() {
        Bundle bundle = new Bundle();
        bundle.putString("bundleKey", "result");
        // Step 1 when the flag is true; step 2 when it is false or not yet set.
        bundle.putInt("step", m_2.a(getViewModel().getFlagData().f(), Boolean.TRUE) ? 1 : 2);
        // Delivered to the parent fragment manager under "callbackFragment"; the listener there
        // reads "step".
        J().o1("callbackFragment", bundle);
    }

    @Override // androidx.fragment.app.i_2
    public View v0(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        m_2.e(inflater, "inflater");
        
        FragmentDetailBinding inflate = FragmentDetailBinding.inflate(inflater, viewGroup, false);
        
        m_2.d(inflate, "inflate(...)");
        setBinding(inflate);
        getBinding().setPresenter(this);
        return getBinding().p();
    }

    public final FragmentDetailBinding getBinding() {
        FragmentDetailBinding fragmentDetailBinding = this.binding;
        if (fragmentDetailBinding != null) {
            return fragmentDetailBinding;
        }
        // Throws when the binding is read before v0 has set it; the return after it is never
        // reached.
        m_2.p("binding");
        return null;
    }

    public final void setBinding(FragmentDetailBinding fragmentDetailBinding) {
        m_2.e(fragmentDetailBinding, "<set-?>");
        this.binding = fragmentDetailBinding;
    }
}
