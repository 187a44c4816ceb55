/*
 * Answers the platform's provisioning-mode request. It picks a mode from the caller's allowed list
 * and saves any admin extras bundle, package download location and package checksum from the
 * launch intent through AdminModeReceiver. It then returns the chosen mode and disclaimer text as
 * an OK result and finishes at once. Each save step has its own try block, so a failure in one is
 * logged and does not stop the others or the result.
 */
package com.ralvinia.smartcircle.rdm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import logging.AppLogger;

public class ProvisioningModeActivity extends AppCompatActivity {
    /**
     * Returns the provisioning mode picked from the modes allowed by the caller,
     * or 0 if none of them applies.
     */
    private int getProvisioningMode() {
        final Intent intent = getIntent();
        // Check if the provisioning mode was specified in the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && intent.hasExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES)) {
            final List<Integer> allowedModes = intent.getIntegerArrayListExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES);

            // Fully managed device wins when both modes are allowed; a list with neither mode
            // falls through to 0.
            if (allowedModes.contains(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)) {
                return DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
            } else if (allowedModes.contains(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE)) {
                return DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE;
            }
        }
        // Also returned below API 29, where the allowed-modes extra is not read, and without that extra.
        return 0;
    }

    /**
     * Turns each byte into two lowercase hex digits; Formatter treats a byte as unsigned for %x,
     * so {0x0A, -1} becomes 0aff. An empty array gives an empty string.
     */
    private String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for(byte b1 : b)
        {
            s.append(String.format("%02x", b1));
        }
        return s.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provisioning_mode);

        // Worked out before the extras are stored; it reads only the allowed-modes extra.
        final int provisioningMode = getProvisioningMode();
        // Store provisioning params
        try {
            // getExtras is null when the intent has no extras; the NullPointerException that
            // follows is caught and logged like any other failure here.
            if (getIntent().getExtras().containsKey(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)) {
                // Try to load configuration
                AdminModeReceiver.storeProvisioningSettings(
                        ProvisioningModeActivity.this,
                        (PersistableBundle) getIntent().getParcelableExtra(
                                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE
                        )
                );
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        try {
            if (getIntent().getStringExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION) != null) {
                // Try to load configuration
                AdminModeReceiver.setPackageDownloadLocation(
                        ProvisioningModeActivity.this,
                        getIntent().getStringExtra(
                                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION
                        )
                );
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }


        try {
            // The checksum is stored as hex text, two characters per byte; a 32-byte digest
            // becomes 64 characters.
            if (getIntent().getByteArrayExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM) != null) {
                // Try to load configuration
                AdminModeReceiver.setSignatureChecksum(
                        ProvisioningModeActivity.this,
                        toHex(getIntent().getByteArrayExtra(
                                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM
                        ))
                );
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        Intent intent = new Intent();
        AppLogger.log("The provisioning mode is --> %s", provisioningMode);
        // Below API 29 the result has no extras. From 29 on it carries the mode, even when that is
        // 0, plus fixed header and body strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Set provisioning mode in the result intent.
            intent.putExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                    provisioningMode);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DISCLAIMER_HEADER, "header");
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DISCLAIMER_CONTENT, "body");
        }
        setResult(Activity.RESULT_OK, intent);
        // Finishes inside onCreate right after setting the result, so the layout is hardly ever
        // seen.
        finish();
    }
}
