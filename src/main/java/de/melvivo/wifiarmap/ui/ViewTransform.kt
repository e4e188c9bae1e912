/*
 * Converts world X/Z positions in meters to canvas pixels in two stages. A fitted PathProjection
 * places the point first, then the result is scaled about the canvas center by zoom and shifted by
 * pan. fit builds that projection from the bounds and canvas size, and takes the canvas midpoint
 * as the zoom center.
 */
package de.melvivo.wifiarmap.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

import de.melvivo.wifiarmap.core.map.PathProjection

/**
 * Maps world coordinates (meters) to screen coordinates, with a user zoom level
 * and pan offset applied around the canvas center.
 */
class ViewTransform(
    private val base: PathProjection,
    private val center: Offset,
    val zoom: Float = 1f,
    private val pan: Offset = Offset.Zero
) {
    /**
     * Pan only shifts positions, so it plays no part in the scale; only the base scale and zoom
     * are multiplied here.
     */
    val pixelsPerMeter: Float get() = base.pixelsPerMeter * zoom

    fun x(worldX: Float): Float {
        val s = base.screenX(worldX)
        // Zooms about the center rather than the origin, so the center pixel stays fixed. For
        // example, center.x=500, s=600, zoom=2, pan.x=10 gives 500+100*2+10=710.
        return center.x + (s - center.x) * zoom + pan.x
    }

    fun y(worldZ: Float): Float {
        val s = base.screenY(worldZ)
        return center.y + (s - center.y) * zoom + pan.y
    }

    companion object {
        fun fit(
            bounds: WorldBounds,
            size: Size,
            marginPx: Float,
            zoom: Float = 1f,
            pan: Offset = Offset.Zero
        ): ViewTransform {
            val base = PathProjection.fit(
                bounds.minX, bounds.maxX, bounds.minZ, bounds.maxZ,
                size.width, size.height, marginPx
            )
            val center = Offset(size.width / 2f, size.height / 2f)
            return ViewTransform(base, center, zoom, pan)
        }
    }
}
