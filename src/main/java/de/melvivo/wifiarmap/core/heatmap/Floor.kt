package de.melvivo.wifiarmap.core.heatmap

/** A horizontal floor slice detected from the walker's height (Y). */
data class Floor(
    val index: Int,
    val medianY: Float,   // representative height (m) of this slice
    val minY: Float,
    val maxY: Float,
    val sampleCount: Int,
)
