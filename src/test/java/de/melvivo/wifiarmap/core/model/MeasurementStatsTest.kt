/*
 * Checks MeasurementStats.of, which summarises a walk: count, duration, horizontal path length and
 * start-end distance, height range, RSSI minimum, maximum and mean, per-BSSID counts, BSSID
 * switches and jumps.
 */
package de.melvivo.wifiarmap.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MeasurementStatsTest {
    private fun s(t: Long, x: Float, y: Float, z: Float, bssid: String, rssi: Int) =
        MeasurementSample(t, x, y, z, rssi, bssid, "n", 2412, 72, TrackingStatus.TRACKING)

    @Test
    fun emptyWalkHasNoRssiAndZeros() {
        // An empty walk has zero counts and null RSSI values.
        val e = MeasurementStats.of(emptyList())
        assertEquals(0, e.count)
        assertNull(e.rssiMinDbm)
        assertNull(e.rssiAvgDbm)
        assertEquals(emptyList<Any>(), e.bssidCounts)
    }

    @Test
    fun statsOfAWalk() {
        val st = MeasurementStats.of(
            listOf(
                s(1000, 0f, 0f, 0f, "A", -40),
                s(2000, 3f, 1f, 4f, "B", -60),
                s(4000, 3f, 0.5f, 6f, "C", -50),
                s(5000, 3f, 0.5f, 6f, "B", -70),
            ),
        )
        assertEquals(4, st.count)
        assertEquals(4000L, st.durationMs)
        // Path length sums x-z steps only, 5 + 2 + 0, ignoring height.
        assertEquals(7.0, st.pathLengthMeters, 1e-6)
        assertEquals(Math.hypot(3.0, 6.0), st.startEndDistanceMeters, 1e-6)
        assertEquals(1.0, st.heightRangeMeters, 1e-6)
        assertEquals(-70, st.rssiMinDbm)
        assertEquals(-40, st.rssiMaxDbm)
        assertEquals(-55.0, st.rssiAvgDbm!!, 1e-9)
        // Most frequent BSSID first.
        assertEquals(listOf("B" to 2, "A" to 1, "C" to 1), st.bssidCounts)
        // Every change between consecutive samples counts, including a return: A, B, C, B gives 3
        // and A, B, A gives 2.
        assertEquals(3, st.bssidChanges)
        // The first step covers 5 m in one second, the only jump.
        assertEquals(1, st.jumpCount)
        assertEquals(2, MeasurementStats.of(listOf(s(0, 0f, 0f, 0f, "A", -1), s(1, 0f, 0f, 0f, "B", -1), s(2, 0f, 0f, 0f, "A", -1))).bssidChanges)
    }
}
