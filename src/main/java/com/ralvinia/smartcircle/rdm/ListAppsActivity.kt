/*
 * Lists the device's installed apps so a device admin can hide or unhide them, and hosts the
 * search box that filters that list. onCreate sets up the device policy objects before building
 * the list, because checking each app's hidden state needs them. The list and the shared
 * preferences then go to AppListAdapter, which performs the changes. Packages recorded as hidden
 * in the preferences but missing from the installed list are added as name-only entries at the
 * top.
 */
package com.ralvinia.smartcircle.rdm

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import app.core.PreferenceStore
import app.databinding.ActivityListAppsBinding

class ListAppsActivity : AppCompatActivity() {
    /**
     * One row of the list; isHidden is mutable so the adapter can record a toggle's result on the
     * same object.
     */
    data class AppInfo(
        val label: CharSequence, // For entries taken from the hidden-apps prefs, this is the package name
        val applicationInfo: ApplicationInfo?, // null for entries taken from the hidden-apps prefs
        var isHidden: Boolean
    )

    private var binding: ActivityListAppsBinding? = null
    private var adapter: AppListAdapter? = null
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var adminComponent: ComponentName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_list_apps)

        binding?.recyclerView!!.layoutManager = LinearLayoutManager(this)

        // Both must be set before loadInstalledApps runs, since isAppHidden reads these lateinit
        // fields.
        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, AdminModeReceiver::class.java)

        val apps = loadInstalledApps()
        adapter = AppListAdapter(apps, devicePolicyManager, adminComponent, sharedPrefs, this)

        binding?.recyclerView!!.adapter = adapter

        binding?.toolbar?.setNavigationOnClickListener {
            finish()
        }

        // The search button and search view swap visibility: the button opens and focuses the
        // view, and losing focus hides the view and brings the button back.
        binding?.searchButton?.setOnClickListener {
            binding?.searchButton!!.visibility = View.GONE
            binding?.searchView!!.visibility = View.VISIBLE
            binding?.searchView!!.requestFocus()
        }

        binding?.searchView?.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding?.searchButton?.visibility = View.GONE
            } else {
                binding?.searchButton?.visibility = View.VISIBLE
                binding?.searchView?.visibility = View.GONE
            }
        }

        binding?.searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // A null text counts as empty and restores the full list; returning false leaves
                // the SearchView's default handling in place.
                adapter?.filter(newText ?: "")
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })
    }

    /**
     * The adapter receives this same preferences object, so keys it writes are what
     * getHiddenPackageNames reads on the next load.
     */
    private val sharedPrefs: SharedPreferences by lazy {
        getSharedPreferences("HiddenAppsPrefs", Context.MODE_PRIVATE)
    }

    private fun getHiddenPackageNames(): List<String> {
       return sharedPrefs.all.keys.toList()
    }

    /**
     * Without an active admin every app is reported as not hidden, so all switches start off.
     */
    private fun isAppHidden(packageName: String): Boolean {
        return if (devicePolicyManager.isAdminActive(adminComponent)) {
            devicePolicyManager.isApplicationHidden(adminComponent, packageName)
        } else false
    }

    private fun loadInstalledApps(): List<AppInfo> {
        val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        // Excludes this app's own package and the one stored under "package1", then sorts by the
        // displayed label before building entries with their current hidden state.
        val filteredApps = installedApps.filter { it.packageName != "com.ralvinia.smartcircle.rdm" }
            .filter { it.packageName != PreferenceStore.getString("package1", "", this) }
            .sortedBy { it.loadLabel(packageManager).toString() }
            .map { AppInfo(it.loadLabel(packageManager), it, isAppHidden(it.packageName)) }

        // Packages hidden through the prefs come first, built from names only, because a hidden
        // package may be missing from getInstalledApplications; one still installed is listed there.
        val hiddenApps = getHiddenPackageNames().filter { name -> installedApps.none { it.packageName == name } }
            .map { AppInfo(it, null, true) }

        // Example: with prefs {x.y} and x.y absent from the installed list, the result starts with
        // AppInfo("x.y", null, true), followed by the sorted installed apps.
        return hiddenApps + filteredApps
    }
}
