/*
 * Draws the AR screen as a camera surface from ArCameraSurface with overlay panels stacked above
 * it, all driven by four flows collected from MainViewModel. While AR is inactive, the panels show
 * how-to text, a back button and a start button. While it is active, they show tracking and floor
 * status, heat and path switches, an opacity slider, optional alignment sliders and hide and stop
 * buttons. Every overlay change is sent to vm.updateOverlay as a function that copies
 * OverlaySettings, so the view model holds the settings and the UI only redraws what the flow
 * emits. Whether the panels are hidden and whether the alignment block is open are kept in
 * rememberSaveable, so both survive configuration changes.
 */
package de.melvivo.wifiarmap.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.melvivo.wifiarmap.MainViewModel
import de.melvivo.wifiarmap.R
import de.melvivo.wifiarmap.ar.OverlaySettings
import de.melvivo.wifiarmap.core.model.TrackingStatus
import de.melvivo.wifiarmap.perm.findActivity
import java.util.Locale

/**
 * Full-screen AR view with overlay panels. `id` is used only to navigate back to its detail
 * screen. Leaving the composition always stops the AR view (ArViewScreenOnDispose).
 */
@Composable
fun ArViewScreen(vm: MainViewModel, id: String) {
    // The context is only needed by the start button, which must turn it into an Activity before
    // AR can start.
    val context = LocalContext.current
    // `active` picks between the inactive and active layouts and also gates hideUi, so it is the
    // main switch of the screen.
    val active by vm.arViewActive.collectAsStateWithLifecycle()
    // The tracking state carries both the status shown in the chip and the failure reason shown
    // next to it.
    val tracking by vm.recording.tracking.collectAsStateWithLifecycle()
    val settings by vm.overlaySettings.collectAsStateWithLifecycle()
    val floorDetected by vm.ar.floorDetected.collectAsStateWithLifecycle()

    // This toggles the alignment sliders under the opacity slider. It is saveable, so rotating the
    // device keeps the block open.
    var showAlign by rememberSaveable { mutableStateOf(false) }
    // Setting hideUi alone does nothing unless AR is active, because the branch below checks both
    // flags.
    var hideUi by rememberSaveable { mutableStateOf(false) }

    // Clean up when leaving the screen.
    DisposableEffect(Unit) { ArViewScreenOnDispose(vm) }

    // While AR isn't running the panels can't be hidden, so re-show them.
    // Keyed on `active` only so entering AR doesn't reset it.
    LaunchedEffect(active) { if (!active) hideUi = false }

    // This is read once per composition to cap the alignment block, for example 800 dp times 0.4
    // gives a maximum height of 320 dp.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp

    Box(Modifier.fillMaxSize()) {
        // The camera surface is the first child of the Box, so every overlay is drawn above it.
        ArCameraSurface(vm, Modifier.fillMaxSize())

        // Both flags are required. A hideUi that is still true while AR is inactive falls through
        // to the full panels.
        if (active && hideUi) {
            // Hidden-panels mode: just a tracking status + the two essential
            // actions (stop / show panels). The live AR scene stays visible.
            Box(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)) {
                Box(Modifier.align(Alignment.TopStart)) {
                    // `true` is passed because this branch can only run while AR is active.
                    TrackingChip(tracking.status, true)
                }
                Row(
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // After stopping, `active` becomes false and the LaunchedEffect above clears
                    // hideUi, so the full panels come back.
                    Button(
                        onClick = { vm.stopArView() },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text(stringResource(R.string.ar_stop)) }
                    // This only flips local state. The view model is not told that the panels are
                    // visible again.
                    OutlinedButton(
                        onClick = { hideUi = false },
                        modifier = Modifier.weight(1f),
                    ) { Text(stringResource(R.string.ar_show_panels)) }
                }
            }
        } else {
            // SpaceBetween pins the status overlay to the top and the controls overlay to the
            // bottom, which leaves the middle of the camera view clear.
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                // Top overlay: status + back.
                Overlay(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            TrackingChip(tracking.status, active)
                            // trackingReasonRes turns the failure reason into a string resource
                            // id, or null when there is no text to show.
                            val reason = Format.trackingReasonRes(tracking.failureReason)
                            // The reason appears only while AR is active, a resource exists and
                            // tracking has not reached TRACKING. Otherwise the weighted empty Box
                            // takes its place, so the trailing button stays at the right edge.
                            if (active && reason != null && tracking.status != TrackingStatus.TRACKING) {
                                Text(stringResource(reason), style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.weight(1f))
                            } else {
                                Box(Modifier.weight(1f))
                            }
                            // The trailing button changes role: it hides the panels while AR is
                            // active and navigates back to the detail screen for `id` while it is
                            // not.
                            if (active) TextButton(onClick = { hideUi = true }) { Text(stringResource(R.string.ar_hide_panels)) }
                            else TextButton(onClick = { vm.showDetail(id) }) { Text(stringResource(R.string.nav_back)) }
                        }
                        // Inactive mode shows the instructions. Active mode shows only the
                        // floor-detection line, in a different colour when no floor has been
                        // found.
                        if (!active) {
                            Text(stringResource(R.string.ar_how_title), style = MaterialTheme.typography.titleSmall)
                            Text(stringResource(R.string.ar_how_steps), style = MaterialTheme.typography.bodySmall)
                        } else {
                            Text(
                                stringResource(
                                    if (floorDetected) R.string.ar_floor_detected
                                    else R.string.ar_floor_not_detected
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = if (floorDetected) Color.White else Color(0xFFFFB74D),
                            )
                        }
                    }
                }

                // Bottom overlay: controls + calibration + start/stop.
                Overlay(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (active) {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each switch copies the current settings with one field changed,
                                // so the other overlay values stay as they are.
                                Switch(
                                    checked = settings.showHeat,
                                    onCheckedChange = { v ->
                                        vm.updateOverlay { copy(showHeat = v) }
                                    },
                                )
                                Text(stringResource(R.string.ar_show_heat), modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium)
                                Switch(
                                    checked = settings.showPath,
                                    onCheckedChange = { v ->
                                        vm.updateOverlay { copy(showPath = v) }
                                    },
                                )
                                Text(stringResource(R.string.ar_show_path), modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium)
                            }
                            // The label shows the alpha as a whole percentage, for example 0.5
                            // becomes 50. The range means the slider cannot set the heat map below
                            // 0.2 alpha.
                            LabeledSlider(
                                stringResource(R.string.ar_opacity, (settings.heatAlpha * 100).toInt()),
                                settings.heatAlpha, 0.2f..1f,
                            ) { v -> vm.updateOverlay { copy(heatAlpha = v) } }
                            // The same button opens and closes the alignment block, and its label
                            // follows the current state.
                            TextButton(onClick = { showAlign = !showAlign }) {
                                Text(stringResource(if (showAlign) R.string.ar_align_hide else R.string.ar_align_show))
                            }
                            if (showAlign) {
                                // Cap the controls' height and scroll inside it so
                                // the start/stop button stays reachable.
                                val maxH = screenHeightDp * ALIGN_PANEL_MAX_SCREEN_FRACTION
                                // heightIn limits the height and verticalScroll lets the sliders
                                // scroll inside that limit instead of pushing the buttons off
                                // screen.
                                Box(
                                    modifier = Modifier.heightIn(max = maxH.dp)
                                        .verticalScroll(rememberScrollState())
                                ) {
                                    // The block's change function is passed straight to
                                    // updateOverlay, which also accepts the receiver-style lambdas
                                    // used by the switches above.
                                    AlignmentControls(settings) { change -> vm.updateOverlay(change) }
                                }
                            }
                            Row(verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = { hideUi = true },
                                    modifier = Modifier.weight(1f)) { Text(stringResource(R.string.ar_hide_panels)) }
                                Button(
                                    onClick = { vm.stopArView() },
                                    modifier = Modifier.weight(1f),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = MaterialTheme.colorScheme.error),
                                ) { Text(stringResource(R.string.ar_stop)) }
                            }
                        } else {
                            // findActivity may return null, and in that case the tap does nothing
                            // and no error is shown.
                            Button(
                                onClick = {
                                    val activity = context.findActivity()
                                    if (activity != null) vm.startArView(activity)
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(stringResource(R.string.ar_start)) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AlignmentControls(
    settings: OverlaySettings,
    update: ((OverlaySettings) -> OverlaySettings) -> Unit,
) {
    // The default locale sets the decimal separator, so a yaw of 1.5 shows as "1,5" on a
    // German-language device.
    val locale = Locale.getDefault()
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Yaw has one decimal and the shifts have two. The floor label uses a forced sign, so 0.25
        // shows as "+0.25".
        LabeledSlider(stringResource(R.string.ar_yaw, "%.1f".format(locale, settings.yawDegrees)),
            settings.yawDegrees, -YAW_RANGE..YAW_RANGE) { v -> update { it.copy(yawDegrees = v) } }
        LabeledSlider(stringResource(R.string.ar_shift_x, "%.2f".format(locale, settings.shiftX)),
            settings.shiftX, -SHIFT_RANGE_M..SHIFT_RANGE_M) { v -> update { it.copy(shiftX = v) } }
        LabeledSlider(stringResource(R.string.ar_shift_z, "%.2f".format(locale, settings.shiftZ)),
            settings.shiftZ, -SHIFT_RANGE_M..SHIFT_RANGE_M) { v -> update { it.copy(shiftZ = v) } }
        LabeledSlider(stringResource(R.string.ar_floor_height, "%+.2f".format(locale, settings.floorAdjustMeters)),
            settings.floorAdjustMeters, -FLOOR_RANGE_M..FLOOR_RANGE_M) { v ->
            update { it.copy(floorAdjustMeters = v) }
        }
        // Reset sets all four alignment fields to zero in one update and leaves showHeat, showPath
        // and heatAlpha as they are.
        OutlinedButton(
            onClick = {
                update {
                    it.copy(yawDegrees = 0f, shiftX = 0f, shiftZ = 0f, floorAdjustMeters = 0f)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.ar_align_reset)) }
        Text(stringResource(R.string.ar_axes_hint), style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun LabeledSlider(
    label: String, value: Float, range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
) {
    // Every slider in this file is built through this helper, so each one has its label above it.
    Column(verticalArrangement = Arrangement.Top) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        // The displayed value is clamped to the range, so a stored yaw of 60 appears at 45. The
        // stored setting does not change until the user drags, and onChange then only ever reports
        // values inside the range.
        Slider(
            value = value.coerceIn(range.start, range.endInclusive),
            onValueChange = onChange, valueRange = range,
        )
    }
}

// Alignment slider ranges: ± degrees of yaw, ± metres of planar shift and
// ± metres of floor height adjustment.
private const val YAW_RANGE = 45f
/**
 * Each range is symmetric about zero, so the reset value sits at the centre of its slider. The
 * shift slider spans -3 to 3 metres.
 */
private const val SHIFT_RANGE_M = 3f
private const val FLOOR_RANGE_M = 0.8f

// The control block may take at most this fraction of the screen height before it
// scrolls internally (keeps the start/stop button reachable).
private const val ALIGN_PANEL_MAX_SCREEN_FRACTION = 0.4f
