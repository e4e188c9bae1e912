/*
 * Shows a top-down heat map for one loaded measurement and lets the user pick a floor, restrict it
 * to one access point, hide stale readings, zoom, pan and export a PNG. Samples are grouped into
 * floors, and the selected floor's samples feed an AP list and a filter option set, which together
 * produce a scene that the Canvas draws. Each step is cached with `remember` keyed on the step
 * before it, so changing a chip rebuilds only what depends on it. Floor, BSSID filter and the
 * fresh-only flag survive configuration changes through `rememberSaveable`, while zoom and pan are
 * only remembered. Export builds caption strings, writes and shares the file, and reports any
 * failure through the view model.
 */
package de.melvivo.wifiarmap.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.melvivo.wifiarmap.MainViewModel
import de.melvivo.wifiarmap.R
import de.melvivo.wifiarmap.core.heatmap.FloorClusterer
import de.melvivo.wifiarmap.core.heatmap.HeatmapOptions
import de.melvivo.wifiarmap.core.heatmap.Heatmaps
import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.data.CsvShare
import de.melvivo.wifiarmap.data.LoadedMeasurement
import java.util.Locale

/**
 * Top-down heat-map of a measurement: selectable floor, per-AP filter, fresh-only toggle.
 * Renders on a Canvas; pinch/pan supported.
 */
@Composable
fun HeatmapScreen(vm: MainViewModel, id: String) {
    val detail by vm.detail.collectAsStateWithLifecycle()
    // The view model's detail can still hold a previously opened measurement, so the id check
    // keeps stale data off screen and shows the spinner until the matching one arrives.
    val d = detail?.takeIf { it.id == id }

    if (d == null) {
        Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    HeatmapContent(vm, d)
}

@Composable
private fun HeatmapContent(vm: MainViewModel, d: LoadedMeasurement) {
    val context = LocalContext.current
    val measurer = rememberTextMeasurer()
    val samples = d.samples

    val floors = remember(samples) { FloorClusterer.cluster(samples) }
    var floorIdx by rememberSaveable { mutableStateOf<Int?>(null) }
    var bssidFilter by rememberSaveable { mutableStateOf<String?>(null) }
    var freshOnly by rememberSaveable { mutableStateOf(true) }

    // The floor comes from an explicit choice, else the first sample's floor, else 0, and is
    // clamped to a valid index; with zero floors the upper bound becomes 0, and with 3 floors a
    // saved index of 5 becomes 2.
    val currentFloorIdx = (floorIdx
        ?: floors.floorOfSample.firstOrNull() ?: 0).coerceIn(0, (floors.floors.size - 1).coerceAtLeast(0))
    val floorSamples = remember(floors, currentFloorIdx) { floors.samplesOf(currentFloorIdx, samples) }

    // AP list of this floor (with per-AP sample count) for the filter.
    val aps = remember(floorSamples) {
        // Each entry takes its frequency from the first sample seen for that BSSID, and the AP
        // with the most samples comes first.
        floorSamples.groupBy { it.bssid }
            .map { (b, list) -> ApInfo(b, list.first().frequencyMhz, list.size) }
            .sortedByDescending { it.count }
    }
    // Ignore the BSSID filter when it no longer points to an AP of the current floor.
    val effectiveBssid = bssidFilter?.takeIf { b -> aps.any { it.bssid == b } }

    // Wrapping the options in `remember` keeps the same instance while filter and toggle are
    // unchanged, so the scene below is not rebuilt on every recomposition.
    val options = remember(effectiveBssid, freshOnly) {
        HeatmapOptions(bssid = effectiveBssid, freshOnly = freshOnly)
    }

    // The start point candidate is the first sample of the whole measurement, not of this floor;
    // `buildScene` decides whether it belongs here.
    val scene = remember(floorSamples, options) { buildScene(floorSamples, samples.firstOrNull(), options) }

    // Pan/zoom state; reset on floor change.
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    // The effect also runs on first composition, and again on every floor change, so each floor
    // opens unzoomed and centred.
    LaunchedEffect(currentFloorIdx) { zoom = 1f; pan = Offset.Zero }

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.showDetail(d.id) }) { Text(stringResource(R.string.nav_back)) }
            Text(stringResource(R.string.heatmap_title), style = MaterialTheme.typography.titleMedium)
        }

        // ── Canvas with pinch/pan ──────────────────────────────────────────────────────
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .pointerInput(Unit) {
                    // The key `Unit` means this detector is never restarted; it reads `zoom` and
                    // `pan` through state delegates, so it still sees their current values.
                    detectTransformGestures { centroid, dragAmount, gestureZoom, _ ->
                        val cx = size.width / 2f; val cy = size.height / 2f
                        // Clamping before the ratio means that at a zoom limit `zr` is 1 and only
                        // the drag moves the view.
                        val newZoom = (zoom * gestureZoom).coerceIn(MIN_ZOOM, MAX_ZOOM)
                        // Zoom around the gesture centroid
                        val zr = newZoom / zoom
                        // This keeps the content under the gesture centroid in place: with pan 0,
                        // the centroid 100 px right of centre and zoom going from 1 to 2, `zr` is
                        // 2 and `pan.x` becomes 100 − 200 = −100.
                        pan = Offset(
                            x = centroid.x - cx - (centroid.x - cx - pan.x) * zr + dragAmount.x,
                            y = centroid.y - cy - (centroid.y - cy - pan.y) * zr + dragAmount.y,
                        )
                        zoom = newZoom
                    }
                }
                .pointerInput(Unit) {
                    // A double tap resets the view in the same way as the reset button.
                    detectTapGestures(onDoubleTap = {
                        zoom = 1f; pan = Offset.Zero
                    })
                },
        ) {
            // The padding is converted from dp, so the margin scales with screen density.
            val pad = 16.dp.toPx()
            val tr = ViewTransform.fit(scene.bounds, size, pad, zoom, pan)
            drawHeatmapScene(scene, tr, measurer)
        }

        // ── Controls ───────────────────────────────────────────────────────────────────
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Floor chips appear only when there is more than one floor; each label shows a
            // one-based index, the median height to one decimal in the default locale, and the
            // sample count.
            if (floors.floors.size > 1) {
                ChipRow {
                    floors.floors.forEach { f ->
                        FilterChip(
                            selected = f.index == currentFloorIdx,
                            onClick = { floorIdx = f.index },
                            label = {
                                Text(
                                    stringResource(
                                        R.string.heatmap_floor_chip,
                                        f.index + 1, "%.1f".format(Locale.getDefault(), f.medianY), f.sampleCount,
                                    ),
                                )
                            },
                        )
                    }
                }
            }

            ChipRow {
                // This chip also shows as selected when a stored filter is being ignored because
                // its AP is not on this floor.
                FilterChip(
                    selected = effectiveBssid == null,
                    onClick = { bssidFilter = null },
                    label = { Text(stringResource(R.string.heatmap_all_aps)) },
                )
                aps.forEach { ap ->
                    FilterChip(
                        selected = effectiveBssid == ap.bssid,
                        onClick = { bssidFilter = ap.bssid },
                        label = { Text("${Format.shortBssid(ap.bssid)} · ${Format.band(ap.frequencyMhz)} · ${ap.count}") },
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = freshOnly, onCheckedChange = { freshOnly = it })
                // The label compares the points that made it into the scene with all samples of
                // the floor, which shows how many the fresh-only filter dropped.
                Text(
                    stringResource(R.string.heatmap_fresh_only, scene.points.size, floorSamples.size),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Text(stringResource(R.string.heatmap_legend), style = MaterialTheme.typography.labelSmall)

            OutlinedButton(onClick = { vm.openArView(d.id) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.heatmap_in_ar)) }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The floor's median height and the frequency are null when no floor exists or no
                // AP filter is active, and the export uses those nulls for the "all" wording.
                Button(
                    onClick = {
                        val floor = floors.floors.getOrNull(currentFloorIdx)
                        val ap = aps.firstOrNull { it.bssid == effectiveBssid }
                        exportPng(vm, context, d, currentFloorIdx, floor?.medianY, ap?.frequencyMhz, scene, measurer)
                    },
                    enabled = scene.grid != null,
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.heatmap_export_png)) }
                OutlinedButton(onClick = { zoom = 1f; pan = Offset.Zero }, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.heatmap_reset))
                }
            }
        }
    }
}

/**
 * Pinch zoom is kept between half size and sixteen times magnification.
 */
private const val MIN_ZOOM = 0.5f
private const val MAX_ZOOM = 16f

@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    // The row scrolls horizontally, so a long floor or AP list stays on one line instead of
    // wrapping.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) { content() }
}

/** Builds the complete [HeatmapScene] for a floor (points, raster, start point, world box). */
fun buildScene(
    floorSamples: List<MeasurementSample>,
    firstSampleOfMeasurement: MeasurementSample?,
    options: HeatmapOptions,
): HeatmapScene {
    val points = Heatmaps.points(floorSamples, options)
    // `grid` may be null, and then `bitmap` is null too; the export button depends on this.
    val grid = Heatmaps.build(points, options)
    val bitmap = grid?.toImageBitmap()
    // Only show the start point if it actually lies on this floor.
    val start = firstSampleOfMeasurement?.takeIf { s -> floorSamples.any { it === s } }
    // The world box is widened by the heat map's maximum distance, so the coloured area around
    // edge samples is not cut off.
    val bounds = WorldBounds.of(floorSamples, margin = options.maxDistanceMeters.toFloat())
    return HeatmapScene(floorSamples, points, grid, bitmap, start, bounds)
}

private fun exportPng(
    vm: MainViewModel,
    context: android.content.Context,
    d: LoadedMeasurement,
    floorIdx: Int,
    floorMedianY: Float?,
    apFrequencyMhz: Int?,
    scene: HeatmapScene,
    measurer: androidx.compose.ui.text.TextMeasurer,
) {
    // Any exception from building strings, writing the file or sharing it is caught and shown as a
    // message, with an empty detail when the exception has no message.
    try {
        val s0 = d.samples.firstOrNull()
        val apLabel = if (apFrequencyMhz == null) context.getString(R.string.export_ap_all)
        else context.getString(R.string.export_ap_one, Format.band(apFrequencyMhz))
        // The caption has four lines, and its title uses the first sample's date, falling back to
        // the measurement id when there are no samples.
        val caption = listOf(
            context.getString(R.string.export_caption_title, s0?.let { Format.date(it.timestampMs) } ?: d.id),
            context.getString(
                R.string.export_caption_floor,
                floorIdx + 1,
                floorMedianY?.let { context.getString(R.string.export_height_part, "%.1f".format(Locale.getDefault(), it)) } ?: "",
                apLabel,
            ),
            context.getString(R.string.export_caption_params, scene.points.size),
            context.getString(R.string.export_caption_view),
        )
        val file = HeatmapExport.writePng(
            context = context,
            baseName = "${d.id}_floor${floorIdx + 1}_${apFrequencyMhz?.let { "ap_" + Format.bandKey(it) } ?: "all"}",
            scene = scene,
            caption = caption,
            measurer = measurer,
        )
        // The file is shared only after `writePng` returned without throwing.
        CsvShare.sharePng(context, file)
    } catch (e: Exception) {
        vm.postMessage(context.getString(R.string.export_failed, e.message ?: ""))
    }
}
