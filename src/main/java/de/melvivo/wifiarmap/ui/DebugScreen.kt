/*
 * Shows a live diagnostics screen and turns the same status lines into a clipboard report. Wi-Fi
 * readings, recording state and the debug log are collected as lifecycle-aware state, and a
 * one-second loop refreshes the clock, ARCore availability and the Wi-Fi update rate. Each
 * recomposition rebuilds the status list, which is rendered line by line and also passed to
 * buildReport, together with the tail of the log, when the report is copied. Other buttons restart
 * both Wi-Fi sources or clear the log.
 */
package de.melvivo.wifiarmap.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.melvivo.wifiarmap.MainViewModel
import de.melvivo.wifiarmap.R
import de.melvivo.wifiarmap.debug.DebugLog
import de.melvivo.wifiarmap.perm.Permissions
import de.melvivo.wifiarmap.wifi.WifiMonitor
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Diagnose-/Status-Bildschirm: zeigt Geräte-, Tracking-, WLAN- und Aufnahmezustand
 * sowie das Debug-Log. Der Zustand lässt sich samt Log als Bericht in die
 * Zwischenablage kopieren.
 */
@Composable
fun DebugScreen(vm: MainViewModel) {
    val context = LocalContext.current
    val wifi by vm.wifi.reading.collectAsStateWithLifecycle()
    val updates by vm.wifi.updateCount.collectAsStateWithLifecycle()
    val tracking by vm.recording.tracking.collectAsStateWithLifecycle()
    val pose by vm.recording.pose.collectAsStateWithLifecycle()
    val isRecording by vm.recording.isRecording.collectAsStateWithLifecycle()
    val points by vm.recording.samples.collectAsStateWithLifecycle()
    val lastSkip by vm.recording.lastSkip.collectAsStateWithLifecycle()
    val fps by vm.recording.fps.collectAsStateWithLifecycle()
    val jumps by vm.recording.jumpCount.collectAsStateWithLifecycle()
    // A second Wi-Fi reading from the network callback source; it only feeds the last report line,
    // kept apart from the primary reading.
    val cbWifi by vm.wifiCallback.reading.collectAsStateWithLifecycle()
    val cbUpdates by vm.wifiCallback.updateCount.collectAsStateWithLifecycle()
    val log by DebugLog.lines.collectAsStateWithLifecycle()

    // Ages are computed as nowMs minus receivedAtMs, so advancing nowMs every second makes the
    // displayed ages grow even when no new reading arrives.
    var nowMs by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    var arAvailability by remember { mutableStateOf("?") }
    var updateRate by remember { mutableStateOf(0.0) }
    // Jede Sekunde aktualisieren; die Update-Rate zählt ab dem Start des Effekts
    // und wird erst nach 3 s berechnet.
    LaunchedEffect(Unit) {
        // The baseline is taken once. Because the effect is keyed on Unit, it restarts and
        // re-baselines only when the screen enters composition again.
        val updatesAtOpen = vm.wifi.updateCount.value
        val openedAtMs = SystemClock.elapsedRealtime()
        while (true) {
            nowMs = SystemClock.elapsedRealtime()
            arAvailability = vm.arAvailability()
            val elapsedS = (nowMs - openedAtMs) / 1000.0
            // At the first tick elapsedS is about 0, so the guard prevents dividing by almost
            // zero. For example, if the count rises from 10 to 14 over 4 s, the rate is 4 / 4.0 =
            // 1.0.
            updateRate = if (elapsedS >= 3.0) {
                (vm.wifi.updateCount.value - updatesAtOpen).toDouble() / elapsedS
            } else {
                0.0
            }
            delay(1_000)
        }
    }

    // Rebuilt on every recomposition, and the same list is both displayed and copied, so the
    // report matches what is on screen.
    val report = buildList {
        add("Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} " +
            "(API ${Build.VERSION.SDK_INT})")
        add("App: ${appVersion(context)}")
        add("ARCore availability: $arAvailability")
        Permissions.needs().forEach { need ->
            val granted = Permissions.isGranted(context, need.permission)
            // Only the last dotted segment is kept. For example,
            // "android.permission.ACCESS_FINE_LOCATION" becomes "ACCESS_FINE_LOCATION".
            add("Permission ${need.permission.substringAfterLast('.')}: ${if (granted) "granted" else "MISSING"}")
        }
        add("Location services: ${if (Permissions.isLocationEnabled(context)) "on" else "OFF"}")
        add("Tracking: ${tracking.status} (${tracking.failureReason})  session active: ${vm.ar.isSessionActive}")
        add("Pose: ${Format.pose(pose)}   FPS: $fps")
        // A local copy of the delegated property lets the null check smart-cast w for the lines
        // below.
        val w = wifi
        if (w == null) {
            add("Wi-Fi: no value (not connected)")
        } else {
            // The age uses the ticking nowMs, so it can lag the real age by up to about one
            // second.
            add("Wi-Fi: RSSI ${w.rssiDbm} dBm, age ${Format.seconds(nowMs - w.receivedAtMs)}")
            add("Wi-Fi: BSSID ${w.bssid}  SSID \"${w.ssid}\"" +
                if (WifiMonitor.isMasked(w)) "   [MASKED]" else "")
            add("Wi-Fi: ${w.frequencyMhz} MHz, link ${w.linkSpeedMbps} Mbit/s")
        }
        add("Wi-Fi updates: $updates total, " +
            "${String.format(Locale.ROOT, "%.2f", updateRate)}/s since opening")
        add("Recording: ${if (isRecording) "running" else "off"}, ${points.size} points, " +
            "gate: ${lastSkip ?: "ok"}, jumps: $jumps")
        // With no callback reading, both RSSI and age print "-", while the update count is still
        // shown.
        add("NetworkCallback (diagnostic only): RSSI ${cbWifi?.rssiDbm ?: "-"}, " +
            "age ${cbWifi?.let { Format.seconds(nowMs - it.receivedAtMs) } ?: "-"}, $cbUpdates updates")
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = { vm.goHome() }) {
                Text(stringResource(R.string.nav_back))
            }
            OutlinedButton(onClick = {
                vm.wifi.restart()
                vm.wifiCallback.restart()
            }) {
                Text(stringResource(R.string.debug_restart_wifi))
            }
        }
        Text(stringResource(R.string.debug_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.debug_report_note), style = MaterialTheme.typography.labelSmall)

        report.forEach { line ->
            Text(text = line, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(onClick = {
                copy(context, buildReport(report))
                vm.postMessage(context.getString(R.string.debug_report_copied, REPORT_LOG_LINES))
            }) {
                Text(stringResource(R.string.debug_copy_report))
            }
            OutlinedButton(onClick = { DebugLog.clear() }) {
                Text(stringResource(R.string.debug_clear_log))
            }
        }

        HorizontalDivider()
        Text(stringResource(R.string.debug_log_hint), style = MaterialTheme.typography.labelMedium)
        // Shows at most the last DISPLAY_LOG_LINES entries of the collected log. An empty log
        // joins to "", which is replaced by the placeholder text.
        val logText = log.takeLast(DISPLAY_LOG_LINES).joinToString("\n").ifEmpty {
            stringResource(R.string.debug_log_empty)
        }
        Text(
            text = logText,
            fontFamily = FontFamily.Monospace,
            fontSize = 10.sp,
            lineHeight = 12.sp,
            modifier = Modifier.padding(bottom = 16.dp),
        )
    }
}

/** Letzte Log-Zeilen im Bildschirm. */
private const val DISPLAY_LOG_LINES = 80

/** Anzahl Log-Zeilen im kopierten Bericht. */
private const val REPORT_LOG_LINES = 120

/**
 * The two-argument getPackageInfo is deprecated on newer APIs, which is why the warning is
 * suppressed. Any exception yields "?", and a null versionName prints as "null".
 */
@Suppress("DEPRECATION")
private fun appVersion(context: Context): String = try {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    "${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})"
} catch (_: Exception) {
    "?"
}

/**
 * Produces the status lines, a blank line, a header, and then the last REPORT_LOG_LINES lines. The
 * log comes from DebugLog.snapshot() split into lines, not from the collected list the screen
 * shows, so its length can differ from the on-screen log.
 */
private fun buildReport(status: List<String>): String = buildString {
    appendLine("== Wi-Fi Map status report ==")
    status.forEach { appendLine(it) }
    appendLine()
    appendLine("== Log (last $REPORT_LOG_LINES lines) ==")
    append(DebugLog.snapshot().lines().takeLast(REPORT_LOG_LINES).joinToString("\n"))
}

private fun copy(context: Context, text: String) {
    val cm = context.getSystemService(ClipboardManager::class.java)
    // Replaces the current primary clip with plain text under the label "Wi-Fi Map report".
    cm.setPrimaryClip(ClipData.newPlainText("Wi-Fi Map report", text))
}
