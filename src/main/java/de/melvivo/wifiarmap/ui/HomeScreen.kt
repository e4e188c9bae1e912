/*
 * Builds the home screen: a title and intro, a permission card while the gate reports missing
 * access, a row of navigation buttons, and the list of saved measurements. Permission state comes
 * from rememberPermissionGate, whose onGranted callback restarts vm.wifi. The saved list is
 * collected from vm.saved as state, so the screen recomposes whenever that flow emits. Every
 * navigation action is handed to the view model (openRecord, openSettings, openDebug, openDetail).
 * PermissionCard turns the gate's flags into explanations and actions, and SavedRow reduces one
 * MeasurementSummary to a start time and a one-line stats summary.
 */
package de.melvivo.wifiarmap.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.melvivo.wifiarmap.MainViewModel
import de.melvivo.wifiarmap.R
import de.melvivo.wifiarmap.data.MeasurementSummary
import de.melvivo.wifiarmap.perm.PermissionGate
import de.melvivo.wifiarmap.perm.rememberPermissionGate

@Composable
fun HomeScreen(vm: MainViewModel) {
    // Restarting vm.wifi is tied to the gate's grant callback, so it runs in response to the gate
    // rather than on every recomposition.
    val gate = rememberPermissionGate(onGranted = { vm.wifi.restart() })
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so a
    // backgrounded screen does not keep consuming vm.saved.
    val saved by vm.saved.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding() // shifts the content out from under the status bar / notch
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            text = stringResource(R.string.home_intro),
            style = MaterialTheme.typography.bodyMedium
        )

        // The card is added only while something is missing and disappears on recomposition once
        // allGranted turns true.
        if (!gate.allGranted) PermissionCard(gate)

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Recording needs the permissions, so this button is disabled until allGranted, while
            // settings and debug stay reachable.
            Button(
                onClick = vm::openRecord,
                enabled = gate.allGranted,
                modifier = Modifier.weight(1f)
            ) { Text(stringResource(R.string.home_new_measurement)) }
            OutlinedButton(onClick = vm::openSettings) {
                Text(stringResource(R.string.home_settings))
            }
            OutlinedButton(onClick = vm::openDebug) {
                Text(stringResource(R.string.home_debug))
            }
        }

        Text(
            text = stringResource(R.string.home_saved_title),
            style = MaterialTheme.typography.titleMedium
        )
        // An empty list shows a placeholder text instead of an empty LazyColumn, so the section
        // never looks blank.
        if (saved.isEmpty()) {
            Text(
                text = stringResource(R.string.home_saved_empty),
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id keeps each row tied to its measurement when the list changes; ids
                // must be unique, because LazyColumn rejects duplicate keys at runtime.
                items(saved, key = { it.id }) { item ->
                    SavedRow(item, onClick = { vm.openDetail(item.id) })
                }
            }
        }
    }
}

/** Lists every missing permission and disabled location service, with the matching action
 *  to request the permission or open the relevant settings. */
@Composable
private fun PermissionCard(gate: PermissionGate) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.perm_card_title),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            // Each entry in missing supplies string resource ids for a title and a reason,
            // rendered as a label with an explanation under it.
            gate.missing.forEach { need ->
                Column {
                    Text(
                        text = stringResource(need.title),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    Text(
                        text = stringResource(need.reason),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
            // Disabled location services are tracked by a flag separate from missing, so they get
            // their own explanation row.
            if (!gate.locationServicesOn) {
                Column {
                    Text(
                        text = stringResource(R.string.perm_location_off_title),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    Text(
                        text = stringResource(R.string.perm_location_off_reason),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
            // The buttons come after all explanation rows, and a permission button appears only
            // when at least one permission is missing.
            if (gate.missing.isNotEmpty()) {
                // On permanent denial, asking again would not bring up the system dialog, so the
                // card shows a hint and a button to the app's settings instead of a request.
                if (gate.permanentlyDenied) {
                    Text(
                        text = stringResource(R.string.perm_denied_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    Button(onClick = gate.openAppSettings) {
                        Text(stringResource(R.string.perm_open_app_settings))
                    }
                } else {
                    Button(onClick = gate.request) {
                        Text(stringResource(R.string.perm_grant))
                    }
                }
            }
            // This check is independent of the one above, so with permissions missing and location
            // off the card shows two buttons.
            if (!gate.locationServicesOn) {
                Button(onClick = gate.openLocationSettings) {
                    Text(stringResource(R.string.perm_enable_location))
                }
            }
        }
    }
}

/**
 * The whole card is clickable and forwards to onClick, which the caller wires to openDetail with
 * the item's id.
 */
@Composable
private fun SavedRow(item: MeasurementSummary, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = Format.dateTime(item.startedAtMs),
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(2.dp))
            val stats = item.stats
            // A null stats means the summary has no readable statistics, so the row shows
            // item.error in the error colour, substituting an empty string when error is null.
            if (stats == null) {
                Text(
                    text = stringResource(R.string.saved_unreadable, item.error ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            } else {
                // The number of distinct access points is taken as the size of bssidCounts.
                val distinct = stats.bssidCounts.size
                // The list always has four parts, plus roaming and jumps only when they are
                // nonzero. For example, bssidChanges 0 and jumpCount 2 give five parts: points,
                // duration, distance, access points and jumps, joined with " · ".
                val parts = buildList {
                    // The count is passed twice: once to choose the plural form and once as the
                    // format argument.
                    add(pluralStringResource(R.plurals.points, stats.count, stats.count))
                    add(stringResource(R.string.duration_min, Format.duration(stats.durationMs)))
                    add(Format.meters(stats.pathLengthMeters))
                    add(pluralStringResource(R.plurals.access_points, distinct, distinct))
                    if (stats.bssidChanges > 0) {
                        add(stringResource(R.string.roaming_count, stats.bssidChanges))
                    }
                    if (stats.jumpCount > 0) {
                        add(pluralStringResource(R.plurals.jumps, stats.jumpCount, stats.jumpCount))
                    }
                }
                Text(
                    text = parts.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
