package de.melvivo.wifiarmap.ar

import android.graphics.Bitmap

/**
 * One floor's worth of overlay geometry in AR world space.
 *
 * - [heatBitmap] is a grid texture spanning `[heatMinX..heatMaxX] x [heatMinZ..heatMaxZ]`,
 *   placed at [medianY].
 * - [pathTriangles] / [ringTriangles] are triangle vertex arrays.
 */
data class OverlayData(
    val heatBitmap: Bitmap?,
    val heatMinX: Float,
    val heatMinZ: Float,
    val heatMaxX: Float,
    val heatMaxZ: Float,
    val pathTriangles: FloatArray,
    val ringTriangles: FloatArray,
    val medianY: Float,
)
