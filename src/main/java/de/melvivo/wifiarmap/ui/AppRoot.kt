/*
 * Shows one top-level screen chosen from the view model's screen state, and lays an error-coloured
 * card with a close button over it whenever a message is set. Screen, message and recording flows
 * are collected with lifecycle awareness. System back goes through one lambda that maps each
 * non-Home screen to a view-model navigation call, such as Heatmap back to its Detail.
 */
package de.melvivo.wifiarmap.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import de.melvivo.wifiarmap.MainViewModel
import de.melvivo.wifiarmap.R
import de.melvivo.wifiarmap.Screen

@Composable
fun AppRoot(vm: MainViewModel) {
    val screen by vm.screen.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val recording by vm.recording.isRecording.collectAsStateWithLifecycle()

    // Keyed only on the view model. Screen and recording are delegated State reads, so the lambda
    // reads their current values when back is pressed, not the values from first composition.
    val onSystemBack = remember(vm) {
        {
            when (val current = screen) {
                // While a measurement is recording, back stops it instead of leaving. The screen
                // goes home only when nothing is recording.
                Screen.Record -> if (recording) vm.stopMeasurement() else vm.goHome()
                is Screen.Heatmap -> vm.showDetail(current.id)
                is Screen.ArView -> {
                    // The AR view is stopped before navigating, so it is not left running once its
                    // screen is replaced by Detail.
                    vm.stopArView()
                    vm.showDetail(current.id)
                }
                else -> vm.goHome()
            }
        }
    }

    // Consume the system back gesture but leave it to the system on the Home screen.
    BackHandler(enabled = screen != Screen.Home, onBack = onSystemBack)

    Surface(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Screens that carry an id pass it on to their composable.
            when (val current = screen) {
                Screen.Home -> HomeScreen(vm)
                Screen.Record -> RecordScreen(vm)
                Screen.Debug -> DebugScreen(vm)
                is Screen.Detail -> DetailScreen(vm, current.id)
                is Screen.Heatmap -> HeatmapScreen(vm, current.id)
                is Screen.ArView -> ArViewScreen(vm, current.id)
                Screen.Settings -> SettingsScreen(vm)
            }

            // A null message draws nothing. The card is placed after the screen in the same Box,
            // so it is drawn on top. safeDrawingPadding keeps it clear of the system bars.
            message?.let {
                Card(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .safeDrawingPadding()
                        .padding(12.dp)
                        .fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) {
                    Row(
                        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Weight 1 gives the text all the width the close button leaves, so long
                        // messages wrap instead of pushing the button out of the row.
                        Text(
                            text = it,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Remembering the method reference per view model gives the button the
                        // same onClick across recompositions.
                        val onDismiss = remember(vm) { vm::dismissMessage }
                        TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
                    }
                }
            }
        }
    }
}
