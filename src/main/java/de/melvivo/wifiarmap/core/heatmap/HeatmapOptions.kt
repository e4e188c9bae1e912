/*
 * Holds immutable heatmap settings, each with a default; only bssid may be null.
 */
package de.melvivo.wifiarmap.core.heatmap

data class HeatmapOptions(
    /** BSSID to map, or null. */
    val bssid: String? = null,
    val freshOnly: Boolean = true,
    val maxFreshAgeMs: Int = 750,
    val cellSizeMeters: Double = 0.25,
    val maxDistanceMeters: Double = 1.5,
    val power: Double = 2.0,
)
