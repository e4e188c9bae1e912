/*
 * needs builds the permission list with the string resources for each title and reason, and adds
 * nearby Wi-Fi devices only on API 33+. missing filters that list by the current grant state.
 * requestList adds coarse location on top for the system launcher, so coarse location is requested
 * but never reported as missing. isLocationEnabled checks the device location switch, which no
 * permission covers.
 */
package de.melvivo.wifiarmap.perm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import de.melvivo.wifiarmap.R

/**
 * Runtime permissions the app needs, each with a user-facing title and rationale:
 *  - CAMERA
 *  - ACCESS_FINE_LOCATION
 *  - NEARBY_WIFI_DEVICES (API 33+)
 *
 * Coarse location is requested alongside fine location.
 */
object Permissions {

    data class Need(val permission: String, @StringRes val title: Int, @StringRes val reason: Int)

    fun needs(): List<Need> = buildList {
        add(Need(Manifest.permission.CAMERA, R.string.perm_camera_title, R.string.perm_camera_reason))
        add(
            Need(
                Manifest.permission.ACCESS_FINE_LOCATION,
                R.string.perm_location_title,
                R.string.perm_location_reason,
            ),
        )
        /**
         * Below API 33 the list holds two entries, so missing returns at most two.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(
                Need(
                    Manifest.permission.NEARBY_WIFI_DEVICES,
                    R.string.perm_nearby_title,
                    R.string.perm_nearby_reason,
                ),
            )
        }
    }

    /** Everything passed to the system launcher, including coarse location. */
    fun requestList(): Array<String> =
        (needs().map { it.permission } + Manifest.permission.ACCESS_COARSE_LOCATION).toTypedArray()

    fun missing(context: Context): List<Need> =
        needs().filter {
            ContextCompat.checkSelfPermission(context, it.permission) != PackageManager.PERMISSION_GRANTED
        }

    fun isLocationEnabled(context: Context): Boolean {
        val lm = context.getSystemService(LocationManager::class.java)
        // A null LocationManager counts as disabled.
        return lm?.isLocationEnabled == true
    }

    /**
     * Unlike missing, this accepts any permission string, for example coarse location, which needs
     * leaves out.
     */
    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
