/*
 * Shows a settings screen for the factory-reset policy, backed by the app's device admin receiver.
 * onCreate binds the layout and resolves DevicePolicyManager and the admin component. It then
 * fills the header with organization details, may hide the options block, and sets the switch from
 * the current restriction. The switch listener adds or clears DISALLOW_FACTORY_RESET and puts the
 * switch back when the admin is inactive or the call throws. Both lateinit fields are assigned in
 * onCreate before the listener that reads them is registered.
 */
package com.ralvinia.smartcircle.rdm.ui

import app.core.Analytics
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import com.ralvinia.smartcircle.rdm.AdminModeReceiver
import com.ralvinia.smartcircle.rdm.AppPermissionHelper
import com.ralvinia.smartcircle.rdm.ListAppsActivity
import com.ralvinia.smartcircle.rdm.R
import app.databinding.SettingsHideBinding
import logging.AppLogger

class SettingsHideActivity : AppCompatActivity() {

    /**
     * Set once in onCreate; all later accesses go through safe calls.
     */
    private var binding: SettingsHideBinding? = null
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var adminComponent: ComponentName


    /**
     * Starts ListAppsActivity above this screen without finishing this one.
     */
    fun openAppList() {
        val intent = Intent(this, ListAppsActivity::class.java)
        startActivity(intent)
    }

    private fun handleNavigationClick(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings_hide)
        // Hands this activity to the layout's binding variable so layout expressions can reach its
        // members.
        binding?.activity = this

        devicePolicyManager =
            getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, AdminModeReceiver::class.java)

        // When the admin is inactive, textTitle keeps whatever text the layout gives it.
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            val info = StringBuilder("")
            try {
                // getOrganizationName needs API 24 and getEnrollmentSpecificId needs API 31, so on
                // API 28 the header holds only the "Name:" line.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    info.append("Name: " + devicePolicyManager.getOrganizationName(adminComponent) + " " + "\n")
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    info.append("ID: " + devicePolicyManager.getEnrollmentSpecificId() + " " + "\n")
                }
            } catch (e: Exception) {
                AppLogger.logException(e)
            }
            binding?.textTitle?.text = info.toString()
        }

        binding?.toolbar?.setNavigationOnClickListener(View.OnClickListener { view ->
            this.handleNavigationClick(
                view
            )
        })
        val specialPermissions: Array<CharSequence> =
            resources.getTextArray(R.array.permission_array_special)
        // Hide the options when any of the listed packages is installed
        for (listedPackage in specialPermissions) {
            if (AppPermissionHelper.isPackageInstalled(listedPackage.toString())) {
                binding?.layoutOptions?.visibility = View.GONE

            }
        }

        try {
            // Below API 24 the restriction cannot be read, so the switch starts unchecked.
            var enabledConfig = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                enabledConfig = devicePolicyManager.getUserRestrictions(adminComponent)
                    .getBoolean(UserManager.DISALLOW_FACTORY_RESET, false)
            }

            binding?.switchCompat?.isChecked = enabledConfig
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Registered after isChecked is set above, so the initial sync does not add or clear the
        // restriction.
        binding?.switchCompat?.setOnCheckedChangeListener { compoundButton, enabled ->

            try {
                // Checked again on every toggle because admin rights can be revoked while the
                // screen is open.
                if (devicePolicyManager.isAdminActive(adminComponent)) {
                    // permit or deny the factory reset
                    if (enabled) {
                        devicePolicyManager.addUserRestriction(
                            adminComponent,
                            UserManager.DISALLOW_FACTORY_RESET
                        )
                        // The "allow" value is the inverse of the switch: checked means reset is
                        // locked, so "false" is logged.
                        Analytics.logEvent(
                            "switch_reset_factory",
                            bundleOf("allow" to "false")
                        )
                        Toast.makeText(this, "Factory reset locked", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        devicePolicyManager.clearUserRestriction(
                            adminComponent,
                            UserManager.DISALLOW_FACTORY_RESET
                        )
                        Analytics.logEvent(
                            "switch_reset_factory",
                            bundleOf("allow" to "true")
                        )
                        Toast.makeText(this, "Factory reset allowed", Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    // Undoes the user's toggle because no restriction was changed.
                    compoundButton.isChecked = !enabled
                    Toast.makeText(
                        this,
                        "The app hasn't permission to this action",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    Analytics.logEvent(
                        "switch_reset_factory",
                        bundleOf("allow" to "true")
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A policy call that throws, such as a SecurityException, leaves the restriction
                // unchanged, so the switch is reverted.
                compoundButton.isChecked = !enabled
                Toast.makeText(
                    this,
                    "Something wrong for enable the reset factory",
                    Toast.LENGTH_SHORT
                ).show()
                Analytics.logError("switch_reset_factory not allowed")
            }
        }
    }
}
