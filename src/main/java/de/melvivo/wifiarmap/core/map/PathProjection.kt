/*
 * Maps floor coordinates in metres (x, z) to screen pixels with a single uniform scale, and back
 * again. The world centre lands on the view centre, and sample y is ignored. The companion fit
 * functions choose the scale so that a bounding box fits inside the view minus a margin on every
 * side. Each axis of that box is first widened to at least minSpanMeters. The sample-list variant
 * finds the x/z bounding box and then delegates. Instances are immutable, so a changed view size
 * or data extent needs a new projection.
 */
package de.melvivo.wifiarmap.core.map

import de.melvivo.wifiarmap.core.model.MeasurementSample
import kotlin.math.max
import kotlin.math.min

/**
 * Rein mathematische Projektion einer 2-D-Bodenfläche (Weltmeter, x/z) auf
 * Bildschirm-Pixel — ohne Compose/`Canvas`-Typen. Orientierung: mehr `x`
 * → rechts, mehr `z` → nach unten.
 */
class PathProjection(
    val pixelsPerMeter: Float,
    private val worldCenterX: Float,
    private val worldCenterZ: Float,
    private val viewCenterX: Float,
    private val viewCenterY: Float,
) {
    /**
     * Screen y grows with z without a flip, so larger z values are drawn lower on the screen.
     */
    fun screenX(worldX: Float): Float = viewCenterX + (worldX - worldCenterX) * pixelsPerMeter
    fun screenY(worldZ: Float): Float = viewCenterY + (worldZ - worldCenterZ) * pixelsPerMeter

    /** Inverse Projektion von Bildschirm-Pixeln auf Weltmeter. */
    fun worldX(screenX: Float): Float = worldCenterX + (screenX - viewCenterX) / pixelsPerMeter
    /**
     * These invert screenX/screenY exactly as long as pixelsPerMeter is non-zero.
     */
    fun worldZ(screenY: Float): Float = worldCenterZ + (screenY - viewCenterY) / pixelsPerMeter

    companion object {
        /** Standard-Minimalspannbreite (Mindestfeld), damit ein einzelner Punkt nicht zoomt. */
        const val MIN_SPAN_METERS = 4f

        /**
         * Zentriert [minX..maxX]×[minZ..maxZ] in einem
         * [widthPx]×[heightPx]-Bild und skaliert so, dass alles mit [marginPx]
         * Rand hineinpasst.
         */
        fun fit(
            minX: Float,
            maxX: Float,
            minZ: Float,
            maxZ: Float,
            widthPx: Float,
            heightPx: Float,
            marginPx: Float,
            minSpanMeters: Float = MIN_SPAN_METERS,
        ): PathProjection {
            // The minimum span stops a single point or a straight track from zooming in without
            // limit; samples all at x = 3 still give spanX = 4.
            val spanX = max(maxX - minX, minSpanMeters)
            val spanZ = max(maxZ - minZ, minSpanMeters)
            // The floor of 1 keeps the scale positive when the margins are larger than the view.
            val usableW = (widthPx - 2f * marginPx).coerceAtLeast(1f)
            val usableH = (heightPx - 2f * marginPx).coerceAtLeast(1f)
            // The tighter axis decides the scale. Example: a 1000×600 view with margin 50 and
            // spans of 10 × 4 m gives min(90, 125) = 90 px/m.
            val scale = min(usableW / spanX, usableH / spanZ)
            return PathProjection(
                pixelsPerMeter = scale,
                worldCenterX = (minX + maxX) / 2f,
                worldCenterZ = (minZ + maxZ) / 2f,
                viewCenterX = widthPx / 2f,
                viewCenterY = heightPx / 2f,
            )
        }

        /** Variante direkt aus einer ganzen Sample-Liste. */
        fun fit(
            samples: List<MeasurementSample>,
            widthPx: Float,
            heightPx: Float,
            marginPx: Float,
            minSpanMeters: Float = MIN_SPAN_METERS,
        ): PathProjection {
            // An empty list gives a box at the origin, which is then widened to the minimum span.
            if (samples.isEmpty()) {
                return fit(0f, 0f, 0f, 0f, widthPx, heightPx, marginPx, minSpanMeters)
            }
            // The starting infinities ensure the first sample overwrites all four bounds.
            var minX = Float.POSITIVE_INFINITY
            var maxX = Float.NEGATIVE_INFINITY
            var minZ = Float.POSITIVE_INFINITY
            var maxZ = Float.NEGATIVE_INFINITY
            for (s in samples) {
                if (s.x < minX) minX = s.x
                if (s.x > maxX) maxX = s.x
                if (s.z < minZ) minZ = s.z
                if (s.z > maxZ) maxZ = s.z
            }
            return fit(minX, maxX, minZ, maxZ, widthPx, heightPx, marginPx, minSpanMeters)
        }
    }
}
