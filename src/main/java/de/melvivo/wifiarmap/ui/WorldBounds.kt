/*
 * Computes the axis-aligned X/Z box that encloses all samples and pads it by the margin on every
 * side.
 */
package de.melvivo.wifiarmap.ui

import de.melvivo.wifiarmap.core.model.MeasurementSample

data class WorldBounds(
    val minX: Float,
    val maxX: Float,
    val minZ: Float,
    val maxZ: Float
) {
    companion object {
        fun of(samples: List<MeasurementSample>, margin: Float): WorldBounds {
            // minOf and maxOf throw on an empty list, so no samples yields a 2*margin square
            // centred on the origin.
            if (samples.isEmpty()) return WorldBounds(-margin, margin, -margin, margin)
            return WorldBounds(
                minX = samples.minOf { it.x } - margin,
                maxX = samples.maxOf { it.x } + margin,
                minZ = samples.minOf { it.z } - margin,
                maxZ = samples.maxOf { it.z } + margin
            )
        }
    }
}
