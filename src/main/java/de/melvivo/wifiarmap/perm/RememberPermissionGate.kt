package de.melvivo.wifiarmap.perm

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Builds the [PermissionGate] for the current screen. The state is read again on every resume
 * (the user may come back from the settings pages) and after each permission request;
 * [onGranted] runs when the last missing piece has been granted.
 */
@Composable
fun rememberPermissionGate(onGranted: () -> Unit): PermissionGate {
    val context = LocalContext.current
    val grantedCallback by rememberUpdatedState(onGranted)
    var missing by remember { mutableStateOf(Permissions.missing(context)) }
    var locationOn by remember { mutableStateOf(Permissions.isLocationEnabled(context)) }
    var permanentlyDenied by remember { mutableStateOf(false) }

    fun refresh() {
        val wasGranted = missing.isEmpty() && locationOn
        missing = Permissions.missing(context)
        locationOn = Permissions.isLocationEnabled(context)
        if (!wasGranted && missing.isEmpty() && locationOn) grantedCallback()
    }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        refresh()
        // After a refused request, a permission the system no longer explains is set to "don't
        // ask again": only the app settings page can grant it now.
        val activity = context.findActivity()
        permanentlyDenied = activity != null && missing.any {
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, it.permission)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    return PermissionGate(
        missing = missing,
        locationServicesOn = locationOn,
        permanentlyDenied = permanentlyDenied,
        request = { launcher.launch(Permissions.requestList()) },
        openAppSettings = {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
            )
        },
        openLocationSettings = { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
    )
}
