/*
 * Checks the path from samples to colours: Heatmaps.points filters samples into x-z heat points,
 * build interpolates them onto a cell-aligned grid, and RssiColorScale with HeatGrid.toArgb turns
 * grid values into ARGB colours.
 */
package de.melvivo.wifiarmap.core.heatmap

import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.TrackingStatus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HeatmapsTest {
    private fun s(x: Float, bssid: String, age: Int?) =
        MeasurementSample(0, x, 5f, 2f, -60, bssid, "n", 2412, 72, TrackingStatus.TRACKING, age)

    @Test
    fun pointsFilterByBssidAndFreshness() {
        // Ages straddle the freshness limit: 750 ms counts as fresh, 751 does not, and a null age
        // is kept.
        val samples = listOf(s(1f, "A", null), s(2f, "A", 750), s(3f, "A", 751), s(4f, "B", 0))
        fun xs(o: HeatmapOptions) = Heatmaps.points(samples, o).map { it.x }
        assertEquals(listOf(1f, 2f), xs(HeatmapOptions(bssid = "A")))
        assertEquals(listOf(1f, 2f, 3f), xs(HeatmapOptions(bssid = "A", freshOnly = false)))
        // Without a bssid every access point is used, still filtered by freshness.
        assertEquals(listOf(1f, 2f, 4f), xs(HeatmapOptions()))
        // A point takes the sample's x and z, 4 and 2, not its height 5.
        assertEquals(HeatPoint(4f, 2f, -60), Heatmaps.points(samples, HeatmapOptions(bssid = "B")).single())
    }

    @Test
    fun gridIsCellAlignedAndInverseDistanceWeightedWithinRadius() {
        val opts = HeatmapOptions(cellSizeMeters = 0.5, maxDistanceMeters = 1.5)
        assertNull(Heatmaps.build(emptyList(), opts))
        val g = Heatmaps.build(listOf(HeatPoint(0.25f, 0.25f, -40), HeatPoint(1.25f, 0.25f, -70)), opts)!!
        // Points span 0.25 to 1.25 in x; adding the 1.5 m radius and snapping outward to 0.5 m
        // cells gives origin -1.5 and 9 columns to 3.0, and in z 7 rows from -1.5 to 2.0.
        assertEquals(-1.5, g.originX, 0.0)
        assertEquals(-1.5, g.originZ, 0.0)
        assertEquals(9, g.cols)
        assertEquals(7, g.rows)
        fun at(x: Double, z: Double) = g.valueAt(((x - g.originX) / 0.5).toInt(), ((z - g.originZ) / 0.5).toInt())
        // Weights are inverse squared distance: at 0.25 only the -40 point counts, at 0.75 both
        // lie 0.5 away giving -55, and at 1.75 weights 1/2.25 and 1/0.25 give -67.
        assertEquals(-40f, at(0.25, 0.25), 0.01f)
        assertEquals(-55f, at(0.75, 0.25), 0.01f)
        assertEquals(-67f, at(1.75, 0.25), 0.01f)
        // A cell farther than 1.5 m from every point stays NaN.
        assertTrue(at(-1.25, -1.25).isNaN())
    }

    @Test
    fun colorsRunFromRedAtWeakToGreenAtStrongClampedAndNanIsTransparent() {
        // Colour runs red at -90 and below through yellow at -60 to green at -30 and above; -75
        // and -45 fall halfway.
        assertEquals(0xFFFF0000.toInt(), RssiColorScale.argb(-100.0))
        assertEquals(0xFFFF8000.toInt(), RssiColorScale.argb(-75.0))
        assertEquals(0xFF80FF00.toInt(), RssiColorScale.argb(-45.0))
        // The second argument sets the alpha byte.
        assertEquals(0x8000FF00.toInt(), RssiColorScale.argb(-10.0, 0x80))
        val stops = RssiColorScale.legendStops(3)
        assertEquals(listOf(-90.0, -60.0, -30.0), stops.map { it.first })
        assertEquals(0xFFFFFF00.toInt(), stops[1].second)
        val grid = HeatGrid(0.0, 0.0, 1.0, 2, 1, floatArrayOf(Float.NaN, -90f))
        // NaN becomes fully transparent; other cells use alpha 0xBE.
        assertArrayEquals(intArrayOf(0, 0xBEFF0000.toInt()), grid.toArgb())
    }
}
