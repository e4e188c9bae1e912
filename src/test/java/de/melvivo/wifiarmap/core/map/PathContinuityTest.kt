/*
 * Checks PathContinuity, which marks a step between consecutive samples as a jump when it is
 * faster than walking, counting height and a minimum time span, and cuts a walk into segments at
 * those jumps.
 */
package de.melvivo.wifiarmap.core.map

import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.TrackingStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PathContinuityTest {
    private fun s(t: Long, x: Float, y: Float = 0f) =
        MeasurementSample(t, x, y, 0f, -50, "a", "n", 2412, 72, TrackingStatus.TRACKING)

    @Test
    fun jumpIsFasterThanWalkingWithTimeFloorAndHeight() {
        val o = s(1000, 0f)
        // Default limit: 2.5 m in one second passes, 2.6 m is a jump.
        assertFalse(PathContinuity.isJump(o, s(2000, 2.5f)))
        assertTrue(PathContinuity.isJump(o, s(2000, 2.6f)))
        // A zero or negative time difference is treated as a short minimum span: 0.6 m passes, 0.7
        // m is a jump.
        assertFalse(PathContinuity.isJump(o, s(1000, 0.6f)))
        assertTrue(PathContinuity.isJump(o, s(1000, 0.7f)))
        assertFalse(PathContinuity.isJump(o, s(0, 0.6f)))
        // Height counts too: 2.6 m straight up in a second is a jump.
        assertTrue(PathContinuity.isJump(o, s(2000, 0f, 2.6f)))
        assertTrue(PathContinuity.isJump(o, s(2000, 1.5f), maxSpeedMps = 1.0))
    }

    @Test
    fun segmentsAreCutAtEachJump() {
        val walk = listOf(s(0, 0f), s(1000, 1f), s(2000, 9f), s(3000, 10f), s(3500, 20f))
        // Indices of the samples that follow a jump: 1 to 9 in one second and 10 to 20 in half a
        // second.
        assertEquals(listOf(2, 4), PathContinuity.jumpIndices(walk))
        assertEquals(listOf(walk.subList(0, 2), walk.subList(2, 4), walk.subList(4, 5)), PathContinuity.segments(walk))
        assertEquals(listOf(walk.take(2)), PathContinuity.segments(walk.take(2)))
        // An empty walk gives no segments, not one empty segment.
        assertEquals(emptyList<Any>(), PathContinuity.segments(emptyList()))
    }
}
