/*
 * Maps layout resource ids to the binding classes built for them. A static table turns R.layout
 * ids into local codes 1 to 9. The single-view getDataBinder picks the code, checks that the root
 * view's tag equals "layout/<layout name>_0" and constructs the matching binding, throwing when
 * the tag is missing or different. Layouts not in the table return null, and collectDependencies
 * lists the base-adapters mapper as a dependency.
 */
package com.ralvinia.smartcircle.rdm;

import app.databinding.FragmentDetailBindingImpl;
import app.databinding.FragmentListBindingImpl;
import app.databinding.ItemDetailBinding;
import app.databinding.ItemSettingBindingImpl;
import app.databinding.MainBinding;
import app.databinding.ProgressBindingImpl;
import app.databinding.SettingsHideBindingImpl;
import databinding.AdminPolicyComplianceBindingImpl;
import databinding.ListAppsBindingImpl;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * The codes must stay above zero because SparseIntArray.get returns 0 for a missing key, and
     * the lookups below treat 0 as "not in this table".
     */
    private static final int LAYOUT_ACTIVITYADMINPOLICYCOMPLIANCE = 1;
    private static final int LAYOUT_ACTIVITYLISTAPPS = 2;
    private static final int LAYOUT_ACTIVITYMAIN = 3;
    private static final int LAYOUT_ACTIVITYSETTINGSHIDE = 4;
    private static final int LAYOUT_ADMINPOLICYCOMPLIANCEFRAGMENT = 5;
    private static final int LAYOUT_ALERTDIALOGCUSTOM = 6;
    private static final int LAYOUT_APPLISTITEM = 7;
    private static final int LAYOUT_DISABLEGPPFRAGMENT = 8;
    private static final int LAYOUT_WELCOMESMFRAGMENT = 9;

    /**
     * Sized for the nine entries added in the static block.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(9);

    static {
        layoutIds.put(R.layout.activity_admin_policy_compliance, LAYOUT_ACTIVITYADMINPOLICYCOMPLIANCE);
        layoutIds.put(R.layout.activity_list_apps, LAYOUT_ACTIVITYLISTAPPS);
        layoutIds.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
        layoutIds.put(R.layout.activity_settings_hide, LAYOUT_ACTIVITYSETTINGSHIDE);
        layoutIds.put(R.layout.admin_policy_compliance_fragment, LAYOUT_ADMINPOLICYCOMPLIANCEFRAGMENT);
        layoutIds.put(R.layout.alert_dialog_custom, LAYOUT_ALERTDIALOGCUSTOM);
        layoutIds.put(R.layout.app_list_item, LAYOUT_APPLISTITEM);
        layoutIds.put(R.layout.disable_gpp_fragment, LAYOUT_DISABLEGPPFRAGMENT);
        layoutIds.put(R.layout.welcome_sm_fragment, LAYOUT_WELCOMESMFRAGMENT);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // An id not in the table gives 0, which skips the switch and returns null.
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                // The binding class names don't follow the layout names; for example,
                // admin_policy_compliance_fragment builds ProgressBindingImpl. Each case pairs a
                // layout with its class explicitly.
                case  LAYOUT_ACTIVITYADMINPOLICYCOMPLIANCE: {
                    if ("layout/activity_admin_policy_compliance_0".equals(tag)) {
                        return new AdminPolicyComplianceBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_admin_policy_compliance is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYLISTAPPS: {
                    if ("layout/activity_list_apps_0".equals(tag)) {
                        return new ListAppsBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_list_apps is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYMAIN: {
                    if ("layout/activity_main_0".equals(tag)) {
                        return new MainBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYSETTINGSHIDE: {
                    if ("layout/activity_settings_hide_0".equals(tag)) {
                        return new SettingsHideBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_settings_hide is invalid. Received: " + tag);
                }
                case  LAYOUT_ADMINPOLICYCOMPLIANCEFRAGMENT: {
                    if ("layout/admin_policy_compliance_fragment_0".equals(tag)) {
                        return new ProgressBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for admin_policy_compliance_fragment is invalid. Received: " + tag);
                }
                case  LAYOUT_ALERTDIALOGCUSTOM: {
                    if ("layout/alert_dialog_custom_0".equals(tag)) {
                        return new ItemDetailBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for alert_dialog_custom is invalid. Received: " + tag);
                }
                case  LAYOUT_APPLISTITEM: {
                    if ("layout/app_list_item_0".equals(tag)) {
                        return new ItemSettingBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for app_list_item is invalid. Received: " + tag);
                }
                case  LAYOUT_DISABLEGPPFRAGMENT: {
                    if ("layout/disable_gpp_fragment_0".equals(tag)) {
                        return new FragmentListBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for disable_gpp_fragment is invalid. Received: " + tag);
                }
                case  LAYOUT_WELCOMESMFRAGMENT: {
                    if ("layout/welcome_sm_fragment_0".equals(tag)) {
                        return new FragmentDetailBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for welcome_sm_fragment is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // A null or empty array, or a layout not in the table, returns null. A first view without
        // a tag throws. In every other case it still returns null, because no layout here is built
        // from several root views.
        if(views == null || views.length == 0) {
            return null;
        }
        if(layoutIds.get(layoutId) <= 0) {
            return null;
        }
        final Object tag = views[0].getTag();
        if(tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }
}
