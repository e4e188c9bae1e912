/*
 * Shows the measuring screen: a full-screen AR camera feed with a translucent info panel at the
 * top and, at the bottom, a path map beside a start or stop button. RecordScreen collects the view
 * model's recording, Wi-Fi, AR and overlay flows as Compose state, so any emission recomposes the
 * affected texts. A local 250 ms tick supplies the current time for the run timer and for the age
 * of the Wi-Fi reading. Overlay gives each panel a dark rounded background with white content, and
 * TrackingChip turns the session flag and tracking status into a coloured label.
 */
package de.melvivo.wifiarmap.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.melvivo.wifiarmap.MainViewModel
import de.melvivo.wifiarmap.R
import de.melvivo.wifiarmap.core.model.TrackingStatus
import de.melvivo.wifiarmap.perm.findActivity
import de.melvivo.wifiarmap.wifi.WifiMonitor
import kotlinx.coroutines.delay

/**
 * Der Mess-Screen: vollfläche AR-Kamera als Hintergrund, halbtransparente
 * Overlays darüber, großer Start/Stopp-Button unten.
 */
@Composable
fun RecordScreen(vm: MainViewModel) {
    // The flows are collected with collectAsStateWithLifecycle, so collection pauses while the
    // screen's lifecycle is below STARTED and resumes with the latest value.
    val r = vm.recording
    val recording by r.isRecording.collectAsStateWithLifecycle()
    val samples by r.samples.collectAsStateWithLifecycle()
    val tracking by r.tracking.collectAsStateWithLifecycle()
    val pose by r.pose.collectAsStateWithLifecycle()
    val skip by r.lastSkip.collectAsStateWithLifecycle()
    val fps by r.fps.collectAsStateWithLifecycle()
    val jumpCount by r.jumpCount.collectAsStateWithLifecycle()
    val startedAt by r.startedAtElapsedMs.collectAsStateWithLifecycle()
    val wifi by vm.wifi.reading.collectAsStateWithLifecycle()
    val wifiUpdates by vm.wifi.updateCount.collectAsStateWithLifecycle()
    // Only the debug toggle is local state, and rememberSaveable keeps it across configuration
    // changes such as rotation. All other state lives in the view model.
    var debug by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current

    // 250-ms-Tick nur für den Timer und das "vor x s"-Alter.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on Unit, the effect starts once when the screen enters composition and is cancelled
    // when it leaves. The cancellation ends the endless loop at delay. Both the timer and the "x s
    // ago" texts therefore refresh about four times per second.
    LaunchedEffect(Unit) {
        while (true) {
            now = SystemClock.elapsedRealtime()
            delay(250)
        }
    }

    // Live-Overlay-Schalter und Boden-Status.
    val liveOverlay by vm.liveOverlay.collectAsStateWithLifecycle()
    val floorDetected by vm.ar.floorDetected.collectAsStateWithLifecycle()

    // Box draws its children in order, so the camera surface sits underneath and the Column is
    // drawn on top of it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Hintergrund: Kamera-Feed.
        ArCameraSurface(vm, Modifier.fillMaxSize())

        // SpaceBetween pins the info panel to the top and the map/button row to the bottom.
        // safeDrawingPadding keeps both clear of system bars and display cutouts.
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // --- Infozeilen oben ---
            Overlay(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // While no recording runs, the chip shows the no-session label regardless
                        // of the tracking status.
                        TrackingChip(tracking.status, recording)
                        val reasonRes = Format.trackingReasonRes(tracking.failureReason)
                        // The failure reason appears only while recording, when tracking is not
                        // TRACKING and Format maps the reason to a string resource.
                        if (recording && reasonRes != null && tracking.status != TrackingStatus.TRACKING) {
                            Text(
                                stringResource(reasonRes),
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1f),
                            )
                        } else {
                            // This empty weighted Box takes the same space as the reason text, so
                            // the buttons stay pushed to the right edge.
                            Box(Modifier.weight(1f))
                        }
                        TextButton(onClick = { debug = !debug }) {
                            Text(
                                if (debug) stringResource(R.string.record_debug_off)
                                else stringResource(R.string.record_debug_on),
                            )
                        }
                        if (!recording) {
                            // Resetting the session is offered only while no recording runs, so a
                            // reset cannot interrupt a measurement.
                            TextButton(onClick = vm::resetSession) {
                                Text(stringResource(R.string.record_reset_session))
                            }
                        }
                    }
                    if (!recording) {
                        Text(
                            stringResource(R.string.record_ready),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // --- Live-Werte von WLAN ---
                    val rd = wifi
                    // A null reading means no Wi-Fi value is available. In that case only the
                    // not-connected line is shown instead of the four detail lines.
                    if (rd == null) {
                        Text(
                            stringResource(R.string.wifi_not_connected),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        // The age is now minus receivedAtMs, with now taken from
                        // SystemClock.elapsedRealtime. The reading's timestamp must therefore use
                        // the same clock. For example, a reading received 1,700 ms before the last
                        // tick passes 1700 to Format.seconds.
                        Text(
                            stringResource(R.string.record_rssi, rd.rssiDbm, Format.seconds(now - rd.receivedAtMs)),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            stringResource(R.string.record_bssid, rd.bssid),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            stringResource(R.string.wifi_detail_line, rd.ssid, rd.frequencyMhz, rd.linkSpeedMbps),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The warning is drawn in amber whenever WifiMonitor.isMasked reports the
                        // reading as masked.
                        if (WifiMonitor.isMasked(rd)) {
                            Text(
                                stringResource(R.string.wifi_masked_warning),
                                style = MaterialTheme.typography.bodySmall,
                                color = Color(0xFFFFB74D),
                            )
                        }
                    }

                    // --- Messfortschritt ---
                    val elapsed = if (recording) now - startedAt else 0L
                    // Outside a recording the elapsed time is forced to 0. While recording,
                    // startedAt 10,000 and now 75,000 pass 65,000 ms to Format.duration.
                    Text(
                        stringResource(R.string.record_points_time, samples.size, Format.duration(elapsed)),
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    // --- Live-Overlay ---
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The switch does not keep its own state. It calls vm.setLiveOverlay, and
                        // the new value returns through the liveOverlay flow.
                        Switch(checked = liveOverlay, onCheckedChange = vm::setLiveOverlay)
                        Text(
                            if (liveOverlay && recording) {
                                // The live-on text requires both the switch and an active
                                // recording. Its inner argument names whether the floor was
                                // detected or is only assumed.
                                stringResource(R.string.record_overlay_live_on,
                                    stringResource(if (floorDetected) R.string.floor_detected else R.string.floor_assumed))
                            } else {
                                stringResource(R.string.record_overlay_live_off)
                            },
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                    }

                    // jumpCount is passed twice: once to choose the plural form and once as the
                    // format argument. With 0 jumps the line is hidden entirely.
                    if (jumpCount > 0) {
                        Text(
                            pluralStringResource(R.plurals.record_jump_warning, jumpCount, jumpCount),
                            style = MaterialTheme.typography.bodySmall,
                            color = StatusColors.jump,
                        )
                    }
                    // Tracking läuft, aber ohne WLAN-Wert entstehen keine Punkte.
                    if (recording && tracking.status == TrackingStatus.TRACKING && wifi == null) {
                        // This appears only when all three conditions hold together, and it reads
                        // the same wifi state that drives the not-connected line above.
                        Text(
                            stringResource(R.string.record_no_wifi_no_points),
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFFFFB74D),
                        )
                    }

                    // Debug lines show the formatted pose, the frame rate, the last skip reason (a
                    // null value is shown as "ok") and how many Wi-Fi updates have arrived.
                    if (debug) {
                        Text(
                            stringResource(R.string.record_debug_pose, Format.pose(pose)),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            stringResource(
                                R.string.record_debug_stats,
                                fps,
                                skip?.name ?: "ok",
                                wifiUpdates,
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // --- Unten: aufgenommene Punkte + Karte + Aktion ---
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The map always receives the full sample list at a fixed 170 dp square.
                PathMap(samples, Modifier.size(170.dp))
                // The button flips with the recording flag: a red stop button calls
                // stopMeasurement, otherwise a start button is shown.
                if (recording) {
                    Button(
                        onClick = vm::stopMeasurement,
                        modifier = Modifier.size(width = 150.dp, height = 64.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                        ),
                    ) { Text(stringResource(R.string.record_stop), style = MaterialTheme.typography.titleMedium) }
                } else {
                    // startMeasurement needs an Activity, so the context is unwrapped with
                    // findActivity. If none is found, the click does nothing.
                    Button(
                        onClick = { context.findActivity()?.let(vm::startMeasurement) },
                        modifier = Modifier.size(width = 150.dp, height = 64.dp),
                    ) { Text(stringResource(R.string.record_start), style = MaterialTheme.typography.titleMedium) }
                }
            }
        }
    }
}

/**
 * Wraps content in a rounded, 60 % opaque black surface so the texts stay readable over the camera
 * feed.
 */
@Composable
fun Overlay(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = Color.Black.copy(alpha = 0.6f),
    ) {
        // Setting LocalContentColor to white inside the Surface makes every Text without an
        // explicit colour render white, whatever the Surface derived for itself.
        CompositionLocalProvider(LocalContentColor provides Color.White) { content() }
    }
}

/**
 * Renders a pill-shaped status badge whose colour and label follow the session flag and tracking
 * status.
 */
@Composable
fun TrackingChip(status: TrackingStatus, active: Boolean) {
    // The branches are checked in order, so an inactive session wins over any status. Any status
    // other than TRACKING or PAUSED falls through to STOPPED. Only the no-session label comes from
    // resources; the other labels are fixed strings.
    val (color, text) = when {
        !active -> Color.Gray to stringResource(R.string.chip_no_session)
        status == TrackingStatus.TRACKING -> StatusColors.tracking to "TRACKING"
        status == TrackingStatus.PAUSED -> StatusColors.paused to "PAUSED"
        else -> StatusColors.stopped to "STOPPED"
    }
    // RoundedCornerShape(50) means 50 percent corners, which turns the surface into a pill.
    Surface(shape = RoundedCornerShape(50), color = color) {
        Text(text, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge)
    }
}
