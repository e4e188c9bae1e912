/*
 * Checks SampleGate, which turns a frame's tracking state, pose and latest Wi-Fi reading into an
 * accepted MeasurementSample or a skip reason. Checks run in order: tracking with a pose, a
 * reading, an RSSI from -126 to -1, then the schedule. Only accepted offers use up a 500 ms slot;
 * skipped offers leave the schedule alone, and reset starts it afresh.
 */
package de.melvivo.wifiarmap.core.sampling

import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.Pose3
import de.melvivo.wifiarmap.core.model.TrackingStatus
import de.melvivo.wifiarmap.core.model.WifiReading
import de.melvivo.wifiarmap.core.sampling.SampleGate.SkipReason
import org.junit.Assert.assertEquals
import org.junit.Test

class SampleGateTest {
    private val pose = Pose3(1f, 2f, 3f)
    private fun wifi(rssi: Int = -50, at: Long = 0) = WifiReading(rssi, "aa:bb", "net", 2437, 144, at)

    /**
     * Offers a frame at now with wall clock now + 1 and returns the skip reason, or "ok" when
     * accepted.
     */
    private fun SampleGate.at(now: Long, w: WifiReading? = wifi(), tracking: TrackingStatus = TrackingStatus.TRACKING) =
        offer(now, now + 1, tracking, pose, w).let { if (it is SampleGate.Result.Skipped) it.reason else "ok" }

    @Test
    fun checksRunInOrderAndRssiRangeIsMinus126ToMinus1() {
        val gate = SampleGate()
        assertEquals(SkipReason.NOT_TRACKING, gate.at(0, null, TrackingStatus.PAUSED))
        // TRACKING without a pose still counts as not tracking.
        assertEquals(SkipReason.NOT_TRACKING, gate.offer(0, 0, TrackingStatus.TRACKING, null, null).let { (it as SampleGate.Result.Skipped).reason })
        assertEquals(SkipReason.NO_WIFI, gate.at(0, null))
        // 0 and -127 are rejected, -126 is accepted.
        assertEquals(SkipReason.INVALID_RSSI, gate.at(0, wifi(0)))
        assertEquals(SkipReason.INVALID_RSSI, gate.at(0, wifi(-127)))
        assertEquals("ok", gate.at(0, wifi(-126)))
        // The RSSI check comes before the schedule, so +1 reports INVALID_RSSI though not due.
        assertEquals(SkipReason.INVALID_RSSI, gate.at(1, wifi(1)))
        assertEquals(SkipReason.NOT_DUE, gate.at(1, wifi(-1)))
        // 500 ms after the accepted offer at 0 the next slot is due.
        assertEquals("ok", gate.at(500, wifi(-1)))
    }

    @Test
    fun scheduleIsAnchoredAndOnlyAcceptedOffersUseSlots() {
        val gate = SampleGate()
        assertEquals("ok", gate.at(1000))
        assertEquals(SkipReason.NOT_DUE, gate.at(1499))
        // The slot at 1500 is due but skipped for lack of Wi-Fi; 1600 takes it and the next due
        // time stays 2000.
        assertEquals(SkipReason.NO_WIFI, gate.at(1500, null))
        assertEquals("ok", gate.at(1600))
        assertEquals(SkipReason.NOT_DUE, gate.at(1999))
        assertEquals("ok", gate.at(2000))
        // 3100 misses the slots at 2500 and 3000, so the schedule restarts from 3100 and 3599 is
        // not yet due.
        assertEquals("ok", gate.at(3100))
        assertEquals(SkipReason.NOT_DUE, gate.at(3599))
        assertEquals("ok", gate.at(3600))
        gate.reset()
        // reset drops the schedule, so 3601 is accepted at once.
        assertEquals("ok", gate.at(3601))
    }

    @Test
    fun acceptedSampleCarriesPoseReadingWallClockAndClampedAge() {
        // Offers to a fresh gate with a fixed wall clock and returns the accepted sample.
        fun sample(now: Long, at: Long) = (SampleGate().offer(now, 1_700_000_000_000, TrackingStatus.TRACKING, pose, wifi(-70, at))
            as SampleGate.Result.Accepted).sample
        // The timestamp is the wall clock, not now; age is now minus the reading time, 1300 - 1000
        // = 300.
        assertEquals(
            MeasurementSample(1_700_000_000_000, 1f, 2f, 3f, -70, "aa:bb", "net", 2437, 144, TrackingStatus.TRACKING, 300),
            sample(1300, 1000),
        )
        // A reading newer than now gives age 0, not a negative value.
        assertEquals(0, sample(1000, 1300).rssiAgeMs)
        // Ages beyond Int range clamp to Int.MAX_VALUE.
        assertEquals(Int.MAX_VALUE, sample(Long.MAX_VALUE / 2, 0).rssiAgeMs)
    }
}
