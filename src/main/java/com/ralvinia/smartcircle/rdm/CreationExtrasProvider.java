/*
 * Supplies CreationExtras for view model creation: the extras from the optional producer when it
 * is set and gives a non-null value, otherwise the hosting activity's default extras.
 */
package com.ralvinia.smartcircle.rdm;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CreationExtrasProvider extends Lambda<CreationExtras> implements Function0<CreationExtras> {
    final Function0 extrasProducer;
    final Fragment fragment;

    public CreationExtrasProvider(Function0 extrasProducer, Fragment fragment) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.fragment = fragment;
    }

    @Override
    public final CreationExtras invoke() {
        CreationExtras extras;
        Function0 producer = this.extrasProducer;
        // With a null producer, as InstallProgressFragment passes, the activity's defaults are
        // returned; requireActivity throws if the fragment is detached.
        return (producer != null && (extras = (CreationExtras) producer.invoke()) != null) ? extras : this.fragment.requireActivity().getDefaultViewModelCreationExtras();
    }
}
