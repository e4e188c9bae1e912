/*
 * Checks PathProjection, which maps world x and z to screen pixels with one scale for both axes
 * and maps back, and ScaleBar, which picks and labels a round length that fits a pixel width.
 */
package de.melvivo.wifiarmap.core.map

import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.TrackingStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class MapGeometryTest {
    private fun s(x: Float, z: Float) = MeasurementSample(0, x, 9f, z, -50, "a", "n", 2412, 72, TrackingStatus.TRACKING)

    @Test
    fun fitUsesTighterAxisMinSpanAndInverts() {
        // Inside 20 px margins there are 360 by 260 px: x needs 36 px/m for 10 m, z 65 px/m for 4
        // m, and the smaller scale wins.
        val p = PathProjection.fit(0f, 10f, 0f, 4f, 400f, 300f, 20f)
        assertEquals(36f, p.pixelsPerMeter, 1e-4f)
        assertEquals(380f, p.screenX(10f), 1e-3f)
        // Content is centred, z 2 at 150, with z increasing like screen y.
        assertEquals(150f + 36f, p.screenY(3f), 1e-3f)
        // worldX and worldZ invert screenX and screenY.
        assertEquals(3.3f, p.worldX(p.screenX(3.3f)), 1e-4f)
        assertEquals(-2f, p.worldZ(p.screenY(-2f)), 1e-4f)

        // With no z extent both spans count as at least 4 m here, so z's 260 px give 65 px/m.
        val line = PathProjection.fit(listOf(s(-1f, 1f), s(3f, 1f)), 400f, 300f, 20f)
        assertEquals(65f, line.pixelsPerMeter, 1e-4f)
        assertEquals(200f, line.screenX(1f), 1e-3f)
        assertEquals(150f, line.screenY(1f), 1e-3f)
        // Without samples the view is centred on 0 with the same minimum span.
        val empty = PathProjection.fit(emptyList(), 400f, 300f, 20f)
        assertEquals(200f + 65f, empty.screenX(1f), 1e-3f)
        assertEquals(0.25f, PathProjection.fit(0f, 0f, 0f, 0f, 10f, 10f, 20f).pixelsPerMeter, 1e-6f)
    }

    @Test
    fun scaleBarPicksLargestNiceLengthThatFits() {
        // The largest round length that fits 200 px: 5 m at 30 px/m is 150 px, at 40 px/m exactly
        // 200. Too large, zero or NaN scales fall back to 0.25 m.
        assertEquals(5.0, ScaleBar.niceLengthMeters(30f, 200f), 0.0)
        assertEquals(5.0, ScaleBar.niceLengthMeters(40f, 200f), 0.0)
        assertEquals(100.0, ScaleBar.niceLengthMeters(1f, 200f), 0.0)
        assertEquals(0.25, ScaleBar.niceLengthMeters(1000f, 200f), 0.0)
        assertEquals(0.25, ScaleBar.niceLengthMeters(0f, 200f), 0.0)
        assertEquals(0.25, ScaleBar.niceLengthMeters(Float.NaN, 200f), 0.0)
        // Lengths under a metre are labelled in centimetres.
        assertEquals(listOf("25 cm", "50 cm", "1 m", "20 m"), listOf(0.25, 0.5, 1.0, 20.0).map(ScaleBar::label))
    }
}
