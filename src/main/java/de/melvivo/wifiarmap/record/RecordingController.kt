package de.melvivo.wifiarmap.record

import android.os.SystemClock
import de.melvivo.wifiarmap.ar.ArSessionController
import de.melvivo.wifiarmap.core.map.PathContinuity
import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.Pose3
import de.melvivo.wifiarmap.core.model.TrackingStatus
import de.melvivo.wifiarmap.core.model.WifiReading
import de.melvivo.wifiarmap.core.sampling.SampleGate
import de.melvivo.wifiarmap.debug.DebugLog
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Mittlerer Layer zwischen AR-Engine und UI. Nimmt die AR-Frames entgegen,
 * sammelt waehrend einer Aufnahme die Messpunkte und protokolliert
 * Tracking-Wechsel, Bewegungsspruenge, Samples und einen Heartbeat.
 *
 * Eine Aufnahme startet im Protokoll stets mit "REC start" und endet mit
 * "REC stop".
 */
class RecordingController(private val wifiReading: StateFlow<WifiReading?>) {

    data class TrackingInfo(val status: TrackingStatus, val failureReason: String)

    private val _isRecording = MutableStateFlow(false)
    val isRecording = _isRecording.asStateFlow()

    private val _samples = MutableStateFlow<List<MeasurementSample>>(emptyList())
    val samples = _samples.asStateFlow()

    private val _startedAtElapsedMs = MutableStateFlow(0L)
    val startedAtElapsedMs = _startedAtElapsedMs.asStateFlow()

    private val _tracking = MutableStateFlow(TrackingInfo(TrackingStatus.STOPPED, "NONE"))
    val tracking = _tracking.asStateFlow()

    // Live-Pose fuer die UI; auch ausserhalb der Aufnahme aktualisiert.
    // Gedrosselt auf POSE_PUBLISH_INTERVAL_MS.
    private val _pose = MutableStateFlow<Pose3?>(null)
    val pose = _pose.asStateFlow()

    // Letzter Skip-Grund waehrend der Aufnahme.
    private val _lastSkip = MutableStateFlow<SampleGate.SkipReason?>(null)
    val lastSkip = _lastSkip.asStateFlow()

    // Frame-Rate des ARCore-Render-Loops, ca. 1 Hz aktualisiert.
    private val _fps = MutableStateFlow(0)
    val fps = _fps.asStateFlow()

    // Anzahl erkannter Bewegungsspruenge (PathContinuity.isJump) waehrend der
    // aktuellen Aufnahme, jeweils gegen den vorigen akzeptierten Messpunkt
    // (nicht den vorigen Frame) geprueft.
    private val _jumpCount = MutableStateFlow(0)
    val jumpCount = _jumpCount.asStateFlow()

    private var gate = SampleGate()

    // Heartbeat-Zaehler/Intervall fuer den kompakten Pipeline-Puls.
    private var heartbeatFrames = 0
    private var heartbeatStartMs = 0L

    // Zeitstempel der letzten abgesetzten Pose-Publikation, fuer die
    // POSE_PUBLISH_INTERVAL_MS-Drosselung in onFrame. Wird beim Start einer
    // Aufnahme nicht zurueckgesetzt.
    private var lastPosePublishMs = 0L

    // In begin/finish gesetzt, in onFrame gelesen - daher @Volatile.
    @Volatile
    private var recording = false

    fun begin() {
        // A new gate keeps timing state from the previous recording from affecting this one.
        gate = SampleGate()
        _samples.value = emptyList()
        _startedAtElapsedMs.value = SystemClock.elapsedRealtime()
        _lastSkip.value = null
        _jumpCount.value = 0
        // Samples are cleared before the flag is set, so onFrame never appends to the old list.
        recording = true
        _isRecording.value = true
        DebugLog.d("REC start")
    }

    fun finish(): List<MeasurementSample> {
        recording = false
        _isRecording.value = false
        _tracking.value = TrackingInfo(TrackingStatus.STOPPED, "NONE")
        // onFrame still publishes pose after finish, so this null lasts only until the next due
        // frame. fps returns with the next heartbeat.
        _pose.value = null
        _fps.value = 0
        // lastSkip and jumpCount keep their values until the next begin.
        val result = _samples.value
        DebugLog.d("REC stop, ${result.size} points")
        return result
    }

    /** Clears what the last recording left for the screen: its samples, jump count and skip reason. */
    fun reset() {
        _samples.value = emptyList()
        _jumpCount.value = 0
        _lastSkip.value = null
    }

    fun onFrame(f: ArSessionController.FrameInfo) {
        // Tracking-Wechsel landen einmal pro Wechsel im Protokoll, nicht pro Frame.
        _tracking.update { current ->
            if (current.status == f.tracking && current.failureReason == f.failureReason) {
                current
            } else {
                DebugLog.d("TRACK ${current.status} -> ${f.tracking} (${f.failureReason})")
                TrackingInfo(f.tracking, f.failureReason)
            }
        }

        // Live-Pose gedrosselt publizieren, nicht pro Frame - siehe
        // POSE_PUBLISH_INTERVAL_MS. Betrifft nur die Live-Anzeige, nicht die
        // Recording-Samples.
        if (f.elapsedMs - lastPosePublishMs >= POSE_PUBLISH_INTERVAL_MS) {
            lastPosePublishMs = f.elapsedMs
            _pose.value = f.pose
        }

        heartbeat(f)

        // Tracking, pose and heartbeat above run even when not recording; only sampling stops
        // here.
        if (!recording) return

        val reading = wifiReading.value
        // The gate gets both the frame's elapsed time and the wall clock; only an Accepted result
        // adds a sample.
        when (val result = gate.offer(f.elapsedMs, System.currentTimeMillis(), f.tracking, f.pose, reading)) {
            is SampleGate.Result.Accepted -> {
                // Read before the append so the jump check compares the new sample with the
                // previously accepted one, not with itself.
                val previous = _samples.value.lastOrNull()
                _samples.update { it + result.sample }
                _lastSkip.value = null

                val s = result.sample
                if (previous != null && PathContinuity.isJump(previous, s)) {
                    _jumpCount.update { it + 1 }
                    DebugLog.w(
                        "JUMP #%d: (%.2f, %.2f, %.2f) -> (%.2f, %.2f, %.2f) in %d ms, ARCore reports %s".format(
                            Locale.ROOT,
                            _jumpCount.value,
                            previous.x, previous.y, previous.z,
                            s.x, s.y, s.z,
                            s.timestampMs - previous.timestampMs,
                            f.tracking,
                        ),
                    )
                }

                // Null without a reading; it is logged as -1.
                val rssiAgeMs = reading?.let { f.elapsedMs - it.receivedAtMs }
                DebugLog.d(
                    (
                        "SAMPLE #%d pos=(%.3f, %.3f, %.3f) rssi=%d bssid=%s ssid=\"%s\" " +
                            "f=%d link=%d track=%s rssiAge=%dms"
                        ).format(
                        Locale.ROOT,
                        _samples.value.size,
                        s.x, s.y, s.z,
                        s.rssiDbm, s.bssid, s.ssid,
                        s.frequencyMhz, s.linkSpeedMbps,
                        s.trackingState, rssiAgeMs ?: -1L,
                    ),
                )
            }
            is SampleGate.Result.Skipped -> {
                // NOT_DUE wird nie protokolliert, andere Gruende nur bei
                // Wechsel, statt den Puffer zu fluten.
                if (result.reason != SampleGate.SkipReason.NOT_DUE && _lastSkip.value != result.reason) {
                    // Accepted clears lastSkip, so a reason that repeats after an accepted sample
                    // is logged again.
                    DebugLog.d("SKIP ${result.reason}")
                }
                _lastSkip.value = result.reason
            }
        }
    }

    /**
     * Heartbeat-Log der AR-Pipeline: zaehlt Engine-Frames ab dem aktuellen
     * Heartbeat-Intervall und loggt pro [HEARTBEAT_INTERVAL_MS] einen kompakten
     * Puls (FPS, Tracking, Reason, Pose, Recording-Zustand). Tracking-
     * Wechsel/Bewegungsspruenge sind davon getrennt (geloggt oben per
     * `_tracking.update`/JUMP).
     *
     * Gibt es noch kein Fenster oder liegen mehr als 3 s zwischen Fensterstart
     * und aktuellem Frame, beginnt ein neues Fenster ohne Ausgabe.
     */
    private fun heartbeat(f: ArSessionController.FrameInfo) {
        val elapsed = f.elapsedMs - heartbeatStartMs
        // A start of 0 means no window yet. A gap over 3000 ms starts a fresh window, so a stall
        // is not reported as a low rate.
        if (heartbeatStartMs == 0L || elapsed > 3000L) {
            heartbeatStartMs = f.elapsedMs
            heartbeatFrames = 0
            return
        }
        heartbeatFrames++
        if (elapsed < HEARTBEAT_INTERVAL_MS) return

        // The frame that opened the window is not counted. Example: 30 frames over 1010 ms gives
        // 29.7, truncated to 29.
        val fps = (heartbeatFrames * 1000f / elapsed).toInt()
        _fps.value = fps
        val p = f.pose
        val poseStr = p?.let { "(%.3f, %.3f, %.3f)".format(Locale.ROOT, it.x, it.y, it.z) } ?: "-"
        DebugLog.d(
            "FRAME fps=%d track=%s reason=%s pose=%s rec=%b".format(
                Locale.ROOT,
                fps, f.tracking, f.failureReason, poseStr, recording,
            ),
        )
        // The logging frame opens the next window and is therefore not counted in it.
        heartbeatStartMs = f.elapsedMs
        heartbeatFrames = 0
    }

    private companion object {
        /** Intervall zwischen zwei Heartbeat-Logzeilen. */
        const val HEARTBEAT_INTERVAL_MS = 1000L

        /** Mindestabstand zwischen zwei Publikationen der Live-Pose. */
        const val POSE_PUBLISH_INTERVAL_MS = 100L
    }
}
