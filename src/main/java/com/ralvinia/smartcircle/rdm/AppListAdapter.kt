/*
 * Shows installed and previously hidden apps in a RecyclerView. Each row has a switch that hides
 * or unhides its package through DevicePolicyManager as the active admin. The switch state comes
 * from AppInfo.isHidden, and each change is mirrored in sharedPrefs, whose keys are the package
 * names kept hidden. filter narrows the visible rows by label while the full list stays in
 * appList. Every toggle first re-hides all packages stored in the prefs, then applies the change
 * for its own row, then updates the prefs.
 */
package com.ralvinia.smartcircle.rdm

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemSettingBinding
import com.ralvinia.smartcircle.rdm.ListAppsActivity.AppInfo
import logging.AppLogger

class AppListAdapter(
    private val appList: List<AppInfo>,
    private val devicePolicyManager: DevicePolicyManager,
    private val adminComponent: ComponentName,
    private val sharedPrefs: SharedPreferences,
    private val context: Context
) : RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {

    /**
     * Current rows after filtering; positions in onBindViewHolder and the count in getItemCount
     * refer to this list, not appList.
     */
    private var visibleApps: List<AppInfo> = appList.toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.app_list_item, parent, false)
        return AppViewHolder(view)
    }

    override fun getItemCount(): Int = visibleApps.size

    /**
     * An empty query restores the whole list; otherwise labels are matched case-insensitively, so
     * "cam" keeps "Camera". The full rebind is needed because any set of rows can come or go.
     */
    fun filter(query: String) {
        visibleApps = if (query.isEmpty()) {
            appList
        } else {
            appList.filter { it.label.contains(query, ignoreCase = true) }
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = visibleApps[position]
        val packageManager = context.packageManager
        // Entries built only from a stored package name have no ApplicationInfo, so their title
        // and icon are cleared rather than left showing a recycled row's old values.
        if (app.applicationInfo != null) {
            val appName = packageManager.getApplicationLabel(app.applicationInfo).toString()
            holder.binding.titleView.text = appName
            val appIcon = packageManager.getApplicationIcon(app.applicationInfo)
            holder.binding.leftIcon.setImageDrawable(appIcon)
        } else {
            holder.binding.titleView.text = ""
            holder.binding.leftIcon.setImageDrawable(null)
        }
        // For those entries the label holds the package name, so the subtitle shows a package name
        // in both cases.
        holder.binding.subtitleView.text = app.applicationInfo?.packageName ?: app.label
        // Clearing the listener first stops a recycled holder's previous listener, bound to
        // another app, from firing when isChecked is set below.
        holder.binding.toggleSwitch.setOnCheckedChangeListener(null)
        holder.binding.toggleSwitch.isChecked = app.isHidden

        // Opens the system app details screen for the package; a failure to start it is only
        // printed.
        holder.binding.rightIcon.setOnClickListener {
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", app.applicationInfo?.packageName ?: app.label.toString(), null)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        holder.binding.toggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (devicePolicyManager.isAdminActive(adminComponent)) {
                // Example: with prefs {a, b}, unchecking b hides a and b again, then unhides b and
                // removes its key, leaving only a hidden and stored.
                val hiddenApps = sharedPrefs.all.keys.toList()
                hideApps(hiddenApps)

                val packageName = app.applicationInfo?.packageName
                if (isChecked) {
                    hideApp(app)
                    addHiddenPref(packageName?:app.label.toString())
                } else {
                    unhideApp(app)
                    removeHiddenPref(packageName?:app.label.toString())
                }
            } else {
                // Without an active admin nothing is changed, so the switch is put back to its
                // previous position.
                buttonView.isChecked = !isChecked
                Toast.makeText(context, "We cannot set the permission, try again", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun removeHiddenPref(packageName: String) {
        AppLogger.info("Delete app from pref $packageName")
        sharedPrefs.edit().remove(packageName).apply()
    }

    /**
     * Only the key is read back in the shown code; the stored true value is never consulted.
     */
    private fun addHiddenPref(packageName: String?) {
        if (packageName == null) return
        sharedPrefs.edit().putBoolean(packageName, true).apply()
    }

    /**
     * Updating isHidden keeps the switch correct when the row is bound again after scrolling or
     * filtering.
     */
    private fun hideApp(app: AppInfo) {
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            val packageName = app.applicationInfo?.packageName ?: app.label.toString()
            devicePolicyManager.setApplicationHidden(adminComponent, packageName, true)
            app.isHidden = true
        }
    }

    private fun unhideApp(app: AppInfo) {
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            val packageName = app.applicationInfo?.packageName ?: app.label.toString()
            devicePolicyManager.setApplicationHidden(adminComponent, packageName, false)
            app.isHidden = false
        }
    }

    /**
     * Each package is tried on its own, so one failure or exception does not stop the rest;
     * results are only logged.
     */
    private fun hideApps(packageNames: List<String>) {
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            for (packageName in packageNames) {
                try {
                    val isHidden = devicePolicyManager.setApplicationHidden(adminComponent, packageName, true)
                    if (isHidden) {
                        AppLogger.info("Successfully hidden: $packageName")
                    } else {
                        AppLogger.info("Failed to hide: $packageName")
                    }
                } catch (e: Exception) {
                    AppLogger.info("Error hiding $packageName: ${e.message}")
                }
            }
        } else {
            AppLogger.info("Admin permissions are required to hide apps.")
        }
    }

    class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val binding: ItemSettingBinding = ItemSettingBinding.bind(itemView)
    }
}
