package de.melvivo.wifiarmap.core.ar

import kotlin.math.abs

/**
 * Chooses the stored floor whose height is closest to the current
 * camera height.
 */
object FloorSelector {
    /** Farther than this from the nearest floor height, no floor is chosen. */
    const val DEFAULT_MAX_DISTANCE_M = 1.0f

    /**
     * @return index of the floor height closest to [cameraY], or null
     * when the nearest one is still farther away than [maxDistanceMeters]
     * or there are no floor heights.
     */
    fun pick(
        floorHeights: List<Float>,
        cameraY: Float,
        maxDistanceMeters: Float = DEFAULT_MAX_DISTANCE_M,
    ): Int? =
        floorHeights.indices
            .minByOrNull { abs(floorHeights[it] - cameraY) }
            ?.takeIf { abs(floorHeights[it] - cameraY) <= maxDistanceMeters }
}
