/*
 * Checks the triangle arrays RibbonGeometry builds, 18 floats per quad, that is two triangles of
 * three x, y, z vertices. path turns a walk into a flat ribbon of quads, and ring builds a closed
 * band of two triangles per step around a centre in the x-z plane.
 */
package de.melvivo.wifiarmap.core.ar

import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.TrackingStatus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.hypot

class RibbonGeometryTest {
    /**
     * One sample per x value, one second apart, at height 1 and z 0.
     */
    private fun path(vararg xs: Float, width: Float = 0.2f) = RibbonGeometry.path(
        xs.mapIndexed { i, x -> MeasurementSample(i * 1000L, x, 1f, 0f, -50, "a", "n", 2412, 72, TrackingStatus.TRACKING) },
        width,
    )

    @Test
    fun pathHasOneQuadPerSegmentPairAfterThinning() {
        // Fewer than two points give no geometry.
        assertEquals(0, path().size)
        assertEquals(0, path(1f).size)
        val line = path(0f, 1f, 2f)
        assertEquals(2 * 18, line.size)
        // Vertices lie at height 0, not the samples' 1, and half the width, 0.1, to each side in
        // z.
        assertArrayEquals(floatArrayOf(0f, 0f, 0.1f, 0f, 0f, -0.1f, 1f, 0f, 0.1f), line.copyOf(9), 1e-6f)
        // These four-point walks still give two quads, not three, and a repeated point adds none.
        assertEquals(2 * 18, path(0f, 1f, 10f, 11f).size)
        assertEquals(2 * 18, path(0f, 0.02f, 1f, 1.03f).size)
        assertEquals(18, path(0f, 1f, 1f).size)
    }

    @Test
    fun ringIsAClosedBandOfTwoTrianglesPerStep() {
        // 576 floats with the default step count is 32 steps of 18.
        assertEquals(576, RibbonGeometry.ring(0f, 0f, 1f, 0.1f).size)
        val r = RibbonGeometry.ring(1f, 2f, 1f, 0.2f, steps = 3)
        assertEquals(3 * 18, r.size)
        // Every vertex lies 0.1 inside or outside radius 1 around (1, 2) in x and z, and all sit
        // at height 0.
        val radii = r.indices.step(3).map { hypot(r[it] - 1.0, r[it + 2] - 2.0) }
        radii.forEach { assertEquals(if (it < 1) 0.9 else 1.1, it, 1e-5) }
        assertEquals(setOf(0f), r.indices.step(3).map { r[it + 1] }.toSet())
        // The band starts and ends on the same inner vertex, x 1.9, so it closes.
        assertEquals(1.9f, r[0], 1e-6f)
        assertEquals(1.9f, r[r.size - 3], 1e-6f)
        // Fewer than three steps throw IllegalArgumentException.
        try {
            RibbonGeometry.ring(0f, 0f, 1f, 0.1f, steps = 2)
            throw AssertionError("steps 2 accepted")
        } catch (_: IllegalArgumentException) {
        }
    }
}
