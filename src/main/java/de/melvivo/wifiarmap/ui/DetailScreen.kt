/*
 * Renders the result page for one measurement chosen by id. It reads the measurement from the view
 * model's detail state and shows a spinner until the matching one is present. Once loaded, it
 * shows summary figures from its stats, a path map of the samples, and per-access-point sample
 * counts with their shares. Its actions pass the id to the view model or share the backing file,
 * and StatRow lays out each label/value pair used for the core figures.
 */
package de.melvivo.wifiarmap.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import de.melvivo.wifiarmap.MainViewModel
import de.melvivo.wifiarmap.R
import de.melvivo.wifiarmap.data.CsvShare
import de.melvivo.wifiarmap.wifi.WifiMonitor

import java.util.Locale

/**
 * Ergebnis-Seite einer Messung: erklaerende Werte fuer normale Nutzer und Support,
 * Android-Warnungen und Aktionen.
 * Jeder Wert steht untereinander - keine abgeschnittenen Zahlen.
 */
@Composable
fun DetailScreen(vm: MainViewModel, id: String) {
    // Collection is lifecycle-aware, so updates pause while the screen is not at least started,
    // and each new detail value triggers recomposition.
    val loaded by vm.detail.collectAsStateWithLifecycle()
    // The detail state may still hold a measurement opened earlier, so matching the id keeps stale
    // data off the page and falls back to the loading state instead.
    val m = loaded?.takeIf { it.id == id }
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = { vm.goHome() }) { Text(stringResource(R.string.nav_back)) }

        if (m == null) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Leaves only the column lambda, so while loading the page shows just the home button
            // and the spinner.
            return@Column
        }
        val s = m.stats
        // Title
        val firstSampleTime = m.samples.firstOrNull()?.timestampMs
        // Uses the first sample's timestamp as the heading, and a measurement without samples
        // shows its id instead.
        Text(
            text = firstSampleTime?.let { Format.dateTime(it) } ?: m.id,
            style = MaterialTheme.typography.headlineSmall,
        )

        // Vogelperspektive-Karte der Laufwege
        PathMap(samples = m.samples, modifier = Modifier.fillMaxWidth().aspectRatio(1f))
        Text(stringResource(R.string.detail_map_caption), style = MaterialTheme.typography.bodySmall)

        // Kernwerte (untereinander, kein Abschneiden)
        StatRow(stringResource(R.string.stat_points), "${s.count}")
        StatRow(stringResource(R.string.stat_duration), stringResource(R.string.duration_min, Format.duration(s.durationMs)))
        StatRow(stringResource(R.string.stat_path), Format.meters(s.pathLengthMeters))
        StatRow(stringResource(R.string.stat_start_end), Format.meters(s.startEndDistanceMeters))
        StatRow(stringResource(R.string.stat_height_range), Format.meters(s.heightRangeMeters))
        StatRow(stringResource(R.string.stat_jumps), "${s.jumpCount}")
        Text(
            stringResource(R.string.detail_drift_hint),
            style = MaterialTheme.typography.bodySmall,
        )
        // The RSSI row appears only when all three values exist. Minimum and maximum print as
        // integers and the average is rounded with no decimals, so -72, -61.4 and -50 become "-72
        // / -61 / -50 dBm".
        if (s.rssiMinDbm != null && s.rssiMaxDbm != null && s.rssiAvgDbm != null) {
            StatRow(
                stringResource(R.string.stat_rssi),
                String.format(Locale.getDefault(), "%d / %.0f / %d dBm", s.rssiMinDbm, s.rssiAvgDbm, s.rssiMaxDbm),
            )
        }
        StatRow(stringResource(R.string.stat_roaming), "${s.bssidChanges}")

        HorizontalDivider()

        // APs. Maskierte ("02:00:00:00:00:00") oder leere BSSIDs werden rot markiert.
        Text(stringResource(R.string.detail_aps_title), style = MaterialTheme.typography.titleMedium)
        for ((bssid, count) in s.bssidCounts) {
            // Share of all samples for this access point, so 30 of 120 samples gives 25.0, printed
            // as "25 %".
            val pct = 100.0 * count / s.count
            val masked = bssid == WifiMonitor.MASKED_BSSID || bssid.isEmpty()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // An empty BSSID is replaced by a resource text but still gets the error colour
                // chosen by masked.
                Text(
                    text = bssid.ifEmpty { stringResource(R.string.detail_bssid_empty) },
                    color = if (masked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = "${count} (${String.format(Locale.getDefault(), "%.0f", pct)} %)",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Repeats the masked test over all entries so the explanation appears once below the list,
        // and only if at least one row was marked.
        if (s.bssidCounts.any { it.first == WifiMonitor.MASKED_BSSID || it.first.isEmpty() }) {
            Text(
                stringResource(R.string.detail_bssid_masked),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        HorizontalDivider()

        // Actions
        Button(
            onClick = { vm.openHeatmap(m.id) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.detail_heatmap)) }
        Button(
            onClick = { vm.openArView(m.id) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.detail_ar)) }
        // The context captured during composition is passed to the share call together with the
        // measurement's file.
        OutlinedButton(
            onClick = { CsvShare.share(context, m.file) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.detail_share_csv)) }

        // A file without a parent directory shows an empty path rather than null.
        Text(
            stringResource(R.string.detail_file_info, m.file.name, m.file.length(), m.file.parent ?: ""),
            style = MaterialTheme.typography.bodySmall,
        )
        // Adds bottom space after the last line so the scrolled content does not end flush with
        // the screen edge.
        Box(Modifier.padding(bottom = 16.dp))
    }
}

/**
 * Places the label left and the value right on a full-width row, and top alignment keeps both
 * starting on the same line when one of them wraps.
 */
@Composable
private fun StatRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
