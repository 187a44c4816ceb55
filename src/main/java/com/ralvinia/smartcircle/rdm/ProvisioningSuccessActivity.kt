/*
 * Runs once device admin provisioning has finished and shows no layout of its own. It copies the
 * admin extras bundle, the package download location and the package checksum from the launching
 * intent into AdminModeReceiver. Each of these steps sits in its own try block, so a failure in
 * one still lets the later ones run. It then lets AdminModeReceiver apply provisioning policies
 * and, unless that reports a configured privileged app, starts the compliance screen when this app
 * owns the device or a profile. The activity finishes on every path.
 */
package com.ralvinia.smartcircle.rdm

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import logging.AppLogger

class ProvisioningSuccessActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val extras = intent.extras
            // The bundle is read and stored only when the key is present; errors are logged and do
            // not stop the steps below.
            if (extras != null && extras.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)) {
                val settings = intent.getParcelableExtra<PersistableBundle>(
                    DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
                AdminModeReceiver.storeProvisioningSettings(this@ProvisioningSuccessActivity, settings)
            }
        } catch (ex: Exception) {
            AppLogger.error(ex)
        }

        try {
            // Store the package download location
            if (intent.getStringExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION) != null) {
                AdminModeReceiver.setPackageDownloadLocation(
                    this@ProvisioningSuccessActivity,
                    intent.getStringExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION)
                )
            }
        } catch (ex: Exception) {
            AppLogger.error(ex)
        }

        try {
            // Store the package checksum as a hex string
            val signatureChecksum: ByteArray? =
                intent.getByteArrayExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM)
            if (signatureChecksum != null) {
                AdminModeReceiver.setSignatureChecksum(
                    this@ProvisioningSuccessActivity,
                    bytesToHex(signatureChecksum)
                )
            }
        } catch (ex: Exception) {
            AppLogger.error(ex)
        }

        // When applyProvisioningPolicies returns true, this activity closes at once without starting the
        // compliance screen.
        val privilegedAppConfigured: Boolean = AdminModeReceiver.applyProvisioningPolicies(this, intent)
        if (privilegedAppConfigured) {
            finish()
        } else {
            // A null intent means this app is neither profile owner nor device owner, so the user
            // sees an error toast instead.
            val viewIntent: Intent? = buildComplianceIntent(intent)
            if(viewIntent != null) {
                startActivity(viewIntent)
            }else{
                AppLogger.info("ProvisioningSuccessActivity.onCreate() invoked, but ownership not assigned")
                Toast.makeText(this, "Something wrong", Toast.LENGTH_LONG).show()
            }
            finish()
        }
    }

    /**
     * Returns an intent for AdminPolicyComplianceActivity with FLAG_ACTIVITY_NEW_TASK only when
     * this package is profile owner or device owner, else null.
     */
    private fun buildComplianceIntent(oldIntent: Intent): Intent? {
        val dpm: DevicePolicyManager =
            getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val extras: PersistableBundle? =
            oldIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        val profileOwnerActive: Boolean = dpm.isProfileOwnerApp(packageName)
        val deviceOwnerActive: Boolean = dpm.isDeviceOwnerApp(packageName)
        if (profileOwnerActive || deviceOwnerActive) {
            val intent = Intent(this, AdminPolicyComplianceActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
        return null
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes written as their unsigned
     * value, so [0x0A, -1] gives "0aff" and the result is twice the array length.
     */
    private fun bytesToHex(hash: ByteArray): String {
        val hexString = StringBuilder()
        for (b in hash) {
            val hex = String.format("%02x", b)
            hexString.append(hex)
        }
        return hexString.toString()
    }
}
