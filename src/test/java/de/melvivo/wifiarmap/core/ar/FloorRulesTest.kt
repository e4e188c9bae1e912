/*
 * Checks the pure floor rules: FloorLevel picks a floor height from plane surfaces below the
 * camera, supplies an assumed level, drops outliers and smooths changes, while FloorSelector
 * matches a height to the nearest known floor.
 */
package de.melvivo.wifiarmap.core.ar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FloorRulesTest {
    @Test
    fun pickTakesLowestLargeEnoughPlaneInTheBandBelowTheCamera() {
        val planes = listOf(
            PlaneSurface(0.5f, 4f),
            PlaneSurface(0f, 1f),
            PlaneSurface(-0.5f, 0.9f),
            PlaneSurface(-1f, 9f),
        )
        // With the camera at 1.5 m, the plane at 0.5 m is too close below, the one at -0.5 is too
        // small and the one at -1 lies outside the band, so 0 wins.
        assertEquals(0f, FloorLevel.pick(planes, 1.5f))
        assertNull(FloorLevel.pick(listOf(PlaneSurface(1f, 4f), PlaneSurface(2.5f, 4f)), 1.5f))
        assertNull(FloorLevel.pick(emptyList(), 1.5f))
    }

    @Test
    fun resolveDropsOutliersAndSmoothSnapsOnFloorChange() {
        assertEquals(0.15f, FloorLevel.assumed(1.5f), 1e-6f)
        // resolve keeps the first value when it is 0.6 from the second, falls back to the second
        // at 0.9 apart or on null.
        assertEquals(0.1f, FloorLevel.resolve(0.1f, -0.5f))
        assertEquals(-0.5f, FloorLevel.resolve(0.4f, -0.5f))
        assertEquals(-0.5f, FloorLevel.resolve(null, -0.5f))
        assertEquals(1f, FloorLevel.smooth(null, 1f))
        // Small changes move 30% of the way: 1 toward 1.2 gives 1.06 and toward 1.5 gives 1.15,
        // while a change of 0.6 or more snaps straight to the new value.
        assertEquals(1.06f, FloorLevel.smooth(1f, 1.2f), 1e-6f)
        assertEquals(1.15f, FloorLevel.smooth(1f, 1.5f), 1e-6f)
        assertEquals(1.6f, FloorLevel.smooth(1f, 1.6f))
        assertEquals(-2f, FloorLevel.smooth(1f, -2f))
    }

    @Test
    fun selectorPicksNearestFloorWithinMaxDistance() {
        val heights = listOf(3f, 0f, 6f)
        // Heights 3, 0, 6: 3.4 picks index 0 and -1 picks index 1; 4.5 is 1.5 m from both 3 and 6
        // and gets null by default, while 4.6 with a 1.5 m limit is 1.4 m from 6 and picks index
        // 2.
        assertEquals(0, FloorSelector.pick(heights, 3.4f))
        assertEquals(1, FloorSelector.pick(heights, -1f))
        assertNull(FloorSelector.pick(heights, 4.5f))
        assertEquals(2, FloorSelector.pick(heights, 4.6f, maxDistanceMeters = 1.5f))
        assertNull(FloorSelector.pick(emptyList(), 0f))
    }
}
