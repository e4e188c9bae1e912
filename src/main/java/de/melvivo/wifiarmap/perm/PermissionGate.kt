package de.melvivo.wifiarmap.perm

/** Snapshot of what's missing, and the launchers to fix it. */
class PermissionGate(
    val missing: List<Permissions.Need>,
    val locationServicesOn: Boolean,
    /** A denied permission has hit "Don't ask again"; only the app-settings page can grant it. */
    val permanentlyDenied: Boolean,
    val request: () -> Unit,
    val openAppSettings: () -> Unit,
    val openLocationSettings: () -> Unit,
) {
    /**
     * Both are required: granted permissions alone are not enough while location services are off.
     */
    val allGranted: Boolean get() = missing.isEmpty() && locationServicesOn
}
