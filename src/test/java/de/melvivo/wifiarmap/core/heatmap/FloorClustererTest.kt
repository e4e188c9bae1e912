/*
 * Checks how FloorClusterer groups a walk's samples into floors by height: floors are ordered so
 * index 0 is lowest, each sample gets one floor index, and samples on stairs join the nearer
 * floor.
 */
package de.melvivo.wifiarmap.core.heatmap

import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.TrackingStatus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class FloorClustererTest {
    /**
     * One sample per height, one second and one metre of x apart.
     */
    private fun walk(vararg ys: Float) = ys.mapIndexed { i, y ->
        MeasurementSample(i * 1000L, i.toFloat(), y, 0f, -50, "a", "n", 2412, 72, TrackingStatus.TRACKING)
    }

    @Test
    fun stairsBetweenTwoFloorsGoToTheNearestFloorAndFloorZeroIsLowest() {
        val w = walk(3f, 3.1f, 3f, 2.9f, 3f, 3f, 2.2f, 1.4f, 0.6f, 0f, 0.1f, 0f, 0f, -0.1f, 0f)
        val a = FloorClusterer.cluster(w)
        assertEquals(2, a.floors.size)
        assertEquals(0f, a.floors[0].medianY, 1e-6f)
        assertEquals(3f, a.floors[1].medianY, 1e-6f)
        // 2.2 is 0.8 from floor height 3 and joins floor 1; 1.4 is 1.4 from 0 and 1.6 from 3, so
        // it joins floor 0.
        assertArrayEquals(intArrayOf(1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0), a.floorOfSample)
        // Floor holds index, median height, lowest and highest height, and sample count: 8 samples
        // from -0.1 to 1.4.
        assertEquals(Floor(0, 0f, -0.1f, 1.4f, 8), a.floors[0])
        assertEquals(w.take(7), a.samplesOf(1, w))
    }

    @Test
    fun oneFloorWhenHeightsStayWithinTheGapEvenWhileClimbing() {
        assertEquals(1, FloorClusterer.cluster(walk(0f, 0.2f, 0f, 0.1f, 0.3f)).floors.size)
        // A steady climb in 1 m steps stays one floor with median 2.
        val climb = FloorClusterer.cluster(walk(0f, 1f, 2f, 3f, 4f))
        assertEquals(listOf(Floor(0, 2f, 0f, 4f, 5)), climb.floors)
        assertEquals(0, FloorClusterer.cluster(emptyList()).floors.size)
    }
}
