package de.melvivo.wifiarmap.core.sampling

import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.Pose3
import de.melvivo.wifiarmap.core.model.TrackingStatus
import de.melvivo.wifiarmap.core.model.WifiReading

/**
 * Decides when a fused pose/RSSI pairing may become a [MeasurementSample].
 *
 * A sample is only created while tracking, with a WiFi reading whose RSSI is
 * valid, and never more often than the configured interval (default 500 ms).
 *
 * Pose, reading and timestamps arrive as plain values via [offer], so this
 * class has no framework dependencies.
 */
class SampleGate(private val intervalMs: Long = DEFAULT_INTERVAL_MS) {

    /** Earliest `nowMs` at which the next sample is due. */
    private var nextDueMs: Long? = null

    sealed interface Result {
        data class Accepted(val sample: MeasurementSample) : Result
        data class Skipped(val reason: SkipReason) : Result
    }

    enum class SkipReason { NOT_TRACKING, NO_WIFI, INVALID_RSSI, NOT_DUE }

    /**
     * @param nowMs current time, the timebase of the rate limit and of the
     *   WiFi reading's age.
     * @param wallClockMs wall-clock time of the sample for the CSV timestamp.
     * @param pose current pose, or null if none is available.
     * @param wifi latest WiFi reading, or null if none is available.
     */
    fun offer(
        nowMs: Long,
        wallClockMs: Long,
        tracking: TrackingStatus,
        pose: Pose3?,
        wifi: WifiReading?,
    ): Result {
        // Checks run in this order, so a call reports only the first failing condition. A missing
        // pose counts as not tracking.
        if (tracking != TrackingStatus.TRACKING || pose == null) {
            return Result.Skipped(SkipReason.NOT_TRACKING)
        }
        if (wifi == null) return Result.Skipped(SkipReason.NO_WIFI)
        // Zero and positive values are rejected along with anything below -126.
        if (wifi.rssiDbm !in VALID_RSSI_RANGE) return Result.Skipped(SkipReason.INVALID_RSSI)

        val due = nextDueMs
        // Offers rejected above never touch the schedule, so only accepted samples use up a slot.
        if (due != null && nowMs < due) return Result.Skipped(SkipReason.NOT_DUE)
        // Anchor to the schedule (not to nowMs) so accepted samples do not drift
        // when calls arrive late; re-anchor to now if the caller fell more than
        // one interval behind.
        val next = (due ?: nowMs) + intervalMs
        // Example with a 500 ms interval: due 1000, accepted at 1100, next due 1500. If accepted
        // at 1600 instead, 1500 is already past, so next due is 2100.
        nextDueMs = if (next <= nowMs) nowMs + intervalMs else next

        // A reading stamped after nowMs gives age 0. Very old readings are capped at Int.MAX_VALUE
        // instead of overflowing the Int.
        val ageMs = (nowMs - wifi.receivedAtMs).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        return Result.Accepted(
            MeasurementSample(
                timestampMs = wallClockMs,
                x = pose.x,
                y = pose.y,
                z = pose.z,
                rssiDbm = wifi.rssiDbm,
                bssid = wifi.bssid,
                ssid = wifi.ssid,
                frequencyMhz = wifi.frequencyMhz,
                linkSpeedMbps = wifi.linkSpeedMbps,
                trackingState = tracking,
                rssiAgeMs = ageMs,
            ),
        )
    }

    /** Clears the rate-limit schedule so the next valid offer is accepted. */
    fun reset() {
        nextDueMs = null
    }

    companion object {
        const val DEFAULT_INTERVAL_MS = 500L

        /** RSSI values in dBm accepted for a sample. */
        val VALID_RSSI_RANGE = -126..-1
    }
}
